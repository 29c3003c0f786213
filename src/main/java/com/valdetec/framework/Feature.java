package com.valdetec.framework;

import com.valdetec.framework.config.Configuration;

/**
 * A component that lives directly under the Application.
 */
public abstract class Feature<T extends Configuration> extends Component<Application<T>> {

}
