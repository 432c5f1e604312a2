/*
 * Handles the export popup. Both items show progress and call viewModel.updatePeriod with a
 * Runnable that hides progress when it finishes; the current item passes the picker's period and
 * the all item passes null. The method returns true for every item, including ones it does not
 * handle.
 */
package com.eldebex.smsparser3.chart;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser3.R;

final class ExportMenuListener implements PopupMenu.OnMenuItemClickListener{
    private final BarChartFragment fragment;
    ExportMenuListener(BarChartFragment f){
        fragment=f;
    }
    @Override
    public final boolean onMenuItemClick(MenuItem item){
        switch(item.getItemId()){
            case R.id.menu_export_current:
                fragment.showProgress();
                fragment.viewModel.updatePeriod(fragment.periodPicker.getPeriod(),new Runnable(){
                    @Override
                    public final void run(){
                        fragment.hideProgress();
                    }
                });
                break;
            case R.id.menu_export_all:
                fragment.showProgress();
                fragment.viewModel.updatePeriod(null,new Runnable(){
                    @Override
                    public final void run(){
                        fragment.hideProgress();
                    }
                });
                break;
        }
        return true;
    }
}
