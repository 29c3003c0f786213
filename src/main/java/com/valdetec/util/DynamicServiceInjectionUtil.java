package com.valdetec.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads classes and values from manifest meta-data. Every lookup returns null when the entry is
 * absent or cannot be read.
 */
public final class DynamicServiceInjectionUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicServiceInjectionUtil.class);

    private static final String SERVICE_CLASS = "serviceClass";

    private DynamicServiceInjectionUtil() {
    }

    /**
     * The service named by the application's "serviceClass" meta-data.
     */
    public static Class<? extends Service> getServiceClassByMetaData(Context context) {
        return getServiceClassByMetaData(context, SERVICE_CLASS);
    }

    public static Class<? extends Service> getServiceClassByMetaData(Context context, String metaTag) {
        return toServiceClass(getMetaData(context, metaTag));
    }

    /**
     * The service named by the receiver's own "serviceClass" meta-data.
     */
    public static Class<? extends Service> getReceiverServiceClass(Context context,
            Class<? extends BroadcastReceiver> receiver) {
        return toServiceClass(getReceiverMetaData(context, receiver, SERVICE_CLASS));
    }

    public static Object getReceiverMetaData(Context context, Class<?> receiver, String key) {
        try {
            Bundle metaData = context.getPackageManager().getReceiverInfo(
                    new ComponentName(context, receiver), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.warn("No receiver " + receiver.getName() + " in the manifest");
            return null;
        }
    }

    /**
     * A value of the application's meta-data.
     */
    public static Object getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.warn("No application info for " + context.getPackageName());
            return null;
        }
    }

    private static Class<? extends Service> toServiceClass(Object className) {
        if (!(className instanceof String)) {
            return null;
        }
        try {
            return Class.forName((String) className).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Service class not found: " + className, e);
            return null;
        }
    }

}
