/*
 * Shows one statistic entity as a horizontal bar chart and a message history list, in two
 * ViewPager tabs with a period picker above them. onCreate reads the entity from the arguments and
 * takes the activity-scoped BarChartViewModel. onCreateView builds the tabs in a callback that
 * runs at once if the view model is loaded, or later through ViewModelReadyCallback. Each period
 * change calls loadChart, which starts a ChartLoadTask; ChartDataListener then writes the result
 * into barChart, entityList and sumView, so the callback must set those fields before any result
 * arrives. The options menu opens an export popup handled by ExportMenuListener.
 */
package com.eldebex.smsparser3.chart;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.async.ItemExtras;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.viewModels.BarChartViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.eldebex.smsparser3.views.StatisticPeriodPickerView;
import com.eldebex.smsparser3.views.BottomToolbar.State;

import java.util.ArrayList;
import java.util.List;

public final class BarChartFragment extends BaseFragment {
    /**
     * Set by the host and cleared in onDetach, so back or done presses after detaching do nothing.
     */
    public Listener listener;
    /**
     * These views and the view model are package-private so that ChartDataListener and
     * ExportMenuListener in this package can read them.
     */
    StatisticPeriodPickerView periodPicker;
    HorizontalBarChart barChart;
    EmptyRecyclerView entityList;
    BarChartViewModel viewModel;
    TextView sumView;
    private Statistic2 entity;
    private ViewPager viewPager;
    /**
     * Puts the entity under the same ENTITY key that onCreate reads back, so the argument survives
     * when the system recreates the fragment.
     */
    public static BarChartFragment newInstance(Statistic2 entity){
        BarChartFragment fragment=new BarChartFragment();
        Bundle args=new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY",entity);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Turns an x-axis value into a label by truncating it to an index: with three labels, 2.7
     * gives labels.get(2), while -0.5 or 3.0 give an empty string, so axis positions outside the
     * data show no text.
     */
    static String labelFor(StatisticsCalculator.DateRange data, float pos) {
        String str="";
        if(pos>=0&&pos<data.labels.size()){
            int i=(int)pos;
            str=data.labels.get(i);
        }
        return str;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so a recreated fragment gets the same instance
        // with its loaded flag, statistic and parsers.
        viewModel=ViewModelProviders.of(getActivity()).get(BarChartViewModel.class);
        entity=getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chart,menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public final String getScreenTitle(){
        return getActivity().getResources().getString(R.string.title_statistic_bar_chart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
            Bundle savedInstanceState){
        View v=createContentView(inflater,container,R.layout.fragment_bar_chart,
                new State(false,false,true,null),0,0);
        viewPager=v.findViewById(R.id.viewPager);
        periodPicker=v.findViewById(R.id.periodPicker);
        sumView=v.findViewById(R.id.textViewSum);
        // Builds both tabs and runs the first load; it must wait for the view model, because
        // loadChart reads viewModel.statistic and the history adapter reads viewModel.parsers.
        final Runnable callback=()->{
            LayoutInflater tabInflater=LayoutInflater.from(getActivity());
            List<String> titles=new ArrayList<>();
            titles.add(getResources().getString(R.string.title_statistic_bar_chart));
            titles.add(getResources().getString(R.string.title_history_sms));
            final List<View> tabs=new ArrayList<>();
            View barChartTab=tabInflater.inflate(R.layout.tab_bar_chart,viewPager,false);
            barChart=barChartTab.findViewById(R.id.barChart);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(true);
            barChart.getDescription().setEnabled(false);
            barChart.setPinchZoom(false);
            barChart.setDrawGridBackground(false);
            barChart.setFitBars(true);
            barChart.setExtraRightOffset(40);
            barChart.setNoDataText(getResources().getString(R.string.message_no_chart_data));
            XAxis xAxis=barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);
            // A granularity of 1 keeps x-axis steps on whole numbers, so each step maps to one
            // label index in labelFor.
            xAxis.setGranularity(1f);
            YAxis leftAxis=barChart.getAxisLeft();
            leftAxis.setDrawAxisLine(true);
            leftAxis.setDrawGridLines(true);
            // Both value axes start at zero, so every bar length is measured from a common base.
            leftAxis.setAxisMinimum(0f);
            YAxis rightAxis=barChart.getAxisRight();
            rightAxis.setDrawAxisLine(true);
            rightAxis.setDrawGridLines(false);
            rightAxis.setAxisMinimum(0f);
            Legend l = barChart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setFormSize(8f);
            l.setXEntrySpace(4f);
            tabs.add(barChartTab);
            View entitiesTab=tabInflater.inflate(R.layout.fragment_entities,viewPager,false);
            // The second tab holds the list that ChartDataListener fills with the sorted messages.
            entityList=setupRecyclerView(entitiesTab,0);
            tabs.add(entitiesTab);
            ViewPagerAdapter adapter=new ViewPagerAdapter(tabs,titles);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
            periodPicker.setStatistic(entity);
            // Each period the picker reports reloads both the chart and the list.
            periodPicker.setOnPeriodChangeListener(this::loadChart);
            // The first load always asks for period 0.
            loadChart(0);
        };
        // When the data is not yet loaded, progress shows until ViewModelReadyCallback hides it
        // and runs the callback; the view model holds one loadCallback, so a later assignment
        // replaces this one.
        if(viewModel.loaded){
            callback.run();
        }else{
            showProgress();
            viewModel.loadCallback=new ViewModelReadyCallback(this, callback);
        }
        return v;
    }
    @Override
    public final void onDetach(){
        super.onDetach();
        listener=null;
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.menu_chart:
                // The popup is anchored to the menu item's own view, which exists while the
                // toolbar shows it.
                final PopupMenu popupMenu=new PopupMenu(getActivity(),getView().findViewById(R.id.menu_chart));
                popupMenu.inflate(R.menu.menu_chart_export);
                popupMenu.setOnMenuItemClickListener(new ExportMenuListener(this));
                popupMenu.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void onAction(EditorAction action, String value){
        switch(action){
            case DONE:
                onHomePressed();
                break;
        }
    }
    @Override
    protected final void onHomePressed(){
        if(listener!=null){
            listener.onBack();
        }
    }
    /**
     * Progress stays visible until ChartDataListener.onChartReady hides it; the task gets the view
     * model's statistic together with the period stored under tagPeriod.
     */
    final void loadChart(int period){
        showProgress();
        ItemExtras extras=new ItemExtras(viewModel.statistic);
        extras.setValue(R.id.tagPeriod,period);
        new BarChartViewModel.ChartLoadTask(new ChartDataListener(this)).
            execute(extras);
    }
    public interface Listener{
        void onBack();
    }
}
