/*
 * Drives the widgets screen of MainActivity: a widget is saved straight to the database, the
 * drawer's widgets item opens WidgetsFragment, and the widget's row is deleted and then restored
 * through its popup menu. After each step the test checks both the fragment's active and deleted
 * adapters and the stored deleted flag, so the list and the database are seen to agree.
 */
package com.eldebex.smsparser3.lists;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.MainActivity;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.eldebex.smsparser3.activities.WidgetBackupData.clickFirstRow;
import static com.eldebex.smsparser3.TestSupport.allowRequestedPermissions;
import static com.eldebex.smsparser3.TestSupport.choose;
import static com.eldebex.smsparser3.TestSupport.confirm;
import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.fragment;
import static com.eldebex.smsparser3.TestSupport.idle;
import static com.eldebex.smsparser3.TestSupport.text;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsListDeleteTest {
    @Test
    public void deletingAWidgetMarksItDeletedAndUndoRestoresIt() throws Exception {
        Widget widget = new Widget();
        widget.widgetId = 7;
        widget.extension = new Extension();
        ExpressionOperand hello = text("Hello");
        // The operand gets its own extension as well as the widget.
        hello.extension = new Extension();
        widget.expression = expression(hello);
        // Saved before the activity starts, so the list has a row to load.
        DatabaseManager.getInstance().saveEntity(widget);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Permissions are granted before the screen is used, so the activity can go on to its
        // content.
        allowRequestedPermissions(activity);
        idle();
        NavigationView drawer = activity.findViewById(R.id.menu_content_left);
        // Acts as a tap on the drawer's widgets item.
        drawer.getMenu().performIdentifierAction(R.id.menu_widgets, 0);
        idle();
        final WidgetsFragment list = fragment(activity, WidgetsFragment.class);
        // Waits for the adapter to exist and to hold the one saved widget.
        waitFor(() -> list.activeAdapter != null && list.activeAdapter.getItemCount() == 1);

        pick(activity, list.activeAdapter, R.id.menu_delete);
        // Deleting asks for confirmation first.
        confirm(activity);
        idle();
        waitFor(() -> list.deletedAdapter.getItemCount() == 1);
        // Read again from the DAO: deletion sets the flag and keeps the row.
        assertTrue(DatabaseManager.getInstance().getWidgetDao().queryForId(widget.getUuid()).deleted);
        assertEquals(0, list.activeAdapter.getItemCount());

        // Undo is offered on the row in the deleted list.
        pick(activity, list.deletedAdapter, R.id.menu_undo);
        waitFor(() -> list.activeAdapter.getItemCount() == 1);
        assertFalse(DatabaseManager.getInstance().getWidgetDao().queryForId(widget.getUuid()).deleted);
        assertEquals(0, list.deletedAdapter.getItemCount());
    }

    /** Taps the adapter's only row and picks an item of the popup it opens. */
    private static void pick(Activity activity, RecyclerView.Adapter adapter, int itemId) throws Exception {
        // The decor view is the root the row is searched under.
        clickFirstRow(activity.getWindow().getDecorView(), adapter);
        choose(itemId);
        idle();
    }
}
