/*
 * Compound view that shows a title for one period of a Statistic2 between two side buttons. The
 * integer period is an offset: 0 gets the plain label and any other value is put into a matching
 * "back" string. The title shows either real dates from the shared StatisticsCalculator or that
 * relative label, chosen by fullPeriodDate. Nothing is drawn until setStatistic supplies a
 * statistic. Each redraw reads the current period and statistic fields, and a period change
 * reaches the listener before the view is redrawn.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.util.ThemeColors;

public class StatisticPeriodPickerView extends RelativeLayout {

    private TextView leftButton;
    TextView rightButton;
    private TextView titleView;
    /**
     * Public and read on every redraw, so a caller can also change it directly and then call
     * updateView.
     */
    public int period = 0;
    private OnPeriodChangeListener listener;
    Context context;
    private StatisticsCalculator periodCalculator;
    public Statistic2 statistic;
    /**
     * Defaults to true, so relative labels appear only after setFullPeriodDate(false). The setter
     * does not redraw, so call it before setStatistic or call updateView afterwards.
     */
    private boolean fullPeriodDate = true;

    public StatisticPeriodPickerView(Context context) {
        super(context);
        init(context);
    }

    public StatisticPeriodPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // The calculator is fetched once at construction and reused for every date range.
        periodCalculator = App.getStatisticsCalculator();
        View view = LayoutInflater.from(context).inflate(R.layout.view_statistic_period_picker, this, true);
        leftButton = (TextView) view.findViewById(R.id.buttonLeft);
        rightButton = (TextView) view.findViewById(R.id.buttonRight);
        titleView = (TextView) view.findViewById(R.id.textViewTitle);

        // The left button gets a PeriodIncrementListener and the right a PeriodDecrementListener,
        // each given this view.
        leftButton.setOnClickListener(new PeriodIncrementListener(this));
        rightButton.setOnClickListener(new PeriodDecrementListener(this));
    }

    /**
     * The listener receives the current period before the redraw. With no listener set, the view
     * still redraws.
     */
    final void notifyPeriodChanged() {
        if (listener != null)
            listener.onPeriodChanged(period);
        updateView();
    }

    public final void updateView() {
        // Until setStatistic is called, the title keeps whatever the layout set.
        if (statistic == null)
            return;
        // LAST_DAYS hides both buttons. Every other type shows them again, so switching statistics
        // restores them.
        if (statistic.getType() == StatisticType.LAST_DAYS) {
            rightButton.setVisibility(GONE);
            leftButton.setVisibility(GONE);
        } else {
            rightButton.setVisibility(VISIBLE);
            leftButton.setVisibility(VISIBLE);
        }
        // The right button takes the theme button color once the period is positive; this method
        // never sets a color for period 0.
        if (period > 0)
            rightButton.setTextColor(ThemeColors.getTextColorButton(context));
        // Show the actual dates of the period instead of a relative description
        if (fullPeriodDate) {
            // The range comes from the statistic and the period offset. DAY shows only the start
            // date, WEEK and LAST_DAYS show "start - end", MONTH formats the start as month name
            // and year, and YEAR as the year alone.
            StatisticsCalculator.DateRange dateRange = periodCalculator.getPeriod(statistic, period);
            switch (statistic.getType()) {
                case DAY:
                    titleView.setText(DateUtils.getInstance().formatShortDate(dateRange.start.getTime()));
                    break;
                case WEEK:
                case LAST_DAYS:
                    titleView.setText(String.format("%s - %s",
                            DateUtils.getInstance().formatShortDate(dateRange.start.getTime()),
                            DateUtils.getInstance().formatShortDate(dateRange.end.getTime())));
                    break;
                case MONTH:
                    titleView.setText(DateUtils.getInstance().formatTimestamp(dateRange.start.getTimeInMillis(), "MMMM yyyy"));
                    break;
                case YEAR:
                    titleView.setText(DateUtils.getInstance().formatTimestamp(dateRange.start.getTimeInMillis(), "yyyy"));
                    break;
            }
            // Returning here skips the relative labels below.
            return;
        }
        switch (statistic.getType()) {
            case DAY:
                if (period == 0) {
                    titleView.setText(context.getResources().getString(R.string.period_day));
                } else {
                    // The period itself is the format argument, so period 2 puts 2 into the
                    // days-back string.
                    titleView.setText(String.format(context.getResources().getString(R.string.period_days_back), period));
                }
                break;
            case WEEK:
                if (period == 0) {
                    titleView.setText(context.getResources().getString(R.string.period_week));
                } else {
                    titleView.setText(String.format(context.getResources().getString(R.string.period_weeks_back), period));
                }
                break;
            case LAST_DAYS:
                // The day count comes from the DAYS parameter of the statistic's extension. A
                // missing extension or parameter leaves it at 0, and a non-numeric value makes
                // Integer.parseInt throw NumberFormatException. For example, a value of "7"
                // formats 7 into the last-days string. The period offset is not used for this
                // type.
                int days = 0;
                if (statistic.extension != null) {
                    Parameter daysParameter = statistic.extension.getParameter(ParameterKey.DAYS);
                    if (daysParameter != null) {
                        days = Integer.parseInt(daysParameter.value);
                    }
                }
                titleView.setText(String.format(context.getResources().getString(R.string.period_last_days), days));
                break;
            case MONTH:
                if (period == 0) {
                    titleView.setText(context.getResources().getString(R.string.period_month));
                } else {
                    titleView.setText(String.format(context.getResources().getString(R.string.period_month_back), period));
                }
                break;
            case YEAR:
                if (period == 0) {
                    titleView.setText(context.getResources().getString(R.string.period_year));
                } else {
                    titleView.setText(String.format(context.getResources().getString(R.string.period_years_back), period));
                }
                break;
        }
    }

    public int getPeriod() {
        return period;
    }

    public void setFullPeriodDate(boolean fullPeriodDate) {
        this.fullPeriodDate = fullPeriodDate;
    }

    public interface OnPeriodChangeListener {
        void onPeriodChanged(int period);
    }

    public void setOnPeriodChangeListener(OnPeriodChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Storing the statistic and redrawing at once makes the title follow the new type straight
     * away.
     */
    public void setStatistic(Statistic2 statistic) {
        this.statistic = statistic;
        updateView();
    }
}
