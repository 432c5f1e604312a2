/*
 * Edits one parser entity: a caption, an identifier, an expression flag, an optional image and a
 * sorted list of phones. The entity arrives as a parcelable argument, is read in onCreate and
 * shown in onCreateView. getEntity copies the current field values back into that same object
 * before each hand-off to the ParserListener. Phones are added from a dropdown of sources handled
 * in onAction, either by notifying the listener or through a PhoneNumberDialog, and each change
 * rebuilds the list adapter via refreshList. updateImage redraws the image block, and every
 * listener call is guarded because onDetach clears the listener.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.PhoneListAdapter;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.dialogs.BaseDialogFragment;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.MessageDialog;
import com.eldebex.smsparser3.dialogs.PhoneNumberDialog;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.sort.PhoneValueComparator;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.TreeNode;
import com.eldebex.smsparser3.util.BitmapCache;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.UssdSender;
import com.eldebex.smsparser3.views.DropdownPicker;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.eldebex.smsparser3.views.MenuButtonView;
import com.eldebex.smsparser3.views.RequiredEditTextView;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParserFragment extends BaseEditorFragment {
    /**
     * Set by the host and cleared in onDetach, so every use below checks it for null first.
     */
    public ParserListener listener;
    private RequiredEditTextView captionField;
    private EditText identifierField;
    private CheckBox expressionCheckBox;
    private View imageContainer;
    private ImageView parserImage;
    private TextView changeImageLabel;
    private EmptyRecyclerView entityList;
    private DropdownPicker phoneMenu;
    /**
     * Parser being edited, unpacked from the arguments in onCreate. Dialog callbacks change its
     * phones and image directly, while the text fields reach it only through getEntity.
     */
    private Parser2 entity;
    private MenuButtonView addPhoneButton;
    /**
     * Shows the add-phone dropdown that onCreateView builds over the add button.
     */
    private MenuButtonView.OnActionListener addPhoneListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            phoneMenu.popup.show();
        }
    };
    /**
     * Offers change or delete in a popup when an image is set and its file loads.
     * Otherwise it asks the listener for a new image directly.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (entity.image != null && BitmapCache.imageExists(entity.image)) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), changeImageLabel);
                popupMenu.inflate(R.menu.menu_parser_image);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_change_image:
                                if (listener != null) {
                                    listener.onImageChangeRequested((Parser2) getEntity());
                                }

                                return true;
                            case R.id.menu_delete_image:
                                entity.image = null;
                                updateImage();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            } else if (listener != null) {
                listener.onImageChangeRequested((Parser2) getEntity());
            }

        }
    };

    /**
     * Stores the parser under the key that onCreate reads back, so a recreated fragment gets the
     * same entity from its arguments.
     */
    public static ParserFragment newInstance(Parser2 entity) {
        ParserFragment fragment = new ParserFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds a fresh sorted copy of the phones and a new adapter on every call, so the shown order
     * follows PhoneValueComparator rather than insertion order. A null phone list shows as empty.
     * Callers run it after any change to entity.phones.
     */
    private void refreshList() {
        ArrayList entities = new ArrayList();
        if (entity.phones != null) {
            entities.addAll(entity.phones);
        }

        Collections.sort(entities, new PhoneValueComparator());
        List list = new ArrayList();
        list.addAll(entities);
        PhoneListAdapter adapter = new PhoneListAdapter(getActivity(), ParserFragment.this, entityList, list);
        entityList.setAdapter(adapter);
    }

    /**
     * Re-attaches the image click handler and redraws the image from the entity and the
     * hide-images setting. A null or empty image name shows the default drawable, and hidden
     * images collapse the whole container.
     */
    private void updateImage() {
        changeImageLabel.setOnClickListener(imageClickListener);
        if (Settings2.getInstance().isHideImages()) {
            imageContainer.setVisibility(View.GONE);
        } else {
            imageContainer.setVisibility(View.VISIBLE);
            if (entity.image != null && !entity.image.isEmpty()) {
                // A stored image whose file is missing leaves the view unchanged
                if (BitmapCache.imageExists(entity.image)) {
                    Uri imgUri = App.getFileStorage().getImageUri(entity.image);
                    if (imgUri != null) {
                        // Clearing first makes the ImageView load the URI again even when it
                        // equals the one already shown, so a replaced file under the same name is
                        // picked up.
                        parserImage.setImageURI(null);
                        parserImage.setImageURI(imgUri);
                    }
                }
            } else {
                parserImage.setImageResource(R.drawable.ic_new_parser_img_def);
            }
        }

    }

    /**
     * Handles the row menu of the phone list. selectedEntity is cast to Phone2 because refreshList
     * fills the adapter only with the entity's phones.
     */
    @Override
    public void onMenuItemSelected(BaseListAdapter adapter, int menuId, MenuItem menuItem, final Entity selectedEntity) {
        final Phone2 phone = (Phone2) selectedEntity;
        switch (menuItem.getItemId()) {
            // Delete waits for confirmation, then removes this phone object from the entity and
            // rebuilds the list. Cancel leaves it untouched.
            case R.id.menu_delete:
                ConfirmDialog dialog = ConfirmDialog.newInstance(null);
                dialog.listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        entity.phones.remove(phone);
                        refreshList();
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                dialog.showDialog(getActivity());
                return;
            // Edit opens the phone dialog on the existing phone. Only the Entity result overload
            // acts: it passes the returned phone to addPhone and rebuilds the list.
            case R.id.menu_edit:
                PhoneNumberDialog.newInstance(phone).setListener(new BaseDialogFragment.ResultListener() {
                    @Override
                    public void onResult(int result) {

                    }

                    @Override
                    public void onResult(Entity result) {
                        entity.addPhone((Phone2) result);
                        refreshList();
                    }

                    @Override
                    public void onResult(String result) {

                    }

                    @Override
                    public void onResult(ArrayList<ExpressionOperand> result) {

                    }
                }).showDialog(getActivity());
        }

    }

    /**
     * Dispatches editor actions, including the five phone sources offered by phoneMenu and the
     * toolbar NEXT action.
     */
    @Override
    public void onAction(EditorAction id, String source) {
        switch (id) {
            // The SMS, call log and contacts sources only notify the listener with the current
            // entity and the chosen ContactSource. This fragment adds no phone itself in these
            // cases.
            case PHONE_FROM_SMS:
                if (listener != null) {
                    listener.onPhoneSourceSelected((Parser2) getEntity(), ContactSource.SMS_LOG);
                }

                return;
            case PHONE_FROM_CALLS_LOG:
                if (listener != null) {
                    listener.onPhoneSourceSelected((Parser2) getEntity(), ContactSource.CALLS_LOG);
                }

                return;
            case PHONE_FROM_CONTACTS:
                if (listener != null) {
                    listener.onPhoneSourceSelected((Parser2) getEntity(), ContactSource.CONTACTS_LIST);
                }

                return;
            // Manual entry starts from an empty SMS phone. The dialog result is added and the list
            // refreshed.
            case PHONE_MANUAL:
                PhoneNumberDialog.newInstance(new Phone2("", QueryType.SMS)).setListener(new BaseDialogFragment.ResultListener() {
                    @Override
                    public void onResult(int result) {

                    }

                    @Override
                    public void onResult(Entity result) {
                        entity.addPhone((Phone2) result);
                        refreshList();
                    }

                    @Override
                    public void onResult(String result) {

                    }

                    @Override
                    public void onResult(ArrayList<ExpressionOperand> result) {

                    }
                }).showDialog(getActivity());
                return;
            // USSD entry passes three gates in order: device support, the CALL_PHONE permission,
            // and the availability of the USSD sender. An unsupported device gets a message, a
            // false return from requestPermission stops here, and an unavailable sender offers to
            // open the accessibility settings. Only past all three does an empty USSD phone dialog
            // open.
            case PHONE_USSD:
                if (!UssdSender.getInstance().isUssdSupported()) {
                    MessageDialog.newInstanceFromRes().showDialog(getActivity());
                } else if (PermissionHelper.getInstance().requestPermission("android.permission.CALL_PHONE", this)) {
                    if (!UssdSender.getInstance().isAvailable()) {
                        ConfirmDialog dialog2 = ConfirmDialog.newInstance(this.getResources().getString(R.string.message_accessibility_service_disabled));
                        dialog2.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                            }

                            @Override
                            public void onCancel() {

                            }
                        };
                        dialog2.showDialog(getActivity());
                    } else {
                        PhoneNumberDialog.newInstance(new Phone2("", QueryType.USSD)).setListener(new BaseDialogFragment.ResultListener() {
                            @Override
                            public void onResult(int result) {

                            }

                            @Override
                            public void onResult(Entity result) {
                                entity.addPhone((Phone2) result);
                                refreshList();
                            }

                            @Override
                            public void onResult(String result) {

                            }

                            @Override
                            public void onResult(ArrayList<ExpressionOperand> result) {

                            }
                        }).showDialog(getActivity());
                    }
                }
                return;
            // NEXT checks the required fields first, so onNext is reached only after validation
            // passes. It then falls into default, which only returns.
            case NEXT:
                if (validateRequiredFields() && listener != null) {
                    listener.onNext((Parser2) getEntity());
                }
            default:
                return;
        }
    }

    /**
     * Back asks for confirmation and calls listener.onCancel only on confirm. getEntity is not
     * called, so the typed values are not copied into the entity.
     */
    @Override
    protected void onHomePressed() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onCancel() {

            }
        };
        dialog.showDialog(getActivity());
    }

    @Override
    public String getScreenTitle() {
        return this.getActivity().getResources().getString(R.string.title_start);
    }

    /**
     * Copies the caption, identifier and checkbox into the entity and returns the same object.
     * Phones and image are already kept on it by the dialogs.
     */
    @Override
    protected Entity getEntity() {
        entity.caption = captionField.getText().toString();
        entity.identifier = identifierField.getText().toString();
        entity.isExpression = expressionCheckBox.isChecked();
        return entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the parser saved by newInstance; onCreateView and every handler rely on it being
        // present.
        this.entity = this.getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout with the parser menu and a toolbar state. The view lookups below
        // must come before updateImage and refreshList, which use these fields.
        View root = this.createContentView(inflater, container, R.layout.fragment_start,
                new BottomToolbar.State(false, true, false, null), R.menu.menu_parser, 0);
        this.captionField = root.findViewById(R.id.editTextCaption);
        this.identifierField = root.findViewById(R.id.editTextIdentifier);
        this.expressionCheckBox = root.findViewById(R.id.checkBoxIsExpression);
        this.imageContainer = root.findViewById(R.id.viewImageRoot);
        this.parserImage = root.findViewById(R.id.imageViewParser);
        this.changeImageLabel = root.findViewById(R.id.textViewChangeImage);
        this.addPhoneButton = root.findViewById(R.id.buttonAddPhone);
        this.entityList = this.setupRecyclerView(root, 0);
        // Keep the image at a 4:1 aspect ratio once its width is known
        parserImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams = parserImage.getLayoutParams();
                // For example, a width of 1080 pixels gives a height of 270; integer division
                // rounds down.
                layoutParams.height = parserImage.getWidth() / 4;
                parserImage.setLayoutParams(layoutParams);
                // The listener is removed after the first pass so the height is set once. Below
                // API 16 only the older removal method exists.
                if (Build.VERSION.SDK_INT < 16) {
                    parserImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    parserImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
        this.captionField.setText(entity.caption);
        this.identifierField.setText(entity.identifier);
        this.expressionCheckBox.setChecked(entity.isExpression);
        this.addPhoneButton.setActionListener(addPhoneListener);
        // The five leaves carry the EditorAction values that onAction handles in its phone cases.
        this.phoneMenu = new DropdownPicker(this.getActivity(), this, addPhoneButton, this,
                new TreeNode[]{
                        new Leaf(EditorAction.PHONE_FROM_SMS, R.string.menu_select_phone_sms),
                        new Leaf(EditorAction.PHONE_FROM_CALLS_LOG, R.string.menu_select_phone_recent),
                        new Leaf(EditorAction.PHONE_FROM_CONTACTS, R.string.menu_select_phone_contacts),
                        new Leaf(EditorAction.PHONE_MANUAL, R.string.menu_add_phone),
                        new Leaf(EditorAction.PHONE_USSD, R.string.menu_add_ussd)});
        this.updateImage();
        this.refreshList();
        return root;
    }

    @Override
    public void onDetach() {
        // Dropping the listener on detach keeps late dialog callbacks from reaching a host that is
        // gone.
        super.onDetach();
        this.listener = null;
    }

    /**
     * Host callbacks: onCancel after a confirmed back press, onNext after validation,
     * onPhoneSourceSelected for the log and contacts sources, and onImageChangeRequested from the
     * image click or its change item.
     */
    public interface ParserListener {
        void onCancel();

        void onNext(Parser2 parser);

        void onPhoneSourceSelected(Parser2 parser, ContactSource source);

        void onImageChangeRequested(Parser2 parser);
    }
}
