package com.valdetec.devicecarbon;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.service.BrokerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCarbonService extends BrokerService<DeviceCarbonConfiguration>  {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCarbonService.class);

    @Override
    protected DeviceCarbonConfiguration getConfiguration() throws Exception {
        DeviceCarbonConfiguration conf =
                new DeviceCarbonConfiguration(getClass());
        conf.setContext(getApplicationContext());
        return conf;
    }
}
