/*
 * Defines the single operation that turns an inbound message into a parsed result.
 */
package com.telletix.oncall.email.parser;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;

public interface MessageParserEngine {
    ParsedMessageResult processMessage(InboundMessage msg);
}
