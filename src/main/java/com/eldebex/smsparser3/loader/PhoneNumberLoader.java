package com.eldebex.smsparser3.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.eldebex.smsparser3.domain.App;

import java.util.Collections;

public final class PhoneNumberLoader extends AsyncTaskLoader {
    private String phoneNumber;

    public PhoneNumberLoader( Context context, Bundle extras ) {
        super( context );

        phoneNumber = extras.getString( "com.eldebex.smsparser3.extra.PHONE_NUMBER" );
    }

    @Override
    public Object loadInBackground() {
        // queryInboxSince takes a collection, so the single number is wrapped; a missing extra
        // passes a list holding null.
        return App.getSmsGateway().queryInboxSince(
                Collections.singletonList(phoneNumber),
                0L
        );
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
