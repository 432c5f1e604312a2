package com.eldebex.smsparser3;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Task2;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The small helpers the tests share: waiting on the main looper, model2 builders, view lookups. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper (and sleeps) until the condition holds; fails if it never does. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** Idles the main looper until the call gives a value, not null nor an empty list, and returns it. */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !(value instanceof List && ((List<?>) value).isEmpty())) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the main looper and the app's background threads run a little. */
    public static void idle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The operands in order, numbered from 1 as the editor numbers them. */
    public static Expression expression(ExpressionOperand... operands) {
        Expression expression = new Expression();
        expression.operands = new ArrayList<>();
        for (ExpressionOperand operand : operands) {
            operand.orderNumber = expression.operands.size() + 1;
            operand.expression = expression;
            expression.operands.add(operand);
        }
        return expression;
    }

    public static ExpressionOperand operand(ScriptToken type, String entityId, String value) {
        ExpressionOperand operand = new ExpressionOperand(type, entityId);
        operand.value = value;
        return operand;
    }

    public static ExpressionOperand text(String value) {
        return operand(ScriptToken.TEXT, null, value);
    }

    /** A saved SHOW_NOTIFICATION task with this title and text. */
    public static Task2 notificationTask(String caption, String title, String text) {
        Task2 task = new Task2();
        task.caption = caption;
        task.setType(TaskType.SHOW_NOTIFICATION);
        task.extension = new Extension();
        task.extension.addParameter(ParameterKey.TITLE, title, true);
        task.extension.expression = expression(text(text));
        DatabaseManager.getInstance().saveEntity(task);
        return task;
    }

    /** The user allows what the first start asks for, if it asked. */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
    }

    /** Chooses an item of the popup menu that was opened last. */
    public static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Presses DONE in the ConfirmDialog shown by the activity. */
    public static void confirm(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getClass().getSimpleName().equals("ConfirmDialog")) {
                ((DialogFragment) f).getDialog().findViewById(R.id.buttonDone).performClick();
            }
        }
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first TextView under the view that shows exactly this text. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
