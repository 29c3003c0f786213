/*
 * Maps each action to the parser that reads its messages. Update, proxy and notify share one
 * instance, and on, off, echo and reset share another. Wakeup has its own.
 */
package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonAction;

import java.util.HashMap;
import java.util.Map;

public class CommandParserLocator {
	Map<CarbonAction, CommandParser> commandParsers = new HashMap<CarbonAction, CommandParser>();

	public CommandParserLocator() {
		CarbonCommandParser carbonCommandParser = new CarbonCommandParser();
		CarbonSystemCommandParser carbonSystemCommandParser = new CarbonSystemCommandParser();
		CarbonWakeupCommandParser carbonWakeupCommandParser = new CarbonWakeupCommandParser();

		commandParsers.put(CarbonAction.UPDATE, carbonCommandParser);
		commandParsers.put(CarbonAction.PROXY, carbonCommandParser);
		commandParsers.put(CarbonAction.NOTIFY, carbonCommandParser);
		commandParsers.put(CarbonAction.WAKEUP, carbonWakeupCommandParser);
		commandParsers.put(CarbonAction.ON, carbonSystemCommandParser);
		commandParsers.put(CarbonAction.OFF, carbonSystemCommandParser);
		commandParsers.put(CarbonAction.ECHO, carbonSystemCommandParser);
		commandParsers.put(CarbonAction.RESET, carbonSystemCommandParser);
	}

	public CommandParser locate(CarbonAction carbonAction) {
		// An action missing from the map, or a null action, gives null, so callers must check
		// before they parse.
		return commandParsers.get(carbonAction);
	}
}
