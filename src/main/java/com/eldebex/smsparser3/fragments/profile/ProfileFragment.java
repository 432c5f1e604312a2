/*
 * Base for profile editor screens: subclasses build a Profile, and this class turns editor and
 * navigation events into calls on a ProfileListener. Pressing home asks for confirmation before
 * reporting cancel, and DONE reports the built profile only when the required fields validate. The
 * ProfileViewModel comes from the activity scope in onCreate, so onCreate must run before
 * whenProfileReady. whenProfileReady either runs work at once or parks it in the view model until
 * loading finishes.
 */
package com.eldebex.smsparser3.fragments.profile;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.viewModels.ProfileViewModel;

public abstract class ProfileFragment extends BaseFragment {

    public ProfileListener listener;

    protected ProfileViewModel viewModel;

    public interface ProfileListener {

        void onSelected(Profile profile);

        void onCancel();
    }

    @Override
    protected void onHomePressed() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        dialog.listener = new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                if (listener != null) listener.onCancel();
            }

            @Override
            public void onCancel() {

            }
        };

        dialog.showDialog(getActivity());
    }

    @Override
    public void onAction(EditorAction action, String value) {
        switch (action) {
            case DONE:
                if (validateRequiredFields() && listener != null) {
                    listener.onSelected(buildProfile());
                }
                break;
        }
    }

    /**
     * Called only after validateRequiredFields passes, and its result goes straight to
     * listener.onSelected.
     */
    protected abstract Profile buildProfile();

    // Runs the callback at once if the profile is loaded, otherwise shows progress until it is ready
    protected final void whenProfileReady(Runnable callback) {
        if (viewModel.loaded) callback.run();
        else {
            showProgress();
            // Only one pending callback is held, so a second call before loading ends overwrites
            // this field and replaces the earlier work.
            viewModel.callback = new ProfileReadyCallback(this, callback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);
    }

}
