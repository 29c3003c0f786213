package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.ruleset.Ruleset;
import com.valdetec.ruleset.TokenPath;
import com.valdetec.ruleset.TokenUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns dot-prefixed SMS bodies into a CarbonDescriptor. Subclasses must set ruleset and
 * commandParserLocator before parse is called, since both are used without null checks. A null
 * body throws on startsWith.
 */
public class RulesetSmsCarbonParser implements SmsCarbonParser {

    public static final String STRING_DOT = ".";
    private static final Logger LOGGER = LoggerFactory.getLogger(RulesetSmsCarbonParser.class);

    protected Ruleset<CarbonDescriptor> ruleset;
    protected CommandParserLocator commandParserLocator;

    @Override
    public CarbonDescriptor parse(String messageFrom, String messageTo, String body) {
        // Stays null for bodies without a leading dot, bodies that match no rule, and actions with
        // no parser, so callers see the same null in all three cases.
        CarbonDescriptor result = null;
        // do we have a dot command?
        if (!body.startsWith(STRING_DOT)) {
            // nothing to do here
        } else {
            // ok, it very likely is a dot command, convert it to a TokenPath
            TokenPath inputPath = TokenUtil.parse(body, false);
            // now we use the ruleset to lookup possible results
            List<CarbonDescriptor> results = this.ruleset.getResultsForPath(inputPath);
            // did we match anything? If not, then we're done!
            if (results == null || results.isEmpty()) {
                // nothing to do here
            } else {
                // were there more than 1? that should not have happened.
                if (results.size() > 1) {
                    // Overlapping patterns in different rules fail the whole message here instead
                    // of picking one, so a new pattern must not match any input an existing rule
                    // already matches.
                    throw new RuntimeException("Rule collision. Can only support 1 result, but you have " + results.size());
                } else {
                    // nope, just one
                    CarbonDescriptor template = results.get(0);
                    // since we have a template now, let's convert this thing into usable objects
                    result = parseResultGivenTemplate(messageFrom, messageTo, body, inputPath, template);
                }
            }
        }
        return result;
    }

    protected CarbonDescriptor parseResultGivenTemplate(String messageFrom, String messageTo, String originalMessage, TokenPath inputPath, CarbonDescriptor template) {
        CarbonDescriptor result;
        // first, we get the parser
        CommandParser parser = commandParserLocator.locate(template.getAction());

        // A matched rule whose action has no parser is logged and treated like no match.
        if (parser == null) {
            LOGGER.warn("Couldn't find dot command for message: " + originalMessage);
            result = null;
        } else {
            // we have the legit parser here, and we will dispatch it forward to the parser
            result = parser.parse(messageFrom, originalMessage, template);
        }
        return result;
    }
}
