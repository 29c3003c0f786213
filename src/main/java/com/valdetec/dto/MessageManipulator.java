/*
 * Produces altered copies of a Message. manip reads a source message, or a fresh one when it is
 * null. It starts fifteen fields from the source's getters and the rest from fixed defaults, then
 * overwrites whichever fields appear as keys in a FieldType-to-value map and builds a new Message
 * from the result. Each map value is type-checked against its field, and a wrong type aborts with
 * IllegalArgumentException. The manipX helpers each wrap one field (the attachments helper sets
 * two) in a map and delegate to manip, so they all share its copy-and-default rules.
 */
package com.valdetec.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageManipulator
{
	/**
	 * Keys for the fields manip can overwrite; the trailing comments name the boxed type manip
	 * demands, so a CONTACT_ID built from an int autoboxes to Integer and is rejected where a Long
	 * is required.
	 */
	public enum FieldType
	{
	ID,//(Integer),
	CONTACT_ID,//(Long),
	DEVICE_ID,//(Long),
	MOBILE_NUMBER,//(String),
	ADDRESS,//(String),
	DESTINATION_ADDRESS,//(String),
	SOURCE_ADDRESS,//(String),
	DIRECTION,//(String),
	BODY,//(String),
	UUID,//(String),
	FROM_NAME,//(String),
	ADVERTISEMENT,//(String),
	IS_READ,//(Boolean),
	STATUS_CODE,//(Integer),
	STATUS_DESC,//(String),
	MESSAGE_TYPE,//(String),
	DATE_CREATED,//(Long),
	LAST_UPDATED,//(Long),
	GROUP_ID,//(Integer),
	ZW_ID,//(Long),
	FIRST_NAME,//(String),
	LAST_NAME,//(String)
	HAS_ATTACHMENTS,//(Boolean),
	ATTACHMENTS,//(List<Attachment>)
	DELIVERY_STATUS, // (Integer)
	VISIBLE,//Boolean
	EXPECTS_SMS_MATCH,//Boolean
	EXPECTS_CLOUD_MATCH,//Boolean
	SMS_MATCHED,//Boolean
	CLOUD_MATCHED, //Boolean
	}
	
	/**
	 * Returns a new Message like the source but with the given id; the int autoboxes to Integer,
	 * which passes manip's ID check.
	 */
	public static final Message manipId(Message message, int id)
	{
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.ID ,id);
		return manip(message,hash);
	}
	/**
	 * A null string is skipped by manip, so the copy keeps the source body rather than clearing
	 * it.
	 */
	public static Message manipBody(Message message, String string) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.BODY ,string);
		return manip(message,hash);
	}
	
	/**
	 * Sets DELIVERY_STATUS to the given code in a new copy; the int is boxed to the Integer that
	 * manip expects.
	 */
	public static Message manipDeliveryStatus(Message message,
			int error) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.DELIVERY_STATUS ,error);
		return manip(message,hash);
	}
	
	/**
	 * Sets the attachment list and derives HAS_ATTACHMENTS from it in the same call, so the two
	 * values cannot disagree.
	 */
	public static Message manipAttachments(Message message,
			List<Attachment> byMessageId) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.ATTACHMENTS ,byMessageId);
		// For example, a two-item list gives true, while an empty list or null gives false; with
		// null the ATTACHMENTS entry is skipped, so the copy gets a new empty list.
		hash.put(FieldType.HAS_ATTACHMENTS ,(byMessageId != null && byMessageId.size() > 0));
		return manip(message,hash);
	}
	
	/**
	 * The long boxes to Long, which LAST_UPDATED requires; an Integer would be rejected.
	 */
	public static Message manipTime(Message message, long lastUpdated) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.LAST_UPDATED ,lastUpdated);
		return manip(message,hash);
	}
	
	public static Message manipType(Message message, String messageType) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.MESSAGE_TYPE ,messageType);
		return manip(message,hash);
	}
	
	public static Message manipMobile(Message message, String mobileNumber) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.MOBILE_NUMBER ,mobileNumber);
		return manip(message,hash);
	}
	
	public static Message manipGroupId(Message message, int id) {
		Map<FieldType,Object> hash = new HashMap<FieldType,Object>();
		hash.put(FieldType.GROUP_ID ,id);
		return manip(message,hash);
	}
	
	/**
	 * Builds and returns a new Message, and newVals is only read. newVals must not be null,
	 * because entrySet is called on it; an empty map yields a copy that keeps only the fifteen
	 * source fields and sets all others to the defaults below.
	 */
	public static final Message manip(Message message, Map<FieldType,Object> newVals)
	{
		// With no source message, a default-constructed Message supplies the starting values for
		// the copied fields.
		if(message == null) message = new Message();
		

		// This field and the others read through getters start from the source message and survive
		// unless the map overrides them.
		int 			id							= message.getId();
		long 			contactId					= message.getContactId();
		// This field and the others set from literals are not read from the source, so the copy
		// resets them (for example isRead true, visible true, attachments empty) unless newVals
		// supplies a value.
		long 			deviceId					= 0l;
		String 			mobileNumber				= message.getMobileNumber();
		String 			address						= message.getAddress();
		String 			destinationAddress			= message.getDestinationAddress();
		String 			sourceAddress				= message.getSourceAddress();
		String 			direction					= "";
		String 			body						= message.getBody();
		String 			uuid						= message.getUuid();
		String 			fromName					= message.getFromName();
		String 			advertisement				= message.getAdvertisement();
		boolean 		isRead						= true;
		int 			statusCode					= 0;
		String 			statusDesc					= "";
		String 			messageType					= message.getMessageType();
		long 			dateCreated					= message.getDateCreated();
		long 			lastUpdated					= message.getLastUpdated();
		int 			groupId						= message.getGroupId();
		long 			zwId						= 0;
		String 			firstName					= "";
		String 			lastName					= "";
		boolean 		hasAttachments				= false;
		List<Attachment>attachments					= new ArrayList<Attachment>();
		int				deliveryStaus				= message.getDeliveryStatus();
		boolean 		visible						= true;
		boolean 		smsMatch					= true;
		boolean 		cloudMatch					= true;
		boolean 		smsMatched					= false;
		boolean 		cloudMatched				= false;
		
		// Each key writes only its own local and map keys are unique, so the HashMap's unspecified
		// iteration order cannot change the result.
		for (Map.Entry<FieldType, Object> entry : newVals.entrySet()) {
			Object val = entry.getValue();
			if(val == null) continue; //They rarely pass in null, but can, so don't depend on it!
			
			switch (entry.getKey()) {
			case ID:
				if(val instanceof Integer)
					id = (Integer)val;
				else
					throw new IllegalArgumentException("ID must be an integer");
				break;
			// Requires a boxed Long exactly; an Integer, such as one autoboxed from an int, throws
			// here, so callers must pass a long value such as 5L.
			case CONTACT_ID:
				if(val instanceof Long)
					contactId = (Long)val;
				else
					throw new IllegalArgumentException("CONTACT_ID must be an integer");
				break;
			case DEVICE_ID:
				if(val instanceof Long)
					deviceId = (Long)val;
				else
					throw new IllegalArgumentException("DEVICE_ID must be an integer");
				break;
			case MOBILE_NUMBER:
				if(val instanceof String)
					mobileNumber = (String)val;
				else
					throw new IllegalArgumentException("MOBILE_NUMBER must be an String");
				break;
			case ADDRESS:
				if(val instanceof String)
					address = (String)val;
				else
					throw new IllegalArgumentException("ADDRESS must be an String");
				break;
			case DESTINATION_ADDRESS:
				if(val instanceof String)
					destinationAddress = (String)val;
				else
					throw new IllegalArgumentException("DESTINATION_ADDRESS must be an String");
				break;
			case SOURCE_ADDRESS:
				if(val instanceof String)
					sourceAddress = (String)val;
				else
					throw new IllegalArgumentException("SOURCE_ADDRESS must be an String");
				break;
			case DIRECTION:
				if(val instanceof String)
					direction = (String)val;
				else
					throw new IllegalArgumentException("DIRECTION must be an String");
				break;
			case BODY:
				if(val instanceof String)
					body = (String)val;
				else
					throw new IllegalArgumentException("BODY must be an String");
				break;
			case UUID:
				if(val instanceof String)
					uuid = (String)val;
				else
					throw new IllegalArgumentException("UUID must be an String");
				break;
			case FROM_NAME:
				if(val instanceof String)
					fromName = (String)val;
				else
					throw new IllegalArgumentException("FROM_NAME must be an String");
				break;
			case ADVERTISEMENT:
				if(val instanceof String)
					advertisement = (String)val;
				else
					throw new IllegalArgumentException("ADVERTISEMENT must be an String");
				break;
			case IS_READ:
				if(val instanceof Boolean)
					isRead = (Boolean)val;
				else
					throw new IllegalArgumentException("IS_READ must be an Boolean");
				break;
			case STATUS_CODE:
				if(val instanceof Integer)
					statusCode = (Integer)val;
				else
					throw new IllegalArgumentException("STATUS_CODE must be an integer");
				break;
			case STATUS_DESC:
				if(val instanceof String)
					statusDesc = (String)val;
				else
					throw new IllegalArgumentException("STATUS_DESC must be an String");
				break;
			case MESSAGE_TYPE:
				if(val instanceof String)
					messageType = (String)val;
				else
					throw new IllegalArgumentException("MESSAGE_TYPE must be an String");
				break;
			case DATE_CREATED:
				if(val instanceof Long)
					dateCreated = (Long)val;
				else
					throw new IllegalArgumentException("DATE_CREATED must be an Long");
				break;
			case LAST_UPDATED:
				if(val instanceof Long)
					lastUpdated = (Long)val;
				else
					throw new IllegalArgumentException("LAST_UPDATED must be an Long");
				break;
			case GROUP_ID:
				if(val instanceof Integer)
					groupId = (Integer)val;
				else
					throw new IllegalArgumentException("GROUP_ID must be an integer");
				break;
			case ZW_ID:
				if(val instanceof Long)
					zwId = (Long)val;
				else
					throw new IllegalArgumentException("ZW_ID must be an Long");
				break;
			case FIRST_NAME:
				if(val instanceof String)
					firstName = (String)val;
				else
					throw new IllegalArgumentException("FIRST_NAME must be an String");
				break;
			case LAST_NAME:
				if(val instanceof String)
					lastName = (String)val;
				else
					throw new IllegalArgumentException("LAST_NAME must be an String");
				break;
			case HAS_ATTACHMENTS:
				if(val instanceof Boolean)
					hasAttachments = (Boolean)val;
				else
					throw new IllegalArgumentException("HAS_ATTACHMENTS must be an Boolean");
				break;	
			case ATTACHMENTS:
				// Only the raw List type is checked and the cast to List<Attachment> is unchecked,
				// so element types are not verified here and the same list reference is passed on
				// to the constructor.
				if(val instanceof List)
					attachments = (List<Attachment>)val;
				else
					throw new IllegalArgumentException("ATTACHMENTS must be an List");
				break;
			case DELIVERY_STATUS:
				if(val instanceof Integer)
					deliveryStaus = (Integer)val;
				else
					throw new IllegalArgumentException("DELIVERY_STATUS must be an integer");
				break;			
			case VISIBLE:
				if(val instanceof Boolean)
					visible = (Boolean)val;
				else
					throw new IllegalArgumentException("VISIBLE must be an Boolean");
				break;	
			case EXPECTS_SMS_MATCH:
				if(val instanceof Boolean)
					smsMatch = (Boolean)val;
				else
					throw new IllegalArgumentException("EXPECTS_SMS_MATCH must be an Boolean");
				break;	
			case EXPECTS_CLOUD_MATCH:
				if(val instanceof Boolean)
					cloudMatch = (Boolean)val;
				else
					throw new IllegalArgumentException("EXPECTS_CLOUD_MATCH must be an Boolean");
				break;						
			case SMS_MATCHED:
				if(val instanceof Boolean)
					smsMatched = (Boolean)val;
				else
					throw new IllegalArgumentException("SMS_MATCHED must be an Boolean");
				break;
			case CLOUD_MATCHED:
				if(val instanceof Boolean)
					cloudMatched = (Boolean)val;
				else
					throw new IllegalArgumentException("CLOUD_MATCHED must be an Boolean");
				break;
			// Every FieldType constant has its own case above, so this branch is reached only by a
			// constant without one, whose value would then be ignored silently.
			default:
				break;
			}
		}
		

		
		// Arguments are positional, so this order must match the Message constructor's parameter
		// order; the trailing comments tie each position to its FieldType.
		return new Message(
				  id							//ID
				, contactId						//CONTACT_ID
				, deviceId						//DEVICE_ID
				, mobileNumber					//MOBILE_NUMBER
				, address						//ADDRESS
				, destinationAddress			//DESTINATION_ADDRESS
				, sourceAddress					//SOURCE_ADDRESS
				, direction						//DIRECTION
				, body							//BODY
				, uuid							//UUID
				, fromName						//FROM_NAME
				, advertisement					//ADVERTISEMENT
				, isRead						//IS_READ
				, statusCode					//STATUS_CODE
				, statusDesc					//STATUS_DESC
				, messageType					//MESSAGE_TYPE
				, dateCreated					//DATE_CREATED
				, lastUpdated					//LAST_UPDATED
				, groupId						//GROUP_ID
				, zwId							//ZW_ID
				, firstName						//FIRST_NAME
				, lastName						//LAST_NAME
				, hasAttachments				//HAS_ATTACHMENTS
				, attachments					//ATTACHMENTS
				, deliveryStaus					//DELIVERY_STATUS
				, visible						//VISIBLE
				, smsMatch						//EXPECTS_SMS_MATCH
				, cloudMatch					//EXPECTS_CLOUD_MATCH
				, smsMatched					//SMS_MATCHED
				, cloudMatched					//CLOUD_MATCHED
				);
		}
}
