/*
 * Metrics event type; its toString yields the label that AbacusUtil stores.
 */
package com.valdetec.devicecarbon.features.metrics;

public enum AbacusEvent {
    Proxy("abacus:Proxy");

    private final String name;

    AbacusEvent(String s) {
        name = s;
    }

    public String toString() {
        return this.name;
    }
}
