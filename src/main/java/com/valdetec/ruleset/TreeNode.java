package com.valdetec.ruleset;

import java.util.ArrayList;
import java.util.List;

/**
 * Representing a node in the tree (could be a single word)
 */
public class TreeNode<TResult> implements WrappedToken {

    /**
     * addChild merges a child whose token is the same as an existing child's, so no two children
     * here share a token.
     */
    public List<TreeNode<TResult>> children = new ArrayList<TreeNode<TResult>>();
    public List<TResult> results = new ArrayList<TResult>();
    public Token token;

    /**
     * Builds the whole chain for the rest of the path, one node per token. "**" ends the chain, so
     * tokens after it get no nodes.
     */
    public TreeNode(TokenPath tokenPath) {
        this.token = tokenPath.getCurrent();

        if (tokenPath.hasNext()) {
            TokenPath next = tokenPath.getNext();

            // the infinite wildcard token "cuts the chain" with a special node
            if (next.getCurrent() instanceof InfiniteWildcardToken) {
                addChild(new InfiniteWildcardTreeNode<TResult>());
            } else {
                addChild(new TreeNode<TResult>(next));
            }

        }
    }

    public TreeNode() {
        // Parses "." into [".", ""], so this node gets token "." and one child with token "".
        this(TokenUtil.parse(".", false));
    }

    public List<TResult> getResults() {
        return results;
    }

    public void addResults(List<TResult> result) {
        results.addAll(result);
    }

    /**
     * Duplicates are kept, so adding one result twice stores it twice.
     */
    public void addResult(TResult result) {
        results.add(result);
    }

    public List<TreeNode<TResult>> getChildren() {
        return children;
    }

    public void addChildren(List<TreeNode<TResult>> children) {
        for (TreeNode<TResult> child : children) {
            addChild(child);
        }
    }

    public void addChild(TreeNode<TResult> child) {
        // check if these nodes functionally equivalent or not
        for (TreeNode<TResult> existingChild : children) {
            // Sameness is checked against child.token, the field, not getToken().
            if (existingChild.same(child.token)) {
                // take all the results and add it to myself
                existingChild.addResults(child.getResults());

                // take all the children and add it to myself (recursion)
                if (child.children.size() != 0) {
                    existingChild.addChildren(child.getChildren());
                }

                // After a merge, the given child object itself is not kept.
                return;
            }
        }

        // add it in as a child, nothing has matched
        children.add(child);
    }

    /**
     * Return the node (in my heirarchy) that is interested in this path.
     *
     * At each level the TokenPath is "passed down" to the next child.
     *
     * We know ourself by looking at the head of the tokenList. If we know
     * that we care at the current point in the tokenList then the next step is
     * to identify one of my children whom might care about the next point
     * in the tokenList.
     */
    public TreeNode<TResult> getNodeByPath(TokenPath tokenList) {
        // Returns the node for the path's last token, or null when no chain matches by same() all
        // the way down.
        TreeNode<TResult> result = this;

        Token current = tokenList.getCurrent();

        if(current == null){
            return null;
        }

        // am I interested?
        if (same(current)) {

            // if the tokenList has another word in it
            if (tokenList.hasNext()) {
                TokenPath next = tokenList.getNext();

                // if any of the children "care" about the next word, they will return non-null
                for (TreeNode<TResult> child : children) {
                    // The first child in insertion order that accepts the rest of the path wins.
                    result = child.getNodeByPath(next);

                    if (result != null) {
                        // one of the children cares about this, return that child instead of myself
                        return result;
                    }
                }

                // This node matched, but none of its children took the next token.
                return null;
            }


        } else {
            result = null;
        }

        return result;
    }

    @Override
    public boolean matches(Token token) {
        // A node with a null token matches nothing.
        if (this.token == null){
            return false;
        } else {
            return this.token.matches(token);
        }
    }

    @Override
    public boolean same(Token token) {
        if (this.token == null){
            return false;
        } else {
            return this.token.same(token);
        }
    }

    /**
     * If we care about the first word and there are more words in the tokenPath,
     * pass the rest down to the child that holds the next word.
     *
     * if i have no child for the next item on the token path
     *      create a new node for it
     *  pass it down to the next node
     */
    public TreeNode<TResult> getOrCreatePath(TokenPath tokenPath) {
        TreeNode<TResult> result = this;

        // Uses same(), not matches(): building a path needs exact token equality, so "*" only
        // reuses an existing "*" node.
        if (!same(tokenPath.getCurrent())) {
            result = null;
        } else {
            if (!tokenPath.hasNext()) {
                // this node ends the path
            } else {

                TokenPath next = tokenPath.getNext();
                TreeNode<TResult> target = getChildBySame(next.getCurrent());

                // we didnt find that child, create it
                if (target == null) {
                    // add the child
                    if (next.getCurrent() instanceof InfiniteWildcardToken) {
                        addChild(new InfiniteWildcardTreeNode<TResult>());
                    } else {
                        addChild(new TreeNode<TResult>(next));
                    }

                    // reselect it
                    target = getChildBySame(next);

                }

                // Passing next, a TokenPath, works because same() unwraps it to its current token.
                result = target.getOrCreatePath(next);

                return result;
            }
        }

        return result;
    }

    /**
     * Returns the first child whose token is the same, or null if there is none.
     */
    private TreeNode<TResult> getChildBySame(Token same){
        TreeNode<TResult> result = null;

        for (TreeNode<TResult> child : children) {
            if (child.same(same)) {
                result = child;
                break;
            }
        }

        return result;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();

        // For a single rule "a b" this gives "(a:(b:), )".
        s.append(String.format("(%s:", token));

        for (TreeNode<TResult> child : children) {
            s.append(child).append(", ");
        }

        s.append(")");

        return s.toString();
    }

    @Override
    public Token getToken() {
        return this.token;
    }

    /**
     * Assuming you have already walked the tree as far as you should,
     * if you have reached this node then return your results
     */
    public List<TResult> getResultsByPath(TokenPath tokenPath) {
        // Descends one level per remaining token through getChildrenByMatches. When no further
        // token exists, it returns this node's own results.
        List<TResult> result;

        if (!matches(tokenPath.getCurrent())) {
            result = null;
        } else {
            result = new ArrayList<TResult>();

            if(!tokenPath.hasNext()){
                result.addAll(getResults());
            } else {
                // Results of the nodes reached at the path's end are combined in child order. An
                // InfiniteWildcardTreeNode returns itself here and so absorbs any longer path.
                List<TreeNode<TResult>> matches = getChildrenByMatches(tokenPath.getNext());

                if (matches == null) {
                    result = null;
                } else {
                    for (TreeNode<TResult> match : matches) {
                        result.addAll(match.getResults());
                    }
                }

            }
        }

        return result;
    }

    protected List<TreeNode<TResult>> getChildrenByMatches(TokenPath tokenPath) {

        // given a token path, return all my children who match that chain
        List<TreeNode<TResult>> result = new ArrayList<TreeNode<TResult>>();

        // A child at the final token is collected; otherwise the search descends. Only nodes
        // exactly as deep as the path are returned.
        boolean last = !tokenPath.hasNext();

        for (TreeNode<TResult> child : children) {

            // matches(), unlike same(), lets "*", digit and list tokens in the tree accept user
            // words.
            if (child.matches(tokenPath)) {
                if(last){
                    // no more calls to make
                    result.add(child);
                }else {
                    List<TreeNode<TResult>> grandchildren = child.getChildrenByMatches(tokenPath.getNext());

                    if (grandchildren != null) {
                        result.addAll(grandchildren);
                    }
                }
            }
        }

        return result;
    }
}
