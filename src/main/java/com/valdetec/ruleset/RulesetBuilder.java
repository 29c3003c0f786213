/*
 * Parses rule strings in system mode, pairs them with results and stores them in a single Ruleset.
 * Results are given directly, or by label looked up in the local map first and then the global
 * map. Every addRule overload ends in addRule(String, TResult), and arrays or lists are expanded
 * as a cross product. toRuleset returns the live ruleset, so rules added later still appear in it;
 * reset clears the rules but keeps the registered results.
 */
package com.valdetec.ruleset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RulesetBuilder<TResult> {

    Ruleset<TResult> ruleset = new Ruleset<TResult>();

    /**
     * Filled by addResult; this map is consulted before globalProcessors.
     */
    Map<String, TResult> processors = new HashMap<String, TResult>();
    /**
     * Null when the no-argument constructor is used, so lookups then use only the local map.
     */
    Map<String, TResult> globalProcessors;

    public RulesetBuilder(){

    }

    public RulesetBuilder(Map<String, TResult> processors) {
        this();
        this.globalProcessors = processors;
    }

    public void addResult(String name, TResult processor) {
        // Registering the same name again replaces the earlier result.
        processors.put(name, processor);
    }

    public Ruleset<TResult> toRuleset() {
        return ruleset;
    }

    public void reset() {
        ruleset.reset();
    }

    /**
     * An unknown or null label resolves to null, and the rule is still stored with a null result.
     */
    public void addRule(String rule, String resultLabel) {
        addRule(rule, getProcessor(resultLabel));
    }

    public void addRule(String[] rules, String resultLabel) {
        for (String rule : rules) {
            addRule(rule, resultLabel);
        }
    }

    public void addRule(String rule, TResult result) {
        // The true flag selects system tokens, so "*", "**", "(a|b)", "\\d" and "{mobilenumber}"
        // take their special meanings.
        TokenPath tokenPath = TokenUtil.parse(rule, true);

        ruleset.addRule(new Rule<TResult>(tokenPath, result));
    }

    public void addRule(String rule, List<TResult> result) {

        for (TResult resultAction : result) {
            addRule(rule, resultAction);
        }
    }

    public void addRule(String[] rules, TResult result) {
        for (String rule : rules) {
            addRule(rule, result);
        }
    }

    /**
     * Each rule is paired with each result: 2 rules and 3 results make 6 addRule calls.
     */
    public void addRule(String[] rules, List<TResult> processors) {
        for (String rule : rules) {
            for (TResult processor : processors) {
                addRule(rule, processor);
            }
        }
    }

    public void addRule(List<String> rules, List<TResult> processors) {
        for (String rule : rules) {
            for (TResult processor : processors) {
                addRule(rule, processor);
            }
        }
    }

    public void addRule(List<String> rules, TResult processor) {
        for (String rule : rules) {
            addRule(rule, processor);
        }
    }

    protected TResult getProcessor(String name) {
        if (name == null) {
            return null;
        }

        TResult processor = processors.get(name);

        // fall back to the global processors when no local one is registered
        if (processor == null && globalProcessors != null) {
            // A local entry wins over a global one with the same name.
            processor = globalProcessors.get(name);
        }

        return processor;
    }

}
