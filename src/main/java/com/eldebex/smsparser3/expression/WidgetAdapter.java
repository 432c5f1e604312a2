/*
 * Builds and edits widget cells. Every cell gets a menu button that WidgetMenuListener routes to
 * showMenu: ROW cells open a popup offering properties or row colour, and other types go straight
 * to the properties dialog. TEXT operands are edited first in a text dialog whose result is stored
 * and upserted before the properties dialog follows, while other types use the base applyEntity.
 * IMAGE cells show their stored picture when it exists, and ROW cells name the parser of their
 * row.
 */
package com.eldebex.smsparser3.expression;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.BaseDialogFragment;
import com.eldebex.smsparser3.dialogs.TextDialog;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.properties.dialog.PropertiesDialog;
import com.eldebex.smsparser3.properties.dialog.WidgetPropertiesDialog;
import com.eldebex.smsparser3.util.BitmapCache;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class WidgetAdapter extends ExpressionViewBuilder {

    public WidgetAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public View decorateView(View itemView) {
        return itemView;
    }

    @Override
    public void onEntityClicked(ExpressionOperand item) {
        // Ensures the properties dialog always edits a non-null extension; the empty one stays on
        // the operand even if the dialog is cancelled.
        if (item.extension == null) {
            item.extension = new Extension();
        }
        WidgetPropertiesDialog.newInstance(item.extension, item.getType())
                .setListener(new PropertiesDialog.Listener() {

                    @Override
                    public void onSave(Extension extension) {
                        // The returned extension is stored on the operand before upsertEntry runs,
                        // so the entry reflects the edit.
                        item.extension = extension;
                        getExpressionView().upsertEntry(item, false);
                    }

                    @Override
                    public void onAdd(Extension extension) {

                    }

                    @Override
                    public void onDelete() {
                        getExpressionView().removeEntry(item);
                    }

                    @Override
                    public ArrayList<Entity> getEntities(EntityType entityType) {
                        // Without a data source the dialog receives an empty list, not null.
                        if (source != null) {
                            return source.getEntities(entityType);
                        } else {
                            return new ArrayList<>();
                        }
                    }

                })
                .showDialog(activity);
    }

    void showMenu(final ExpressionOperand item, Button buttonMenu) {
        // Only ROW operands get a popup anchored to the menu button; for any other type the button
        // acts as a shortcut to the properties dialog.
        if (item.getType() == ScriptToken.ROW) {
            PopupMenu menu = new PopupMenu(activity, buttonMenu);
            menu.inflate(R.menu.menu_widget_item);
            menu.setOnMenuItemClickListener(item1 -> {
                switch (item1.getItemId()) {
                    case R.id.menu_properties:
                        onEntityClicked(item);
                        break;
                    case R.id.menu_row_color:
                        // The row-colour item hands the operand to the data source's
                        // onEntitySelected rather than opening a dialog here.
                        source.onEntitySelected(item);
                        break;
                }
                // Returning true marks the click as handled for every item, including ids not
                // listed in the switch.
                return true;
            });
            menu.show();
        } else {
            onEntityClicked(item);
        }
    }

    @Override
    public void applyEntity(final ExpressionOperand item, boolean edit) {
        switch (item.getType()) {
            case TEXT:
                // When editing, the dialog starts from the current value; when adding, it starts
                // empty.
                TextDialog.newInstance(edit ? item.value : "")
                        .setListener(new BaseDialogFragment.ResultListener() {

                            @Override
                            public void onResult(String result) {
                                item.value = result;
                                // The value is stored and the entry upserted before the properties
                                // dialog opens, so the new text is already in the expression view
                                // at that point.
                                getExpressionView().upsertEntry(item, true);
                                onEntityClicked(item);
                            }

                            @Override
                            public void onResult(int result) {

                            }

                            @Override
                            public void onResult(ArrayList<ExpressionOperand> items) {

                            }

                            @Override
                            public void onResult(Entity entity) {

                            }

                        })
                        .showDialog(activity);
                break;
            default:
                // All types except TEXT follow the base builder's flow.
                super.applyEntity(item, edit);
        }
    }

    @Override
    public View prepareView(View view) {
        return view.findViewById(R.id.viewDrag);
    }

    @Override
    protected View inflateEntityView(ExpressionOperand item, ExpressionView view) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.grid_item_widget, view.getGridLayout(), false);
        Button buttonItemMenu = (Button) itemView.findViewById(R.id.buttonItemMenu);
        // Unlike the row and task builders, the menu button is wired for every type, and showMenu
        // decides what a click does.
        buttonItemMenu.setOnClickListener(new WidgetMenuListener(this, item, buttonItemMenu));
        TextView textViewType = (TextView) itemView.findViewById(R.id.textViewType);
        textViewType.setText(getTypeLabel(item));
        TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(describeEntity(item));
        if (item.getType() == ScriptToken.IMAGE) {
            // The image is shown only when imageExists returns true for the image name (the IMAGE
            // parameter) and the DAO resolves a URI. Otherwise the image view keeps its layout
            // visibility.
            Parameter imageParameter = item.extension.getParameter(ParameterKey.IMAGE);
            if (imageParameter != null && BitmapCache.imageExists(imageParameter.value)) {
                Uri uri = App.getFileStorage().getImageUri(imageParameter.value);
                if (uri != null) {
                    ImageView imageViewItem = (ImageView) itemView.findViewById(R.id.imageViewItem);
                    // Clearing the URI first makes the ImageView reload even when the new URI
                    // equals the old one, since setImageURI ignores an unchanged URI.
                    imageViewItem.setImageURI(null);
                    imageViewItem.setImageURI(uri);
                    imageViewItem.setVisibility(View.VISIBLE);
                    // Returns early once the image is shown; any failed check falls through to the
                    // common return.
                    return itemView;
                }
            }
        } else if (item.getType() == ScriptToken.ROW) {
            TextView textViewParser = (TextView) itemView.findViewById(R.id.textViewParser);
            // The row is looked up by entityId and its parser caption is shown in the parser text
            // view.
            textViewParser.setText(findRow(item.entityId).parser.caption);
        }
        return itemView;
    }

}
