/*
 * Pairs an Entity with its parent node, so chains of nodes point upward.
 */
package com.eldebex.smsparser3.model;

import com.eldebex.smsparser3.model2.Entity;

public final class TreeNode {

    public Entity item;
    public TreeNode parent;
}
