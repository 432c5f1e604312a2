/*
 * Menu2 is a menu node that holds its categories and a position index; its label is never set
 * here.
 */
package com.eldebex.smsparser3.tree2;

import java.util.ArrayList;

public final class Menu2 extends TreeNode {
    public ArrayList<Category> categories;

    public Menu2(int index, ArrayList<Category> categories) {
        this.index = index;
        this.categories = categories;
    }
}
