/*
 * Reads phone numbers and contact names from the device's SMS address table, call log and contacts
 * through content providers. When the matching permission check fails, it returns an empty list or
 * a placeholder name. A single lazily created instance is shared, and its contextRef must point at
 * a live Context before any reader is called, since every query gets its resolver through it. Each
 * reader normalizes numbers and drops duplicates through the same helper, so the three lists share
 * one format.
 */
package com.eldebex.smsparser3.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Phone2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressBookReader
{
    private static volatile AddressBookReader instance;
    /**
     * Normalizes the number in place before comparing, so "+1 (555) 010" and "+1555010" count as
     * one entry and the first one seen is kept. The scan is linear, so building a list of n
     * numbers costs about n squared comparisons.
     */
    private static void addUnique(ArrayList<Phone2> phones, Phone2 newPhone)
    {
        newPhone.value = normalizePhone(newPhone.value);

        for (int i=0; i<phones.size(); i++)
        {
            if (phones.get(i).value.equals(newPhone.value))
            {
                return;
            }
        }

        phones.add(newPhone);
    }

    private AddressBookReader() {   }

    public static AddressBookReader getInstance()
    {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance. The second check inside the lock stops two threads that both saw null
        // from creating two instances.
        if (instance == null )
        {
            synchronized(AddressBookReader.class)
            {
                if (instance == null )
                {
                    instance = new AddressBookReader();
                }
            }
        }

        return instance;
    }

    /**
     * Only strings made of an optional leading plus followed by digits, spaces, hyphens, commas
     * and parentheses are rewritten. Everything except digits, commas and plus is then removed, so
     * "+1 (555) 010-20" becomes "+155501020". Any other text, such as a sender name with letters,
     * comes back unchanged.
     */
    public static String normalizePhone(String number)
    {
        Pattern pattern = Pattern.compile("^[+]{0,1}[\\s,\\-,\\d,\\(,\\)]{1,}$");
        Matcher matcher = pattern.matcher(number);

        if(matcher.matches())
            number = number.replaceAll("[^\\d,+]", "");

        return number;
    }

    public WeakReference<Context> contextRef;

    private Context getContext()
    {
        return contextRef.get();
    }
    public final String lookupContactName(String phoneNumber)
    {
        Uri uri;
        Cursor cursor = null;
        // This placeholder string is returned when the permission check fails or when no contact
        // matches the number.
        String contactName = getContext().getResources().getString(R.string.empty_value);
        if(!PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_CONTACTS, R.string.message_permissions_read_contacts))
            return contactName;

        try
        {
            // The number is URL-encoded into the lookup path so that characters such as plus or
            // spaces survive. Only the first matching row's display name is used.
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = getContext().getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if(cursor.moveToFirst())
            {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return contactName;
    }
    public final ArrayList<Phone2> readSmsAddresses()
    {
        ArrayList<Phone2> result = new ArrayList<Phone2>();
        if(!PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms))
            return result;

        Cursor c = null;
        try
        {
            Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
            c = getContext().getContentResolver().query(uri, new String[] { "address" }, null, null, null);

            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    // Every address is tagged QueryType.SMS, and so is every number in the call
                    // log and contact readers below.
                    Phone2 phone = new Phone2(c.getString(c.getColumnIndex("address")), QueryType.SMS);
                    addUnique(result, phone);

                    c.moveToNext();
                }
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return result;
    }
    public final ArrayList<Phone2> readCallLogNumbers()
    {
        ArrayList<Phone2> result = new ArrayList<Phone2>();
        if(!PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_CALL_LOG, R.string.message_permissions_read_calls_log))
            return result;

        Cursor c = null;
        try
        {
            Uri uri = Uri.parse("content://call_log/calls");
            // Only the NUMBER column is read from each row; the cached name in the projection is
            // not used.
            c = getContext().getContentResolver().query(uri, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME }, null, null, null);

            if(c.moveToFirst())
            {
                while(!c.isAfterLast())
                {
                    Phone2 phone = new Phone2(c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)), QueryType.SMS);

                    addUnique(result, phone);
                    c.moveToNext();
                }
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return result;
    }
    public final ArrayList<Phone2> readContactPhones()
    {
        ArrayList<Phone2> result = new ArrayList<Phone2>();
        if(!PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_CONTACTS, R.string.message_permissions_read_contacts))
            return result;

        Cursor cur = null;
        try
        {
            ContentResolver cr = getContext().getContentResolver();
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };
            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if(cur.moveToFirst())
            {
                while(!cur.isAfterLast())
                {
                    Phone2 phone = new Phone2(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), QueryType.SMS);
                    addUnique(result, phone);
                    cur.moveToNext();
                }
            }
        }
        finally
        {
            if(cur != null)
                cur.close();
        }

        return result;
    }
}
