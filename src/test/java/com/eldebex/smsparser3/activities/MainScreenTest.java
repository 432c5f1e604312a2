/*
 * Exercises MainActivity started from the package's launch intent, together with the screens its
 * drawer opens. Each test seeds data through ExtMainFixture or DatabaseManager and then calls
 * launch(). launch() builds the activity through setup(), grants any permission it requested and
 * idles the main looper. Helpers find the current list fragment by its tag, and they get row views
 * by laying the RecyclerView out at a fixed 480×800. Dialogs are looked up among the support
 * fragments, and copy and delete are judged by the parser captions read from the database.
 * Settings are checked through Settings2 after a tap on SettingsActivity's preference list.
 */
package com.eldebex.smsparser3.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldebex.smsparser3.ExtMainFixture;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.InfoDialog;
import com.eldebex.smsparser3.dialogs.ReferencesDialog;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.lists.ParsersFragment;
import com.eldebex.smsparser3.lists.ProfilesFragment;
import com.eldebex.smsparser3.lists.StatisticsFragment;
import com.eldebex.smsparser3.lists.TasksFragment;
import com.eldebex.smsparser3.lists.WidgetsFragment;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.eldebex.smsparser3.TestSupport.allowRequestedPermissions;
import static com.eldebex.smsparser3.TestSupport.await;
import static com.eldebex.smsparser3.TestSupport.choose;
import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.operand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen as the launcher starts it: the lists, the drawer, the row menus, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void startProcess() throws Exception {
        // Robolectric gives each test a fresh application, so it is read again before every test.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsOnTheParsersListShowingASavedParserWithItsValue() throws Exception {
        Parser2 parser = ExtMainFixture.saveParser("Bank");
        // The message's title holds the fixture's phone and its address field holds the body text
        // the parser reads.
        DatedEntry sms = new DatedEntry();
        sms.title = ExtMainFixture.PHONE;
        sms.address = "Your balance 120 RUB";
        sms.sentAt = new Date();
        App.getSmsGateway().parseMessageInto(sms, parser, MessageType.SMS, true);

        MainActivity activity = launch();

        assertTrue(content(activity) instanceof ParsersFragment);
        // await keeps polling while firstItem returns null, because the list fills asynchronously.
        View item = await(() -> firstItem(activity));
        assertEquals("Bank", ((TextView) item.findViewById(R.id.textViewCaption)).getText().toString());
        // await treats null as not yet, so the ternary turns false into null and polling goes on
        // until the row shows "Balance 120".
        await(() -> texts(item).contains("Balance 120") ? true : null);
    }

    @Test
    public void theWelcomeShowsOnceAndAVersionChangeBringsTheUpdateOnce() throws Exception {
        // App's first start made the welcome due
        assertFalse(info(launch()).getArguments().getBoolean("com.eldebex.smsparser3.extra.ENTITY"));
        assertNull(info(launch()));

        // the app starts again after an update to a new version
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Raising versionCode by one, reinstalling that PackageInfo and running onCreate again
        // acts as a start after an update.
        installed.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.onCreate();
        assertEquals(installed.versionCode, Settings2.getInstance().getSavedVersion());
        // After the update the InfoDialog has ENTITY true, and it again shows only on the first
        // launch.
        assertTrue(info(launch()).getArguments().getBoolean("com.eldebex.smsparser3.extra.ENTITY"));
        assertNull(info(launch()));
    }

    @Test
    @Config(qualifiers = "ru")
    public void theFirstStartTakesTheLanguageOfThePhone() {
        // The qualifier sets the phone's locale to Russian, which the first start stores as the
        // app language.
        assertEquals("ru", Settings2.getInstance().getLanguage());
    }

    @Test
    public void theDrawerOpensEachListAndEachScreen() throws Exception {
        MainActivity activity = launch();
        // Pairs of drawer item id and expected fragment class; the last pair brings the screen
        // back to the parsers list.
        Object[][] lists = {{R.id.menu_tasks, TasksFragment.class}, {R.id.menu_profiles, ProfilesFragment.class},
                {R.id.menu_statistics, StatisticsFragment.class}, {R.id.menu_widgets, WidgetsFragment.class},
                {R.id.menu_parsers, ParsersFragment.class}};
        for (Object[] list : lists) {
            drawer(activity).getMenu().performIdentifierAction((Integer) list[0], 0);
            assertEquals(list[1], content(activity).getClass());
        }
        int[] screens = {R.id.menu_settings, R.id.menu_backup, R.id.menu_help, R.id.menu_about};
        Class<?>[] activities = {SettingsActivity.class, BackupActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            drawer(activity).getMenu().performIdentifierAction(screens[i], 0);
            // getNextStartedActivity removes the intent it returns, so each round reads the intent
            // started by its own tap.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(activities[i].getName(), started.getComponent().getClassName());
            // Builds the started screen from that intent and checks that it does not finish itself
            // on start.
            Activity screen = Robolectric.buildActivity(activities[i].asSubclass(Activity.class), started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aPluginAppearsInTheDrawerAndStartsOnTap() throws Exception {
        ComponentName plugin = new ComponentName("org.example.ext", "org.example.ext.PluginActivity");
        // A plugin activity with title and description metadata and a BIND_EXTENSION intent
        // filter; the drawer should list it under its metadata title.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(plugin);
        info.metaData = new Bundle();
        info.metaData.putString("extensionTitle", "Currency rates");
        info.metaData.putString("extensionDescription", "Rates from the bank's SMS");
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(plugin,
                new IntentFilter("com.eldebex.smsparser.api.action.BIND_EXTENSION"));

        MainActivity activity = launch();
        MenuItem item = null;
        // The test does not know the plugin item's id, so the drawer menu is searched by title,
        // and the last match is kept.
        for (int i = 0; i < drawer(activity).getMenu().size(); i++) {
            if ("Currency rates".equals(String.valueOf(drawer(activity).getMenu().getItem(i).getTitle()))) {
                item = drawer(activity).getMenu().getItem(i);
            }
        }
        assertNotNull("the plugin is not in the drawer", item);
        drawer(activity).getMenu().performIdentifierAction(item.getItemId(), 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(plugin, started.getComponent());
    }

    @Test
    public void copyAddsTheCopiedSuffix() throws Exception {
        ExtMainFixture.saveParser("Bank");
        MainActivity activity = launch();

        rowMenu(activity, R.id.menu_copy);

        // The copy's caption is the original caption followed by the copied_caption string, for
        // example "Bank" plus that suffix.
        String copy = "Bank" + app.getString(R.string.copied_caption);
        await(() -> captions().contains(copy) ? true : null);
        // Two parsers: the original and its copy.
        assertEquals(2, captions().size());
    }

    @Test
    public void deleteAsksThenRemovesTheParser() throws Exception {
        ExtMainFixture.saveParser("Bank");
        MainActivity activity = launch();

        rowMenu(activity, R.id.menu_delete);

        ConfirmDialog confirm = await(() -> shown(activity, ConfirmDialog.class));
        // While the confirmation is open the parser still exists; only DONE removes it.
        assertEquals(1, captions().size());
        confirm.getDialog().findViewById(R.id.buttonDone).performClick();
        await(() -> captions().isEmpty() ? true : null);
    }

    @Test
    public void aParserUsedByAProfileIsReportedInsteadOfDeleted() throws Exception {
        Parser2 parser = ExtMainFixture.saveParser("Bank");
        Profile profile = new Profile();
        profile.caption = "After the bank's SMS";
        // The profile's schedule refers to the parser through a PARSER_PARSED operand, so deleting
        // the parser shows ReferencesDialog and the parser stays.
        profile.scheduleExpression = expression(operand(ScriptToken.PARSER_PARSED, parser.getUuid(), null));
        profile.taskExpression = expression();
        DatabaseManager.getInstance().saveEntity(profile);
        MainActivity activity = launch();

        rowMenu(activity, R.id.menu_delete);

        await(() -> shown(activity, ReferencesDialog.class));
        assertEquals(1, captions().size());
    }

    @Test
    public void aChangedSettingIsReadBackBySettings2() throws Exception {
        // The setting starts off before the preference is tapped.
        assertFalse(Settings2.getInstance().isHideValues());
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = settings.getView().findViewById(android.R.id.list);
        String title = app.getString(R.string.pref_show_values_title);
        // Finds the preference row by its title, keeping the last match; the item click toggles it
        // as a tap would.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object preference = list.getAdapter().getItem(i);
            if (preference instanceof Preference && title.equals(String.valueOf(((Preference) preference).getTitle()))) {
                position = i;
            }
        }
        list.performItemClick(null, position, 0);

        assertTrue(Settings2.getInstance().isHideValues());
    }

    /**
     * Waits for the first row, taps its menu button and picks the item from the popup that opens.
     */
    private void rowMenu(MainActivity activity, int itemId) throws Exception {
        View item = await(() -> firstItem(activity));
        item.findViewById(R.id.buttonItemMenu).performClick();
        choose(itemId);
    }

    /**
     * Captions come from the database, not from the screen, so they show what copy and delete
     * actually stored.
     */
    private static List<String> captions() {
        List<String> captions = new ArrayList<>();
        for (Parser2 parser : DatabaseManager.getInstance().getAllParsers()) {
            captions.add(parser.caption);
        }
        return captions;
    }

    private static InfoDialog info(MainActivity activity) {
        return shown(activity, InfoDialog.class);
    }

    /** The dialog of that class on the screen (the first start's welcome may be there too). */
    private static <T> T shown(MainActivity activity, Class<T> type) {
        // Returns the first support fragment of that type, or null, which keeps await polling.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static NavigationView drawer(Activity activity) {
        // The drawer is the NavigationView with this id; its menu drives the list and screen
        // changes.
        return activity.findViewById(R.id.menu_content_left);
    }

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        allowRequestedPermissions(activity);
        // Idling after the permission grant lets the work that the grant and the first layout
        // posted run before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment content(MainActivity activity) {
        // Idling first commits pending fragment transactions, so a list just chosen in the drawer
        // is found by the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("com.eldebex.smsparser3.TAG_FRAGMENT");
    }

    private static View firstItem(Activity activity) {
        RecyclerView list = ((EmptyRecyclerView) activity.findViewById(R.id.viewEntities)).getRecyclreView();
        // RecyclerView creates its row views only during layout, so without an exact measure and
        // layout at 480×800 the child count would stay 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    private static List<String> texts(View view) {
        // Collects the text of every TextView below the view, depth-first, including hidden and
        // empty ones.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
