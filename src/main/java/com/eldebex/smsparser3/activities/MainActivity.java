/*
 * Main screen that shows one of five entity lists (parsers, profiles, tasks, statistics, widgets)
 * as a fragment and routes each fragment's callbacks to other activities, passing the chosen
 * entity or a new one under a shared extra key. Every list fragment also receives one shared set
 * of navigation actions that switch lists or open settings, backup, help and about. At start, a
 * page index from the intent picks the first list; on API 23 and later, until permissions have
 * been asked once, all permissions are requested first and the list is shown from the permission
 * result.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.AppItem;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.lists.MainFragment;
import com.eldebex.smsparser3.lists.ParsersFragment;
import com.eldebex.smsparser3.lists.ProfilesFragment;
import com.eldebex.smsparser3.lists.StatisticsFragment;
import com.eldebex.smsparser3.lists.TasksFragment;
import com.eldebex.smsparser3.lists.WidgetsFragment;
import com.eldebex.smsparser3.model.type.ListTab;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.ToastNotifier;

public class MainActivity extends BaseActivity
{
    /**
     * Home asks to exit; edit and history open the given parser in ParserActivity or
     * HistoryActivity; add opens ParserActivity with a fresh Parser2.
     */
    private ParsersFragment.Callbacks parserListListener = new ParsersFragment.Callbacks()
    {
        @Override
        public final void onHome()
        {
            MainActivity.requestExit(MainActivity.this);
        }

        @Override
        public final void onEdit(Parser2 parser)
        {
            Intent intent = new Intent(MainActivity.this, ParserActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", parser);
            startNextActivity(intent);
        }

        @Override
        public final void onAdd()
        {
            Intent intent = new Intent(MainActivity.this, ParserActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", new Parser2());
            startNextActivity(intent);
        }

        @Override
        public final void onHistory(Parser2 parser)
        {
            Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", parser);
            startNextActivity(intent);
        }
    };
    /**
     * Same pattern for profiles: ProfileActivity receives either the chosen profile or a new
     * Profile.
     */
    private ProfilesFragment.Callbacks profileListListener = new ProfilesFragment.Callbacks()
    {
        @Override
        public final void onHome()
        {
            MainActivity.requestExit(MainActivity.this);
        }

        @Override
        public final void onEdit(Profile profile)
        {
            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", profile);
            startNextActivity(intent);
        }

        @Override
        public final void onAdd()
        {
            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", new Profile());
            startNextActivity(intent);
        }
    };

    /**
     * Task callbacks live in a separate class, which reaches this activity through the reference
     * passed here.
     */
    private TasksFragment.Callbacks taskListListener = new TaskListCallbacks(this);

    /**
     * Edit opens StatisticActivity, view opens the bar chart, and add first shows a popup menu.
     */
    private StatisticsFragment.Callbacks statisticListListener = new StatisticsFragment.Callbacks()
    {
        @Override
        public final void onHome()
        {
            MainActivity.requestExit(MainActivity.this);
        }

        @Override
        public final void onEdit(Statistic2 statistic)
        {
            Intent intent = new Intent(MainActivity.this, StatisticActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", statistic);
            startNextActivity(intent);
        }

        @Override
        public final void onAdd()
        {
            Intent intent = new Intent(MainActivity.this, StatisticActivity.class);

            // The intent is built without an entity and handed to StatisticMenuItemListener, which
            // handles the menu clicks; nothing is started here.
            PopupMenu menu = new PopupMenu(MainActivity.this, MainActivity.this.findViewById(R.id.menu_add));
            menu.inflate(R.menu.menu_statistic);
            menu.setOnMenuItemClickListener(new StatisticMenuItemListener(MainActivity.this, intent));
            menu.show();
        }

        @Override
        public final void onView(Statistic2 statistic)
        {
            Intent intent = new Intent(MainActivity.this, BarChartActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", statistic);
            startNextActivity(intent);
        }
    };

    /**
     * Editing a widget opens WidgetActivity with the chosen widget.
     */
    private WidgetsFragment.WidgetListener widgetListListener = new WidgetsFragment.WidgetListener()
    {
        @Override
        public final void onNewWidget()
        {
            MainActivity.requestExit(MainActivity.this);
        }

        @Override
        public final void onEditWidget(Widget widget)
        {
            Intent intent = new Intent(MainActivity.this, WidgetActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", widget);
            startNextActivity(intent);
        }
    };

    /**
     * Navigation actions shared by every list fragment: the open methods replace the shown list,
     * the others start separate activities, and exit closes to the back at once, without the
     * two-press check.
     */
    private MainFragment.Actions parserListener = new MainFragment.Actions()
    {
        @Override
        public final void openParsers()
        {
            showParsers();
        }

        @Override
        public final void runPlugin(AppItem app)
        {
            // An explicit component built from the item's package and activity names, so an
            // activity of another installed app can be launched.
            Intent intent = new Intent();
            intent.setClassName(app.packageName, app.activityName);
            startNextActivity(intent);
        }

        @Override
        public final void openTasks()
        {
            showTasks();
        }

        @Override
        public final void openProfiles()
        {
            showProfiles();
        }

        @Override
        public final void openStatistics()
        {
            showStatistics();
        }

        @Override
        public final void openWidgets()
        {
            showWidgets();
        }

        @Override
        public final void openSettings()
        {
            startNextActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }

        @Override
        public final void backup()
        {
            startNextActivity(new Intent(MainActivity.this, BackupActivity.class));
        }

        @Override
        public final void openHelp()
        {
            startNextActivity(new Intent(MainActivity.this, HelpActivity.class));
        }

        @Override
        public final void openAbout()
        {
            startNextActivity(new Intent(MainActivity.this, AboutActivity.class));
        }

        @Override
        public final void exit()
        {
            closeToBack();
        }
    };

    /**
     * Armed by the first exit request; while it is true, the next request closes the app.
     */
    boolean exitPending = false;

    // Options
    private ListTab startPage;

    /**
     * Two-step exit used by the list home actions. The first call shows a hint toast, sets
     * exitPending and posts a ResetFlagRunnable for 2000 ms later; a second call while the flag is
     * still set closes to the back.
     */
    static void requestExit(MainActivity activity)
    {
        // Если включен режим ожидания выхода, закрываем приложение
        if(activity.exitPending)
        {
            activity.closeToBack();
            return;
        }

        ToastNotifier.getInstance().showResourceMessage(R.string.message_click_to_exit);

        // Включаем режим ожидания выхода
        activity.exitPending = true;
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread
        // such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new ResetFlagRunnable(activity), 2000);
    }

    /**
     * UNSPECIFIED shares the parser case, so parsers is the default list.
     */
    private void showStartPage()
    {
        switch (startPage)
        {
            case UNSPECIFIED:
            case PARSERS:
                showParsers();
                break;

            case PROFILES:
                showProfiles();
                break;

            case TASKS:
                showTasks();
                break;

            case STATISTICS:
                showStatistics();
                break;

            case WIDGETS:
                showWidgets();
                break;

            default:
                break;
        }
    }

    /**
     * Each show method builds a new fragment, attaches the shared navigation actions plus its own
     * list callbacks, and passes the fragment to showFragment.
     */
    private void showParsers()
    {
        ParsersFragment parsersFragment = ParsersFragment.newInstance();
        parsersFragment.listener = parserListener;
        parsersFragment.listener5 = parserListListener;
        showFragment(parsersFragment);
    }

    @Override
    protected final void initContent()
    {
        Intent intent = getIntent();
        // The code defaults to 0 when absent and indexes ListTab.values() directly, so a code
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        final int startPageCode = intent.getIntExtra("com.eldebex.smsparser3.extra.POSITION", 0);
        startPage = ListTab.values()[startPageCode];

        Settings2 settings = Settings2.getInstance();
        // The flag is stored under a key taken from string resources and defaults to false, so a
        // first launch asks for permissions.
        boolean asked = settings.prefs.getBoolean(settings.getContext().getString(R.string.pref_permissions_asked_key), false);


        // Запрашиваем разрешения на Android с версии 23
        if (!asked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PermissionHelper.getInstance().requestAllPermissions(this);
        }
        else
        {
            showStartPage();
        }
    }

    public final void showTasks()
    {
        TasksFragment tasksFragment = TasksFragment.newInstance();
        tasksFragment.listener = parserListener;
        tasksFragment.listener8 = taskListListener;
        showFragment(tasksFragment);
    }

    public final void showProfiles()
    {
        ProfilesFragment profilesFragment = ProfilesFragment.newInstance();
        profilesFragment.listener = parserListener;
        profilesFragment.listener6 = profileListListener;
        showFragment(profilesFragment);
    }

    public final void showStatistics()
    {
        StatisticsFragment statisticsFragment = StatisticsFragment.newInstance();
        statisticsFragment.listener = parserListener;
        statisticsFragment.listener7 = statisticListListener;
        showFragment(statisticsFragment);
    }

    public final void showWidgets()
    {
        WidgetsFragment widgetFragment = WidgetsFragment.newInstance();
        widgetFragment.listener = parserListener;
        widgetFragment.listener4 = widgetListListener;

        showFragment(widgetFragment);
    }

    // При получении ответов на запросы отображаем начальную страницу
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The result is not inspected: any answer marks permissions as asked, so the request
        // happens only once, and the start page follows. apply() writes the flag asynchronously.
        Settings2 settings = Settings2.getInstance();
        SharedPreferences.Editor editor = settings.prefs.edit();
        editor.putBoolean(settings.getContext().getString(R.string.pref_permissions_asked_key), true);
        editor.apply();

        showStartPage();
    }
}
