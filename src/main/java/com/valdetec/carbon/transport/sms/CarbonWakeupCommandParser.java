package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonDescriptor;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only the text that follows the command word and a space.
 */
public class CarbonWakeupCommandParser implements CommandParser {

    private static final Logger logger = LoggerFactory.getLogger(CarbonWakeupCommandParser.class);

    StandardSmsCarbonRegexRule rule = new StandardSmsCarbonRegexRule("\\.(?:cw|carbon wakeup) (.*)");

    @Override
    public CarbonDescriptor parse(String handsetFrom, String originalMessage, CarbonDescriptor template) {
        CarbonDescriptor result;

        Matcher matcher = rule.regexp.matcher(originalMessage);

        if (!matcher.matches()) {
            result = null;
        } else {
            result = new CarbonDescriptor(template);

            result.setOriginalMessage(originalMessage);
            // The command part is "cw" or "carbon wakeup", so the body starts after the space
            // that follows it. ".cw abc 12" gives "abc 12", and ".carbon wakeup hello
            // world" gives "hello world".
            result.setBody(matcher.group(1));
        }

        return result;
    }
}
