/*
 * Sends USSD codes through a phone-call intent and, as an accessibility service, reads the reply
 * from the dialog the phone app shows. sendUssd queues a callback in the static pendingRequests
 * list before dialing, and onAccessibilityEvent takes the dialog text, clicks its first button and
 * passes the text to dispatchUssdResult. That method pops the newest queued request and hands it
 * the text. isAccessibilityEnabled checks the system settings for whether this service is switched
 * on.
 */
package com.eldebex.smsparser3.services;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.eldebex.smsparser3.DebugFlags;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.TimestampedEntry;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.UssdSender;

import java.util.ArrayList;
import java.util.Date;

public final class UssdService extends AccessibilityService {

	/**
	 * Shared by the static sendUssd and the service instance. It is created on the first send,
	 * with the newest request kept at the end.
	 */
	private static ArrayList<TimestampedEntry> pendingRequests = null;

	@Override
	public final void onAccessibilityEvent(final AccessibilityEvent event) {
		
		// Replies are only read while a request is pending, and only from these dialog classes.
		// Events are already limited to window-state changes from com.android.phone by
		// onServiceConnected.
		if ((pendingRequests != null)
				&& (pendingRequests.size() > 0)
				&& ((event.getClassName().equals("android.app.AlertDialog"))
						|| (event.getClassName().equals("miui.app.AlertDialog"))
						|| (event.getClassName().equals("com.htc.widget.HtcAlertDialog"))
						|| (event.getClassName().equals("com.mediatek.phone.UssdAlertActivity")))) {
			AccessibilityNodeInfo rootInActiveWindow = event.getSource();
			ArrayList<AccessibilityNodeInfo> buttons = findNodesByClassName(rootInActiveWindow,
					"android.widget.Button");
			AccessibilityNodeInfo button = null;
			if (buttons.size() > 0) {
				// The first Button in depth-first order is the one clicked to close the dialog.
				button = buttons.get(0);
			}
			if (button != null) {
				ArrayList<AccessibilityNodeInfo> texts = findNodesByClassName(rootInActiveWindow,
						"android.widget.TextView");
				if (texts.size() > 0) {
					// TextViews are scanned from the last one backward, and the first with
					// non-empty text is taken. For example, with ["", "Balance 5"] index 1 is
					// chosen, so the reply is used rather than an empty title.
					text: for (int j = texts.size() - 1; j >= 0; j--) {
						if ((texts.get(j).getText() == null) || (texts.get(j).getText().toString().isEmpty())) {
							continue text;
						}
						// The dialog is dismissed before the reply is dispatched.
						button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
								&& event.getClassName().equals("android.app.AlertDialog")) {
							// The text is split on dash separators and each piece is dispatched in
							// turn. Each dispatch consumes one pending request, so two pieces with
							// two queued requests answer the newest first, then the older one.
							for (String line: texts.get(j).getText().toString().split("----------")) {
								dispatchUssdResult(SmsGateway.flattenLines(line).trim());
							}
						} else {
							dispatchUssdResult(texts.get(j).getText().toString());
						}
						break text;
					}
					// Once a dialog with text views is seen, handling ends here even if every text
					// was empty.
					return;
				}
			}
		}
	}

	@Override
	public final void onInterrupt() {
	}

	@Override
	protected final void onServiceConnected() {
		super.onServiceConnected();
		final AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
		// Including non-important views lets the search find the dialog's buttons and text views;
		// only window-state events from the phone app are delivered.
		accessibilityServiceInfo.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		accessibilityServiceInfo.packageNames = new String[] { "com.android.phone" };
		accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		setServiceInfo(accessibilityServiceInfo);
	}

	private ArrayList<AccessibilityNodeInfo> findNodesByClassName(final AccessibilityNodeInfo nodeInfo, final String type) {
		final ArrayList<AccessibilityNodeInfo> result = new ArrayList<>();

		if (nodeInfo == null) {
			return result;
		}
		final int childCount = nodeInfo.getChildCount();

		// Depth-first search that skips null children and does not descend into a node that
		// already matches.
		child: for (int index = 0; index < childCount; index++) {
			final AccessibilityNodeInfo child = nodeInfo.getChild(index);
			if (child == null) {
				continue child;
			}
			if (child.getClassName().equals(type)) {
				result.add(child);
			} else {
				result.addAll(findNodesByClassName(child, type));
			}
		}

		return result;
	}

	private static void dispatchUssdResult(final String msg) {
		if ((pendingRequests != null) && (pendingRequests.size() > 0)) {
			// The newest request is answered first, so replies are matched last-in, first-out.
			final TimestampedEntry entry = pendingRequests.get(pendingRequests.size() - 1);
			entry.label = msg;
			entry.status.onUssdResponse(msg, entry.timestamp);
			// The entry is removed only after its callback returns.
			pendingRequests.remove(entry);
		}

	}

	@SuppressLint("MissingPermission")
	public static void sendUssd(final String ussd, final Context context, final UssdSender.UssdCallback success) {
		// Nothing is queued or dialed unless DebugFlags.flag is set and the CALL_PHONE permission
		// check passes.
		if (DebugFlags.flag) {
			if (PermissionHelper.getInstance().checkPermission(Manifest.permission.CALL_PHONE, R.string.message_permissions_send_ussd)) {
				if (pendingRequests == null) {
					pendingRequests = new ArrayList<>();
				}
				pendingRequests.add(new TimestampedEntry(new Date(), success));
				final Intent callIntent = new Intent(Intent.ACTION_CALL);
				// A '#' in a tel: URI must be percent-encoded, so "*100#" becomes "tel:*100%23".
				callIntent.setData(Uri.parse("tel:" + ussd.replace("#", Uri.encode("#"))));
				// NEW_TASK is required because the caller may pass a non-activity context.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(callIntent);
			}
		}
	}

	public static boolean isAccessibilityEnabled(final Context context) {
		final String accessibilityFeatureName = String.format("%s/com.eldebex.smsparser3.services.UssdService",
				context.getPackageName());

		// A missing setting leaves this at 0, which makes the method return false.
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);

		} catch (Settings.SettingNotFoundException ignored) {
		}

		final TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			final String settingValue = Settings.Secure.getString(context.getApplicationContext()
					.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					// The enabled-services setting is a colon-separated list of component names,
					// compared ignoring case against
					// "package/com.eldebex.smsparser3.services.UssdService".
					if (mStringColonSplitter.next().equalsIgnoreCase(accessibilityFeatureName)) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
