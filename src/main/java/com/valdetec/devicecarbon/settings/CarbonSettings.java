/*
 * Holds one row of the settings table as an id plus a string key and value. The nested
 * CarbonSettingsColumns class defines the table name, column names, content URIs and projection
 * that the provider and the data-access code share.
 */
package com.valdetec.devicecarbon.settings;

import android.net.Uri;
import android.provider.BaseColumns;

import com.valdetec.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class CarbonSettings {

    /**
     * Row _id. It stays 0 on a newly built object because insert does not write it back.
     */
    public int id;
    public String key;
    public String value;

    /**
     * Empty fields are left out and the id is never printed. For example, key "a" with value "b"
     * gives "(CarbonSettings:{key:a, value:b, })".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(CarbonSettings:{");
        if (!StringUtil.isNullOrEmpty(key)) {
            sb.append(String.format("key:%s, ", key));
        }
        if (!StringUtil.isNullOrEmpty(value)) {
            sb.append(String.format("value:%s, ", value));
        }
        sb.append("})");
        return sb.toString();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static class CarbonSettingsColumns implements BaseColumns {

        private CarbonSettingsColumns() { }

        /**
         * The same authority and TABLE are registered in the provider's URI matcher, so
         * CONTENT_URI matches the table and COUNT_URI matches the count path.
         */
        public static final String AUTHORITY = CarbonSettingsContentProvider.class.getCanonicalName();

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/carbon_settings");
        public static final Uri COUNT_URI = Uri.parse("content://" + AUTHORITY + "/carbon_settings/count");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zipgroups.carbon_settings";
        public static final String TABLE = "carbon_settings";

        public static final Map<String, String> PROJECTION_MAP = getProjectionMap();
        /**
         * The LinkedHashMap keeps insertion order, so this array is always {_id, key, value}.
         */
        public static final String[] PROJECTION_ARRAY = PROJECTION_MAP.values().toArray(new String[PROJECTION_MAP.values().size()]);
        public static final String KEY = "key";
        public static final String VALUE = "value";

        private static Map<String, String> getProjectionMap() {
            Map<String, String> projectionMap = new LinkedHashMap<String, String>();
            projectionMap.put(_ID, _ID);
            projectionMap.put(KEY, KEY);
            projectionMap.put(VALUE, VALUE);
            return projectionMap;
        }
    }
}
