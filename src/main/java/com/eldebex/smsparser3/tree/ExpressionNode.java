/*
 * Plain mutable tree node: an operand, a list of child operands, and links to a parent node and a
 * next node.
 */
package com.eldebex.smsparser3.tree;

import com.eldebex.smsparser3.model2.ExpressionOperand;

import java.util.ArrayList;

public final class ExpressionNode {
    public ExpressionOperand item;
    public ArrayList<ExpressionOperand> children;
    public ExpressionNode parent;
    public ExpressionNode next;
}
