/*
 * The two component labels; toString returns the "Carbon:" text that AbacusUtil writes into each
 * MetricsEvent.
 */
package com.valdetec.devicecarbon.features.metrics;

public enum AbacusComponentName {

    CarbonAcknowledge("Carbon:acknowledge"),
    CarbonComplete("Carbon:complete");

    private final String name;

    AbacusComponentName(String s) {
        name = s;
    }

    public String toString() {
        return this.name;
    }
}
