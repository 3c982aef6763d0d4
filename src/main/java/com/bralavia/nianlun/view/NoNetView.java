/*
 * No-network placeholder whose refresh text passes taps to the Listener set with
 * setOnRefreshListener. The listener is read when the tap happens, so it can be attached after
 * inflation. If none is set, a tap does nothing.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;

public class NoNetView extends BaseView {

	private TextView mRefresh;
	private Listener listener;
	public NoNetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NoNetView(Context context) {
		super(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		setContentView(R.layout.view_no_net);
		
		initView();
	}

	private void initView() {
		mRefresh=(TextView) findViewById(R.id.view_no_net_refresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onRefresh();
				}
			}
		});
	}
	
	/**
	 * Replaces any earlier listener; passing null turns refresh taps off.
	 */
	public void setOnRefreshListener(Listener listener) {
		this.listener=listener;
	}
	
	public interface Listener{
		void onRefresh();
	}

}
