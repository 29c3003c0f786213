/*
 * Holds root tree nodes, one chain per first token of each rule. Adding a rule finds or grows the
 * path below a root and attaches the result to the last node. Lookups collect results from every
 * root whose token matches the query's first token.
 */
package com.valdetec.ruleset;

import java.util.ArrayList;
import java.util.List;

public class Ruleset<TResult> {

    List<TreeNode<TResult>> children;

    public Ruleset() {
        reset();
    }

    /**
     * The root is chosen with matches(), but its getOrCreatePath requires same(). A root that only
     * matches therefore returns null, and the loop stops there.
     */
    public TreeNode<TResult> getOrCreatePath(TokenPath tokenPath) {
        TreeNode<TResult> result = null;

        for (TreeNode<TResult> child : children) {
            if (child.matches(tokenPath)) {
                result = child.getOrCreatePath(tokenPath);
                break;
            }
        }

        // Also reached when a root matched without being the same token, in which case a new root
        // is added.
        if (result == null) {
            // The constructor builds the whole chain at once. getNodeByPath then walks to its end:
            // "help me" creates help → me and returns the "me" node.
            result = new TreeNode<TResult>(tokenPath);
            children.add(result);
            result = result.getNodeByPath(tokenPath);
        }

        return result;
    }

    public void addRule(Rule<TResult> rule) {
        TreeNode<TResult> node = getOrCreatePath(rule.tokenPath);

        if(node == null){
            throw new RuntimeException("Get or create failed us!");
        }

        node.addResult(rule.result);
    }

    public void reset() {
        children = new ArrayList<TreeNode<TResult>>();
    }

    /**
     * Every matching root contributes, so one query can gather results from several rules, in root
     * insertion order.
     */
    public List<TResult> getResultsForPath(TokenPath tokenPath) {
        List<TResult> result = new ArrayList<TResult>();

        for (TreeNode<TResult> child : children) {
            if (child.matches(tokenPath)) {
                List<TResult> processors = child.getResultsByPath(tokenPath);

                if (processors != null && processors.size() != 0) {
                    result.addAll(processors);
                }
            }
        }

        return result;
    }

}
