/*
 * Opens a parser's groups page under Robolectric and drags the first group by its handle onto the
 * last row with synthetic touch events. It then waits until the saved order shows the drop. order
 * reads the saved order from each group's orderNumber, findList finds the RecyclerView inside the
 * fragment's views, and touch aims an event at a row's handle. waitFor polls, since the page and
 * the save can finish later than the click or the touch.
 */
package com.eldebex.smsparser3.views;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.ParserActivity;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.fragments.variable.GroupsFragment;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.database.DataOperationsTest.newParser;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DragCallbackTest {

    /**
     * orderNumber is 1-based and must run from 1 to n with no gaps or repeats: a number past n
     * throws ArrayIndexOutOfBoundsException, and a repeat leaves a slot null.
     */
    static String order(Parser2 parser) {
        String[] captions = new String[parser.groups.size()];
        for (Group2 group : parser.groups) {
            captions[group.orderNumber - 1] = group.caption;
        }
        return String.join(",", captions);
    }

    /**
     * Depth-first search that returns the first RecyclerView it meets, or null when the tree has
     * none.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void touch(RecyclerView list, int action, View row) {
        View handle = row.findViewById(R.id.viewDrag);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // x is the handle's centre measured from the list's left edge, because the list reads the
        // event in its own coordinates; y uses the row's top, which is already relative to the
        // list.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingAGroupByItsHandleRenumbersAndSavesTheOrder() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        Parser2 parser = newParser();
        for (String caption : new String[]{"B", "C"}) {
            Group2 group = new Group2();
            group.caption = caption;
            group.defaultValue = "";
            group.expression = expression();
            parser.addGroup(group);
        }
        db.saveEntity(parser);
        // newParser already holds a Sum group numbered 1, so B and C come after it.
        assertEquals("Sum,B,C", order(db.findParser(parser.getUuid())));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParserActivity.class)
                .putExtra("com.eldebex.smsparser3.extra.ENTITY", db.findParser(parser.getUuid()));
        ParserActivity activity = Robolectric.buildActivity(ParserActivity.class, intent).setup().get();
        activity.findViewById(R.id.buttonNext).performClick();
        // A one-slot array, so the lambda can store the fragment it finds.
        GroupsFragment[] groups = {null};
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GroupsFragment && fragment.getView() != null) groups[0] = (GroupsFragment) fragment;
            }
            return groups[0] != null && findList(groups[0].getView()).getChildCount() == 3;
        });
        RecyclerView list = findList(groups[0].getView());

        // "Sum" taken by its handle and dropped on the last row
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));

        // Polls the database, so the check passes only once the new order has been saved, not just
        // shown.
        waitFor(() -> order(db.findParser(parser.getUuid())).equals("B,C,Sum"));
    }
}
