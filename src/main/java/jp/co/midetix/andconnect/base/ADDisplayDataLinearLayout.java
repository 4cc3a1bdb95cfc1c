/*
 * Base layout for showing one measurement bean; setData loads the app's private "ANDMEDICAL"
 * preferences into prefs for subclasses to read.
 */
package jp.co.midetix.andconnect.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.midetix.andconnect.entities.Lifetrack_infobean;

public class ADDisplayDataLinearLayout extends LinearLayout {
	protected SharedPreferences prefs;

	public ADDisplayDataLinearLayout(Context context) {
		super(context);
	}
	
	public ADDisplayDataLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public ADDisplayDataLinearLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	protected void init(){
		prefs = getContext().getSharedPreferences("ANDMEDICAL", Context.MODE_PRIVATE);
	}
	
	/**
	 * prefs stays null until setData runs, and it is looked up again on every call.
	 */
	public void setData(Lifetrack_infobean infoBean){
		init();
	}
	
	public void setHide(boolean isHide){
		if(isHide){
			setVisibility(View.GONE);
		}else{
			setVisibility(View.VISIBLE);
		}
	}
}
