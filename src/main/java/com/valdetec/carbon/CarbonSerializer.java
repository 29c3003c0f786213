/*
 * Contract for turning descriptors into a list of strings.
 */
package com.valdetec.carbon;

import java.util.Collection;
import java.util.List;

public interface CarbonSerializer {
	List<String> serialize(Collection<CarbonDescriptor> carbonDescriptor);
}
