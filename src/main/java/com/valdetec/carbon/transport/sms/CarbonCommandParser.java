/*
 * Turns a dotted command text with handset number, key and body into a descriptor built from a
 * template, filling in the handsets, key, body and original text. The parser never sets action or
 * tags, so the template-built copy decides whether the body is kept, which handset is source or
 * destination, and whether a proxy error reason is read from the body group. A message that does
 * not match yields null.
 */
package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonUtil;

import java.util.regex.Matcher;

public class CarbonCommandParser implements CommandParser {
	StandardSmsCarbonRegexRule regexRule =
			new StandardSmsCarbonRegexRule("\\.[a-zA-Z ]+ (\\+{0,1}\\d+) (.*?) (.*)");

	@Override
	public CarbonDescriptor parse(String handsetFrom, String originalMessage, CarbonDescriptor template) {
			CarbonDescriptor result;

			// matches() needs the whole text to fit, so for ".cu +123 k1 hi there" the groups give
			// "+123", "k1" and "hi there", with the lazy key stopping at the first space.
			Matcher matcher = regexRule.regexp.matcher(originalMessage);

			if (!matcher.matches()) {
				result = null;
			} else {
				result = new CarbonDescriptor(template);

				// parse the matcher
				String friendHandset = matcher.group(regexRule.numberIndex);
				result.setHandsetKey(matcher.group(regexRule.keyIndex));

				if (!CarbonUtil.isError(result.getCarbonTags())) {
					result.setBody(matcher.group(regexRule.bodyIndex));
				} else {
					result.setBody("");
				}

				// set the mobile information
				result.setSubscriberHandset(handsetFrom);
				result.setFriendHandset(friendHandset);

				result.setOriginalMessage(originalMessage);

				// set the source and destination handset
				if(CarbonUtil.isOutgoing(result.getCarbonTags())) {
					result.setDestinationHandset(result.getFriendHandset());
					result.setSourceHandset(result.getSubscriberHandset());
				}
				else {
					result.setDestinationHandset(result.getSubscriberHandset());
					result.setSourceHandset(result.getFriendHandset());
				}

				result.setDeviceCarbonVersion("");
				result.setErrorReason("");
				result.setHandsetInfo("");
				result.setResetState("");


				// a proxy error carries the error reason in the body position
				if (result.getAction() == CarbonAction.PROXY && CarbonUtil.isError(result.getCarbonTags())) {

					result.setErrorReason(matcher.group(regexRule.bodyIndex));

				}

		}
		return result;
	}
}
