/*
 * Shows an expression's operands as rows in a grid that the user can reorder or delete by
 * dragging. bindData sorts the operands and renders each through the builder, which creates the
 * row view, supplies its drag handle and gives the label whose width decides how many grid columns
 * the row spans. Dragging over the grid moves the row live and re-indents IF/ELSE/IF_END blocks.
 * Dropping on the delete area removes the row. Both moves and deletes report through the change
 * listener. The grid's child order, read back from each row's tag, is what getExpressionOperands
 * and populateExpression return.
 */
package com.eldebex.smsparser3.views;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class ExpressionView extends LinearLayout {

    private Context context;
    private ScrollView scrollView;
    public GridLayout gridLayout;
    private TextView emptyView;
    private View deleteView;
    private View progressView;
    private ExpressionViewBuilder adapter;
    /**
     * Only appendEntry adds to this list after bindData; drag moves, deletes and replacements
     * change just the grid, which getExpressionOperands reads.
     */
    public ArrayList<ExpressionOperand> operands;
    /**
     * Width of one grid column in pixels, 40dp converted with the screen density; it sets the
     * automatic column count and each row's width.
     */
    private float cellWidth;
    private float textSize;
    /**
     * When false, the drag touch point is set from the pressed handle and the drop test uses the
     * raw x; the field starts false.
     */
    private boolean centeredDrag;

    public ExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //Set cell width
        cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.context.getResources().getDisplayMetrics());
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, this.context.getResources().getDisplayMetrics());
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with attachToRoot true returns this view, so the lookups below search the
        // inflated children.
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.view_expression, this, true);
        scrollView = layout.findViewById(R.id.scrollExpression);
        gridLayout = layout.findViewById(R.id.gridExpression);
        emptyView = layout.findViewById(R.id.textViewEmpty);
        deleteView = layout.findViewById(R.id.viewDelete);
        progressView = layout.findViewById(R.id.viewProgress);
        //Read attributes
        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.ExpressionView, 0, 0);
        // columnCount is the column count, and 0 means fit the screen. For example, 1080px
        // wide at density 3 gives a 120px cell, so 9 columns.
        int columnCount = styleAttributes.getInt(R.styleable.ExpressionView_columnCount, 0);
        if (columnCount != 0) {
            gridLayout.setColumnCount(columnCount);
        } else {
            gridLayout.setColumnCount((int) (context.getResources().getDisplayMetrics().widthPixels / cellWidth));
        }
        if (columnCount == 1) {
            centeredDrag = false;
        }
        styleAttributes.recycle();
        // The grid handles moves while a drag is in progress; the delete area handles the drop
        // that removes a row.
        gridLayout.setOnDragListener(rowDragListener);
        deleteView.setOnDragListener(deleteDragListener);
    }

    /**
     * A long press on a row's handle starts a drag whose shadow is the whole row; the handle
     * itself travels as local state, so the listeners recover the row with findRowView.
     */
    View.OnLongClickListener longClickListener = v -> {
        ClipData clipData = ClipData.newPlainText("", "");
        View view = findRowView(v);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) {
            @Override
            public void onProvideShadowMetrics(Point size, Point touch) {
                super.onProvideShadowMetrics(size, touch);
                if (!centeredDrag) {
                    // Puts the touch point at half the pressed handle's size, measured from the
                    // shadow's top-left, instead of the builder's default.
                    touch.set(v.getWidth() / 2, v.getHeight() / 2);
                }
            }
        };
        //noinspection deprecation
        view.startDrag(clipData, shadowBuilder, v, 0);
        // The row stays in the grid but hidden, so it keeps its slot while moving; DRAG_ENDED
        // shows it again.
        view.setVisibility(View.INVISIBLE);
        return true;
    };

    //Updates indents on drag
    View.OnDragListener rowDragListener = (v, dragEvent) -> {
        // Each drag event carries the pressed handle, and climbing to its grid child gives the row
        // to move.
        View view = findRowView((View) dragEvent.getLocalState());
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The delete area turns red for as long as the drag lasts.
                deleteView.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                for (int i = 0; i < gridLayout.getChildCount(); i++) {
                    //Get view
                    View rowView = gridLayout.getChildAt(i);
                    //Get hit rect
                    Rect rect = new Rect();
                    rowView.getHitRect(rect);
                    //Check if hit rect contains point
                    if (rect.contains((int) (centeredDrag ? dragEvent.getX() - rowView.getWidth() / 2 : dragEvent.getX()), (int) dragEvent.getY() - rowView.getHeight() / 2)) {
                        //Remove dragged and insert at new index
                        gridLayout.removeView(view);
                        // Re-adding at the hovered index moves the dragged row there and shifts
                        // the rows after it by one.
                        gridLayout.addView(view, i);
                        //Update indents
                        updateIndents();
                        //Process change
                        notifyChanged();
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Runs at the end of every drag, whether or not it was dropped on the delete area;
                // a deleted row is already out of the grid, so showing it has no visible effect.
                view.setVisibility(View.VISIBLE);
                deleteView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray));
                break;
        }
        return true;
    };

    /**
     * Returning true for every action, including DRAG_STARTED, keeps the delete area receiving the
     * drag's later events, so the drop reaches it.
     */
    View.OnDragListener deleteDragListener = (v, dragEvent) -> {
        View view = findRowView((View) dragEvent.getLocalState());
        //noinspection SwitchIntDef
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DROP:
                //Remove from view
                gridLayout.removeView(view);
                //Update empty view
                updateEmptyView();
                //Notify of change
                notifyChanged();
                break;
        }
        return true;
    };

    /**
     * Returns the ancestor that is a direct child of a GridLayout. It returns the view itself when
     * the view is already such a child, has no parent, or has no such ancestor.
     */
    private static View findRowView(View view) {
        View rowView = view;
        if (view.getParent() == null) {
            return rowView;
        }
        if (view.getParent() instanceof GridLayout) {
            return rowView;
        }
        ViewParent viewParent = view.getParent();
        if (viewParent == null) {
            return view;
        }
        // Climbs until viewParent's own parent is a grid, which makes viewParent the row.
        while (!(viewParent.getParent() instanceof GridLayout)) {
            viewParent = viewParent.getParent();
            if (viewParent == null) {
                return view;
            }
        }
        rowView = (View) viewParent;
        return rowView;
    }

    /**
     * Builds a row through the adapter, inserts it at index, wires its handle for dragging and
     * sizes its column span from the label; bindData must have set the adapter first.
     */
    private void insertEntryView(ExpressionOperand source, int index) {
        //Create view and insert in grid;
        View view = adapter.createEntityView(source, this);
        gridLayout.addView(view, index);
        //Get deletable view
        View deletableView = adapter.prepareView(view);
        if (deletableView != null) {
            deletableView.setOnLongClickListener(longClickListener);
        } else {
            // A row without a handle cannot be dragged, and the delete area is then hidden for the
            // whole view.
            deleteView.setVisibility(View.GONE);
        }
        //Get label text
        String textValue = adapter.describeEntity(source);

        //Setting column span for view based on label and column count
        if (gridLayout.getColumnCount() > 1) {
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(view.getLayoutParams());
            int columnSpan;
            //If character length is 1 default to a single span
            if (textValue.length() == 1) {
                columnSpan = 1;
            } else {
                //Measure text size on label
                Paint paint = new Paint();
                paint.setTextSize(textSize);
                float labelWidth = paint.measureText(textValue);
                //Create estimate of width by adding field widths
                float minWidth = labelWidth + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
                //Calculate estimated column span
                columnSpan = new BigDecimal(minWidth / cellWidth).setScale(0, BigDecimal.ROUND_UP).intValue();
            }
            //Verify estimate is not greater than column count and set span
            if (columnSpan != 0) {
                // Clamped so a long label fills at most one full grid row.
                if (columnSpan > gridLayout.getColumnCount()) {
                    columnSpan = gridLayout.getColumnCount();
                }
            } else {
                // Zero is raised to one so every row occupies at least one cell.
                columnSpan = 1;
            }
            //Set column span and gravity
            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, columnSpan);
            layoutParams.setGravity(Gravity.FILL_HORIZONTAL);
            layoutParams.setMargins(0, 0, 0, 0);
            // Width is a whole number of cells, so a 3-span row with 120px cells is 360px wide.
            layoutParams.width = (int) (cellWidth * columnSpan);
            //Apply params
            view.setLayoutParams(layoutParams);
        }
        //Update empty view
        updateEmptyView();
    }

    /**
     * Shows the empty message only when the grid has no rows.
     */
    private void updateEmptyView() {
        if (gridLayout.getChildCount() > 0) {
            emptyView.setVisibility(GONE);
        } else {
            emptyView.setVisibility(VISIBLE);
        }
    }

    //Converts entries to populates expression
    public Expression populateExpression(Expression expression) {
        //Get valid entries.
        ArrayList<ExpressionOperand> validEntries = getExpressionOperands();
        // Replaces the expression's operand list with the grid's operands in screen order, each
        // numbered from 1 and pointed back at this expression. Any exception is printed, and the
        // expression is still returned, possibly only partly filled.
        try {
            expression.operands = new ArrayList<>();
            for (int i = 0; i < validEntries.size(); i++) {
                //Get entry and set expression
                ExpressionOperand operand = validEntries.get(i);
                operand.expression = expression;
                //Add to expressions
                expression.operands.add(operand);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return expression;
    }

    //Updates the indents on rows
    public void updateIndents() {
        // Left padding in pixels grows by 5 inside each IF; for IF, A, ELSE, B, IF_END the
        // paddings are 0, 5, 0, 5, 0.
        int indentSize = 0;
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            //Get row and source
            View rowView = gridLayout.getChildAt(i);
            // Rows are read through the ExpressionOperand stored under tagEntity; a row without
            // one would fail on getType.
            ExpressionOperand source = (ExpressionOperand) gridLayout.getChildAt(i).getTag(R.id.tagEntity);
            if (source.getType() == ScriptToken.IF) {
                rowView.setPadding(indentSize, 0, 0, 0);
                // The IF row itself keeps the outer indent; only the rows after it move in.
                indentSize += 5;
                continue;
            } else if (source.getType() == ScriptToken.IF_END) {
                // IF_END steps back before its padding is set, so it lines up with its IF.
                indentSize -= 5;
            } else if (source.getType() == ScriptToken.ELSE) {
                int elseIndent = indentSize - 5;

                if (elseIndent < 0) {
                    // Clamped at zero so an ELSE outside any IF gets no negative padding.
                    elseIndent = 0;
                }

                rowView.setPadding(elseIndent, 0, 0, 0);
                continue;
            }
            rowView.setPadding(indentSize, 0, 0, 0);
        }
    }

    /**
     * Adds at the end of both the operands list and the grid, and needs bindData first. It does
     * not notify the change listener itself.
     */
    public void appendEntry(ExpressionOperand entry) {
        int index = gridLayout.getChildCount();
        operands.add(index, entry);
        addEntryView(entry);
        updateIndents();
        //Scroll to bottom
        scrollView.scrollTo(0, scrollView.getBottom());
    }

    /**
     * Finds the row whose operand has the same uuid and rebuilds its view in place. With no match
     * it appends only when add is true. The listener is notified either way.
     */
    public void upsertEntry(ExpressionOperand entry, boolean add) {
        int updateIndex = -1;
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            if (((ExpressionOperand) gridLayout.getChildAt(i).getTag(R.id.tagEntity)).getUuid().equals(entry.getUuid())) {
                updateIndex = i;
                break;
            }
        }

        if (updateIndex >= 0) {
            gridLayout.removeViewAt(updateIndex);
            // Reinserting at the same index keeps the row's position in the grid.
            insertEntryView(entry, updateIndex);
        } else if (add) {
            appendEntry(entry);
        }

        notifyChanged();
    }

    /**
     * Must run before the other entry calls. It stores the builder and the list, sorts the
     * caller's list in place with OrderNumberComparator, adds a row per operand, indents them and
     * hides the progress view.
     */
    public void bindData(ExpressionViewBuilder adapter, ArrayList<ExpressionOperand> operands) {
        this.adapter = adapter;
        this.operands = operands;
        this.adapter.setExpressionView(this);
        //Sort entries
        Collections.sort(this.operands, new OrderNumberComparator());
        for (ExpressionOperand operand : this.operands) {
            addEntryView(operand);
        }
        updateIndents();

        progressView.setVisibility(View.GONE);
    }

    //Get operands from UI
    public ArrayList<ExpressionOperand> getExpressionOperands() {
        // Walks the grid in display order and rewrites each operand's orderNumber to its 1-based
        // position, so a call also stores the current order on the operand objects.
        ArrayList<ExpressionOperand> validEntries = new ArrayList<>();
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            //Get entry
            ExpressionOperand entry = (ExpressionOperand) gridLayout.getChildAt(i).getTag(R.id.tagEntity);
            //Set row index
            entry.orderNumber = i + 1;
            //Add to list
            validEntries.add(entry);
        }
        return validEntries;
    }

    public void notifyChanged() {
        // Does nothing until changeListener is set.
        if (changeListener != null) {
            changeListener.onChanged();
        }

    }

    /**
     * Set by the owner and called after drags, deletes, upserts and removals, but not after
     * appendEntry or bindData.
     */
    public OnChangeListener changeListener;

    public interface OnChangeListener {
        void onChanged();
    }

    public void addEntryView(ExpressionOperand entry) {
        // Appends a row view without touching the operands list.
        insertEntryView(entry, gridLayout.getChildCount());
    }

    /**
     * Removes the first row whose operand has a matching uuid, and notifies even when nothing
     * matched.
     */
    public void removeEntry(ExpressionOperand entry) {
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View row = gridLayout.getChildAt(i);
            if (((ExpressionOperand) row.getTag(R.id.tagEntity)).getUuid().equals(entry.getUuid())) {
                gridLayout.removeView(row);
                break;
            }
        }
        notifyChanged();
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }
}
