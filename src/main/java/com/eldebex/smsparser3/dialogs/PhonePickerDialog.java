/*
 * Shows a list of Phone2 entries in a ListTextAdapter and runs a caller-supplied callback on Done.
 * The phones arrive through the arguments bundle. The adapter and the callback are public fields
 * that the caller sets or reads directly, and bindViews rebuilds the adapter each time it runs.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ListTextAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;

public final class PhonePickerDialog extends BaseInputDialog {
    public ListTextAdapter adapter;
    private EmptyRecyclerView recycler;
    public ArrayList<Phone2> entities;
    /**
     * Must be assigned before bindViews runs; otherwise the Done button gets no handler and does
     * nothing.
     */
    public Runnable onDone;

    public static PhonePickerDialog newInstance(ArrayList<Phone2> entities) {
        PhonePickerDialog epd = new PhonePickerDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY_ARRAY", entities);
        epd.setArguments(args);
        return epd;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_get_entities;
        this.maxWidth = 400;
        this.matchHeight = true;
        this.entities = getArguments().getParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY_ARRAY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.recycler = (EmptyRecyclerView)contentView.findViewById(R.id.viewEntities);
        this.recycler.getRecyclreView().setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recycler.getRecyclreView().setLayoutManager(llm);
        recycler.getRecyclreView().setItemAnimator(new DefaultItemAnimator());
        recycler.setEmptyText(R.string.list_phones_not_found);
        // The phones are copied into a list of Entity, because in Java an ArrayList of Phone2 is
        // not an ArrayList of Entity.
        ArrayList<Entity> data = new ArrayList<>();
        data.addAll(entities);
        adapter = new ListTextAdapter(getActivity(), null, recycler, data);
        recycler.setAdapter(adapter);
        contentView.findViewById(R.id.buttonCancel).setOnClickListener(new PhonePickerCancelClick(this));
        if (onDone != null) contentView.findViewById(R.id.buttonDone).setOnClickListener(new PhonePickerDoneClick(this));
    }

    /**
     * Only reachable through the Done handler, which bindViews installs just when onDone is set;
     * the dialog stays open when validate fails.
     */
    final void submit() {
        if (validate()) {
            onDone.run();
            dismiss();
        }
    }
}
