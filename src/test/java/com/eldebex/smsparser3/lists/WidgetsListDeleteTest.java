package com.eldebex.smsparser3.lists;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.MainActivity;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static com.eldebex.smsparser3.activities.WidgetBackupData.clickFirstRow;
import static com.eldebex.smsparser3.activities.WidgetBackupData.idle;
import static com.eldebex.smsparser3.activities.WidgetBackupData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsListDeleteTest {
    @Test
    public void deletingAWidgetMarksItDeletedAndUndoRestoresIt() throws Exception {
        Widget widget = new Widget();
        widget.widgetId = 7;
        widget.extension = new Extension();
        widget.expression = new Expression();
        widget.expression.operands = new ArrayList<>();
        ExpressionOperand text = new ExpressionOperand(ScriptToken.TEXT);
        text.value = "Hello";
        text.orderNumber = 1;
        text.extension = new Extension();
        text.expression = widget.expression;
        widget.expression.operands.add(text);
        DatabaseManager.getInstance().saveEntity(widget);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        idle();
        NavigationView drawer = activity.findViewById(R.id.menu_content_left);
        drawer.getMenu().performIdentifierAction(R.id.menu_widgets, 0);
        idle();
        final WidgetsFragment list = find(activity, WidgetsFragment.class);
        waitFor(() -> list.activeAdapter != null && list.activeAdapter.getItemCount() == 1);

        pick(activity, list.activeAdapter, R.id.menu_delete);
        confirm(activity);
        waitFor(() -> list.deletedAdapter.getItemCount() == 1);
        assertTrue(DatabaseManager.getInstance().getWidgetBindingDao().queryForId(widget.getUuid()).deleted);
        assertEquals(0, list.activeAdapter.getItemCount());

        pick(activity, list.deletedAdapter, R.id.menu_undo);
        waitFor(() -> list.activeAdapter.getItemCount() == 1);
        assertFalse(DatabaseManager.getInstance().getWidgetBindingDao().queryForId(widget.getUuid()).deleted);
        assertEquals(0, list.deletedAdapter.getItemCount());
    }

    /** Taps the adapter's only row and picks an item of the popup it opens. */
    private static void pick(Activity activity, RecyclerView.Adapter adapter, int itemId) throws Exception {
        clickFirstRow(activity.getWindow().getDecorView(), adapter);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static void confirm(Activity activity) throws Exception {
        for (Fragment f : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getClass().getSimpleName().equals("ConfirmDialog")) {
                ((DialogFragment) f).getDialog().findViewById(R.id.buttonDone).performClick();
            }
        }
        idle();
    }

    private static <T extends Fragment> T find(Activity activity, Class<T> type) {
        for (Fragment f : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
