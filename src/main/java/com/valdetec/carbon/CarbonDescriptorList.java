/*
 * Wraps a list of descriptors in a serializable holder. The constructor and setter keep the
 * caller's list itself rather than a copy.
 */
package com.valdetec.carbon;

import java.io.Serializable;
import java.util.List;

public class CarbonDescriptorList implements Serializable{

    List<CarbonDescriptor> carbonDescriptors;

    public CarbonDescriptorList(List<CarbonDescriptor> carbonDescriptors) {
        this.carbonDescriptors = carbonDescriptors;
    }

    public List<CarbonDescriptor> getCarbonDescriptors() {
        return carbonDescriptors;
    }

    public void setCarbonDescriptors(List<CarbonDescriptor> carbonDescriptors) {
        this.carbonDescriptors = carbonDescriptors;
    }
}
