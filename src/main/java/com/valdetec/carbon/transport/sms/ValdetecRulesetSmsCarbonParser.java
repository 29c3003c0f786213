/*
 * Builds the fixed table of dot-command rules that the inherited parse method matches SMS bodies
 * against, and offers a lazily created shared instance. The constructor creates a command parser
 * locator, registers each group of text patterns against one CarbonDescriptor template, and only
 * then turns the builder into the ruleset. At parse time a body starting with '.' is tokenised and
 * looked up in that ruleset, and a single matching template is handed to the parser the locator
 * returns for its action. Zero matches give null and several matches throw. This class writes both
 * inherited fields only in its constructor; afterwards they are only read.
 */
package com.valdetec.carbon.transport.sms;

import com.valdetec.carbon.CarbonAction;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.CarbonTag;
import com.valdetec.ruleset.RulesetBuilder;

import java.util.Arrays;

/**
 * Adds no methods of its own: parsing, the rule-collision check and dispatch to a command parser
 * all come from the parent. This class therefore decides only which message patterns map to which
 * action and tag list, and changing behaviour here means changing the rules registered in the
 * constructor.
 */
public class ValdetecRulesetSmsCarbonParser extends RulesetSmsCarbonParser {

    /**
     * Shared instance created on the first call to getInstance and null until then; the public
     * constructor can still build separate instances that never touch this field.
     */
    private static ValdetecRulesetSmsCarbonParser INSTANCE;

    /**
     * Synchronizing the whole method makes the null check and the assignment one atomic step, so
     * concurrent first callers cannot each construct a parser and end up holding different
     * instances. Later calls still take the lock but only read the field.
     */
    public static synchronized ValdetecRulesetSmsCarbonParser getInstance() {
        // Construction waits until here, so the full rule table is built only if getInstance is
        // actually called.
        if (INSTANCE == null) {
            // If the constructor throws, the assignment never happens and INSTANCE stays null, so
            // the next call tries again.
            INSTANCE = new ValdetecRulesetSmsCarbonParser();
        }
        // Every call after the first returns this same object, so all callers of getInstance share
        // its locator and ruleset.
        return INSTANCE;
    }

    /**
     * Each addRule call binds a list of equivalent patterns to one descriptor. Most long forms
     * spell out '.carbon' plus action and tag words and carry a {mobileNumber} token, while the
     * matching short form, such as '.cnri', has no such token. For example, '.cri ...' yields
     * NOTIFY with INCOMING, READ and UNDELETED, and '.cu ...' yields UPDATE with OUTGOING, READ
     * and UNDELETED, because update and proxy patterns without 'in' or 'out' sit in outgoing
     * rules. The inherited parse throws when more than one result comes back, so a new pattern
     * must not match the same input as an existing one.
     */
    public ValdetecRulesetSmsCarbonParser() {
        // Must exist before any parse call, because the inherited parseResultGivenTemplate calls
        // locate on it without a null check. Lookup is by the template's action, so for every
        // action registered below the locator has to return a parser; otherwise matching messages
        // only log a warning and parse returns null.
        this.commandParserLocator = new CommandParserLocator();

        // the rules
        RulesetBuilder<CarbonDescriptor> builder = new RulesetBuilder<CarbonDescriptor>();

        // ------------------------------ incoming notify unread undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify in {mobileNumber} **",
                STRING_DOT + "cni **",
                STRING_DOT + "carbon in {mobileNumber} **",
                STRING_DOT + "ci **",

                STRING_DOT + "carbon notify unread in {mobileNumber} **",
                STRING_DOT + "cnei **",
                STRING_DOT + "carbon unread in {mobileNumber} **",
                STRING_DOT + "cei **",

                STRING_DOT + "carbon notify unread undeleted in {mobileNumber} **",
                STRING_DOT + "cneli **",
                STRING_DOT + "carbon unread undeleted in {mobileNumber} **",
                STRING_DOT + "celi **",

                STRING_DOT + "carbon notify undeleted in {mobileNumber} **",
                STRING_DOT + "cnli **",
                STRING_DOT + "carbon undeleted in {mobileNumber} **",
                STRING_DOT + "cli **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.INCOMING, CarbonTag.UNREAD, CarbonTag.UNDELETED)));

        // ------------------------------ incoming notify read undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify read in {mobileNumber} **",
                STRING_DOT + "cnri **",
                STRING_DOT + "carbon read in {mobileNumber} **",
                STRING_DOT + "cri **",

                STRING_DOT + "carbon notify read undeleted in {mobileNumber} **",
                STRING_DOT + "cnrli **",
                STRING_DOT + "carbon read undeleted in {mobileNumber} **",
                STRING_DOT + "crli **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.INCOMING, CarbonTag.READ, CarbonTag.UNDELETED)));

        // ------------------------------ wakeup ------------------------------ //

        //
        // the wakeup rules don't have a {mobileNumber} token.
        //

        builder.addRule(Arrays.asList(
                STRING_DOT + "cw **",
                STRING_DOT + "carbon wakeup **"
        ), new CarbonDescriptor(CarbonAction.WAKEUP));

        // ------------------------------ incoming notify unread deleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify unread deleted in {mobileNumber} **",
                STRING_DOT + "cnedi **",
                STRING_DOT + "carbon unread deleted in {mobileNumber} **",
                STRING_DOT + "cedi **",

                STRING_DOT + "carbon notify deleted in {mobileNumber} **",
                STRING_DOT + "cndi **",
                STRING_DOT + "carbon deleted in {mobileNumber} **",
                STRING_DOT + "cdi **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.INCOMING, CarbonTag.UNREAD, CarbonTag.DELETED)));

        // ------------------------------ incoming notify read deleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify read deleted in {mobileNumber} **",
                STRING_DOT + "cnrdi **",
                STRING_DOT + "carbon read deleted in {mobileNumber} **",
                STRING_DOT + "crdi **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.INCOMING, CarbonTag.READ, CarbonTag.DELETED)));

        // ------------------------------ incoming update read deleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon update read deleted in {mobileNumber} **",
                STRING_DOT + "curdi **"
        ), new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.INCOMING, CarbonTag.READ, CarbonTag.DELETED)));

        // ------------------------------ incoming update read undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon update read undeleted in {mobileNumber} **",
                STRING_DOT + "curli **",

                STRING_DOT + "carbon update read in {mobileNumber} **",
                STRING_DOT + "curi **"
        ), new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.INCOMING, CarbonTag.READ, CarbonTag.UNDELETED)));

        // ------------------------------ incoming update unread undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon update unread undeleted in {mobileNumber} **",
                STRING_DOT + "cueli **",
                STRING_DOT + "carbon update unread in {mobileNumber} **",
                STRING_DOT + "cuei **",
                STRING_DOT + "carbon update in {mobileNumber} **",
                STRING_DOT + "cui **"
        ), new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.INCOMING, CarbonTag.UNREAD, CarbonTag.UNDELETED)));

        // ------------------------------ outgoing notify deleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify read deleted out {mobileNumber} **",
                STRING_DOT + "cnrdo **",

                STRING_DOT + "carbon read deleted out {mobileNumber} **",
                STRING_DOT + "crdo **",

                STRING_DOT + "carbon notify deleted out {mobileNumber} **",
                STRING_DOT + "cndo **",

                STRING_DOT + "carbon deleted out {mobileNumber} **",
                STRING_DOT + "cdo **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.READ, CarbonTag.DELETED)));

        // ------------------------------ outgoing notify read ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify out {mobileNumber} **",
                STRING_DOT + "cno **",
                STRING_DOT + "carbon out {mobileNumber} **",
                STRING_DOT + "co **",

                STRING_DOT + "carbon notify read out {mobileNumber} **",
                STRING_DOT + "cnro **",
                STRING_DOT + "carbon read out {mobileNumber} **",
                STRING_DOT + "cro **",

                STRING_DOT + "carbon notify read undeleted out {mobileNumber} **",
                STRING_DOT + "cnrlo **",
                STRING_DOT + "carbon read undeleted out {mobileNumber} **",
                STRING_DOT + "crlo **",

                STRING_DOT + "carbon notify undeleted out {mobileNumber} **",
                STRING_DOT + "cnlo **",
                STRING_DOT + "carbon undeleted out {mobileNumber} **",
                STRING_DOT + "clo **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.READ, CarbonTag.UNDELETED)));

        // ------------------------------ outgoing unread undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon notify unread out {mobileNumber} **",
                STRING_DOT + "cneo **",
                STRING_DOT + "carbon unread out {mobileNumber} **",
                STRING_DOT + "ceo **",

                STRING_DOT + "carbon notify unread undeleted out {mobileNumber} **",
                STRING_DOT + "cnelo **",
                STRING_DOT + "carbon unread undeleted out {mobileNumber} **",
                STRING_DOT + "celo **"
        ), new CarbonDescriptor(CarbonAction.NOTIFY, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.UNREAD, CarbonTag.UNDELETED)));

        // ------------------------------ outgoing update unread undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon update unread out {mobileNumber} **",
                STRING_DOT + "cueo **",

                STRING_DOT + "carbon update unread undeleted out {mobileNumber} **",
                STRING_DOT + "cuelo **"
        ), new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.UNREAD, CarbonTag.UNDELETED)));

        // ------------------------------ outgoing update read undeleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon update {mobileNumber} **",
                STRING_DOT + "cu **",

                STRING_DOT + "carbon update out {mobileNumber} **",
                STRING_DOT + "cuo **",

                STRING_DOT + "carbon update read {mobileNumber} **",
                STRING_DOT + "cur **",

                STRING_DOT + "carbon update read out {mobileNumber} **",
                STRING_DOT + "curo **",

                STRING_DOT + "carbon update read undeleted out {mobileNumber} **",
                STRING_DOT + "curlo **",

                STRING_DOT + "carbon update undeleted out {mobileNumber} **",
                STRING_DOT + "culo **"
        ), new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.READ, CarbonTag.UNDELETED)));

        // ------------------------------ outgoing update read deleted ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon update deleted {mobileNumber} **",
                STRING_DOT + "cud **",

                STRING_DOT + "carbon update deleted out {mobileNumber} **",
                STRING_DOT + "cudo **",

                STRING_DOT + "carbon update read deleted {mobileNumber} **",
                STRING_DOT + "curd **",

                STRING_DOT + "carbon update read deleted out {mobileNumber} **",
                STRING_DOT + "curdo **"
        ), new CarbonDescriptor(CarbonAction.UPDATE, Arrays.asList(CarbonTag.OUTGOING, CarbonTag.READ, CarbonTag.DELETED)));

        // ------------------------------ outgoing proxy ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon proxy {mobileNumber} **",
                STRING_DOT + "cp **",
                STRING_DOT + "carbon proxy out {mobileNumber} **",
                STRING_DOT + "cpo **"
        ), new CarbonDescriptor(CarbonAction.PROXY, Arrays.asList(CarbonTag.OUTGOING)));

        // ------------------------------ outgoing proxy done ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon proxy done {mobileNumber} **",
                STRING_DOT + "cpk **",
                STRING_DOT + "carbon proxy done out {mobileNumber} **",
                STRING_DOT + "cpko **"
        ), new CarbonDescriptor(CarbonAction.PROXY, Arrays.asList(CarbonTag.DONE, CarbonTag.OUTGOING)));

        // ------------------------------ on ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon on",
                STRING_DOT + "cy"
        ), new CarbonDescriptor(CarbonAction.ON));

        // ------------------------------ off ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon off",
                STRING_DOT + "cf"
        ), new CarbonDescriptor(CarbonAction.OFF));

        // ------------------------------ echo ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon echo",
                STRING_DOT + "ch"
        ), new CarbonDescriptor(CarbonAction.ECHO));

        // ------------------------------ echo done ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon echo done **",
                STRING_DOT + "chk **"
        ), new CarbonDescriptor(CarbonAction.ECHO, Arrays.asList(CarbonTag.DONE)));

        // ------------------------------ echo error ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon echo error **",
                STRING_DOT + "chx **"
        ), new CarbonDescriptor(CarbonAction.ECHO, Arrays.asList(CarbonTag.ERROR)));

        // ------------------------------ reset ------------------------------ //

        builder.addRule(Arrays.asList(
                STRING_DOT + "carbon reset",
                STRING_DOT + "ct",
                STRING_DOT + "carbon reset **",
                STRING_DOT + "ct **"
        ), new CarbonDescriptor(CarbonAction.RESET));

        // Built only after the last addRule, so every group above is part of the ruleset; until
        // this assignment the inherited ruleset field is null. Only the on, off, echo and bare
        // reset forms lack a trailing '**'. Reset lists both '.ct' and '.ct **' under one RESET
        // descriptor, while echo done and echo error are separate rules whose descriptors add DONE
        // or ERROR to ECHO.
        this.ruleset = builder.toRuleset();
    }

}
