/*
 * Lets the user pick one of the parser's SMS phones and browse messages from it, returning the
 * chosen message to the host. On view creation, SmsLoadTask builds the spinner's phone list in the
 * background, expanding expression entries into matching address-book numbers. Selecting a phone,
 * or pulling to refresh, runs searchSms, which hands a LoaderStarter to the recycler view. That
 * restarts the loader, and onLoadFinished swaps in a new adapter with the results. Tapping a
 * result sends its DatedEntry to the listener.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ItemClickAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.loader.PhoneNumberLoader;
import com.eldebex.smsparser3.util.AddressBookReader;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callbacks for its own loader, so LoaderStarter can pass this fragment straight to
 * restartLoader.
 */
public final class SmsSelectFragment extends BaseEditorFragment implements LoaderManager.LoaderCallbacks<List<DatedEntry>> {

    @Override
    public final Loader<List<DatedEntry>> onCreateLoader(int id, Bundle args) {
        // args is the Bundle from LoaderStarter that carries the phone number; the loader reads it
        // from there.
        return new PhoneNumberLoader(getActivity(), args);
    }

    @Override
    public final void onLoaderReset(Loader<List<DatedEntry>> loader) {
        // Resets the loader that is being dropped.
        loader.reset();
    }

    /**
     * Every load builds a fresh list and a new ItemClickAdapter, so the previous phone's results
     * are replaced rather than merged.
     */
    @Override
    public final void onLoadFinished(Loader<List<DatedEntry>> loader, List<DatedEntry> data) {
        items = new ArrayList<>();
        items.addAll(data);

        adapter = new ItemClickAdapter(this.getActivity(), this, recyclerView, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The phones are stored in the arguments under the same key string that FinishFragment uses
     * for a single entity; onCreate reads them back as a list.
     */
    public static SmsSelectFragment newInstance(ArrayList<Phone2> phones) {
        SmsSelectFragment fragment = new SmsSelectFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY", phones);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * onSmsSelected receives the tapped message; onSearchRequested is sent when the home button is
     * pressed.
     */
    public interface Listener {
        void onSmsSelected(DatedEntry entry);
        void onSearchRequested();
    }

    public Listener listener;

    private ArrayList<Entity> items;
    private ArrayList<Phone2> phones;

    private EmptyRecyclerView recyclerView;
    private ItemClickAdapter adapter;

    private Spinner spinner;
    /**
     * Kept so onDestroy can cancel a phone-list load that is still running.
     */
    private SmsLoadTask loadTask;

    /**
     * The tapped entity is cast to DatedEntry, which holds only while the list is filled from
     * onLoadFinished.
     */
    @Override
    public final void onMenuItemSelected(BaseListAdapter adapter, int position, MenuItem item, Entity entity) {
        final DatedEntry phone2 = (DatedEntry) entity;
        final Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", phone2);

        if (listener != null) {
            listener.onSmsSelected(phone2);
        }
    }

    @Override
    protected final void onHomePressed() {
        if (listener != null) {
            listener.onSearchRequested();
        }
    }

    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_sms_select);
    }

    /**
     * Returns null because this screen edits no entity; it only selects a message.
     */
    @Override
    protected final Entity getEntity() {
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phones = getArguments().getParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BottomToolbar.State state = new BottomToolbar.State(false, false, false, null);

        final View view = createContentView(inflater, container, R.layout.fragment_find_sms, state, 0, 0);

        spinner = (Spinner) view.findViewById(R.id.spinnerPhones);
        recyclerView = setupRecyclerView(view, R.string.list_sms_not_found);

        spinner.setOnItemSelectedListener(itemSelectedListener);

        // Pull-to-refresh repeats the search for whichever phone the spinner currently shows.
        recyclerView.setOnRefresh(this::searchSms);

        loadTask = new SmsLoadTask();
        // The phone list is read once per view creation; onCreateView assumes the arguments
        // contained a list, since phones.size() is called directly.
        loadTask.execute(phones.toArray(new Phone2[phones.size()]));

        return view;
    }

    /**
     * cancel(true) stops a pending load, and AsyncTask then skips onPostExecute, so no spinner
     * update happens after the fragment is destroyed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * getSelectedItem returns null while the spinner has no adapter or no items, and in that case
     * no load starts.
     */
    void searchSms() {
        final Phone2 phone = (Phone2) spinner.getSelectedItem();

        if (phone != null) {
            // The loader restart is handed to startRefresh as a Runnable, so the list shows its
            // refresh state while the query runs.
            recyclerView.startRefresh(new LoaderStarter(this, phone));
        }
    }

    /**
     * Any selection change starts a new search; clearing the selection leaves the current results
     * in place.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onPhoneSelected(SmsSelectFragment.this);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    static void onPhoneSelected(SmsSelectFragment fragment) {
        fragment.searchSms();
    }

    /**
     * Runs the phone filtering off the main thread, because expression entries need the address
     * book; progress is shown from onPreExecute until onPostExecute.
     */
    private final class SmsLoadTask extends AsyncTask<Phone2, Void, ArrayList<Phone2>> {

        @Override
        protected final ArrayList<Phone2> doInBackground(Phone2... params) {
            final ArrayList<Phone2> phones = new ArrayList<>();
            final ArrayList<Phone2> expressions = new ArrayList<>();

            // Only SMS phones are kept. Literal numbers are added as they are, and expressions are
            // set aside to be matched below.
            for (Phone2 phone : params) {
                if (phone.getQueryType() == QueryType.SMS) {
                    if (phone.isExpression) {
                        expressions.add(phone);
                    } else {
                        phones.add(phone);
                    }
                }
            }

            // The address book is read only when at least one expression is present.
            if (expressions.size() > 0) {
                App.getSmsGateway();
                ArrayList<Phone2> smsPhones = AddressBookReader.getInstance().readSmsAddresses();

                for (Phone2 expression : expressions) {
                    for (Phone2 p : smsPhones) {
                        // An address matching any expression is added unless its value is already
                        // in the list. For example, with literal "123" and addresses "123" and
                        // "456" both matching, only "456" is added, giving ["123", "456"].
                        if (SmsGateway.matches(p.value, expression.value)) {
                            boolean contains = false;

                            for (Phone2 result : phones) {
                                if (result.value.equals(p.value)) {
                                    contains = true;
                                    break;
                                }
                            }

                            if (!contains) {
                                phones.add(p);
                            }
                        }
                    }
                }
            }

            return phones;
        }

        /**
         * The spinner gets the filtered list, and a first search starts only when that list is
         * non-empty; otherwise the recycler view keeps its empty state.
         */
        @Override
        protected final void onPostExecute(ArrayList<Phone2> result) {
            hideProgress();

            final ArrayAdapter<Phone2> adapter = new ArrayAdapter<Phone2>(getActivity(), R.layout.spinner_item, R.id.textViewValue, result);
            spinner.setAdapter(adapter);

            if (result.size() > 0) {
                recyclerView.startRefresh(new Runnable() {
                    @Override
                    public void run() {
                        onPhoneSelected(SmsSelectFragment.this);
                    }
                });
            }
        }

        @Override
        protected final void onPreExecute() {
            showProgress();
        }
    }
}
