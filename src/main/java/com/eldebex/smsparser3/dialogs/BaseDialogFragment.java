/*
 * Base for the app's input dialogs: onCreateView prepares the dialog window, then has the
 * subclass's inflateLayout fill contentView, which it returns. onStart sizes the window from the
 * screen metrics, matchHeight and maxWidth. validate walks contentView for required fields and
 * flags the empty ones. Results leave through the ResultListener given to setListener; its four
 * onResult overloads carry an entity, text, an expression list or a color.
 */
package com.eldebex.smsparser3.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.views.RequiredEditTextView;

import java.util.ArrayList;

public abstract class BaseDialogFragment extends android.support.v4.app.DialogFragment {
    protected View contentView;
    /**
     * Subclasses set layoutId and maxWidth in inflateLayout before inflating; a maxWidth of 0
     * means no cap in onStart.
     */
    protected int layoutId;
    protected int maxWidth = 0;
    protected boolean matchHeight = false;
    protected ResultListener listener;

    public BaseDialogFragment() {
    }

    /**
     * Returns this so the call can be chained after newInstance. The listener is a plain field and
     * is not stored in the arguments Bundle.
     */
    public final BaseDialogFragment setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Depth-first search: nested ViewGroups are searched recursively and their matches are
     * appended in child order. A RequiredEditTextView counts only when getRequired() is true and
     * its visibility value is 0. A group with no children gives an empty list.
     */
    protected final ArrayList<RequiredEditTextView> findRequiredFields(ViewGroup group) {
        ArrayList<RequiredEditTextView> viewList = new ArrayList<>();
        int childCount = group.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                viewList.addAll(this.findRequiredFields((ViewGroup) child));
            } else if (child instanceof RequiredEditTextView) {
                RequiredEditTextView editText = (RequiredEditTextView) child;
                if (editText.getRequired() && editText.getVisibility() == 0) {
                    viewList.add(editText);
                }
            }
        }

        return viewList;
    }

    public final void showDialog(android.support.v4.app.FragmentActivity manager) {
        this.show(manager.getSupportFragmentManager(), "dialog");
    }

    protected abstract void inflateLayout(LayoutInflater inflater);

    /**
     * Checks every field rather than stopping at the first failure, so each empty one gets its
     * error mark and the others have theirs cleared. Returns true only when no field is empty
     * after trimming; for example "  " trims to "" and fails. contentView must be a ViewGroup.
     */
    protected boolean validate() {
        ArrayList<RequiredEditTextView> requiredFields = this.findRequiredFields((ViewGroup) contentView);
        boolean noError = true;
        for (int i = 0; i < requiredFields.size(); ++i) {
            RequiredEditTextView editText = requiredFields.get(i);
            if (editText.getText().toString().trim().equalsIgnoreCase("")) {
                editText.setError(this.getResources().getString(R.string.error_required_field));
                noError = false;
            } else {
                editText.setError(null);
            }
        }
        return noError;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features are requested before any content is added, which is why this runs before
        // inflateLayout.
        this.getDialog().requestWindowFeature(1);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.inflateLayout(inflater);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so sizing is skipped
        // then.
        if (this.getDialog() == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = this.getDialog().getWindow().getAttributes();
        // Width starts 20 px short of the screen width, for example 1080 gives 1060. With
        // matchHeight the height is 160 px short of the screen height.
        layoutParams.width = this.getActivity().getResources().getDisplayMetrics().widthPixels - 20;
        if (this.matchHeight) {
            layoutParams.height = this.getActivity().getResources().getDisplayMetrics().heightPixels - 160;
        }

        // Without maxWidth the cap equals the width, so nothing changes. Otherwise maxWidth is
        // converted to pixels with the display metrics and the smaller value wins; for example, a
        // cap that converts to 800 px cuts 1060 to 800.
        int maxWidthPixels = layoutParams.width;
        if (maxWidth > 0) {
            maxWidthPixels = (int) TypedValue.applyDimension(1, maxWidth, this.getActivity().getResources().getDisplayMetrics());
        }

        if (layoutParams.width > maxWidthPixels) {
            layoutParams.width = maxWidthPixels;
        }

        // Writing the attributes back is what applies the new size to the window.
        this.getDialog().getWindow().setAttributes(layoutParams);
    }

    /**
     * Shared callback type; each dialog here calls a single overload per submit, chosen by the
     * static type of its result.
     */
    public interface ResultListener {
        void onResult(Entity newEntity);

        void onResult(String newText);

        void onResult(ArrayList<ExpressionOperand> newExpression);

        void onResult(int newColor);
    }
}
