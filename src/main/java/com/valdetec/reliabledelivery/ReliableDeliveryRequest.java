/*
 * Holds one queued delivery request: a strategy name, a priority, the payload already serialized
 * to bytes, creation, last-retry and expiration dates, and success and failure URIs. It is itself
 * Serializable, so the whole request can travel as event data. Every constructor chains to the
 * no-argument one, which stamps dateCreated with the current time and clears lastRetry. The
 * payload constructor turns any Serializable into bytes through SerializingUtil. The nested
 * columns class names the table, content URIs and column names used to store these requests, with
 * a projection listing every column in a fixed order.
 */
package com.valdetec.reliabledelivery;

import android.net.Uri;
import android.provider.BaseColumns;

import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.SerializingUtil;
import com.valdetec.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableDeliveryRequest implements BaseColumns, Serializable {

    private static final long serialVersionUID = 267025167933942609L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryRequest.class);

    /**
     * Default priority for the no-argument and two-argument constructors. The three-argument
     * constructor overwrites it with a narrowing cast, so an int outside -128..127 wraps: for
     * example 300 becomes 44.
     */
    public byte priority = 2;
    public boolean retrying;

    public Date lastRetry;
    public Date dateCreated;
    public Date expirationDate;

    /**
     * Both URIs start empty and their setters turn null into "", so they stay non-null unless the
     * public fields are assigned directly.
     */
    public String successUri = "";
    public String failureUri = "";

    public String strategy;
    public byte[] payload;

    public int id;

    public ReliableDeliveryRequest() {
        setLastRetry(null);
        setDateCreated(new Date());
    }

    /**
     * Priority is applied after chaining, so it replaces the default of 2 set by the field
     * initializer.
     */
    public ReliableDeliveryRequest(String strategy, Serializable payload, int priority) throws IOException {
        this(strategy, payload);
        this.priority = (byte) priority;
    }

    /**
     * A null payload leaves the payload field null. A serialization failure is logged and thrown
     * as an IOException.
     */
    public ReliableDeliveryRequest(String strategy, Serializable payload) throws IOException {
        this();
        this.strategy = strategy;

        if (payload != null) {
            try {
                this.payload = SerializingUtil.serialize(payload);
            } catch (Exception e) {
                LOGGER.error("Exception serializing payload: " + e);
                throw new IOException("Exception serializing payload", e);
            }
        }
    }

    /**
     * Copies only id, strategy, both URIs, priority and expiration date. The dateCreated and
     * lastRetry values come fresh from this(), so creation time is now and lastRetry is null,
     * while payload and retrying keep their defaults. A null argument yields a plain default
     * request.
     */
    public ReliableDeliveryRequest(ReliableDeliveryRequest deliveryRequest) {
        this();
        if (deliveryRequest != null) {
            this.id = deliveryRequest.id;
            this.setStrategy(deliveryRequest.getStrategy());
            this.setFailureUri(deliveryRequest.getFailureUri());
            this.setSuccessUri(deliveryRequest.getSuccessUri());
            this.setPriority(deliveryRequest.getPriority());
            this.setExpirationDate(deliveryRequest.getExpirationDate());
        }
    }

    /**
     * Pass in a ReliableDeliveryRequest to clone it.
     */
    public static ReliableDeliveryRequest clone(ReliableDeliveryRequest that) {
        if (that != null) {
            ReliableDeliveryRequest result = new ReliableDeliveryRequest();

            result.setPriority(that.getPriority());
            result.setDateCreated(that.getDateCreated());
            result.setExpirationDate(that.getExpirationDate());
            result.setStrategy(that.getStrategy());
            result.setFailureUri(that.getFailureUri());
            result.setSuccessUri(that.getSuccessUri());
            result.setLastRetry(that.getLastRetry());
            result.setRetrying(that.getRetrying());
            result.setPayload(that.getPayload());

            // Reassigning the parameter lets the single return serve both the null and the copied
            // case.
            that = result;
        }

        return that;
    }
    
    /**
     * A request with no expiration date never expires; otherwise the check is left to
     * FutureDateUtil.
     */
    public boolean isExpired() {
        if (this.expirationDate == null) {
            return false;
        }
        return FutureDateUtil.isExpired(expirationDate);
    }

    /**
     * The payload bytes are left out, and the creation date is labelled "dateCreate".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(ReliableDeliveryRequest:{");
        sb.append(String.format("id:%s, ", id));
        sb.append(String.format("priority:%s, ", priority));
        sb.append(String.format("strategy:%s, ", strategy));
        sb.append(String.format("retrying:%s, ", retrying));
        sb.append(String.format("lastRetry:%s, ", lastRetry));
        sb.append(String.format("dateCreate:%s, ", dateCreated));
        sb.append(String.format("expirationDate:%s, ", expirationDate));
        sb.append(String.format("successUri:%s, ", successUri));
        sb.append(String.format("failureUri:%s, ", failureUri));
        sb.append("})");

        return sb.toString();
    }
    
    /**
     * Takes a ReliableDeliveryRequest rather than Object, so it overloads Object.equals instead of
     * overriding it, and collections calling equals(Object) will not use it. Dates are compared
     * with ==, so two requests match only when they share the same Date objects, as a clone does.
     * Payloads are compared by content, and a null argument throws NullPointerException.
     */
    public boolean equals(ReliableDeliveryRequest that) {
        return StringUtil.equals(strategy, that.strategy) && dateCreated == that.dateCreated && expirationDate == that.expirationDate && Arrays.equals(payload, that.payload);
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public boolean getRetrying() {
        return retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public Date getLastRetry() {
        return lastRetry;
    }

    public void setLastRetry(Date createdDate) {
        this.lastRetry = createdDate;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getSuccessUri() {
        return successUri;
    }

    public void setSuccessUri(String successUri) {
        this.successUri = successUri == null ? "" : successUri;
    }

    public String getFailureUri() {
        return failureUri;
    }

    public void setFailureUri(String failureUri) {
        this.failureUri = failureUri == null ? "" : failureUri;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Holds only constants for the storage schema; the private constructor blocks instances.
     */
    public static class ReliableDeliveryRequestColumns implements BaseColumns {

        private ReliableDeliveryRequestColumns() {
        }

        /**
         * Read once when this class initializes, so every URI below fixes whatever authority
         * ReliableDeliveryCustomizer returns at that moment.
         */
        public static final String AUTHORITY = ReliableDeliveryCustomizer.getAuthority();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zipgroups.reliable_payload";

        public static final String TABLE = "reliable_delivery_request";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /**
         * Same table path plus "/count", matching the path the content provider registers for
         * counting.
         */
        public static final Uri COUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE + "/count");

        /**
         * Built before the column constants are declared, but those are compile-time constant
         * Strings inlined into getProjectionMap, so none of them is null here.
         */
        public static final Map<String, String> PROJECTION_MAP = getProjectionMap();

        /**
         * Follows LinkedHashMap insertion order, giving 11 names: _id, priority, strategy,
         * payload, retrying, lastRetry, date_created, expiration_date, success_uri, failure_uri,
         * type.
         */
        public static final String[] PROJECTION_ARRAY = ReliableDeliveryRequestColumns.PROJECTION_MAP.values()
                .toArray(new String[ReliableDeliveryRequestColumns.PROJECTION_MAP.values().size()]);

        public static final String PRIORITY = "priority";
        public static final String STRATEGY = "strategy";
        public static final String PAYLOAD = "payload";
        public static final String RETRYING = "retrying";
        public static final String LAST_RETRY = "lastRetry";
        public static final String DATE_CREATED = "date_created";
        public static final String EXPIRATION_DATE = "expiration_date";
        public static final String SUCCESS_URI = "success_uri";
        public static final String FAILURE_URI = "failure_uri";
        public static final String TYPE = "type";

        /**
         * Each column maps to itself, so a projection map built from it passes names through
         * unchanged.
         */
        private static Map<String, String> getProjectionMap() {
            Map<String, String> projectionMap = new LinkedHashMap<String, String>();

            projectionMap.put(_ID, _ID);
            projectionMap.put(PRIORITY, PRIORITY);
            projectionMap.put(STRATEGY, STRATEGY);
            projectionMap.put(PAYLOAD, PAYLOAD);
            projectionMap.put(RETRYING, RETRYING);
            projectionMap.put(LAST_RETRY, LAST_RETRY);
            projectionMap.put(DATE_CREATED, DATE_CREATED);
            projectionMap.put(EXPIRATION_DATE, EXPIRATION_DATE);
            projectionMap.put(SUCCESS_URI, SUCCESS_URI);
            projectionMap.put(FAILURE_URI, FAILURE_URI);
            projectionMap.put(TYPE, TYPE);

            return projectionMap;
        }
    }

}
