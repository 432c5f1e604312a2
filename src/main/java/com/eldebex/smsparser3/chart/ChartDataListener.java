/*
 * Applies a finished chart load to the fragment: it clears the chart, and when there are labels it
 * sets the data, and groups the bars if there are several data sets. It then fills the history
 * list with the messages sorted by date and shows the total.
 */
package com.eldebex.smsparser3.chart;

import com.github.mikephil.charting.components.XAxis;
import com.eldebex.smsparser3.adapters.HistoryAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.sort.ParserHistoryDateComparator;
import com.eldebex.smsparser3.util.NumberFormatter;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.viewModels.BarChartViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ChartDataListener implements BarChartViewModel.ChartCallback{
    private final BarChartFragment fragment;
    ChartDataListener(BarChartFragment f){
        fragment=f;
    }
    @Override
    public final void onChartReady(StatisticsCalculator.DateRange data){
        fragment.hideProgress();
        fragment.barChart.clear();
        // With no labels the chart stays cleared and shows its no-data text, but the list and the
        // total are still updated below.
        if(data.labels.size()>0){
            fragment.barChart.animateY(600);
            XAxis xAxis=fragment.barChart.getXAxis();
            xAxis.setLabelCount(data.labels.size());
            xAxis.setValueFormatter(new ChartAxisFormatter(data));
            // bars of one group share the width left after the spacing
            data.chart.setBarWidth((float)(0.96/data.chart.getDataSets().size()-0.02));
            fragment.barChart.setData(data.chart);
            // Grouping is needed only when several data sets share each label; a single set keeps
            // its bars on their own x values.
            if(data.chart.getDataSets().size()>1){
                xAxis.setCenterAxisLabels(true);
                fragment.barChart.getXAxis().setAxisMinimum(0f);
                // With n data sets the bar width is 0.96/n - 0.02, so the group width n*(width +
                // 0.02) + 0.04 comes to exactly 1; for n = 2 that is 2*0.48 + 0.04. The axis
                // therefore spans one unit per label.
                fragment.barChart.getXAxis().setAxisMaximum(
                    fragment.barChart.getBarData().getGroupWidth(0.04f, 0.02f)*data.labels.size());
                fragment.barChart.groupBars(0f,0.04f,0.02f);
            }
            fragment.barChart.invalidate();
        }
        // Sorts data.messages in place, then copies them into a list of the type that
        // HistoryAdapter takes.
        Collections.sort(data.messages,new ParserHistoryDateComparator());
        List<Entity> list=new ArrayList<>();
        list.addAll(data.messages);
        HistoryAdapter adapter=new HistoryAdapter(fragment.getActivity(),fragment,fragment.entityList,list,
            fragment.viewModel.parsers);
        fragment.entityList.setAdapter(adapter);
        fragment.sumView.setText(NumberFormatter.formatNumber(data.total,null));
    }
}
