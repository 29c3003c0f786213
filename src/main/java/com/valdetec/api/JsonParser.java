/*
 * Turns server JSON text into ServerResponse wrappers and into Message, Contact and Group objects.
 * parseHttpResponse is the entry point: it requires a top-level object with a "success" flag and
 * classifies the "response" value. The other parsers then read fields from the resulting objects.
 * The per-item parsers log and return null on a missing field, while parseHttpResponse and
 * parseMessages let JSONException escape.
 */
package com.valdetec.api;

import com.valdetec.dto.Contact;
import com.valdetec.dto.Group;
import com.valdetec.dto.Message;
import com.valdetec.format.JsonDateUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {
    private static final Logger logger = LoggerFactory.getLogger(JsonParser.class);

    public static ServerResponse parseHttpResponse(String json) throws JSONException {
        ServerResponse response = null;
        // Null or empty input yields null, not an exception, so callers must check the result.
        if (json == null || json.length() < 1) {
            return response;
        }

        logger.debug("parseHttpResponse: " + json);

        // Only the first JSON value is read; a top-level array or primitive, such as "[1]" or
        // "true", is rejected below.
        Object jsonValue = new JSONTokener(json).nextValue();
        if (jsonValue instanceof JSONObject == false) {
            throw new JSONException("Unable to parse object. wrong datatype!");
        }

        JSONObject body = (JSONObject) jsonValue;

        response = new ServerResponse();
        response.jsonString = json;
        // getBoolean throws JSONException if "success" is absent.
        response.success = body.getBoolean("success");
        // The checks run in the order object, array, string, boolean, number, and each fires only
        // while response is still null, so the first match sets both value and type. Example:
        // {"success":true,"response":42} fails the first four checks and ends as Long 42 with type
        // "LONG".
        response.response = body.optJSONObject("response");
        response.type = "COMPLEX";

        if (response.response == null) {
            response.response = body.optJSONArray("response");
            response.type = "ARRAY";
        }

        if (response.response == null && body.opt("response") instanceof String) {
            response.response = body.optString("response");
            response.type = "STRING";
        }

        if (response.response == null && body.opt("response") instanceof Boolean) {
            response.response = body.optBoolean("response");
            response.type = "BOOLEAN";
        }

        if (response.response == null && body.opt("response") instanceof Number) {
            // optLong truncates a fractional value, so 3.7 becomes 3.
            response.response = body.optLong("response");
            response.type = "LONG";
        }

        // Reached when "response" is missing or JSON null; response then holds null or
        // JSONObject.NULL, with type "UNKNOWN".
        if (response.response == null) {
            response.response = body.opt("response");
            response.type = "UNKNOWN";
        }

        logger.debug("==> Done parsing jsonString: " + json + ": " + response);

        return response;
    }

    public static List<Message> parseMessages(Group group, JSONArray jsonMessages) throws JSONException {
        // A null or empty array yields null rather than an empty list.
        if (jsonMessages == null || jsonMessages.length() < 1) {
            return null;
        }

        logger.debug("Parse messages");

        List<Message> messages = new ArrayList<Message>();

        for (int i = 0; i < jsonMessages.length(); i++) {
            // A non-object element throws and aborts the whole list, but an object with a missing
            // field is only skipped, because parseMessage returns null for it.
            JSONObject message = jsonMessages.getJSONObject(i);
            Message messageDTO = parseMessage(group, message);

            if (messageDTO != null) {
                messages.add(messageDTO);
            }
        }

        return messages;
    }

    /**
     * Returns {firstName, lastName}, or null if either key is missing.
     */
    public static String[] parseName(JSONObject json) {
        String[] results = new String[2];

        try {
            String firstName = json.getString("firstName");
            String lastName = json.getString("lastName");

            results[0] = firstName;
            results[1] = lastName;
        } catch (JSONException e) {
            logger.error("Unable to parse message", e);

            results = null;
        }

        return results;
    }

    /**
     * Every field read below is required: any missing key makes a getX call throw, which is caught
     * and turned into a null result. groupId stays 0 when group is null.
     */
    private static Message parseMessage(Group group, JSONObject json) {
        logger.debug("parse message");

        Message message = null;

        try {
            int groupId = 0;
            if (group != null) {
                groupId = group.id;
            }

            String type = json.getString("type");
            // Mobile number and source address pass through StringUtil.safeCleanMobileNumber, and
            // both dates go through dateToLong. The flag computed from getMessageTypeEnum(type) is
            // false only when that enum is 5.
            message = new Message(-1, json.getLong("contactId"), 0L,
                    StringUtil.safeCleanMobileNumber(json.getString("mobileNumber")),
                    json.getString("address"),
                    null,
                    StringUtil.safeCleanMobileNumber(json.getString("sourceAddress")),
                    null,
                    json.getString("body"),
                    json.getString("uuid"),
                    json.getString("fromName"),
                    json.getString("advertisement"),
                    json.getBoolean("isRead"),
                    json.getInt("statusCode"),
                    json.getString("statusDesc"),
                    type,
                    dateToLong(JsonDateUtil.getDate(json.getString("dateCreated"))),
                    dateToLong(JsonDateUtil.getDate(json.getString("lastUpdated"))),
                    groupId,
                    json.getLong("id"),
                    json.getString("firstName"),
                    json.getString("lastName"),
                    false,
                    null, 0, true, Message.getMessageTypeEnum(type) != 5,
                    true, false, true
            );
        } catch (JSONException e) {
            logger.error("Unable to parse message", e);

            message = null;
        }

        return message;
    }

    /**
     * Only the object form of the response is used; response itself must be non-null, since it is
     * dereferenced directly.
     */
    public static Message parseMessage(Group group, ServerResponse response) throws Exception {
        return parseMessage(group, response.responseAsObject());
    }

    /**
     * Uses opt accessors, so missing fields give defaults (0 for id, "" for strings) instead of
     * exceptions.
     */
    public static Contact parseContact(JSONObject response) throws Exception {
        Contact contact = new Contact();

        contact.zwId = response.optLong("id");
        contact.address = response.optString("address");
        contact.mobileNumber = response.optString("mobileNumber");

        Date date = JsonDateUtil.getDate(response.optString("lastUpdated"));

        // When JsonDateUtil.getDate returns null, lastUpdated falls back to the current time.
        if (date != null) {
            contact.lastUpdated = date.getTime();
        } else {
            contact.lastUpdated = Calendar.getInstance().getTimeInMillis();
        }

        String firstName = response.isNull("firstName") ? null : response.optString("firstName");
        String lastName = response.isNull("lastName") ? null : response.optString("lastName");

        // Example: "Ann" and null give "Ann"; null and "Lee" give " Lee" with a leading space; two
        // nulls give "".
        contact.displayName = (firstName == null ? "" : firstName) + (lastName == null ? "" : (" " + lastName));

        return contact;
    }

    /**
     * Defaults to the current time; the date is passed through JsonDateUtil.getDate again, and its
     * milliseconds are used only when that returns non-null.
     */
    private static long dateToLong(Date date) {
        long time = Calendar.getInstance().getTimeInMillis();
        Date output = JsonDateUtil.getDate(date);

        if (output != null) {
            time = output.getTime();
        }

        return time;
    }

    /**
     * Builds a Group from the JSON; address, lastUpdated, displayName and thread are all required,
     * and any missing key yields null.
     */
    public static Group parseDevice(JSONObject json) {
        if (json == null) {
            return null;
        }

        Group group = null;

        try {
            group = new Group();
            group.address = json.getString("address");
            group.lastUpdated = dateToLong(JsonDateUtil.getDate(json.getString("lastUpdated")));
            group.name = json.getString("displayName");
            group.thread = json.getString("thread");
        } catch (JSONException e) {
            logger.error("Unable to parse group", e);

            group = null;
        }

        return group;
    }
}
