/*
 * A tappable labelled button that plays a click animation and calls its action listener when the
 * animation ends. Its caption and text color come from XML attributes or setText. The listener is
 * set through setActionListener and must be in place before the first tap.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public class MenuButtonView extends RelativeLayout {

    TextView textView;
    OnActionListener actionListener;

    public MenuButtonView(Context context) {
        super(context);
        init(context, null);
    }

    public MenuButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so the click listener below
        // covers the whole button.
        View layout = layoutInflater.inflate(R.layout.view_menu_button, this, true);
        textView = layout.findViewById(R.id.textViewButton);

        // The single-argument constructor passes null, which skips the attributes.
        if (attrs != null) {
            // The caption and textColor attributes.
            TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.MenuButtonView);
            String caption = styles.getString(R.styleable.MenuButtonView_caption);
            if (caption != null && !caption.isEmpty()) {
                textView.setText(caption);
            }
            // 0 is the default, so a fully transparent color counts as unset and the layout's
            // color stays.
            int textColor = styles.getColor(R.styleable.MenuButtonView_textColor, 0);
            if (textColor != 0) {
                textView.setTextColor(textColor);
            }
            styles.recycle();
        }

        //Play click animation, then notify the action listener
        layout.setOnClickListener(view -> {
            // Each click loads a new animation with its own listener, which fires the action when
            // that animation ends.
            Animation buttonAnimation = AnimationUtils.loadAnimation(context, R.anim.button_click);
            buttonAnimation.setAnimationListener(new MenuButtonAnimationListener(this));
            view.startAnimation(buttonAnimation);
        });
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface OnActionListener {
        void onAction();
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
