/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A platform fragment (as in a layout's fragment tag) whose view is a ChartView. */
public class ChartFragment extends Fragment {

    private ChartView chartView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getChartView();
    }

    @Override
    public void onPause() {
        super.onPause();
        getChartView().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getChartView().onResume();
    }

    /** The chart; it exists once the fragment is attached. */
    public ShinobiChart getShinobiChart() {
        return getChartView().getShinobiChart();
    }

    private ChartView getChartView() {
        if (chartView == null) {
            chartView = new ChartView(getActivity());
        }
        return chartView;
    }
}
