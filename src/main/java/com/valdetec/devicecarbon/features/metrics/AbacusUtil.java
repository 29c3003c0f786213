/*
 * Builds a MetricsEvent from the two enum labels, passing mobile, handset, note and date straight
 * to the constructor.
 */
package com.valdetec.devicecarbon.features.metrics;

import com.valdetec.util.MetricsEvent;

import java.util.Date;

public class AbacusUtil {

    public static MetricsEvent create(AbacusEvent type, AbacusComponentName component, String mobile, String handset, String note, Date profileDate) throws Exception {

        return new MetricsEvent(mobile, handset, type.toString(), component.toString(), note, profileDate);
    }

}
