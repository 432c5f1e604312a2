/*
 * Finishes a copy started from the Profiles list. The cloned profile gets the copied-caption
 * suffix and is forced inactive before it is saved. When the save completes, the fragment's reload
 * hides its progress and refreshes the list.
 */
package com.eldebex.smsparser3.lists;

import android.support.annotation.NonNull;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.async.CloneTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.viewModels.MainViewModel;

final class CopyProfileListener implements CloneTask.CloneListener {

    /**
     * The list screen that started the copy; it supplies the suffix text and is reloaded once the
     * save completes.
     */
    @NonNull
    private final ProfilesFragment fragment;

    CopyProfileListener(@NonNull final ProfilesFragment fragment) {
        this.fragment = fragment;
    }

    // Marks the copy's caption, leaves it inactive and saves it.
    @Override
    public final void onCloned(@NonNull final Entity clone) {
        final Profile profile = (Profile)clone;

        // A caption "Home" becomes "Home" followed by the copied_caption text; the concatenation
        // turns getText's CharSequence into a plain String.
        profile.caption = profile.caption + fragment.getActivity()
                .getResources()
                .getText(R.string.copied_caption);
        // The flag is cleared whatever the original's state, so the copy starts switched off; the
        // menu_on_ff toggle in ProfilesFragment can turn it on.
        profile.isActive = false;

        MainViewModel.saveItem(profile, () -> fragment.reload());
    }
}
