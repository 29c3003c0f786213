/*
 * Contract for turning one message text, its sender and a template into a descriptor.
 */
package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonDescriptor;

public interface CommandParser {
	CarbonDescriptor parse(String handsetFrom, String originalMessage, CarbonDescriptor template);
}
