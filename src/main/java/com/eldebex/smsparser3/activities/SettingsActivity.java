/*
 * Shows SettingsFragment as the whole content in a context wrapped with the "en" locale. The dark
 * theme is used when the saved theme is "dark". The back key also starts MainActivity on the
 * parsers tab.
 */
package com.eldebex.smsparser3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.LocaleHelper;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.ui.settings.SettingsFragment;
import com.eldebex.smsparser3.model.type.ListTab;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context context) {
        // The context is wrapped before it is attached, so resources resolved through it use the
        // "en" locale.
        super.attachBaseContext(LocaleHelper.wrapContext(context, "en"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set theme
        if (Settings2.getInstance().getTheme().equals("dark"))
            setTheme(R.style.DarkTheme);
        // display fragment
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first starts MainActivity on the PARSERS tab with a custom transition;
        // CLEAR_TOP finishes activities above an existing MainActivity in the task.
        // super.onKeyDown still runs afterwards for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.eldebex.smsparser3.extra.POSITION", ListTab.PARSERS.code);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_next_first, R.anim.acvitity_next_second);
        }
        return super.onKeyDown(keyCode, event);
    }

}
