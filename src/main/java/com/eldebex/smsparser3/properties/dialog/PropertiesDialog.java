/*
 * Base for bottom-anchored dialogs that each edit one extension. onCreate takes the extension from
 * the arguments and keeps a copy in entity. onCreateView wraps the subclass's content in a shared
 * frame with cancel, done and delete buttons. Done and delete first check the visible required
 * fields under rootView, then call the subclass's buildEntity and notify the listener. The same
 * listener also supplies the entities that subclasses look up by UUID, and nothing reaches it
 * unless one is set.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.views.RequiredEditTextView;

import java.util.ArrayList;

public abstract class PropertiesDialog extends DialogFragment {

    /**
     * Implemented by the host; getEntities feeds the find methods, onSave receives the built copy,
     * and onDelete carries no argument.
     */
    public interface Listener {

        ArrayList<Entity> getEntities(EntityType entityType);

        void onAdd(Extension extension);

        void onSave(Extension extension);

        void onDelete();
    }

    /**
     * Set to the whole inflated frame in onCreateView, so validation also searches the subclass's
     * content.
     */
    protected ViewGroup rootView;
    /**
     * The working copy that subclasses edit; it is filled in onCreate, before any view exists.
     */
    protected Extension entity;

    // Collects visible required fields, descending into nested view groups
    private ArrayList<RequiredEditTextView> findRequiredFields(ViewGroup rootView) {
        ArrayList<RequiredEditTextView> result = new ArrayList<RequiredEditTextView>();
        int childCount = rootView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof ViewGroup) {
                // Nested groups are searched depth-first, so fields come out in layout order.
                result.addAll(findRequiredFields((ViewGroup) childView));
            } else if (childView instanceof RequiredEditTextView) {
                RequiredEditTextView requiredEditTextView = (RequiredEditTextView) childView;
                // Optional fields and fields that are not themselves VISIBLE are skipped, so they
                // never block saving.
                if (requiredEditTextView.getRequired() && requiredEditTextView.getVisibility() == View.VISIBLE)
                    result.add(requiredEditTextView);
            }
        }
        return result;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected Listener listener;

    /**
     * Returns this so the call can be chained onto a factory result before showDialog.
     */
    public final PropertiesDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Linear scan of the listener's groups by UUID; returns null when no listener is set or
     * nothing matches.
     */
    protected final Group2 findGroup(String uuid) {
        if (listener != null) {
            ArrayList<Entity> groups = listener.getEntities(EntityType.GROUP);
            for (Entity group : groups) {
                if (group.getUuid().equals(uuid)) return (Group2) group;
            }
        }
        return null;
    }

    /**
     * When false, onCreateView hides the delete button instead of wiring it, so this must be set
     * before the view is created.
     */
    protected boolean showDelete = true;

    public final void showDialog(FragmentActivity fragmentManager) {
        show(fragmentManager.getSupportFragmentManager(), "dialog");
    }

    protected boolean validate() {
        ArrayList<RequiredEditTextView> requiredFields = findRequiredFields(rootView);
        boolean result = true;
        // Every field is checked with no early exit, so all blank fields show the error at once
        // and filled ones have earlier errors cleared; text that is only whitespace counts as
        // blank.
        for (int i = 0; i < requiredFields.size(); i++) {
            RequiredEditTextView require = requiredFields.get(i);
            if (require.getText().toString().trim().equalsIgnoreCase("")) {
                require.setError(getResources().getString(R.string.error_required_field));
                result = false;
            } else {
                require.setError(null);
            }
        }
        return result;
    }

    protected abstract Extension buildEntity();

    /**
     * Same scan as findGroup, over the listener's variables.
     */
    protected final Variable2 findVariable(String uuid) {
        if (listener != null) {
            ArrayList<Entity> variables = listener.getEntities(EntityType.VARIABLE);
            for (Entity variable : variables) {
                if (variable.getUuid().equals(uuid)) return (Variable2) variable;
            }
        }
        return null;
    }

    /**
     * Same scan, over the listener's statistics.
     */
    protected final Statistic2 findStatistic(String uuid) {
        if (listener != null) {
            ArrayList<Entity> statistics = listener.getEntities(EntityType.STATISTIC);
            for (Entity statistic : statistics) {
                if (statistic.getUuid().equals(uuid)) return (Statistic2) statistic;
            }
        }
        return null;
    }

    final void delete() {
        if (listener != null && validate()) {
            // buildEntity runs here only for its effect on the copy; onDelete takes no argument,
            // so the built copy is not passed on.
            buildEntity();
            listener.onDelete();
            dismiss();
        }
    }

    final void save() {
        if (listener != null && validate()) {
            // The dialog stays open when validation fails or no listener is set.
            listener.onSave(buildEntity());
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entity entity2 = (Extension) getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        // Work on a copy so that cancelling leaves the original untouched
        try {
            entity = (Extension) entity2.copy(true);
        } catch (CloneNotSupportedException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be dropped before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.dialog_bottom_properties_main, container, false);
        rootView = mainLayout;

        RelativeLayout dialogContent = (RelativeLayout) mainLayout.findViewById(R.id.dialogContent);
        // The content is inflated against mainLayout for its layout params but not attached there;
        // it is added to dialogContent instead.
        dialogContent.addView(createContentView(inflater, mainLayout));

        mainLayout.findViewById(R.id.buttonCancel).setOnClickListener(new CancelClickListener(this));
        mainLayout.findViewById(R.id.buttonDone).setOnClickListener(new SaveClickListener(this));
        if (showDelete)
            mainLayout.findViewById(R.id.buttonDelete).setOnClickListener(new DeleteClickListener(this));
        else
            mainLayout.findViewById(R.id.buttonDelete).setVisibility(View.GONE);

        return mainLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // No dialog exists when the fragment is shown as an embedded view, so the window settings
        // are skipped.
        if (getDialog() == null) return;
        // Full-width dialog anchored to the bottom of the screen
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = getActivity().getResources().getDisplayMetrics().widthPixels;
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.DialogAnimation;
        getDialog().getWindow().setAttributes(params);
    }

}
