/*
 * Exposes the performance-tracking SWIS endpoints under /InformationService without adding
 * behavior.
 */
package com.telletix.oncall.swis;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/InformationService")
public class OnCallSwisController extends PerfTrackingSwisServiceController {
}
