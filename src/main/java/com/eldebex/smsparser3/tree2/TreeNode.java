/*
 * TreeNode is the base node, holding an index, a label and an editor action kept as its numeric
 * code.
 */
package com.eldebex.smsparser3.tree2;

import com.eldebex.smsparser3.model.type.EditorAction;

public abstract class TreeNode {
    public int index;
    public String label;
    private int type;

    /**
     * Indexes values() by the stored code, so the code must match the constant's position; an
     * unset type returns the first constant.
     */
    public final EditorAction getType() {
        return EditorAction.values()[this.type];
    }

    public final void setType(EditorAction editorAction) {
        this.type = editorAction.code;
    }
}
