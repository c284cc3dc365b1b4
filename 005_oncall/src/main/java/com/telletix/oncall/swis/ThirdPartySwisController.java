/*
 * Exposes the same performance-tracking endpoints as its base class under
 * /TelleTix/InformationService.
 */
package com.telletix.oncall.swis;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/TelleTix/InformationService")
public class ThirdPartySwisController extends PerfTrackingSwisServiceController {
}
