package com.valdetec.carbon;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public class CarbonUtil {

    public static final String CARBON_TAG_ACTION = "com.valdetec.carbon.CarbonAction";
    public static final String CARBON_TAG_DIRECTION = "com.valdetec.carbon.CarbonDirection";
    public static final String CARBON_TAG_HANDSET_ID = "com.valdetec.carbon.HandsetId";
    public static final String CARBON_TAG_OUTGOING_METHOD_PROXY = "com.valdetec.carbon.DeviceProxyOutgoingMethod";
    
    public static final String EMPTY_STRING = "";
    /**
     * Shared by all callers of computeHandsetId.
     */
    static Random random = new Random();

    /**
     * Returns true if the collection has a tag that represents an MMS
     */
    public static boolean isMms(List<CarbonTag> carbonTags) {
        // Unlike the other tag checks, this one has no guard for a null list.
        return carbonTags.contains(CarbonTag.MMS);
    }

    /**
     * Returns true if the object represents an MMS, either by its tags or by having MMS resources
     */
    public static boolean isMms(CarbonDescriptor carbonDescriptor) {
        return isMms(carbonDescriptor.getCarbonTags()) ? true : hasMmsResources(carbonDescriptor);
    }

	/**
	 * Strip a leading 1 or +1 and the formatting characters from a mobile number.
	 */
    @Deprecated
	public static String toNormalizedFormat(String mobileNumber) {
		//remove and strip the 1 or +1, if it exists.
		if (!StringUtil.isNullOrEmpty(mobileNumber) && mobileNumber.startsWith("1")) {
			// The string starts with "1" here, so the first "1" is the leading one. For example,
			// "1 (206) 555-1234" becomes "2065551234".
			mobileNumber = mobileNumber.replaceFirst("1", EMPTY_STRING);
		}
		if (!StringUtil.isNullOrEmpty(mobileNumber) && mobileNumber.startsWith("+1")) {
			// The plus sign is escaped because replaceFirst takes a regular expression.
			mobileNumber = mobileNumber.replaceFirst("\\+1", EMPTY_STRING);
		}
		mobileNumber = StringUtil.replace(mobileNumber, "(", EMPTY_STRING);
		mobileNumber = StringUtil.replace(mobileNumber, ")", EMPTY_STRING);
		mobileNumber = StringUtil.replace(mobileNumber, "-", EMPTY_STRING);

		mobileNumber = StringUtil.replace(mobileNumber, " ", EMPTY_STRING);

		return mobileNumber;
	}

    public static String toPlusOneFormat(String mobileNumber) {
        // Only a 10-character string without "+" gets the prefix: "2065551234" becomes
        // "+12065551234". A null number throws NullPointerException.
        return !mobileNumber.startsWith("+") && mobileNumber.length() == 10 ? "+1" + mobileNumber : mobileNumber;
    }

    /**
     * Helper to check if the CarbonDescriptor is an outgoing Proxy descriptor
     * 
     * @return true, if the descriptor is an outgoing Proxy descriptor. Otherwise false.
     */
    public static boolean isOutboundProxySMSDescriptor(CarbonDescriptor descriptor) {
        // OUTGOING also covers descriptors that carry no INCOMING tag.
        return descriptor.getAction() == CarbonAction.PROXY && descriptor.getDirection() == CarbonTag.OUTGOING;
    }

    /**
     * Creates a short id from the current time, a random value and the to, from and body values.
     */
    public static String computeHandsetId(String to, String from, String body) {
        StringBuilder b = new StringBuilder();

        b.append(System.currentTimeMillis());

        if (to != null) {
            b.append(to);
        }

        b.append(random.nextFloat());

        if (from != null) {
            b.append(from);
        }

        // A null body is appended as the text "null".
        b.append(body);

        // Negative hash codes render as eight hex digits in two's complement.
        String result = Integer.toHexString(b.toString().hashCode());

        // Keeps the last five hex digits, at most 16^5 = 1,048,576 values, so ids can repeat.
        // Shorter results such as "1a2" are kept as-is, without padding.
        if (result.length() > 5) {
            result = result.substring(result.length() - 5);
        }

        return result;
    }

	public static boolean isNullOrEmpty(String input) {
		// Only the exact empty string counts. Whitespace does not.
		return input == null || input.equalsIgnoreCase(EMPTY_STRING);
	}

	public static boolean isUndeleted(List<CarbonTag> carbonTags) {
		// A null or empty tag list reads as false in this and the checks below.
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.UNDELETED);
	}

	public static boolean isUnread(List<CarbonTag> carbonTags) {
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.UNREAD);
	}

	public static boolean isOutgoing(CarbonDescriptor descriptor) {
		return isOutgoing(descriptor.getDirection());
	}

	public static boolean isOutgoing(CarbonTag direction) {
		// A null direction gives false.
		return CarbonTag.OUTGOING.equals(direction);
	}

	public static boolean isOutgoing(List<CarbonTag> carbonTags) {
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.OUTGOING);
	}

	public static boolean isIncoming(List<CarbonTag> carbonTags) {
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.INCOMING);
	}

	public static boolean isDeleted(List<CarbonTag> carbonTags) {
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.DELETED);
	}

	public static boolean isDone(CarbonDescriptor descriptor) {
		return isDone(descriptor.getCarbonTags());
	}

	public static boolean isDone(List<CarbonTag> carbonTags) {
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.DONE);
	}

	public static boolean isRead(List<CarbonTag> carbonTags) {
		return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.READ);
	}

	public static boolean isError(List<CarbonTag> carbonTags) {
        return CollectionUtil.isNullOrEmpty(carbonTags) ? false : carbonTags.contains(CarbonTag.ERROR);
    }

	/**
	 * Given the action and direction, are they paired that way normally?
	 * 
	 * When an action comes in, do we assume the direction is this other value.
	 */
	public static boolean isAssumedDirectionValue(CarbonAction actionValue, CarbonTag direction) {
		// The initial value is always overwritten. PROXY is assumed only with OUTGOING, ON and OFF
		// accept any direction, and every other action is not assumed.
		boolean result = true;

		if (actionValue == CarbonAction.PROXY) {
			result = direction == CarbonTag.OUTGOING;
		} else if (actionValue == CarbonAction.ON
		        || actionValue == CarbonAction.OFF) {
			result = true;
		} else {
			result = false;
		}
		// SEE ALSO
		// CarbonDescriptor.getDirection();
		return result;
	}

	/**
	 * Is this the action that is assumed when none is given?
	 */
	public static boolean isAssumedActionValue(CarbonAction actionValue) {
		boolean result = actionValue == CarbonAction.NOTIFY;
		// see also CarbonDescriptor.getAction()
		return result;
	}

	/**
	 * Given the action and done tag value, are they paired that way normally.
	 * 
	 * When an action value comes in, do we assume the done tag value is this
	 * other value.
	 */
	public static boolean isAssumedDoneValue(CarbonAction actionValue, CarbonTag doneValue) {
		// && binds before ||, so this is false only when the action is PROXY or ECHO and the done
		// tag is DONE. A null done tag is always assumed.
		return actionValue != CarbonAction.PROXY
		        && actionValue != CarbonAction.ECHO || doneValue != CarbonTag.DONE;
	}

	/**
	 * Given the direction and read value, are they paired that way
	 * normally.
	 * 
	 * When an action comes in, do we assume the read value is this other value.
	 */
	public static boolean isAssumedReadValue(CarbonAction actionValue, CarbonTag direction, CarbonTag readValue) {
		// A missing read tag is assumed. Otherwise UNREAD pairs with INCOMING and READ with
		// OUTGOING.
		return readValue == null
		        || readValue == CarbonTag.UNREAD && direction == CarbonTag.INCOMING
		        || readValue == CarbonTag.READ && direction == CarbonTag.OUTGOING;
	}

	/**
	 * Given the deleted value, is it the one assumed normally.
	 * 
	 * When an action comes in, do we assume the deleted value is this other value.
	 */
	public static boolean isAssumedDeletedValue(CarbonAction actionValue, CarbonTag direction, CarbonTag deletedValue) {
		// A missing tag or UNDELETED is assumed. DELETED never is.
		return deletedValue == null
		        || deletedValue == CarbonTag.UNDELETED;
	}

	/**
	 * Does this one carbon descriptor have resources
	 */
	public static boolean hasMmsResources(CarbonDescriptor carbonDescriptor) {
		return carbonDescriptor == null ? false : CollectionUtil.exists(carbonDescriptor.getResources());
	}

    /**
     * Does any carbon descriptor in this collection have resources
     */
    public static boolean hasMmsResources(Collection<CarbonDescriptor> carbonDescriptors) {
        boolean result = false;

        // A null or empty collection gives false. The loop stops at the first descriptor with
        // resources, and null entries are skipped as false.
        if (!CollectionUtil.isNullOrEmpty(carbonDescriptors)) {
            for (CarbonDescriptor carbonDescriptor : carbonDescriptors) {
                if (hasMmsResources(carbonDescriptor)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

	public static boolean isAssumedReadValue(CarbonDescriptor carbonDescriptor) {
		return isAssumedReadValue(carbonDescriptor.getAction(), carbonDescriptor.getDirection(), carbonDescriptor.getReadTag());
	}

	public static boolean isAssumedDeletedValue(CarbonDescriptor carbonDescriptor) {
		return isAssumedDeletedValue(carbonDescriptor.getAction(), carbonDescriptor.getDirection(), carbonDescriptor.getDeletedTag());
	}

	public static boolean isAssumedDoneValue(CarbonDescriptor carbonDescriptor) {
		return isAssumedDoneValue(carbonDescriptor.getAction(), carbonDescriptor.getDoneTag());
	}
    
    /**
     * WAKEUP, UPDATE, PROXY, NOTIFY and SYNC are not in this set.
     */
    public static boolean isSystemCarbonCommand(CarbonAction carbonAction) {
       return (carbonAction == CarbonAction.ON || 
               carbonAction == CarbonAction.OFF || 
               carbonAction == CarbonAction.RESET || 
               carbonAction == CarbonAction.ECHO);
    }
    
    /**
     * Matches ignoring case. Null, unknown text and "WAKEUP" all return null.
     */
    public static CarbonAction getActionByString(String actionString) {
        CarbonAction carbonAction = null;
        if (actionString!=null) {
            if (actionString.equalsIgnoreCase("UPDATE")) {
                carbonAction = CarbonAction.UPDATE;
            } else if (actionString.equalsIgnoreCase("PROXY")) {
                carbonAction = CarbonAction.PROXY;
            } else if (actionString.equalsIgnoreCase("NOTIFY")) {
                carbonAction = CarbonAction.NOTIFY;
            } else if (actionString.equalsIgnoreCase("SYNC")) {
                carbonAction = CarbonAction.SYNC;
            } else if (actionString.equalsIgnoreCase("ECHO")) {
                carbonAction = CarbonAction.ECHO;
            } else if (actionString.equalsIgnoreCase("ON")) {
                carbonAction = CarbonAction.ON;
            } else if (actionString.equalsIgnoreCase("OFF")) {
                carbonAction = CarbonAction.OFF;
            } else if (actionString.equalsIgnoreCase("RESET")) {
                carbonAction = CarbonAction.RESET;
            }
        }
        return carbonAction;
    }
}
