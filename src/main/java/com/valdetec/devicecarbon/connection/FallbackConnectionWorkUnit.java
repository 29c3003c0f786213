package com.valdetec.devicecarbon.connection;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.transport.NotCarbonableException;
import com.valdetec.util.CollectionUtil;
import com.valdetec.workunit.WorkUnitBase;
import com.valdetec.workunit.WorkUnitObserver;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackConnectionWorkUnit extends WorkUnitBase<CarbonConnection> {

    public static final int NOT_SUCCESSFUL = -1;
    private static final Logger LOGGER = LoggerFactory.getLogger(FallbackConnectionWorkUnit.class);

    private final ConnectionManager connectionManager;
    Collection<CarbonDescriptor> carbonDescriptors;
    CarbonConnection lastTriedConnection = null;

    public FallbackConnectionWorkUnit(ConnectionManager connectionManager,
                                      Collection<CarbonDescriptor> carbonDescriptors,
                                      WorkUnitObserver<CarbonConnection> observer) {
        super(observer);

        this.connectionManager = connectionManager;
        this.carbonDescriptors = carbonDescriptors;

    }


    /**
     * run on the same threads as the caller
     */
    @Override
    public void run() {
        boolean success = false;
        boolean carbonable = true;

        Collection<CarbonConnection> connections = getConnections(carbonDescriptors);

        if (CollectionUtil.isNullOrEmpty(connections)) {
            failure(lastTriedConnection, NOT_SUCCESSFUL,
                    new Throwable("Failed to send the Carbon Descriptor: Empty connections list."));
            return;
        }

        for (CarbonConnection connection : connections) {
            if (connection == null) {
                continue;
            }

            // only the outcome of the last tried connection counts
            carbonable = true;

            try {
                // record the connection so we can tell the subscribers which
                // one we tried (successful or failures)
                lastTriedConnection = connection;

                LOGGER.debug("Found " + carbonDescriptors.size() + " requests");

                // synchronous blocking call!
                // returning from this normally means success!
                connection.send(carbonDescriptors);

                // we were successful. we are done!
                success = true;

                // we get out of this loop!
                success(lastTriedConnection);
                break;
            } catch (NotCarbonableException e) {
                LOGGER.warn("Not able to carbon this message, candidate for never transmitting", e);
                carbonable = false;
                continue;
            } catch (Exception ex) {
                LOGGER.warn("Failed to send carbon descriptor. Trying a fall back connection.", ex);
            }
        }

        // a message that can never be carbonated is reported as done
        if (!carbonable) {
            success();
            return;
        }

        if (!success) {
            LOGGER.warn("All Carbon Connections synchronously failed to send");
            failure(lastTriedConnection, NOT_SUCCESSFUL, new Throwable("failed to send descriptor"));
        }
    }


    private Collection<CarbonConnection> getConnections(Collection<CarbonDescriptor> carbonDescriptors) {
        return connectionManager.getConnections(carbonDescriptors);
    }
}
