/*
 * Handles SMS login for the phone number passed in the "mobile" extra. A 60-second countdown gates
 * the resend button. When AntiRobotUtil reports that a check is needed, RandomCodeActivity must
 * succeed before another code is sent. A complete code is posted with the number, and with the
 * push device id when one exists. On success the user is stored, the current book is synced to the
 * server, and both this screen and LoginActivity are closed. Server errors appear in bottom
 * dialogs or toasts.
 */
package com.bralavia.nianlun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.model.UserModel;
import com.bralavia.nianlun.utils.ActivityStackManager;
import com.bralavia.nianlun.utils.AntiRobotUtil;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.UserManager;
import com.bralavia.nianlun.view.DialogTipView;
import com.bralavia.nianlun.widget.VerificationCodeInput;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.Map;

public class VerificationCodeActivity extends BaseActivity {

    /**
     * Request code for RandomCodeActivity; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQUESTCODE_FLAG = 1;
    private static final int COUNTDOWN = 60;
    private TextView mobileTextView;
    private TextView countdownTextView;
    private VerificationCodeInput input;
    private CountDownTimer downTimer;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the check on entry without sending an SMS. antiRobot reads countdownTextView, so
        // that view must already be bound when this call runs.
        antiRobot(false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_verification_code);
    }

    @Override
    protected void initializeView() {
        initToolBarLeftImg("短信验证", R.mipmap.ico_back_white_n, R.mipmap.ico_back_white_p, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setToolBarBackground(R.drawable.bg_navbar_yellow);
        setToolBarTitleColor(R.color.white);
        mobileTextView = (TextView) findViewById(R.id.activity_verification_code_mobile);
        input = (VerificationCodeInput) findViewById(R.id.activity_verification_code_input);
        countdownTextView = (TextView) findViewById(R.id.activity_verification_countdown);
        // Starts disabled so that no resend is possible until the first countdown ends or a
        // cancelled check re-enables it.
        countdownTextView.setEnabled(false);
    }

    @Override
    protected void initializeData() {
        mobile = getIntent().getExtras().getString("mobile");
        mobileTextView.setText(mobile);

        input.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String content) {
                // The typed code goes straight to the server for login; there is no local format
                // check.
                requestLogin(content);
            }
        });

        countdownTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first blocks repeat taps while the check screen opens or
                // the SMS request is made. Each tap also records an attempt that later calls to
                // getIsAntiRobot may count.
                countdownTextView.setEnabled(false);
                AntiRobotUtil.addAntiRobotRecord();
                antiRobot(true);
            }
        });

        startCountdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the check sends the SMS and restarts the countdown. RESULT_CANCELED
        // re-enables the button so the user can try again; other result codes leave it unchanged.
        if (requestCode == REQUESTCODE_FLAG) {
            switch (resultCode) {
                case RESULT_OK:
                    getSMSCode();
                    break;
                case RESULT_CANCELED:
                    countdownTextView.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Opens RandomCodeActivity for a result when the check is required, and the SMS then waits for
     * onActivityResult. Otherwise it sends the SMS only when isNeedSendSMS is true, so the entry
     * call from onCreate sends nothing.
     */
    private void antiRobot(Boolean isNeedSendSMS) {
        if (AntiRobotUtil.getIsAntiRobot()) {
            // Re-enabled before the check opens; onActivityResult then either restarts the
            // countdown, which disables it again, or leaves it enabled on cancel.
            countdownTextView.setEnabled(true);
            Intent intent = new Intent(this, RandomCodeActivity.class);
            startActivityForResult(intent, REQUESTCODE_FLAG);
            overridePendingTransition(R.anim.push_bottom_in, 0);
        } else {
            if (isNeedSendSMS)
                getSMSCode();
        }

    }

    /**
     * The single timer is created lazily and reused; start() on the existing instance restarts the
     * full 60 s. Ticks every 1000 ms show whole seconds left, so 59400 ms displays 59. The button
     * is disabled until onFinish.
     */
    private void startCountdown() {
        if (downTimer == null) {
            downTimer = new CountDownTimer(COUNTDOWN * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countdownTextView.setText("重新发送(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    countdownTextView.setText("重新发送");
                    countdownTextView.setEnabled(true);
                }
            };
        }
        downTimer.start();
        // Set after start() so the button is disabled whether this is the first run or a restart.
        countdownTextView.setEnabled(false);
    }

    private void getSMSCode() {
        // The countdown starts before the request is sent, so a failed request still locks
        // resending for the full period.
        startCountdown();
        requestCode();
    }


    private void requestCode() {
        UrlParams urlParams = new UrlParams();
        urlParams.add("mobile", mobile);
        Map<String, String> params = urlParams.getUrlParams();
        HttpResponse.get().post(Constans.GET_LOGIN_VERIFICATION_CODE, params, new GsonResponseHandler<BaseResponseModel>() {
            @Override
            public void onSuccess(int statusCode, BaseResponseModel response) {
                // e == 0 means the code was sent and msg is shown as a toast; any other e is a
                // server-side refusal shown in a dialog. onFailure covers transport errors.
                if (response.e==0) {
                    Toast.makeText(VerificationCodeActivity.this, response.msg, Toast.LENGTH_LONG).show();
                } else {
                    final DialogTipView tipView = new DialogTipView(VerificationCodeActivity.this, response.msg);
                    final BottomDialog mDialog = new BottomDialog(VerificationCodeActivity.this, tipView, false);
                    mDialog.show();
                    tipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                Toast.makeText(VerificationCodeActivity.this, error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void requestLogin(String content) {
        UrlParams urlParams = new UrlParams();
        urlParams.add("mobile", mobile);
        urlParams.add("code", content);
        // device_id is sent only when the push service reports a non-empty id.
        if (!TextUtils.isEmpty(PushServiceFactory.getCloudPushService().getDeviceId()))
            urlParams.add("device_id", PushServiceFactory.getCloudPushService().getDeviceId());
        Map<String, String> params = urlParams.getUrlParams();
        HttpResponse.get().post(Constans.POST_LOGIN, params, new GsonResponseHandler<UserModel>() {
            @Override
            public void onSuccess(int statusCode, UserModel response) {
                if (response.e==0) {
                    setupUserInfo(response);
                    // Closes the LoginActivity still on the stack, so a successful login returns
                    // past both login screens.
                    ActivityStackManager.getInstance().finishActivity(LoginActivity.class);
                    finish();
                } else {
                    final DialogTipView tipView = new DialogTipView(VerificationCodeActivity.this, response.msg);
                    final BottomDialog mDialog = new BottomDialog(VerificationCodeActivity.this, tipView, false);
                    mDialog.show();
                    tipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                            input.becomeFocus();
                        }
                    });
                    // The input is cleared at once; it regains focus only after the user confirms
                    // the dialog.
                    input.emptyInput();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                final DialogTipView tipView = new DialogTipView(VerificationCodeActivity.this, error_msg);
                final BottomDialog mDialog = new BottomDialog(VerificationCodeActivity.this, tipView, false);
                mDialog.show();
                tipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Stores the user first, then tells the server which book is saved locally under
     * Constans.BOOK_ID. The result of that call is ignored, and login completes even if it fails.
     */
    private void setupUserInfo(UserModel model) {
        UserManager.getInstance().setUser(model);
        UrlParams urlParams = new UrlParams();
        urlParams.add("book_id",PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID));
        Map<String, String> params = urlParams.getUrlParams();
        HttpResponse.get().post(Constans.SWITCH_BOOK, params, new GsonResponseHandler<BaseResponseModel>() {
            @Override
            public void onSuccess(int statusCode, BaseResponseModel response) {
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so onTick and onFinish do not update views after destruction.
        // initializeData calls startCountdown, which creates downTimer.
        downTimer.cancel();
    }

}
