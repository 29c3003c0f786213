/*
 * Plugin whose init and destroy hooks do nothing.
 */
package com.valdetec.framework;

public class NullPlugin extends PluginBase<Plugin<?>> {

	@Override
	protected void onInit() {
		// no-op
	}

	@Override
	protected void onDestroy() {
		// no-op
	}
	
}
