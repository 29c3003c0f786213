package com.valdetec.dao;

import com.valdetec.UnchangedInformationException;
import com.valdetec.api.JsonParser;
import com.valdetec.api.ServerResponse;
import com.valdetec.api.SyncConnection;
import com.valdetec.dto.Contact;
import com.valdetec.dto.Group;
import com.valdetec.util.ChecksummedValue;
import com.valdetec.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GroupDao class provides a friendly way to access the group HTTP API.
 * 
 */
public final class GroupDao {
	private static final Logger logger = LoggerFactory.getLogger(GroupDao.class);
    
	public static final String TINY_URL_VIEW = "v1/tinyUrl/view";
	public static final String TINY_URL_SAVE = "v1/tinyUrl/save";
	public static final String TINY_URL_RES = "v1/tinyUrl/reserve";
	public static final String THUMBNAIL = "thumbnail=true";
	
	private static final String GROUP_DELETE = "group/delete";
	private static final String GROUP_IMAGE_SAVE = "group/image/save";
	private static final String GROUP_IMAGE_VIEW = "group/image/view";
	private static final String GROUP_SAVE = "group/save";
	private static final String GROUP_MEMBER_SAVE = "v1/group/member/save";
	private static final String GROUP_MEMBER_REMOVE = "v1/group/member/remove";
	private static final String GROUP_MEMBERS_SAVE = "v1/group/members/save";
	private static final String GROUP_MEMBERS_REMOVE = "v1/group/members/remove";
	private static final String GROUP_MEMBERS_MIGRATE = "/group/members_migrate";
	private static final String GROUP_GET = "v1/group/get";
	private static final String GROUP_GET_MEMBERS = "group/members";
	private static final String GROUP_LEAVE = "v1/group/leave";
	
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_USER = "user";
	
	public static final String EMPTY_STRING = "";
	public static final String APTGET_INSTALL = "aptget/install";
	public static final String VERSION_CHECK = "version/com.valdetec.zipgroups.sidekick";

	private GroupDao(){
		
	}
	
	/**
	 * Deletes the provided group.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param group the group to delete
	 * @throws Exception if the delete operation failed.
	 */
	public static void groupDelete(SyncConnection connection, Group group) throws Exception{
		Map<String,Object> params = null;
		// A null address leaves params null, and the request is still sent.
		params = DaoUtil.appendParameter(params, "address",group.address);
		String response = connection.execute(GROUP_DELETE, params);
        ServerResponse serverResponse =  DaoUtil.parseResponse(response);
		// parseResponse returns null for an empty or unparseable response, which throws
		// NullPointerException here. Either way the caller sees an exception.
		if(!serverResponse.success){
			throw new Exception("Group delete operation failed.");
		}
	}
	
	/**
	 * Group get using thread or device address
	 * 
	 * @param connection
	 * @param thread
	 * @param deviceAddress
	 * @return Group object
	 * @throws Exception
	 */
	public static Group groupGet(SyncConnection connection, String thread, String deviceAddress) throws Exception {
		Map<String, Object> params = null;
		params = DaoUtil.appendParameter(params, "thread", thread);
		params = DaoUtil.appendParameter(params, "deviceAddress", deviceAddress);
		// A null thread or deviceAddress is omitted from the request. A null parsed response
		// throws NullPointerException from getObject.
		return JsonParser.parseDevice(DaoUtil.parseResponse(connection.execute(GROUP_GET, params)).getObject("group"));
	}

	/**
	 * Creates a group on the server.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param groupName name of the group to be created
	 * @throws IOException
	 */
	public static Contact groupSave(SyncConnection connection, String groupName) throws IOException {
        Map<String, Object> params = null;
        params = DaoUtil.appendParameter(params, "name", groupName);
        // Every group created here has type replyall.
        params = DaoUtil.appendParameter(params, "type", "replyall");
        String response = connection.execute(GROUP_SAVE, params);
        ServerResponse serverResponse =  DaoUtil.parseResponse(response);
        Contact group = null;
        // A null serverResponse also ends up in this catch, so any parse failure returns null
        // rather than throwing. Only the IOException from execute propagates.
        try {
                group = JsonParser.parseContact(serverResponse.responseAsObject());
        } catch (Exception e) {
                // Parse failures yield a null group
                e.printStackTrace();
        }
        return group;
	}
	
	/**
	 * Adds the contact to the group specified.
	 * The groupAddress variable denotes which group to add the device to.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param deviceObject
	 * @param groupAddress
	 * @throws IOException 
	 */
	public static Contact groupAddMember(SyncConnection connection, Contact deviceObject, String groupAddress) throws IOException{
		Map<String, Object> params = null;
		// Null contact fields are left out of the request rather than sent empty.
		params = DaoUtil.appendParameter(params,"mobileNumber",deviceObject.getMobileNumber());
		params = DaoUtil.appendParameter(params,"firstName", deviceObject.getFirstName());
		params = DaoUtil.appendParameter(params,"lastName",deviceObject.getLastName());

		params = DaoUtil.appendParameter(params, "address",deviceObject.address);
		
		params = DaoUtil.appendParameter(params, "group",groupAddress);
		
		String response  = connection.execute(GROUP_MEMBER_SAVE, params);
		ServerResponse serverResponse =  DaoUtil.parseResponse(response);
		// Returns null when the response is missing, unsuccessful or unparseable.
		return processGroupAddMemberReturn(serverResponse);
	}
	
	/**
	 * Add batch members to a group request.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param groupAddress device address of the group
	 * @param addedMembers the collection of addresses to add to the group.
	 * @throws Exception
	 */
	public static void groupBatchAddMembers(SyncConnection connection, String groupAddress, Collection<String> addedMembers) throws Exception{
		Map<String, Object> params = null;
		// The collection is stored as a single parameter value, not split into strings here. A
		// null collection omits member. The response is ignored, so only exceptions from execute
		// report failure.
		params = DaoUtil.appendParameter(params,"member",addedMembers);
		params = DaoUtil.appendParameter(params,"address",groupAddress);
		connection.execute(GROUP_MEMBERS_SAVE, params);
	}
	
	/**
	 * Remove batch members from a group
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param groupAddress device address of the group
	 * @param removedMembers the collection of addresses to remove from the group.
	 * @throws Exception
	 */
	public static void groupBatchRemoveMembers(SyncConnection connection, String groupAddress,Collection<String> removedMembers) throws Exception{
		Map<String,Object> params = null;
		// Same request shape as groupBatchAddMembers, and the response is likewise not checked.
		params = DaoUtil.appendParameter(params,"member",removedMembers);
		params = DaoUtil.appendParameter(params,"address",groupAddress);
		connection.execute(GROUP_MEMBERS_REMOVE, params);
	}

	/*
	 * PARSE METHODS
	 */
	private static Contact  processGroupAddMemberReturn(ServerResponse response){
		Contact deviceObject = null;
		if(response!=null&&response.success){
			try {
				deviceObject = JsonParser.parseContact(response.responseAsObject());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return deviceObject;
	}
	
	/**
	 * Removes the member with the given mobile number from the group specified.
	 * The groupAddress variable denotes which group to remove the number from.
	 */
	@Deprecated
	public static boolean groupRemoveMember(SyncConnection connection, String mobileNumber, String groupAddress) throws IOException{
		Map<String, Object> params = null;
		// Single-member removal sends the number as member and the group as group. The batch calls
		// use address instead.
		params = DaoUtil.appendParameter(params,"member",mobileNumber);
		params = DaoUtil.appendParameter(params, "group", groupAddress);
        ServerResponse response = DaoUtil.parseResponse(connection.execute(GROUP_MEMBER_REMOVE, params));
        return (response != null) ? response.success : false;
	}
	
	/**
	 * Gets the members of the specified group.
	 * @param groupAddress should be the device address of the the group.
	 * @return
	 * @throws Exception 
	 */
	public static Map<String,Contact> groupGetMembers(SyncConnection connection, String groupAddress, int pageSize, int page ) throws Exception{
		
		Map<String,Object> params = null;
		params = DaoUtil.appendParameter(params,"address",groupAddress);
		// Paging values are sent as decimal strings, e.g. pageSize 50 and page 2 become "50" and
		// "2".
		params = DaoUtil.appendParameter(params, "pageSize", Integer.toString(pageSize));
		params = DaoUtil.appendParameter(params, "page", Integer.toString(page));
		
		ServerResponse serverResponse = DaoUtil.parseResponse(connection.execute(GROUP_GET_MEMBERS, params));
		// A null parsed response throws NullPointerException here, outside the try.
		JSONArray servedUsers = serverResponse.responseAsArray();
		Contact deviceObject = null;
            Map<String, Contact> devices = new HashMap<String, Contact>();
		try {
			// A parse error or a missing array is thrown to the caller. Members sharing a
			// mobile number collapse into one entry, and the last one wins.
			for (int i = 0; i < servedUsers.length();i++) {
			    deviceObject = JsonParser.parseContact(servedUsers.getJSONObject(i));
                devices.put(deviceObject.getMobileNumber(), deviceObject);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return devices;
	}
	
	public static void leaveGroup(SyncConnection connection, String zipgroupAddress) throws Exception {
		Map<String,Object> params = null;
		params = DaoUtil.appendParameter(params, "address", zipgroupAddress);
		ServerResponse response = DaoUtil.parseResponse(connection.execute(GROUP_LEAVE, params));
		
		// A null parsed response throws NullPointerException. A failure carries the server's code
		// and desc into the message.
		if (!response.success) {			
			String errorCode = response.getString("code");
			String desc = response.getString("desc");
			throw new Exception("Leave operation failed (" + errorCode + "): " + desc);
		}
	}	
	
	/**
	 * Loads the group image without an eTag.
	 * @param connection
	 * @param groupAddress
	 * @return a ChecksummedValue object containing an InputStream containing the group image
	 * @throws Exception
	 */
	public static ChecksummedValue<InputStream> loadGroupImage(SyncConnection connection, String groupAddress) throws Exception {
		return loadGroupImage(connection, groupAddress, null);
	}
	
	/**
	 * Saves a group image with the specified mime type to the address specified.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param groupAddress using device address which hopefully is the same as 'address' in group/get JSON response
	 * @param is an InputStream containing the image.
	 * @param mimeType the mime type of the image
	 * @throws Exception - if the response was invalid.
	 */
    public static void saveGroupImage(SyncConnection connection, String groupAddress, InputStream is,
            String mimeType) throws Exception {
        // The session key goes in the URL, and the debug log below leaves it out. Address and
        // mimeType are appended as given.
        String url = DaoUtil.host + "/" + GROUP_IMAGE_SAVE + "?session=" + connection.getSessionKey() + "&address="
				+ groupAddress;
		// Without a mime type the parameter is omitted entirely.
		if(mimeType != null){
			url += "&mimeType="+mimeType;
		}
        logger.debug("==> Calling: " + DaoUtil.host + "/" + GROUP_IMAGE_SAVE + "?address=" + groupAddress);
        ServerResponse response = JsonParser.parseHttpResponse(HttpUtil.uploadStream(is, url));
        if (response == null) {
            throw new Exception("HTTP response is null");
        }
        // A parsed but unsuccessful response is distinct from no response, and both throw.
        if (!response.success) {
              throw new Exception("Invalid response: " + response.getString("response"));
        }
    }
	
	/**
	 * Load the group/contact picture from the server using the provided eTag.  If the etag is the same, we do not need to
	 * load a new picture and an UnchangedInformationException is thrown.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param groupAddress The address of the group (or contact) to load the image for from the server.
	 * @param eTag The eTag of the information already downloaded so the server won't send if the information hasn't changed.
	 * @return
	 * @throws UnchangedInformationException if the etag matches what is already on the server
	 * @throws Exception
	 */
	public static ChecksummedValue<InputStream> loadGroupImage(SyncConnection connection, String groupAddress, String eTag) 
			throws UnchangedInformationException, Exception {
		// The random fake value makes every request URL unique, so a copy cached by URL is not
		// reused. Whether the image changed is decided through the eTag.
		String url = DaoUtil.host +"/"+ GROUP_IMAGE_VIEW+"?session=" + connection.getSessionKey() + "&address="+ groupAddress+"&fake=" + UUID.randomUUID().toString();
        logger.debug("GROUP IMAGE URL " + DaoUtil.host + "/" + GROUP_IMAGE_VIEW + "?address=" + groupAddress);
        return HttpUtil.downloadStreamWithChecksum(url, eTag);
	}

    /**
     * Saves a group image from the given byte stream without a mime type.
     *
     * @param connection
     * @param address
     * @param is
     * @throws Exception
     */
    public static void saveGroupImage(SyncConnection connection, String address, ByteArrayInputStream is) throws Exception {
        // A null mime type means no mimeType parameter is sent.
        saveGroupImage(connection, address, is, null);
    }
	
	/**
	 * Not implemented; does nothing.
	 * 
	 * @param connection Session connection used to communicate with HTTP API
	 * @param address the address of the group (or contact)
	 */
	public static void delteGroupImage(SyncConnection connection, String address) {
	}

	/**
	 * Only the member list is sent, with no group address, and the response is ignored.
	 */
	public static void groupBatchMigrateMembers(SyncConnection connection, List<String> membersList) throws Exception {
		Map<String,Object> params = null;
		params = DaoUtil.appendParameter(params, "member", membersList);
		connection.execute(GROUP_MEMBERS_MIGRATE, params);		
	}
}
