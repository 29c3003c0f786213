/*
 * Holds one static, process-wide authority string that starts as the content provider class's
 * canonical name and is read or replaced through static accessors.
 */
package com.valdetec.reliabledelivery;

public final class ReliableDeliveryCustomizer {

    private static String AUTHORITY = ReliableDeliveryRequestContentProvider.class.getCanonicalName();

    private ReliableDeliveryCustomizer() {
    }

    public static String getAuthority() {
        return AUTHORITY;
    }

    public static void setAuthority(String authority) {
        AUTHORITY = authority;
    }
}
