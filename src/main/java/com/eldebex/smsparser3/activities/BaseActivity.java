/*
 * Gives each screen a shared frame. onCreate applies the dark theme when the setting asks for it,
 * locks portrait, inflates layout_main, wires the progress overlay, lets the subclass fill the
 * content through initContent, and then may show the welcome or update info dialog. Subclasses
 * switch screens with showFragment, which also makes that fragment the handler for the system back
 * button. Until a fragment is shown, back presses do nothing. The progress helpers depend on
 * onCreate having looked up the overlay views first.
 */
package com.eldebex.smsparser3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.InfoDialog;
import com.eldebex.smsparser3.domain.LocaleHelper;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.fragments.BaseFragment;

public abstract class BaseActivity extends AppCompatActivity {
	protected BaseFragment contentFragment;
	private BackListener backListener;
	private View progressView;
	private TextView progressText;

	protected abstract void initContent();

	public final void startNextActivity(Intent intent) {
		// NEW_TASK with CLEAR_TOP means that if the target activity is already in the stack, the
		// activities above it are closed rather than a second copy being added. The custom
		// animation pair then replaces the default transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_next_first, R.anim.acvitity_next_second);
	}

	/**
	 * The fragment replaces the one in layout_main's container under one fixed tag, and it also
	 * becomes the back handler.
	 */
	protected final void showFragment(BaseFragment fragment) {
		contentFragment = fragment;
		// The fragment itself becomes the back handler, so onBackPressed forwards to whichever
		// fragment was shown last.
		backListener = contentFragment;

		// switch to fragment
		getSupportFragmentManager().beginTransaction().
				replace(R.id.main_content, contentFragment, "com.eldebex.smsparser3.TAG_FRAGMENT").
				commit();
	}

	public final void setProgressMessage(String message) {
		progressText.setText(message);
	}

	public final void closeToBack() {
		// Finishing and then moving the task to the background sends the whole app behind other
		// apps, rather than only closing this screen.
		finish();
		moveTaskToBack(true);
	}

	public final void showProgress() {
		progressText.setText(R.string.loading);
		progressView.setVisibility(View.VISIBLE);
	}

	public final void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrapContext(newBase, "en"));
	}

	@Override
	public void onBackPressed() {
		// The superclass is never called, so without a handler the back key is swallowed and the
		// activity stays open.
		if (backListener != null) {
			backListener.onBack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force theme
		if (Settings2.getInstance().getTheme().equals("dark")) {
			// setTheme has to run before setContentView inflates the views; otherwise the inflated
			// layout keeps the default theme.
			setTheme(R.style.DarkTheme);
		}

		// set portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// set main layout content
		setContentView(R.layout.layout_main);
		progressView = findViewById(R.id.viewProgress);
		progressText = (TextView) findViewById(R.id.textViewProgressMessage);
		// The no-op click listener makes the overlay consume taps, so controls under it cannot be
		// pressed while it is visible.
		progressView.setOnClickListener(NoOpClickListener.noOpClickListener);

		// add content fragment
		initContent();

		// show the welcome or update info once
		Settings2 settings = Settings2.getInstance();
		// When the welcome flag is set, only the welcome dialog appears, and both the welcome and
		// update setters are passed false. The update dialog is considered only when the welcome
		// flag is off.
		if (settings.prefs.getBoolean(settings.getContext().getString(R.string.pref_show_welcome_popup), false)) {
			InfoDialog.newInstance(false).showDialog(this);
			// reset
			Settings2.getInstance().setWelcomePopupShown(false);
			Settings2.getInstance().setUpdatePopupShown(false);
		} else {
			Settings2 updateSettings = Settings2.getInstance();
			if (updateSettings.prefs.getBoolean(updateSettings.getContext().getString(R.string.pref_show_update_popup), false)) {
				InfoDialog.newInstance(true).showDialog(this);
				// reset
				Settings2.getInstance().setUpdatePopupShown(false);
			}
		}
	}

	public interface BackListener {
		void onBack();
	}
}
