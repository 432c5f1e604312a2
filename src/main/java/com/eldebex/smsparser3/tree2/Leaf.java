/*
 * Leaf is a tree node tied to an editor action. It is built either from a position index or from a
 * label plus a description.
 */
package com.eldebex.smsparser3.tree2;

import com.eldebex.smsparser3.model.type.EditorAction;

public final class Leaf extends TreeNode {
    public String description;

    /**
     * Label and description stay null with this constructor.
     */
    public Leaf(EditorAction editorAction, int index) {
        setType(editorAction);
        this.index = index;
    }

    public Leaf(EditorAction editorAction, String label, String description) {
        setType(editorAction);
        this.label = label;
        this.description = description;
    }
}
