/*
 * Tip dialog body made of a message, an optional icon and a confirm button whose taps go to the
 * Listener set through setOnConfirmClickListener. The content constructors write text into the
 * views right after super(context), so they rely on onCreate having inflated view_dialog_tip and
 * run initView by then. If no listener is set, tapping confirm does nothing.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.utils.DrawableUtil;

public class DialogTipView extends BaseView {

	private TextView confirmTextView;
	private TextView cancleTextView;
	private ImageView iconView;
	private TextView contentTextView;
	private String content;
	private String confirmTitle;
	private LinearLayout bottomContainer;
	private Listener listener;
	/**
	 * Leaves the content and confirm text as the layout defines them.
	 */
	public DialogTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DialogTipView(Context context,String content) {
		super(context);
		this.content=content;
		// Default confirm label, used when the caller gives none.
		this.confirmTitle="我知道了";
		contentTextView.setText(this.content);
		confirmTextView.setText(confirmTitle);
	}
	
	public DialogTipView(Context context,String content,String confirmTitle) {
		super(context);
		this.content=content;
		this.confirmTitle=confirmTitle;
		contentTextView.setText(content);
		confirmTextView.setText(confirmTitle);
	}
	
	/**
	 * icon is a drawable resource id. Only this constructor makes the icon view visible.
	 */
	public DialogTipView(Context context,int icon,String content,String confirmTitle) {
		super(context);
		this.content=content;
		this.confirmTitle=confirmTitle;
		iconView.setImageDrawable(getResources().getDrawable(icon));
		iconView.setVisibility(View.VISIBLE);
		contentTextView.setText(content);
		confirmTextView.setText(confirmTitle);
	}
	
	public void setOnConfirmClickListener(Listener listener){
		this.listener=listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		setContentView(R.layout.view_dialog_tip);
		
		initView();
	}

	private void initView() {
		iconView=(ImageView) findViewById(R.id.view_dialog_tip_iconView);
		contentTextView=(TextView) findViewById(R.id.view_dialog_tip_contentView);
		confirmTextView=(TextView) findViewById(R.id.view_dialog_confirm_textView);
		cancleTextView=(TextView) findViewById(R.id.view_dialog_cancle_textView);
		bottomContainer=(LinearLayout) findViewById(R.id.view_dialog_bottom_container);
		// A state-dependent background for the bottom button area, built from the normal and
		// pressed drawables.
		StateListDrawable drawable=DrawableUtil.newSelector(getContext(), R.drawable.bg_actionsheet_button2_n,R.drawable.bg_actionsheet_button2_p,R.drawable.bg_actionsheet_button2_p,R.drawable.bg_actionsheet_button2_n);
		bottomContainer.setBackgroundDrawable(drawable);
		confirmTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The listener is read at tap time, so it can be set at any point after
				// construction.
				if(listener!=null){
					listener.onClick(view);
				}
			}
		});
	}

	public interface Listener{
		void onClick(View view);
	}
}
