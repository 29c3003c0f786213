package com.valdetec.android.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valdetec.util.DynamicServiceInjectionUtil;
import com.valdetec.util.Factory;
import com.valdetec.util.StringUtil;

/**
 * Construct {@link Factory<Intent>}'s that create {@link Intent}'s that map to a
 * {@link Service} class.
 */
public class IntentFactory implements Factory<Intent> {

    /**
     * Fixed at construction. Each create() call returns a new intent.
     */
    private final Context context;
    private final Class<? extends Service> clazz;
    private final String action;

    public IntentFactory(final Context context, final Class<? extends Service> clazz, final String action) {
        this.context = context;
        this.clazz = clazz;
        this.action = action;
    }

    public IntentFactory(final Context context, final Class<? extends Service> clazz) {
        this(context, clazz, null);
    }

    @Override
    public Intent create() {
        // The application context is used, so the intent does not depend on the lifetime of the
        // caller's context.
        final Intent intent = new Intent(context.getApplicationContext(), clazz);

        // The action is set only when non-empty. Otherwise the intent carries only the service
        // component.
        if (StringUtil.exists(action)) {
            intent.setAction(action);
        }

        return intent;
    }

    /**
     * Create a new instance of {@link IntentFactory}.
     *
     * @param context current application context
     * @param metaTag meta-data tag naming the service class
     * @return an instance of {@link IntentFactory}
     */
    public static Factory<Intent> forService(final Context context, final String metaTag) {
        // The service class is resolved from manifest meta-data once, here. The returned factory
        // keeps that class.
        final Class<? extends Service> clazz = DynamicServiceInjectionUtil.getServiceClassByMetaData(context, metaTag);

        return new IntentFactory(context, clazz);
    }

    /**
     * Create a new instance of {@link IntentFactory}.
     *
     * @param context current application context
     * @return an instance of {@link IntentFactory}
     */
    public static Factory<Intent> forService(final Context context) {
        // This overload resolves the class without a tag.
        final Class<? extends Service> clazz = DynamicServiceInjectionUtil.getServiceClassByMetaData(context);

        return new IntentFactory(context, clazz);
    }

}
