/*
 * Renders descriptors as readable SMS command strings. serialize walks the collection in order and
 * collects the messages for each descriptor. serializeCarbonDescriptor builds ".carbon " followed
 * by space-separated words from the descriptions map, then the friend handset, the key, the
 * optional fields and the body. CarbonUtil decides which action and tag words can be left out. A
 * body too long for one message is cut by cutIntoPages, and each page gets the command and an
 * "(i/n) " index, so one descriptor can give several strings.
 */
package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonSerializer;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.carbon.CarbonUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugSmsCarbonSerializer implements CarbonSerializer {
	public static final String[] EXAMPLE = new String[1];
	
	private static final Logger logger = LoggerFactory.getLogger(DebugSmsCarbonSerializer.class);

	/**
	 * Upper length of each produced string. It is public and read on every call, so changing it
	 * affects later serializations.
	 */
	public int maxCharactersPerMessage = 160;
	
	/**
	 * Keyed by both CarbonTag and CarbonAction values, hence the Object key type; the words it
	 * holds are what appear in the output.
	 */
	Map<Object, String> descriptions = new HashMap<Object, String>();

	public DebugSmsCarbonSerializer() {
		descriptions.put(CarbonTag.READ, "read");
		descriptions.put(CarbonTag.UNREAD, "unread");
		descriptions.put(CarbonTag.DELETED, "deleted");
		descriptions.put(CarbonTag.UNDELETED, "undeleted");
		descriptions.put(CarbonTag.DONE, "done");
		descriptions.put(CarbonTag.INCOMING, "in");
		descriptions.put(CarbonTag.OUTGOING, "out");
		descriptions.put(CarbonTag.UNREADALL, "unreadall");
		descriptions.put(CarbonTag.READALL, "readall");
		descriptions.put(CarbonTag.ERROR, "error");
		descriptions.put(CarbonAction.NOTIFY, "notify");
		descriptions.put(CarbonAction.PROXY, "proxy");
		descriptions.put(CarbonAction.UPDATE, "update");
		descriptions.put(CarbonAction.ECHO, "echo");
		descriptions.put(CarbonAction.ON, "on");
		descriptions.put(CarbonAction.OFF, "off");
		descriptions.put(CarbonAction.RESET, "reset");
	}

	/**
	 * Create a list of SMS strings based on a collection of CarbonDescriptors
	 * @param carbonDescriptors
	 * @return List of carbon commands (SMS)
	 */
	@Override
	public List<String> serialize(Collection<CarbonDescriptor> carbonDescriptors) {
		// The capacity is only a starting size, since a paged descriptor adds more than one
		// string.
		List<String> carbonCommands = new ArrayList<String>(carbonDescriptors.size());

		for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
			carbonCommands.addAll( serializeCarbonDescriptor(carbonDescriptor) );
		}

		return carbonCommands;
	}

    private List<String> serializeCarbonDescriptor(CarbonDescriptor carbonDescriptor) {
    	
    	logger.debug(StringUtil.join("Trying to serialize this carbonDescriptor: ", carbonDescriptor.getBody()));
		if (carbonDescriptor.getDirection() != null) {
			logger.debug(StringUtil.join("Direction: ", carbonDescriptor.getDirection().toString()));
		}

		if (carbonDescriptor.getAction() != null) {
			logger.debug(StringUtil.join("Action: ", carbonDescriptor.getAction().toString()));
		}

		if (carbonDescriptor.getReadTag() != null) {
			logger.debug(StringUtil.join("Read: ", carbonDescriptor.getReadTag().toString()));
		}

		if (carbonDescriptor.getDeletedTag() != null) {
			logger.debug(StringUtil.join("Deleted: ", carbonDescriptor.getDeletedTag().toString()));
		}

		if (carbonDescriptor.getDoneTag() != null) {
			logger.debug(StringUtil.join("Done: ", carbonDescriptor.getDoneTag().toString()));
		}

		StringBuilder b = new StringBuilder();

		b.append(".carbon ");

		CarbonTag direction = carbonDescriptor.getDirection();
		CarbonAction action = carbonDescriptor.getAction();

		// A word is written only when CarbonUtil says it cannot be assumed, which keeps the
		// message short; the direction word below is always written.
		if(!CarbonUtil.isAssumedActionValue(action)) {
			b.append( descriptions.get(carbonDescriptor.getAction()));
			b.append(" ");
		}

		CarbonTag read = carbonDescriptor.getReadTag();
		if (!CarbonUtil.isAssumedReadValue(action, direction, read)) {
			b.append(descriptions.get( read ));
			b.append(" ");
		}


		CarbonTag deleted = carbonDescriptor.getDeletedTag();
		
		if (!CarbonUtil.isAssumedDeletedValue(action, direction, deleted)) {
			b.append(descriptions.get( deleted ));
			b.append(" ");
		}

		CarbonTag done = carbonDescriptor.getDoneTag();
		if (!CarbonUtil.isAssumedDoneValue(action, done)) {
			b.append(descriptions.get( done ));
			b.append(" ");
		}

		b.append(descriptions.get(carbonDescriptor.getDirection()));
		b.append(" ");
		b.append(carbonDescriptor.getFriendHandset());
		b.append(" ");
		b.append(carbonDescriptor.getHandsetKey());
		b.append(" ");

		// Optional fields are skipped when null or empty, which is why the parsers blank them to
		// empty text.
		if (!StringUtil.isNullOrEmpty(carbonDescriptor.getResetState())) {
			b.append(carbonDescriptor.getResetState());
			b.append(" ");
		}

		if (!StringUtil.isNullOrEmpty(carbonDescriptor.getDeviceCarbonVersion())) {
			b.append(carbonDescriptor.getDeviceCarbonVersion());
			b.append(" ");
		}

		if (!StringUtil.isNullOrEmpty(carbonDescriptor.getHandsetInfo())) {
			b.append(carbonDescriptor.getHandsetInfo());
			b.append(" ");
		}

		// An error reason takes the place of the body; with the error tag but no reason, the body
		// is dropped and the message is never paged.
		if (!StringUtil.isNullOrEmpty(carbonDescriptor.getErrorReason())) {
			b.append(carbonDescriptor.getErrorReason());
		}
		else if(!CarbonUtil.isError(carbonDescriptor.getCarbonTags())) {
			String body = carbonDescriptor.getBody();

			String commandString = b.toString();
			int commandStringLength = commandString.length();

			int bodyLength = body.length();

			// Paging starts only when command plus body exceed the limit, so a body exactly
			// filling the remaining room stays in one message.
			if (( commandStringLength + bodyLength ) > maxCharactersPerMessage) {
				// We need to page the message. This entails cutting it up into pages and then
				//  adding indexes:
				//
				//		(1/3) first part of the message
				//		(2/3) second part of the message
				//		(3/3) third (last) part of the message
				//

				int lengthWeHaveToWorkWith = Math.max(1, maxCharactersPerMessage - commandStringLength - " (#/#) ".length());

				// The room is held at 1 or more because cutIntoPages divides the body length by
				// it.
				List<String> pages = cutIntoPages(body, lengthWeHaveToWorkWith);

				// Shrink the room while the widest page prefix would push a page over the limit.
				while (lengthWeHaveToWorkWith > 1 && commandStringLength + lengthWeHaveToWorkWith
						+ String.format("(%d/%d) ", pages.size(), pages.size()).length() > maxCharactersPerMessage) {
					// With a 40-char command and a 1200-char body, room starts at 113 and gives 11
					// pages; "(11/11) " is 8 chars and 40+113+8 is 161, so room drops to 112,
					// still 11 pages, and 160 fits.
					lengthWeHaveToWorkWith--;
					pages = cutIntoPages(body, lengthWeHaveToWorkWith);
				}

				// prefix each page with the command string and its page index
				int index = 0;
				int max = pages.size();
				for (String page : pages) {
					StringBuilder msg = new StringBuilder(commandString);

					index++;

					String injectedPrefix = String.format("(%d/%d) ", index, max);
					msg.append(injectedPrefix);
					msg.append(page);

					String newMessage = msg.toString();
					
					// set replaces an element without a structural change, so the for-each
					// iterator over the same list stays valid.
					pages.set(index - 1, newMessage);
				}

				return pages;
			}

			b.append(carbonDescriptor.getBody());
		}

		List<String> carbonCommands = new ArrayList<String>();
		carbonCommands.add(b.toString());
		return carbonCommands;
	}

	public List<String> cutIntoPages(String body, int charsPerPage) {
		List<String> result = new ArrayList<String>();

		// The page count is the ceiling of length over page size: 250 chars at 113 per page give
		// pages of 113, 113 and 24, and an empty body gives an empty list.
		int totalChars = body.length();

		double pages = Math.ceil((double) totalChars / (double) charsPerPage);

		for (int page = 0; page < pages; page++) {

			String part;

			if (body.length() > charsPerPage) {
				part = body.substring(0, charsPerPage);
				// now reset the body
				body = body.substring(charsPerPage);
			} else {
				part = body.substring(0);
				body = null;
			}

			result.add(part);
		}

		return result;
	}
}
