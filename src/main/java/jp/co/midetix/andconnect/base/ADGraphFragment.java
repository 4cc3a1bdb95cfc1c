/*
 * Base fragment that owns one chart view and fetches its ShinobiChart lazily, setting the license
 * key on the first fetch. Lifecycle callbacks forward pause and resume to the view and detach it
 * from its parent on destroy. takeSnapshot requests an image of the chart through the given
 * listener.
 */
package jp.co.midetix.andconnect.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.ShinobiChart;

import jp.co.midetix.andconnect.entities.AndMedical_App_Global;

public class ADGraphFragment extends Fragment {
	// TODO:グローバルへ移す
	private static final String SHINOBI_CHART_LICENSE_KEY = "YOUR_SHINOBI_LICENSE_KEY";
	private ShinobiChart mShinobiChart;
	private ChartView mChartView;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mChartView != null){
			// Removing the view from its parent lets the same view instance be added to another
			// parent later, which Android otherwise rejects.
			ViewGroup parent = (ViewGroup)mChartView.getParent();
			if(parent != null){
				parent.removeView(mChartView);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if(mChartView != null){
			mChartView.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mChartView != null){
			mChartView.onResume();
		}
	}
	
	/**
	 * @return chartViewを返却する
	 */
	public Object onRetainNonConfigurationInstance(){
		return mChartView;
	}
	
	@Override
	public Context getContext(){
		// Returns the application context from AndMedical_App_Global, not the hosting activity.
		return AndMedical_App_Global.getApp();
	}
	
	/**
	 * グラフ画像をとる
	 * @param listener 設定したいリスナ
	 */
	public void takeSnapshot(ShinobiChart.OnSnapshotDoneListener listener){
		if(getShinobiChart() != null){
			getShinobiChart().setOnSnapshotDoneListener(listener);
			getShinobiChart().requestSnapshot();
		}
	}

	protected void setChartView(ChartView chartView) {
		mChartView = chartView;
		// Clearing the cached chart makes the next getShinobiChart call read the chart from the
		// new view and set the key again.
		mShinobiChart = null;
	}

	protected ShinobiChart getShinobiChart(){
		if(mShinobiChart == null && mChartView != null){
			mShinobiChart = mChartView.getShinobiChart();
			mShinobiChart.setLicenseKey(SHINOBI_CHART_LICENSE_KEY);
		}
		return mShinobiChart;
	}
}
