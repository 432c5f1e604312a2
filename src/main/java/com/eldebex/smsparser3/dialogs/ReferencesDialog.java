/*
 * Lists the entities that refer to a given entity: a header, a body naming the entity, and one
 * text line per reference, with a single closing button. The factory puts the entity and its
 * references in the arguments. inflateLayout reads them back, and bindViews builds the lines.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.Widget;

import java.util.ArrayList;

public final class ReferencesDialog extends BaseInputDialog {
    private ArrayList<Entity> references;
    private Entity entity;

    public static ReferencesDialog newInstance(Entity entity, ArrayList<Entity> references) {
        ReferencesDialog rd = new ReferencesDialog();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        args.putParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY_ARRAY", references);
        rd.setArguments(args);
        return rd;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_delete_references;
        this.maxWidth = 400;
        this.entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        this.references = getArguments().getParcelableArrayList("com.eldebex.smsparser3.extra.ENTITY_ARRAY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        TextView header = (TextView)contentView.findViewById(R.id.textViewHeader);
        header.setText(getActivity().getResources().getString(R.string.reference_header));
        TextView body = (TextView)contentView.findViewById(R.id.textViewBody);
        // The entity's toString output is formatted into the reference_body string.
        body.setText(String.format(getActivity().getResources().getString(R.string.reference_body), entity.toString()));
        LinearLayout referencesLayout = (LinearLayout)contentView.findViewById(R.id.layoutReferences);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // An empty reference list leaves nothing below the header and body.
        for (Entity ref : this.references) {
            // Inflated without attaching so the row gets the container's layout params; addView
            // below attaches it.
            TextView textView = (TextView)inflater.inflate(R.layout.layout_text_view, referencesLayout, false);
            // Variables, rows and profiles show their caption in a type-specific template; a
            // widget shows fixed text.
            if (ref instanceof Variable2) {
                textView.setText(String.format(getActivity().getResources().getString(R.string.reference_variable), ((Variable2)ref).caption));
            } else if (ref instanceof Row2) {
                textView.setText(String.format(getActivity().getResources().getString(R.string.reference_row), ((Row2)ref).caption));
            } else if (ref instanceof Profile) {
                textView.setText(String.format(getActivity().getResources().getString(R.string.reference_profile), ((Profile)ref).caption));
            } else if (ref instanceof Widget) {
                textView.setText(getActivity().getResources().getString(R.string.reference_widget));
            }
            // Every reference adds a line, so a type matching none of the four checks still adds
            // an empty text view.
            referencesLayout.addView(textView);
        }
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new ReferencesCloseClick(this));
    }
}
