/*
 * Binds parser entities to rows showing a caption, a list of file values and an optional image.
 * Whether values and images appear follows Settings2 each time a row is bound. The image height is
 * fixed once per holder by a layout listener set up in onCreateViewHolder, when images are not
 * hidden at that time. Stored images are looked up through BitmapCache and resolved to a URI by
 * the file storage taken from App at construction.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.ParserViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.util.BitmapCache;
import com.eldebex.smsparser3.util.FileStorage;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class ParserAdapter extends BaseListAdapter {

    /**
     * Storage from App.getFileStorage(), used only to resolve image URIs.
     */
    private FileStorage settings;

    public ParserAdapter(Context context, BaseFragment fragment, EmptyRecyclerView listView,
                         List<Entity> items) {
        super(context, fragment, listView, R.menu.menu_parser_item, false, R.layout.list_item_parser, items);
        this.settings = App.getFileStorage();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = createItemView();
        final ParserViewHolder holder = new ParserViewHolder(itemView);

        // The image is visible when isHideImages() is false (see fillItem). Its height is then
        // fixed once after the first layout to width / 4, e.g. 800 px wide gives 200 px high.
        if (!Settings2.getInstance().isHideImages()) {
            holder.parserImage.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // the image is a quarter as high as it is wide
                            ViewGroup.LayoutParams params = holder.parserImage.getLayoutParams();
                            params.height = holder.parserImage.getWidth() / 4;
                            holder.parserImage.setLayoutParams(params);

                            // The listener removes itself after running once, so later layouts do
                            // not resize again. removeGlobalOnLayoutListener is the name available
                            // before Jelly Bean, and removeOnGlobalLayoutListener is used from
                            // Jelly Bean on.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                holder.parserImage.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                holder.parserImage.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        }

        return holder;
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {
        final ParserViewHolder viewHolder = (ParserViewHolder) baseViewHolder;
        // Items are cast to Parser2, so the list must hold only parsers or nulls.
        Parser2 item = (Parser2) items.get(position);

        if (item != null) {
            viewHolder.caption.setText(item.caption);

            // Earlier file lines are removed first because holders are reused across positions.
            viewHolder.parserLayout.removeAllViews();

            // With values hidden, only child 1 is selected and no file lines are added.
            if (Settings2.getInstance().isHideValues()) {
                viewHolder.progress.setDisplayedChild(1);
            } else {
                if (item.isPersisted()) {
                    // Once persisted, the progress view is hidden entirely and each file's value
                    // becomes one text line in list order; for example, two files give two lines.
                    viewHolder.progress.setVisibility(View.GONE);

                    final LayoutInflater inflater = LayoutInflater.from(context);
                    for (int i = 0; i < item.getFiles().size(); i++) {
                        String text = item.getFiles().get(i).value;

                        TextView textView = (TextView) inflater.inflate(R.layout.layout_text_view, viewHolder.parserLayout, false);
                        textView.setText(text);
                        viewHolder.parserLayout.addView(textView);
                    }
                } else {
                    // Until the parser is persisted, child 0 of the progress view is shown and no
                    // file lines are built.
                    viewHolder.progress.setDisplayedChild(0);
                    viewHolder.progress.setVisibility(View.VISIBLE);
                }
            }

            // A true isHideImages() hides the image. False shows it with the default drawable
            // unless a stored image replaces it below.
            if (Settings2.getInstance().isHideImages()) {
                viewHolder.parserImage.setVisibility(View.GONE);
            } else {
                viewHolder.parserImage.setVisibility(View.VISIBLE);
                viewHolder.parserImage.setImageResource(R.drawable.ic_new_parser_img_def);
            }

            // A null or empty image name keeps whatever the branch above set.
            if (item.image != null && !item.image.isEmpty()) {

                // The stored image is loaded only when imageExists finds it.
                boolean found = BitmapCache.imageExists(item.image);

                // If imageExists reports nothing or getImageUri returns null, the default drawable
                // set above stays in place.
                if (found) {
                    Uri imageUri = settings.getImageUri(item.image);

                    if (imageUri != null) {
                        // Clearing the URI first makes ImageView load the image again, even when
                        // the new URI equals the one it already holds.
                        viewHolder.parserImage.setImageURI(null);
                        viewHolder.parserImage.setImageURI(imageUri);
                    }
                }
            }
        }
    }

    @Override
    public View createItemView() {
        // Inflating with a null parent returns the item layout on its own, without layout params
        // from the RecyclerView.
        return LayoutInflater.from(context).inflate(itemLayoutRes, null);
    }
}
