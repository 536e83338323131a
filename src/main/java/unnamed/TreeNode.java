/*
 * Builds a tree by addChild, which links each child back to its parent. find searches the subtree
 * depth first, each node before its children, in the order they were added. A node can also hold
 * the view built for it.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of the help index: a value, its children in order, and the view built for it.
 */
public class TreeNode {
    private final Object value;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode parent;
    private View view;

    public TreeNode(Object value) {
        this.value = value;
    }

    public TreeNode addChild(TreeNode child) {
        // Returns the child so calls can chain downward.
        child.parent = this;
        children.add(child);
        return child;
    }

    /**
     * The first node, depth first from this one, whose value equals the given value, or null.
     */
    public TreeNode find(Object value) {
        // Objects.equals also lets a null value match a node whose value is null.
        if (Objects.equals(this.value, value))
            return this;
        for (TreeNode child : children) {
            TreeNode found = child.find(value);
            if (found != null)
                return found;
        }
        return null;
    }

    public Object getValue() {
        return value;
    }

    public List<TreeNode> getChildren() {
        // The live list, not a copy.
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
