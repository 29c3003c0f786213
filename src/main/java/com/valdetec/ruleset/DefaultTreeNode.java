/*
 * Adds nothing to TreeNode; every behaviour is inherited unchanged.
 */
package com.valdetec.ruleset;

public class DefaultTreeNode<TResult> extends TreeNode<TResult> {

}
