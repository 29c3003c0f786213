package com.valdetec.util;

import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

}
