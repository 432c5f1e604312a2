/*
 * Drives widget configuration end to end under Robolectric. It binds a widget id to the 2x2
 * provider, opens WidgetActivity with the configure intent, and builds a layout by sending
 * WidgetEditorFragment actions and answering the dialog each action opens. Once the activity
 * finishes with RESULT_OK, the test reads the widget's views from the shadow AppWidgetManager. It
 * checks that they show the parsed balance, follow a second SMS, and that tapping the text cell
 * runs a task that posts a notification titled "Ping". The helpers find the newest showing dialog,
 * click views by id, and walk view trees for their text.
 */
package com.eldebex.smsparser3.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.widgeteditor.WidgetEditorFragment;
import com.eldebex.smsparser3.widgets.Widget_2x2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static com.eldebex.smsparser3.TestSupport.fragment;
import static com.eldebex.smsparser3.TestSupport.idle;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    /**
     * The same id is bound to the provider, sent in the configure intent and expected back in the
     * result intent, so the three must agree.
     */
    private static final int WIDGET_ID = 42;

    @Test
    public void configuredWidgetShowsTheVariableAndRunsItsTask() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WidgetBackupData data = new WidgetBackupData();
        // The first SMS gives the row's value before the editor opens, which is why the widget is
        // later expected to show 150.00.
        data.receiveSms("Balance 150");

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // Binding the id to Widget_2x2 is what lets getViewFor return the views the provider
        // renders for it.
        widgets.bindAppWidgetId(WIDGET_ID, new ComponentName(app, Widget_2x2.class));
        // With this set, each update builds the views afresh, so getViewFor reflects the latest
        // RemoteViews rather than changes applied onto earlier views.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        // setup() runs create, start and resume; the editor fragment is only looked up once the
        // view model reports its data loaded.
        final WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, configure).setup().get();
        waitFor(() -> activity.viewModel.loaded);
        WidgetEditorFragment editor = fragment(activity, WidgetEditorFragment.class);

        // a cell for the parser's row, then a text cell that runs the task
        editor.onAction(EditorAction.SELECT_ROW, data.row.getUuid());
        // dialog() idles the looper first, so the dialog opened by SELECT_ROW is already showing
        // when it is looked for.
        Dialog rowDialog = dialog(activity);
        click(rowDialog, com.eldebex.smsparser3.R.id.buttonDone);
        editor.onAction(EditorAction.ADD_TEXT, null);
        Dialog text = dialog(activity);
        ((EditText) text.findViewById(com.eldebex.smsparser3.R.id.editTextNumber)).setText("Tap");
        click(text, com.eldebex.smsparser3.R.id.buttonDone);
        // Confirming the text dialog opens a third dialog with the new cell's properties; the test
        // relies on that order.
        Dialog properties = dialog(activity);
        // the click tab is the pager's last page
        android.support.v4.view.ViewPager pager = properties.findViewById(com.eldebex.smsparser3.R.id.viewPager);
        // getCount() - 1 is the last index, e.g. 3 pages give page 2.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Idling lets the pager create the page's views before buttonRunTask is looked up inside
        // the dialog.
        idle();
        click(properties, com.eldebex.smsparser3.R.id.buttonRunTask);
        click(properties, com.eldebex.smsparser3.R.id.buttonDone);
        editor.onAction(EditorAction.DONE, null);
        // DONE closes the editor; the result code and intent are only read after the activity
        // reports it is finishing.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Started services must run before the widget's views hold the value, so the balance is
        // only checked after this call.
        data.runServices();
        assertTrue(texts(widgets.getViewFor(WIDGET_ID)).toString(), texts(widgets.getViewFor(WIDGET_ID)).contains("150.00"));

        data.receiveSms("Balance 90");
        // The views are read again to see the new balance of 90 shown next to the "Tap" cell.
        List<String> shown = texts(widgets.getViewFor(WIDGET_ID));
        assertTrue(shown.toString(), shown.contains("90.00") && shown.contains("Tap"));

        // findText returns the first TextView, depth first, whose trimmed text is exactly "Tap".
        View tap = findText(widgets.getViewFor(WIDGET_ID), "Tap");
        tap.performClick();
        data.runServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean ran = false;
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
            // Appending "" turns the title CharSequence into a String so equals can match it; |=
            // keeps the flag true once any notification has the title.
            ran |= "Ping".equals(shadowOf(n).getContentTitle() + "");
        }
        assertTrue(ran);
    }

    /**
     * Idles first so pending fragment transactions are committed, then scans from the end of the
     * list so the most recently added showing dialog wins. Fails with the fragment list when none
     * is showing.
     */
    private static Dialog dialog(WidgetActivity activity) throws Exception {
        idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment && ((DialogFragment) fragments.get(i)).getDialog() != null
                    && ((DialogFragment) fragments.get(i)).getDialog().isShowing()) {
                return ((DialogFragment) fragments.get(i)).getDialog();
            }
        }
        throw new AssertionError("no dialog " + fragments);
    }

    private static void click(Dialog dialog, int id) throws Exception {
        View view = dialog.findViewById(id);
        // A wrong id fails here with an assertion rather than a NullPointerException on the click.
        assertNotNull(view);
        view.performClick();
        // Idling after the click lets any dialog or transaction it starts settle before the next
        // lookup.
        idle();
    }

    /**
     * Collects trimmed texts depth first. Visibility is checked only on each TextView itself, so a
     * hidden ViewGroup's children are still visited.
     */
    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) result.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result;
    }

    /**
     * Unlike texts(), this ignores visibility; it returns null when no TextView matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
