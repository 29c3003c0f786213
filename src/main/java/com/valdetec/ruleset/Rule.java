package com.valdetec.ruleset;

/**
 * More tightly glue the concept of the tokenPath plus the result.
 */
public class Rule<TResult> {

    TokenPath tokenPath;
    TResult result;

    /**
     * Ruleset.addRule stores result on the node where tokenPath ends.
     */
    public Rule(TokenPath tokenPath, TResult result) {
        this.tokenPath = tokenPath;
        this.result = result;
    }
}
