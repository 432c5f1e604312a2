/*
 * Lists profiles in a recycler view, each with its caption, a colour strip for its active state
 * and the time it last ran. BaseListAdapter receives the profile item menu and the row layout.
 * fillItem reads the profile at each position and sets all three views.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.viewholders.ActiveViewHolder;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.Date;
import java.util.List;

public final class ProfileListAdapter extends BaseListAdapter {

    public ProfileListAdapter(Context context, BaseFragment listener,
                              EmptyRecyclerView recyclerView, List<Entity> values) {
        super(context, listener, recyclerView, R.menu.menu_profile_item, false,
                R.layout.list_item_profile, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createItemView();
        return new ActiveViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {

        ActiveViewHolder activeHolder = (ActiveViewHolder) baseViewHolder;

        Profile profile = (Profile) this.items.get(position);

        if (profile != null) {
            activeHolder.caption.setText(profile.caption);

            // Green when the profile is active and red otherwise, looked up from resources on each
            // bind.
            activeHolder.activeView.setBackgroundColor(profile.isActive
                    ? this.context.getResources().getColor(R.color.green)
                    : this.context.getResources().getColor(R.color.red));

            // executed is passed to Date as milliseconds, and both null and 0 count as never run.
            // For example, 0 shows empty_value, while any other value is shown as a full date and
            // time.
            activeHolder.executed.setText(profile.executed == null || profile.executed == 0
                    ? this.context.getResources().getString(R.string.empty_value)
                    : DateUtils.getInstance().formatFullDateTime(new Date(profile.executed)));
        }
    }
}
