/*
 * Guide overlay that inflates view_index_guide in onCreate and keeps a reference to its container.
 * It binds no data and sets no listeners.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;

public class IndexGuideView extends BaseView {

	private RelativeLayout mView;

	public IndexGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public IndexGuideView(Context context) {
		super(context);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		setContentView(R.layout.view_index_guide);
		
		initView();
	}

	private void initView() {
		mView=(RelativeLayout) findViewById(R.id.view_index_guide_container);
		
	}

}
