package com.valdetec.devicecarbon.connection;

import com.valdetec.carbon.CarbonDescriptor;

import java.util.Collection;

/**
 * Represents a connection to the outside world.  Must abstract the protocol and encoding away.
 */
public interface CarbonConnection {

    void send(Collection<CarbonDescriptor> descriptor) throws Exception;

}
