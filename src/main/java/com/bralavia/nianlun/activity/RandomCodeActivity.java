/*
 * Runs a small human check: it makes a random four-digit code, shows it as the hint of a code
 * input, and waits for the user to type the same digits. A match ends the activity with RESULT_OK.
 * A mismatch waits 400 ms, shows an error dialog, swaps in a fresh code and clears the input.
 * Pressing back ends it with RESULT_CANCELED, and VerificationCodeActivity reads these two results
 * after starting this screen for a result.
 */
package com.bralavia.nianlun.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.view.DialogTipView;
import com.bralavia.nianlun.widget.VerificationCodeInput;

import java.util.Random;

public class RandomCodeActivity extends BaseActivity {

    private VerificationCodeInput input;
    /**
     * The code currently expected; it is replaced after every wrong entry, so only the most
     * recently shown digits are accepted.
     */
    private String hint;
    private OnCompleteListener listener;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_randomcode);
    }

    @Override
    protected void initializeView() {
        initToolBar("手机号码");
        setToolBarBackground(R.drawable.bg_navbar_yellow);
        setToolBarTitleColor(R.color.white);
        input = (VerificationCodeInput) findViewById(R.id.activity_randomcode_input);
    }

    @Override
    protected void initializeData() {
        hint = generateRandomCode();
        input.becomeFocus();
        input.setHint(hint);

        input.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String content) {
                isValid(content);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Overridden so that every exit, whether matched or cancelled, slides out through the
        // bottom animation.
        overridePendingTransition(0,R.anim.push_bottom_out);
    }

    /**
     * Pads to exactly four digits: nextInt(10000) yields 0 to 9999, so 42 becomes "42", length 2,
     * and the loop prepends two zeros to give "0042".
     */
    private String generateRandomCode() {
        Random random = new Random();
        String fourRandom = "" + random.nextInt(10000);
        int randLength = fourRandom.length();
        if (randLength < 4) {
            for (int i = 1; i <= 4 - randLength; i++)
                fourRandom = "0" + fourRandom;
        }
        return fourRandom;
    }

    private void isValid(String content) {
        if (hint.equals(content)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The 400 ms delay lets the last typed digit stay visible briefly before the dialog
            // appears and the input is cleared.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final DialogTipView tipView = new DialogTipView(RandomCodeActivity.this, "输入的随机码有误，请重新输入");
                    final BottomDialog mDialog = new BottomDialog(RandomCodeActivity.this, tipView, false);
                    mDialog.show();
                    tipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                            input.becomeFocus();
                        }
                    });
                    // A new code is issued on each failure, so retrying the old digits will not
                    // pass.
                    hint = generateRandomCode();
                    input.setHint(hint);
                    input.emptyInput();
                }
            }, 400);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public interface OnCompleteListener {
        void onComplete(Context context);
    }

}
