/*
 * Parses system commands in two tries, and each try yields null when its pattern does not match.
 * parse first runs parseIncoming, which accepts only a dot followed by letters and spaces; only
 * when that gives null does it run parseOutgoing, whose pattern also needs a handset number, a key
 * and up to three more fields. Both methods build a descriptor from the template, set source and
 * destination from the outgoing tag, and blank the version, error, handset info and reset state to
 * empty text before filling the fields the action calls for.
 */
package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.util.StringUtil;

import java.util.regex.Matcher;

public class CarbonSystemCommandParser implements CommandParser {
	// outgoing message strings
	StandardSmsCarbonRegexRule outgoingRegexRule =
			new StandardSmsCarbonRegexRule("\\.[a-zA-Z ]+");

	// incoming message strings
	StandardSmsCarbonRegexRule incomingRegexRule =
			new StandardSmsCarbonRegexRule("\\.[a-zA-Z ]+ (\\+{0,1}\\d+) (.*?) (\\S*)\\s*(\\S*)\\s*(.*)");

	@Override
	public CarbonDescriptor parse(String handsetFrom, String originalMessage, CarbonDescriptor template) {
		// try incoming (handset generated)
		CarbonDescriptor result = parseIncoming(handsetFrom, originalMessage, template);

		// no match, so try outgoing command.
		if(result == null) {
			result = parseOutgoing(handsetFrom, originalMessage, template);
		}

		return result;
	}

	private CarbonDescriptor parseIncoming(String handsetFrom, String originalMessage, CarbonDescriptor template) {
		CarbonDescriptor result;

		// This pattern allows no digits, so any text carrying a handset number fails here and
		// falls through to parseOutgoing.
		Matcher matcher = outgoingRegexRule.regexp.matcher(originalMessage);

		if (!matcher.matches()) {
			result = null;
		} else {
			result = new CarbonDescriptor(template);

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

			if (result.getAction() == CarbonAction.RESET) {
				// The reset state is the second space-separated token: ".ct x" gives "x", and a
				// lone ".ct" leaves it empty.
				String[] resetArgs = originalMessage.split(" ");
				String resetState = "";
				if (resetArgs.length >= 2) {
					resetState=resetArgs[1];
				}
				result.setResetState(resetState);
			}
		}

		return result;
	}

	private CarbonDescriptor parseOutgoing(String handsetFrom, String originalMessage, CarbonDescriptor template) {
		CarbonDescriptor result;

		// The fields after the key are split on whitespace, so ".ch +123 k1 v2 info why" fills the
		// three trailing groups with "v2", "info" and "why".
		Matcher matcher = incomingRegexRule.regexp.matcher(originalMessage);

		if (!matcher.matches()) {
			result = null;
		} else {
			result = new CarbonDescriptor(template);

			// parse the matcher
			String friendHandset = matcher.group(incomingRegexRule.numberIndex);
			result.setHandsetKey(matcher.group(incomingRegexRule.keyIndex));

			if (!CarbonUtil.isError(result.getCarbonTags())) {
				result.setBody(matcher.group(incomingRegexRule.bodyIndex));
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

			// Echo reads the version from the body group and the handset info from the first
			// optional group, and it reads an error reason from the second group only when the
			// tags hold the error.
			if (result.getAction() == CarbonAction.ECHO) {
				result.setDeviceCarbonVersion(matcher.group(incomingRegexRule.bodyIndex));
				result.setHandsetInfo(matcher.group(incomingRegexRule.optionalArguments1));
				
				if (CarbonUtil.isError(result.getCarbonTags())) {
					result.setErrorReason(matcher.group(incomingRegexRule.optionalArguments2));
				}
			} else if (result.getAction() == CarbonAction.RESET) {
				String resetState = matcher.group(incomingRegexRule.bodyIndex);
				if (!StringUtil.isNullOrEmpty(resetState)) {
					result.setResetState(resetState);
				} else {
					result.setResetState("");
				}
			}
		}

		return result;
	}
}
