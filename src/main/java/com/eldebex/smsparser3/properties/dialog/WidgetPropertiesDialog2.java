/*
 * Dialog for editing a widget Extension across two paged tabs: a main tab with a column-count seek
 * bar and click-action settings, and a background tab choosing none, colour or image. newInstance
 * puts the extension in the arguments bundle. createContentView builds the tabs and fills them
 * from the entity's COLOR, IMAGE, SCALE and COLUMNS parameters. validate and buildEntity then
 * check the controls and write them back onto that same entity. Opening an image from the
 * background tab dismisses the dialog and passes the built entity to the listener's onAdd, and
 * onCreate turns showDelete off.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScaleType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.util.BitmapCache;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BackgroundTypeView;
import com.eldebex.smsparser3.views.ClickActionView;

import java.util.ArrayList;

/**
 * Dialog window to setup Extension of WIDGET type.
 */
public final class WidgetPropertiesDialog2 extends PropertiesDialog {

    /**
     * The instance of the view pager.
     */
    private ViewPager pager;

    /**
     * Selects count of columns.
     */
    private SeekBar columnsSeekBar;

    /**
     * Widget interaction options view.
     */
    private ClickActionView clickActionView;

    /**
     * The view to select background type.
     */
    private BackgroundTypeView backgroundTypeView;

    /**
     * Creates new instance of WidgetPropertiesDialog2.
     *
     * @param extension Existed WIDGET type extension to be edited.
     * @return new instance of WidgetPropertiesDialog2.
     */
    public static WidgetPropertiesDialog2 newInstance(Extension extension) {
        WidgetPropertiesDialog2 dialog = new WidgetPropertiesDialog2();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", extension);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.dialog_widget_properties, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.viewPager);

        ArrayList<String> titles = new ArrayList<String>();
        titles.add(getResources().getString(R.string.title_widget_tab_main));
        titles.add(getResources().getString(R.string.title_widget_tab_background));

        ArrayList<View> views = new ArrayList<View>();

        // Tabs are inflated with pager as parent for layout params but not attached; views and
        // titles must stay in the same order, index 0 main and index 1 background.
        View tabView = inflater.inflate(R.layout.tab_widget_properties_main, pager, false);
        columnsSeekBar = (SeekBar) tabView.findViewById(R.id.seekBarColumns);
        clickActionView = (ClickActionView) tabView.findViewById(R.id.clickActionView);
        views.add(tabView);

        tabView = inflater.inflate(R.layout.tab_widget_properties_background, pager, false);
        backgroundTypeView = (BackgroundTypeView) tabView.findViewById(R.id.backgroundView);
        views.add(tabView);

        ViewPagerAdapter adapter = new ViewPagerAdapter(views, titles);
        pager.setAdapter(adapter);

        // Load tasks for interaction
        ArrayList<Entity> tasks = new ArrayList<Entity>();
        // Without a listener the task list stays empty, so the click-action view gets no tasks to
        // offer.
        if (listener != null) {
            tasks.addAll(listener.getEntities(EntityType.TASK));
        }

        // Bind view to data
        clickActionView.bind(tasks, entity);
        backgroundTypeView.data = entity;
        backgroundTypeView.actionListener = backgroundListener;

        // COLOR wins over IMAGE: if both parameters exist, the colour button is selected and the
        // image is ignored; with neither, no background is selected.
        Parameter colorParameter = entity.getParameter(ParameterKey.COLOR);
        Parameter imageParameter = entity.getParameter(ParameterKey.IMAGE);
        if (colorParameter != null) {
            backgroundTypeView.onButtonSelected(backgroundTypeView.colorBackgroundButton);
            // The colour is stored as a decimal int string; a non-numeric value throws
            // NumberFormatException here.
            backgroundTypeView.colorPicker.setColor(Integer.parseInt(colorParameter.value));
        } else if (imageParameter != null) {
            backgroundTypeView.onButtonSelected(backgroundTypeView.imageBackgroundButton);

            // Scale buttons and the preview are restored only when imageExists returns true for
            // the stored image value.
            if (BitmapCache.imageExists(imageParameter.value)) {
                Parameter scaleParameter = entity.getParameter(ParameterKey.SCALE);
                ScaleType scaleType = ScaleType.UNSPECIFIED;
                if (scaleParameter != null) {
                    // SCALE holds an enum ordinal, so a value of "2" selects the third ScaleType
                    // constant; an index out of range throws.
                    scaleType = ScaleType.values()[Integer.valueOf(scaleParameter.value).intValue()];
                }
                // UNSPECIFIED and any constant not listed leave every scale button unchecked.
                switch (scaleType) {
                    case CENTER:
                        backgroundTypeView.scaleCenterButton.setChecked(true);
                        break;
                    case FIT_CENTER:
                        backgroundTypeView.scaleFitCenterButton.setChecked(true);
                        break;
                    case CENTER_CROP:
                        backgroundTypeView.scaleCenterCropButton.setChecked(true);
                        break;
                    case FIT_XY:
                        backgroundTypeView.scaleFitXYButton.setChecked(true);
                        break;
                    default:
                        break;
                }
                backgroundTypeView.refresh();
            }
        } else {
            backgroundTypeView.onButtonSelected(backgroundTypeView.noBackgroundButton);
        }

        Parameter columnsParameter = entity.getParameter(ParameterKey.COLUMNS);
        if (columnsParameter != null) {
            // The seek bar counts from zero while COLUMNS counts from one: a stored 3 sets
            // progress 2, and buildEntity adds the 1 back.
            columnsSeekBar.setProgress(Integer.parseInt(columnsParameter.value) - 1);
        }

        return rootView;
    }

    /**
     * Callback of the background view's "open image": closes the dialog and hands the current
     * entity to onAdd, which opens the image picker.
     */
    private BackgroundTypeView.ActionListener2 backgroundListener = () -> {
        // The dialog is dismissed first, but buildEntity still runs, so settings made so far
        // travel with the entity to onAdd.
        if (listener != null) {
            dismiss();
            listener.onAdd(buildEntity());
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean validate() {

        // Checks short-circuit: the base validation first, then the click-action view, then the
        // image rule.
        boolean isValid = super.validate();
        if (isValid) {
            isValid = clickActionView.validate();
        }
        // backgroundTypeView.data is the entity set in createContentView, so an IMAGE parameter
        // already on it satisfies the image rule.
        if (isValid) {
            // An image background needs an image parameter
            if (backgroundTypeView.imageBackgroundButton.isChecked()
                    && backgroundTypeView.data.getParameter(ParameterKey.IMAGE) == null) {
                ToastNotifier.getInstance().showResourceMessage(R.string.error_image_not_set);
                return false;
            }
            isValid = true;
        }
        return isValid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Extension buildEntity() {

        // Progress 0 stores 1 column, progress 2 stores 3.
        entity.addIntParameter(
                ParameterKey.COLUMNS,
                columnsSeekBar.getProgress() + 1);
        // The return values are not used; the entity returned is the same object both views were
        // bound to in createContentView.
        clickActionView.getData();
        backgroundTypeView.getData();
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so it overrides whatever value the base class set for
        // showDelete.
        showDelete = false;
    }

}
