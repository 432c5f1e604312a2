/*
 * Restarts the SmsSelectFragment loader for one chosen phone. The fragment passes an instance to
 * the recycler view's startRefresh, and when it runs it packs the phone's value into a Bundle and
 * restarts loader 0 with the fragment as callbacks, so onCreateLoader builds a PhoneNumberLoader
 * from that Bundle.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.os.Bundle;

import com.eldebex.smsparser3.model2.Phone2;

final class LoaderStarter implements Runnable {

    private final SmsSelectFragment fragment;
    private final Phone2 phone;

    LoaderStarter(SmsSelectFragment fragment, Phone2 phone) {
        this.fragment = fragment;
        this.phone = phone;
    }

    @Override
    public final void run() {
        SmsSelectFragment fragment = this.fragment;
        String phoneNumber = phone.value;

        Bundle bundle = new Bundle();
        bundle.putString("com.eldebex.smsparser3.extra.PHONE_NUMBER", phoneNumber);

        // restartLoader drops any loader already running under id 0, so selecting a different
        // phone replaces the previous query instead of adding another one.
        fragment.getLoaderManager().restartLoader(0, bundle, fragment);
    }
}
