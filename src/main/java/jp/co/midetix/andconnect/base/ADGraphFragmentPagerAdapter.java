/*
 * Pager adapter for graph pages that maps between page positions and fragment tags and asks a page
 * to redraw. Each lookup casts the result of getItem to ADMeasureGraphFragment; with the base
 * getCount of 0, no page is ever found.
 */
package jp.co.midetix.andconnect.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ADGraphFragmentPagerAdapter extends FragmentStatePagerAdapter {
	public static final int NOT_FOUND = -1;
	
	public ADGraphFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}
	
	/**
	 * 指定されたFragmentTagを持つFragmentのポジションを取得
	 * @param fragmentTag 対象タグ
	 * @return NOT_FOUND(ー１)の場合、FragmentTagが無い
	 */
	public int getPositionFromFragmentTag(String fragmentTag) {
		for(int i = 0; i < getCount(); i++){
			// 全ページから対象タグのPositionを探す
			if(fragmentTag.endsWith(((ADMeasureGraphFragment)getItem(i)).getFragmentTag())){
				return i;
			}
		}
		return NOT_FOUND;
	}
	
	/**
	 * 指定されたポジションのFragmentTagを取得
	 * @param position 対象ポジション
	 * @return FragmentTag、該当しない場合はnull
	 */
	public String getFragmentTagFromPosition(int position) {
		// Returns null for NOT_FOUND or for a position at or past getCount.
		if(position == NOT_FOUND || getCount() <= position){
			return null;
		}

		return ((ADMeasureGraphFragment)getItem(position)).getFragmentTag();
	}
	
	/**
	 * グラフの再描画処理を行う
	 * @param position 処理を行う位置
	 */
	public void redrawingPage(int position) {
		if(position == NOT_FOUND || getCount() <= position){
			return;
		}
		
		((ADMeasureGraphFragment)getItem(position)).redrawingChart();
	}
}
