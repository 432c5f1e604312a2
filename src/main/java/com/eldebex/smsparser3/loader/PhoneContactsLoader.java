/*
 * Reads phone entries from the SMS log, the call log or the contact list, chosen by a source
 * ordinal in the arguments. The read runs on a background thread and is redone on every start.
 */
package com.eldebex.smsparser3.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.util.AddressBookReader;

import java.util.ArrayList;
import java.util.List;

public final class PhoneContactsLoader extends AsyncTaskLoader {
    private ContactSource phoneSource;

    public PhoneContactsLoader( Context context, Bundle extras ) {
        super( context );

        // A missing key reads as 0, the first ContactSource; an out-of-range ordinal throws in the
        // constructor.
        phoneSource = ContactSource.values()[extras.getInt( "com.eldebex.smsparser3.extra.PHONE_SOURCE" )];
    }

    @Override
    public Object loadInBackground() {
        final List<Phone2> result = new ArrayList<Phone2>();

        // A source other than these three leaves the result empty.
        switch (phoneSource) {
            case SMS_LOG:
                result.addAll(AddressBookReader.getInstance().readSmsAddresses());
                break;
            case CALLS_LOG:
                result.addAll(AddressBookReader.getInstance().readCallLogNumbers());
                break;
            case CONTACTS_LIST:
                result.addAll(AddressBookReader.getInstance().readContactPhones());
                break;
        }

        return result;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
