package com.valdetec.framework.guice;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.valdetec.android.util.IntentFactory;
import com.valdetec.devicecarbon.DeviceCarbonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The service class comes from the real manifest's application meta-data "serviceClass".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidModuleTest {

    @Test
    public void serviceClassFromManifest() throws Exception {
        Application application = RuntimeEnvironment.getApplication();

        assertEquals(DeviceCarbonService.class, new AndroidModule().provideServiceClass(application));

        Intent intent = IntentFactory.forService(application).create();
        assertEquals(DeviceCarbonService.class.getName(), intent.getComponent().getClassName());
    }
}
