package com.valdetec.ruleset;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches all values (wildcard), infinitely. A special node.
 */
public class InfiniteWildcardTreeNode<TResult> extends TreeNode<TResult> {

    /**
     * Matching uses this shared token. The implicit TreeNode() call still sets the inherited token
     * field to "." and leaves one "" child.
     */
    public static final InfiniteWildcardToken TOKEN = new InfiniteWildcardToken();

    @Override
    public Token getToken() {
        return TOKEN;
    }

    @Override
    public boolean matches(Token other) {
        return getToken().matches(other);
    }

    @Override
    public boolean same(Token obj) {
        return getToken().same(obj);
    }

    /**
     * Will combine everything into this one node by taking over the results of the given node.
     */
    @Override
    public void addChild(TreeNode<TResult> node) {
        // Only the results are taken over; the given node's children are dropped.
        results.addAll(node.results);
    }

    /**
     * This node collapses everything into itself, so when asked for a node at any depth
     * it returns itself, unless the current token is missing.
     */
    @Override
    public TreeNode<TResult> getNodeByPath(TokenPath tokenPath) {
        // Any remaining path ends here, so rules with tokens after "**" store their results on
        // this node.
        Token current = tokenPath.getCurrent();

        if(current == null){
            return null;
        }

        return this;
    }

    /**
     * Because this can match everything, return everything.
     */
    @Override
    public List<TResult> getResultsByPath(TokenPath tokenPath) {
        // Returns the live list, not a copy.
        return this.results;
    }

    /**
     * There are no real children here, so return a list containing only this node.
     */
    @Override
    protected List<TreeNode<TResult>> getChildrenByMatches(TokenPath tokenPath) {
        List<TreeNode<TResult>> result = new ArrayList<TreeNode<TResult>>();

        result.add(this);

        return result;
    }

    /**
     * Return ourself because we dont have children.
     */
    @Override
    public TreeNode<TResult> getOrCreatePath(TokenPath tokenPath) {
        return this;
    }
}
