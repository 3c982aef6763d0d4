/*
 * Takes an 11-character mobile number, asks the server to send a login verification code, then
 * opens VerificationCodeActivity with the number under the mobile key. The next button starts
 * disabled, and the text watcher enables it only at exactly 11 characters; a click runs
 * requestCode. AntiRobotUtil decides whether the request is sent at all: when its flag is set, the
 * code request is skipped and the next screen opens directly.
 */
package com.bralavia.nianlun.activity;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.utils.AntiRobotUtil;
import com.bralavia.nianlun.utils.DrawableUtil;
import com.bralavia.nianlun.view.DialogTipView;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.Map;

public class LoginActivity extends BaseActivity {
    private EditText editText;
    private TextView nextBtn;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initializeView() {
        // The toolbar is given a yellow background, a white title and white back icons, unlike the
        // other screens' default toolbar.
        setToolBarBackground(R.drawable.bg_navbar_yellow);
        setToolBarTitleColor(R.color.white);
        initToolBarLeftImg("手机号码", R.mipmap.ico_back_white_n, R.mipmap.ico_back_white_p, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editText = (EditText) findViewById(R.id.activity_login_mobile);
        nextBtn = (TextView) findViewById(R.id.activity_login_nextButton);
        nextBtn.setEnabled(false);
        nextBtn.setTextColor(DrawableUtil.createColorStateList(getResources().getColor(R.color.mainTitleColor), getResources().getColor(R.color.mainTitleColor), getResources().getColor(R.color.mainTitleColor), getResources().getColor(R.color.subTitleColor)));
        StateListDrawable stateListDrawable = DrawableUtil.newSelector(this, R.drawable.btn_common_single_n, R.drawable.btn_common_single_p, R.drawable.btn_common_single_p, R.drawable.btn_common_single_n);
        nextBtn.setBackgroundDrawable(stateListDrawable);
    }

    @Override
    protected void initializeData() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts raw characters, so 10 digits plus a space also enable the button; the
                // number is trimmed only when it is sent.
                nextBtn.setEnabled(s.length() == 11);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
    }

    private void requestCode() {
        // The record is added before the flag is read, so the check runs with this attempt already
        // recorded.
        AntiRobotUtil.addAntiRobotRecord();
        UrlParams urlParams = new UrlParams();
        // The same trimmed number is sent here and passed on in the bundle of whichever branch
        // opens the next screen.
        urlParams.add("mobile", editText.getText().toString().trim());
        Map<String, String> params = urlParams.getUrlParams();
        if (!AntiRobotUtil.getIsAntiRobot()) {
            HttpResponse.get().post(Constans.GET_LOGIN_VERIFICATION_CODE, params, new GsonResponseHandler<BaseResponseModel>() {
                @Override
                public void onSuccess(int statusCode, BaseResponseModel response) {
                    // An e of 0 moves on to code entry; any other value shows the server message
                    // in a dialog whose confirm button only dismisses it, leaving the user on this
                    // screen.
                    if (response.e == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("mobile", editText.getText().toString().trim());
                        gotoActivity(VerificationCodeActivity.class, false, bundle);
                    } else {
                        DialogTipView dialogTipView = new DialogTipView(LoginActivity.this, response.msg);
                        final BottomDialog mDialog = new BottomDialog(LoginActivity.this, dialogTipView, false);
                        mDialog.show();
                        dialogTipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    // Request failures use the same dismiss-only dialog, showing the handler's
                    // error text.
                    DialogTipView dialogTipView = new DialogTipView(LoginActivity.this, error_msg);
                    final BottomDialog mDialog = new BottomDialog(LoginActivity.this, dialogTipView, false);
                    mDialog.show();
                    dialogTipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            });
        } else {
            // With the flag set no request is made, yet the next screen still gets the number.
            Bundle bundle = new Bundle();
            bundle.putString("mobile", editText.getText().toString().trim());
            gotoActivity(VerificationCodeActivity.class, false, bundle);
        }
    }

}
