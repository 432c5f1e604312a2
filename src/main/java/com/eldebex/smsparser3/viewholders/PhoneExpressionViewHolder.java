/*
 * Row holder that adds caption, phone and is-expression text views to the base views; it relies on
 * the generic findViewById, so no casts are needed.
 */
package com.eldebex.smsparser3.viewholders;

import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

// Holder for phone expression
public final class PhoneExpressionViewHolder extends BaseViewHolder {

    public TextView caption;
    public TextView phone;
    public TextView isExpression;

    public PhoneExpressionViewHolder(View ctx)
    {
        super(ctx);

        caption = ctx.findViewById(R.id.textViewCaption);
        phone = ctx.findViewById(R.id.textViewPhone);
        isExpression = ctx.findViewById(R.id.textViewIsExpression);
    }
}
