/*
 * Category groups leaf items under an optional label; its label-less constructor leaves the label
 * null.
 */
package com.eldebex.smsparser3.tree2;

import java.util.ArrayList;

public final class Category extends TreeNode {
    public ArrayList<Leaf> items;

    public Category(String label, ArrayList<Leaf> items) {
        this.label = label;
        this.items = items;
    }

    public Category(ArrayList<Leaf> items) {
        this.items = items;
    }
}
