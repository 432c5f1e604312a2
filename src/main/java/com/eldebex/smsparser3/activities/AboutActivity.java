package com.eldebex.smsparser3.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

/**
 * Opened from the drawer's About item: shows the app's name and its version.
 */
public class AboutActivity extends BaseActivity
{
    @Override
    protected final void initContent() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView title = (TextView)findViewById(R.id.textViewTitle);
        title.setText(R.string.app_name);

        // The version name is read for this app's own package. If the lookup fails, the version
        // keeps its laid-out text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textViewVersion = (TextView)findViewById(R.id.textViewVersion);
            textViewVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }
}
