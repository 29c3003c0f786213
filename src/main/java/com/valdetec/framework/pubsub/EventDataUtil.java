package com.valdetec.framework.pubsub;

import com.valdetec.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for reading extras from, and completing, EventData objects.
 *
 * Please do not "static import" this class.
 * It's tricky and can lead to code confusion.
 *
 */
public class EventDataUtil {

    /**
     * Only to be called for the success/fail callback of the in-event data object.
     *
     * For publish requests, you should fail by doing:
     *
     * eventData.fail(uri, "failure data here", throwableError);
     *
     * and listen with a callback to the same uri :)
     *
     * @param broker
     * @param eventData
     * @param uriAgent
     * @param params
     */
    public static void fail(Broker broker, String uri, EventData eventData, UriAgent uriAgent, Object... params) {
        // notify local callbacks
        eventData.fail(uri, params);

        // publish to the broker queue
        if (uriAgent != null) {
            // Local observers are notified first. The failure uri is published only when a
            // uriAgent is given.
            broker.publish(uriAgent.getFailureUri(), params);
        }
    }

    /**
     * The explicit array selects the varargs overload. Passing the throwable alone would call this
     * method again.
     */
    public static void fail(Broker broker, String uri, EventData eventData, UriAgent uriAgent, Throwable throwable) {
        fail(broker, uri, eventData, uriAgent, new Object[]{throwable});
    }

    /**
     * Captures all future success/fail callbacks, and routes them to your PendingResult.
     *
     * @param pendingResult
     * @param params Pass ONLY the params you sent, as this is the
     *               assertion matcher.
     * @return
     */
    public static EventData capture(final PendingResult pendingResult, final Object... params) {

        // The params become the event's extras. They are also what the pending result receives,
        // whatever arguments the observers are called with.
        EventData eventData = new EventData(params);

        eventData.observeFailure(new Callback() {
            @Override
            public void notify(String uri, EventData eventData) throws Exception {
                pendingResult.fail(params);
            }
        });
        eventData.observeSuccess(new Callback() {
            @Override
            public void notify(String uri, EventData eventData) throws Exception {
                pendingResult.succeed(params);
            }
        });

        return eventData;
    }

    /**
     * Capture will return a PendingResult object that, when succeeding or failing
     * will trigger the in-queue eventData object.
     *
     * @param broker
     * @param uri
     * @param eventData
     * @param uriAgent
     * @return
     */
    public static PendingResult capture(final Broker broker, final String uri, final EventData eventData, final UriAgent uriAgent) {

        // Each outcome completes eventData and, when a uriAgent is given, also publishes on the
        // matching success or failure uri.
        return new PendingResult() {
            @Override
            public void succeed(Object... params) {
                EventDataUtil.succeed(broker, uri, eventData, uriAgent, params);
            }

            @Override
            public void fail(Throwable throwable) {
                EventDataUtil.fail(broker, uri, eventData, uriAgent, throwable);
            }

            @Override
            public void fail(Object... params) {
                EventDataUtil.fail(broker, uri, eventData, uriAgent, params);
            }

        };

    }

    /**
     * Mirrors fail: local observers are notified first, then the success uri is published when a
     * uriAgent is given.
     */
    public static void succeed(Broker broker, String uri, EventData eventData, UriAgent uriAgent, Object... params) {
        eventData.succeed(uri, params);

        if (uriAgent != null) {
            broker.publish(uriAgent.getSuccessUri(), params);
        }
    }

    /**
     * Gets a String from an eventData object.
     *
     * It pulls from the 0 position, which is assumed to be the extra parameter
     * in the extras.
     *
     * @param request
     * @return
     */
    public static String getString(EventData request) {
        // Reads position 0, the first extra.
        return getString(request, 0);
    }

    public static Long getLong(EventData request) {
        return getLong(request, 0);
    }

    /**
     * Gets an object from the "extras".
     *
     * This only works if the extras were passed in with an object
     * and lead to direct access to them.
     *
     * Example:
     *
     * broker.subscribe("123", this);
     *
     * broker.publish("123", "a", "b", "Some String");
     *
     * String lastExtra = getExtra(String.class, eventData, 2);
     *
     * @param request
     * @return
     */
    public static <T> T getExtra(Class<T> clazz, EventData request) {
        return getExtra(clazz, request, 0);
    }

    /**
     * Returns null for a missing extra or one of another type, instead of failing on a cast.
     */
    public static <T> T getExtra(Class<T> clazz, EventData request, int position) {

        Object extraObject = getExtra(request, position);

        if (extraObject == null) {
            return null;
        }

        if (!clazz.isInstance(extraObject)) {
            return null;
        }

        return (T) extraObject;

    }

    public static Object getExtra(EventData request) {
        return getExtra(request, 0);
    }

    public static Object getExtra(EventData request, int position) {

        if (request == null) {
            return null;
        }

        return CollectionUtil.get(request.extras, position);

    }

    /**
     * Non-string extras are converted with String.valueOf, so the Integer 42 becomes "42". A
     * missing extra stays null.
     */
    public static String getString(EventData request, int position) {
        Object result = getExtra(request, position);

        if (result instanceof String) {
            result = ((String) result);
        } else if (result == null) {
            result = null;
        } else {
            result = String.valueOf(result);
        }

        return (String) result;
    }

    /**
     * Accepts Long, Integer and numeric String, and gives null for anything else. A non-numeric
     * String such as "abc" makes Long.valueOf throw NumberFormatException.
     */
    public static Long getLong(EventData request, int position) {

        Object extraObject = getExtra(request, position);

        if (extraObject instanceof Long) {
            extraObject = ((Long) extraObject);
        } else if (extraObject instanceof Integer) {
            extraObject = Long.valueOf(extraObject.toString());
        } else if (extraObject instanceof String) {
            extraObject = Long.valueOf((String) extraObject);
        } else {
            extraObject = null;
        }

        return (Long) extraObject;

    }

    /**
     * Only an Integer extra replaces defaultValue. A Long or a String at that position returns
     * defaultValue.
     */
    public static Integer getInteger(EventData request, int position, Integer defaultValue) {
        Object result = defaultValue;
        Object extraObject = getExtra(request, position);

        if (extraObject == null) {
            result = defaultValue;
        } else if (extraObject instanceof Integer) {
            result = ((Integer) extraObject);
        }

        return (Integer) result;
    }

    /**
     * Anything but a Boolean, including a missing extra, reads as false.
     */
    public static <T> boolean getBoolean(EventData request, int position) {
        Object result = getExtra(request, position);

        if (result == null) {
            result = false;
        } else if (result instanceof Boolean) {
            result = (Boolean) result;
        } else {
            result = false;
        }

        return (Boolean) result;
    }

    public static <T> List<T> getList(Class<T> clazz, EventData request) {
        return getList(clazz, request, 0);
    }

    /**
     * A List extra is returned as is. Any other single non-null extra is wrapped in a one-element
     * list, without being checked against clazz.
     */
    public static <T> List<T> getList(Class<T> clazz, EventData request, int position) {
        if (request == null) {
            return null;
        }

        Object extraObject = getExtra(request, position);

        if (extraObject instanceof List) {
            return (List<T>) extraObject;
        }

        return extraObject == null ? null : Arrays.<T>asList((T) extraObject);
    }

    public static <T> Collection<T> getCollection(Class<T> clazz, EventData request) {
        return getCollection(clazz, request, 0);
    }

    /**
     * Same rules as getList, with any Collection returned as is.
     */
    public static <T> Collection<T> getCollection(Class<T> clazz, EventData request, int position) {
        if (request == null) {
            return null;
        }

        Object extraObject = getExtra(request, position);

        if (extraObject instanceof Collection) {
            return (Collection) extraObject;
        }

        return extraObject == null ? null : Arrays.asList((T) extraObject);
    }

    /**
     * A Set extra is returned as is. A single extra of type clazz goes into a TreeSet, so it must
     * be Comparable. Anything else, including null, gives null.
     */
    public static <T> Set<T> getSet(Class<T> clazz, EventData request, int position) {
        if (request == null) {
            return null;
        }

        Object extraObject = getExtra(request, position);

        if (extraObject instanceof Set) {
            return (Set) extraObject;
        }

        return clazz.isInstance(extraObject) ? new TreeSet(Arrays.asList((T) extraObject)) : null;
    }

}
