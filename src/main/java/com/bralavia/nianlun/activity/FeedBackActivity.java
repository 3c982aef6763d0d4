/*
 * Collects a feedback text and an optional contact, checks the text length and posts both to the
 * feedback endpoint, then closes the screen after a confirmed success. initializeView finds the
 * fields and styles the submit button, which starts disabled. initializeData attaches a watcher
 * that enables the button and updates the character counter as the text changes, and sends clicks
 * to submitFeedback. The server's e code chooses between a confirmation dialog and a toast.
 */
package com.bralavia.nianlun.activity;

import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.utils.DrawableUtil;
import com.bralavia.nianlun.view.DialogTipView;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.Map;

public class FeedBackActivity extends BaseActivity {
    /**
     * Upper bound on the feedback length, shown in the counter and checked in submitFeedback; the
     * watcher itself doesn't stop longer input.
     */
    static final int contentLimit = 200;
    private EditText contentEditText;
    private EditText contactEditText;
    private TextView contentTipTextView;
    private TextView submitButton;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void initializeView() {
        initToolBarLeftImg("意见反馈", R.mipmap.ico_back_n, R.mipmap.ico_back_p, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentEditText = (EditText) findViewById(R.id.activity_feedback_content);
        contentEditText.clearFocus();
        contactEditText = (EditText) findViewById(R.id.activity_feedback_contact);
        contactEditText.clearFocus();
        contentTipTextView = (TextView) findViewById(R.id.activity_feedback_content_tip);
        contentTipTextView.setText("0/" + contentLimit);
        submitButton = (TextView) findViewById(R.id.activity_feedback_submit);
        // Stays disabled until the watcher sees at least one character; the colour list and the
        // selector give the button text colour and background that depend on its state.
        submitButton.setEnabled(false);
        submitButton.setTextColor(DrawableUtil.createColorStateList(getResources().getColor(R.color.mainTitleColor), getResources().getColor(R.color.mainTitleColor), getResources().getColor(R.color.mainTitleColor), getResources().getColor(R.color.subTitleColor)));
        StateListDrawable stateListDrawable = DrawableUtil.newSelector(this, R.drawable.btn_common_single_n, R.drawable.btn_common_single_p, R.drawable.btn_common_single_p, R.drawable.btn_common_single_n);
        submitButton.setBackgroundDrawable(stateListDrawable);
    }

    @Override
    protected void initializeData() {
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text enables the button, counted before trimming, so the stricter check
                // comes at submit time; the counter shows the raw length, so 15 typed characters
                // give 15/200.
                submitButton.setEnabled(s.length() >= 1);
                contentTipTextView.setText(s.length() + "/" + contentLimit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // Both values are trimmed before the checks and before sending, so surrounding spaces
        // count toward neither the 10-character minimum nor the limit.
        final String content = contentEditText.getText().toString().trim();
        final String contact = contactEditText.getText().toString().trim();
        // For example, "  short  " enables the button but trims to 5 characters and only shows the
        // minimum-length toast; nothing is sent unless the trimmed text has 10 to 200 characters.
        if (content.length() < 10) {
            Toast.makeText(this, "请输入10字以上的内容进行反馈吧~", Toast.LENGTH_LONG).show();
        } else if (content.length() > contentLimit) {
            Toast.makeText(this, "反馈内容最多可输入200个字~", Toast.LENGTH_LONG).show();
        } else {
            UrlParams urlParams = new UrlParams();
            urlParams.add("content", content);
            // The contact goes under the weixin key, and only when non-empty, so a blank contact
            // sends just the content.
            if (!TextUtils.isEmpty(contact)) {
                urlParams.add("weixin", contact);
            }
            Map<String, String> params = urlParams.getUrlParams();
            HttpResponse.get().post(Constans.POST_FEEDBACK, params, new GsonResponseHandler<BaseResponseModel>() {
                @Override
                public void onSuccess(int statusCode, BaseResponseModel response) {
                    // An e of 0 shows the server message in a dialog, and confirming it both
                    // dismisses the dialog and finishes this activity; any other e shows the
                    // message as a toast and keeps the form.
                    if (response.e == 0) {
                        DialogTipView dialogTipView = new DialogTipView(FeedBackActivity.this, response.msg);
                        final BottomDialog mDialog = new BottomDialog(FeedBackActivity.this, dialogTipView, false);
                        mDialog.show();

                        dialogTipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                finish();
                            }
                        });
                    } else {
                        Toast.makeText(FeedBackActivity.this, response.msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                    // Request failures only show the error as a toast, so the input stays for
                    // another try.
                    Toast.makeText(FeedBackActivity.this, error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
