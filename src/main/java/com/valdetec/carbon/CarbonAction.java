/*
 * The kinds of action a carbon descriptor can carry.
 */
package com.valdetec.carbon;

public enum CarbonAction {
	UPDATE,
	PROXY,
	NOTIFY,
	SYNC,
	WAKEUP,
	ECHO,
	ON,
	OFF,
	RESET,
}
