/*
 * Lets the user pick one or several entities from a list and returns them as ExpressionOperand
 * objects. The factory puts a template operand, the candidate entities and the choice mode in the
 * arguments, and inflateLayout reads them back. bindViews picks an empty-list text from the
 * operand type and an adapter from the first entity and the mode. EntityPickerDoneClick calls
 * submit, which builds operands from the selection and hands them to the inherited ResultListener.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.FieldAdapter;
import com.eldebex.smsparser3.adapters.ListTextAdapter;
import com.eldebex.smsparser3.adapters.MixedFieldAdapter;
import com.eldebex.smsparser3.adapters.TextAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.adapters.base.MultiChoiceAdapter;
import com.eldebex.smsparser3.adapters.base.SingleChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;

public final class EntityPickerDialog extends BaseInputDialog {
    private BaseListAdapter adapter;
    private ArrayList<Entity> entities;
    private EmptyRecyclerView recycler;
    private boolean singleChoice;
    /**
     * Template operand: its type drives the empty text and is copied into every result, and in
     * single-choice mode it is itself returned with entityId replaced.
     */
    private ExpressionOperand entity;

    public static EntityPickerDialog newInstance(ExpressionOperand entity, ArrayList<Entity> entities, boolean singleChoice) {
        EntityPickerDialog epd = new EntityPickerDialog();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        args.putParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY_ARRAY", entities);
        args.putBoolean("com.eldebex.smsparser3.extra.CHOICE_TYPE", singleChoice);
        epd.setArguments(args);
        return epd;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_get_entities;
        this.maxWidth = 400;
        this.matchHeight = true;
        // bindViews and submit rely on these three fields being read here from the arguments.
        this.entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        this.entities = getArguments().getParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY_ARRAY");
        this.singleChoice = getArguments().getBoolean("com.eldebex.smsparser3.extra.CHOICE_TYPE");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.recycler = (EmptyRecyclerView)contentView.findViewById(R.id.viewEntities);
        this.recycler.getRecyclreView().setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recycler.getRecyclreView().setLayoutManager(llm);
        recycler.getRecyclreView().setItemAnimator(new DefaultItemAnimator());
        // Types not listed keep the layout's default empty text.
        switch (entity.getType()) {
            case DATE_TIME_GROUP:
            case GROUP:
            case GROUP_PARSED:
            case GROUP_VALUE_CHANGED:
            case PHONE_FROM_GROUP:
                recycler.setEmptyText(R.string.list_groups_not_found);
                break;
            case ALL_GROUPS_PARSED:
            case PARSER_PARSED:
                recycler.setEmptyText(R.string.list_parsers_not_found);
                break;
            case ROW:
                recycler.setEmptyText(R.string.list_rows_not_found);
                break;
            case STATISTIC:
                recycler.setEmptyText(R.string.list_statistics_not_found);
                break;
            case TASK:
                recycler.setEmptyText(R.string.list_tasks_not_found);
                break;
            case VARIABLE:
            case VARIABLE_VALUE_CHANGED:
                recycler.setEmptyText(R.string.list_variables_not_found);
                break;
            default:
                break;
        }
        // The adapter is built once and kept in the field, so a later bindViews reuses it together
        // with its selection.
        if (adapter == null) {
            Entity e = null;
            // Only the first entity decides the adapter: a Parser2 list gets the text adapters,
            // and anything else, including an empty list, gets the field adapters; for example an
            // empty list in multi-choice mode gets MixedFieldAdapter.
            if (entities.size() > 0) {
                e = entities.get(0);
            }
            if (e != null && e instanceof Parser2) {
                if (singleChoice) {
                    adapter = new ListTextAdapter(getActivity(), null, recycler, entities);
                } else {
                    adapter = new TextAdapter(getActivity(), recycler, entities);
                }
            } else {
                if (singleChoice) {
                    adapter = new FieldAdapter(getActivity(), recycler, entities);
                } else {
                    adapter = new MixedFieldAdapter(getActivity(), recycler, entities);
                }
            }
        }
        recycler.setAdapter(adapter);
        contentView.findViewById(R.id.buttonCancel).setOnClickListener(new EntityPickerCancelClick(this));
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new EntityPickerDoneClick(this));
    }

    /**
     * Stays open when validate fails; otherwise reports to the listener if one is set, and closes
     * either way.
     */
    final void submit() {
        if (validate()) {
            if (listener != null) {
                ResultListener l = listener;
                // This local list and the loop's local entity shadow the fields of the same name;
                // the field operand is reached as this.entity.
                ArrayList<ExpressionOperand> entities = new ArrayList<>();
                // A single-choice adapter yields at most one operand, and none when nothing is
                // selected; an adapter implementing neither interface yields an empty list.
                if (adapter instanceof SingleChoiceAdapter) {
                    if (((SingleChoiceAdapter)adapter).getSelectedKey() != null) {
                        entity.entityId = ((SingleChoiceAdapter)adapter).getSelectedKey();
                        entities.add(entity);
                    }
                }
                else if (adapter instanceof MultiChoiceAdapter) {
                    // one operand of the same type per checked entity
                    for(String key : ((MultiChoiceAdapter)adapter).getCheckedKeys()) {
                        // Each checked key gets a fresh operand, so three checked entities give
                        // three operands with only the template's type and their own entityId set.
                        ExpressionOperand entity = new ExpressionOperand();
                        entity.setType(this.entity.getType());
                        entity.entityId = key;
                        entities.add(entity);
                    }
                }
                // The listener receives the list even when it is empty.
                l.onResult(entities);
            }
            dismiss();
        }
    }
}
