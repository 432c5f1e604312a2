/*
 * Edits a background choice of none, colour or image, kept in a shared Extension. The three
 * toggles act as one single choice and switch a flipper page. The scale radio group redraws the
 * image preview, and the open-image button passes its tap on to actionListener. The caller must
 * assign data before calling refresh or getData, because both read it. getData then writes the
 * parameters that match the checked toggle and returns that same Extension.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScaleType;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.util.FileStorage;

public class BackgroundTypeView extends RelativeLayout {

    /**
     * Kept from the constructor so init can inflate the layout.
     */
    private Context context;
    public ToggleButton noBackgroundButton;
    public ToggleButton colorBackgroundButton;
    public ToggleButton imageBackgroundButton;
    public RadioButton scaleCenterButton;
    public RadioButton scaleFitCenterButton;
    public RadioButton scaleCenterCropButton;
    public RadioButton scaleFitXYButton;

    private ViewFlipper backgroundFlipper;
    private ImageView backgroundImage;
    public ColorPickerView colorPicker;
    /**
     * Parameter set that refresh reads and getData edits in place; nothing here creates it, so a
     * caller assigns it.
     */
    public Extension data;

    public BackgroundTypeView(Context context) {
        super(context);
        init(context);
    }

    public BackgroundTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        // Inflating with this as the root attaches the layout's children to this view, so the
        // findViewById calls below search inside it.
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_background_type, this);

        noBackgroundButton = (ToggleButton) view.findViewById(R.id.buttonNoBackground);
        colorBackgroundButton = (ToggleButton) view.findViewById(R.id.buttonColorBackground);
        imageBackgroundButton = (ToggleButton) view.findViewById(R.id.buttonImageBackground);

        colorPicker = (ColorPickerView) view.findViewById(R.id.viewColorPicker);

        backgroundImage = (ImageView) view.findViewById(R.id.imageView);

        scaleCenterButton = (RadioButton) view.findViewById(R.id.radioButtonScaleCenter);
        scaleFitCenterButton = (RadioButton) view.findViewById(R.id.radioButtonScaleFitCenter);
        scaleCenterCropButton = (RadioButton) view.findViewById(R.id.radioButtonScaleCenterCrop);
        scaleFitXYButton = (RadioButton) view.findViewById(R.id.radioButtonScaleFitXY);

        backgroundFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        noBackgroundButton.setOnClickListener(clickListener);
        colorBackgroundButton.setOnClickListener(clickListener);
        imageBackgroundButton.setOnClickListener(clickListener);
        MenuButtonView openImage = (MenuButtonView) view.findViewById(R.id.buttonOpenImage);
        openImage.setActionListener(menuButtonListener);

        RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroupScale);
        group.setOnCheckedChangeListener(scaleCheckedListener);


        // The picker starts at opaque white, so colour mode has a value even if the user never
        // touches the picker.
        colorPicker.setColor(Color.WHITE);
    }

    /**
     * All three toggles use this listener, which sends the tapped button into the single-choice
     * logic.
     */
    private View.OnClickListener clickListener = v-> onButtonSelected((ToggleButton) v);

    /**
     * Relays a tap on the open-image button to actionListener; with no listener set, the tap does
     * nothing.
     */
    private MenuButtonView.OnActionListener menuButtonListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            // send to listener
            if (actionListener != null) {
                actionListener.onAction();
            }
        }
    };

    /**
     * Reads the radio group as a ScaleType by testing the buttons in the order centre,
     * centre-crop, fit-centre, fit-XY. The first checked one wins, and none checked gives
     * UNSPECIFIED.
     */
    private ScaleType getScale() {
        ScaleType scale = ScaleType.UNSPECIFIED;
        if (scaleCenterButton.isChecked()) {
            scale = ScaleType.CENTER;
        } else if (scaleCenterCropButton.isChecked()) {
            scale = ScaleType.CENTER_CROP;
        } else if (scaleFitCenterButton.isChecked()) {
            scale = ScaleType.FIT_CENTER;
        } else if (scaleFitXYButton.isChecked()) {
            scale = ScaleType.FIT_XY;
        }

        return scale;
    }

    /**
     * Any change in the scale group redraws the preview through refresh, so the picture always
     * shows the scale just picked.
     */
    private RadioGroup.OnCheckedChangeListener scaleCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            refresh();
        }
    };


    /**
     * Clears the old bitmap, applies the chosen scale, then reloads the stored image. UNSPECIFIED
     * leaves the ImageView's current scale type as it was. With no IMAGE parameter yet (a scale
     * picked before the image) the preview stays empty.
     */
    public final void refresh() {
        backgroundImage.setImageBitmap(null);

        ScaleType scale = getScale();
        switch (scale) {
            case CENTER:
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                break;
            case FIT_CENTER:
                backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case CENTER_CROP:
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case FIT_XY:
                backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
        }

        // This read of data means data must be assigned before refresh is called.
        Parameter param = data.getParameter(ParameterKey.IMAGE);
        if (param != null) {
            Bitmap bitmap = FileStorage.loadImage(param.value);
            backgroundImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Makes the three toggles behave as radio buttons: all are cleared, the tapped one is set, and
     * its id picks flipper page 0, 1 or 2. A ToggleButton tapped while on would untick itself;
     * setting it again here keeps one always selected.
     */
    public final void onButtonSelected(ToggleButton button) {
        noBackgroundButton.setChecked(false);
        colorBackgroundButton.setChecked(false);
        imageBackgroundButton.setChecked(false);
        button.setChecked(true);

        switch (button.getId()) {
            case R.id.buttonNoBackground:
                backgroundFlipper.setDisplayedChild(0);
                //nothing to do
                break;
            case R.id.buttonColorBackground:
                backgroundFlipper.setDisplayedChild(1);
                break;
            case R.id.buttonImageBackground:
                backgroundFlipper.setDisplayedChild(2);
                break;
        }
    }

    /**
     * Receives open-image taps and may stay null.
     */
    public ActionListener2 actionListener;

    public interface ActionListener2 {
        void onAction();
    }

    /**
     * Updates data to match the checked toggle and returns that same object. No background drops
     * COLOR, IMAGE and SCALE. Colour drops IMAGE and SCALE and stores the picker's int. Image
     * drops COLOR and stores the scale's code, leaving IMAGE as it is. With no toggle checked,
     * data is returned unchanged.
     */
    public Extension getData() {
        if (noBackgroundButton.isChecked()) {
            data.removeParameter(ParameterKey.COLOR);
            data.removeParameter(ParameterKey.IMAGE);
            data.removeParameter(ParameterKey.SCALE);
        }
            // save color
        else if (colorBackgroundButton.isChecked()) {
            data.removeParameter(ParameterKey.IMAGE);
            data.removeParameter(ParameterKey.SCALE);
            data.addIntParameter(ParameterKey.COLOR, colorPicker.getColor()); //todo поле hex правильно выставляется?
        }
        // save imageFile
        else if (imageBackgroundButton.isChecked()) {
            data.removeParameter(ParameterKey.COLOR);
            ScaleType scale = getScale();
            data.addIntParameter(ParameterKey.SCALE, scale.code);
        }

        return data;
    }
}
