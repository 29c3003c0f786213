/*
 * String-keyed holder of arbitrary objects that ignores null values and returns stored objects
 * cast to the caller's type.
 */
package com.valdetec.android.ui;

import java.util.HashMap;
import java.util.Map;

public class NonConfigurationObjects {

    private Map<String, Object> cacheMap = new HashMap<String, Object>();

    public NonConfigurationObjects() {

    }

    @SuppressWarnings({"unchecked"})
    public <T> T getNonConfigurationObject(String nonConfigurationObjectKey) {
        // Null keys and absent keys both yield null. The cast is unchecked, so a wrong type
        // surfaces as a ClassCastException at the caller's assignment.
        if (nonConfigurationObjectKey == null || !cacheMap.containsKey(nonConfigurationObjectKey))
            return null;

        Object object = cacheMap.get(nonConfigurationObjectKey);

        return (T) object;
    }

    public void putNonconfigurationObject(String nonConfigurationObjectKey, Object object) {
        // Null objects are dropped, so putting null leaves any earlier value for that key in
        // place.
        if (object != null) {
            cacheMap.put(nonConfigurationObjectKey, object);
        }
    }
}
