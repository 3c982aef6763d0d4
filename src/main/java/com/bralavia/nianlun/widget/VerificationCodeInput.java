package com.bralavia.nianlun.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bralavia.nianlun.R;

/**
 * A row of four single-digit boxes. Typing a digit moves on to the next box, delete on an empty
 * box goes back one, and filling the last box reports the whole code to the listener.
 */
public class VerificationCodeInput extends LinearLayout {
    private static final int BOX_COUNT = 4;

    private EditText[] mBoxes = new EditText[BOX_COUNT];
    private Listener mListener;

    public VerificationCodeInput(Context context) {
        this(context, null);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (6 * density);
        for (int i = 0; i < BOX_COUNT; i++) {
            final int index = i;
            EditText box = new EditText(context);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, 0, margin, 0);
            box.setLayoutParams(lp);
            box.setGravity(Gravity.CENTER);
            box.setPadding(0, 0, 0, 0);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            box.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
            box.setHintTextColor(ContextCompat.getColor(context, R.color.color_B2B2B2));
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        return;
                    }
                    if (index < BOX_COUNT - 1) {
                        mBoxes[index + 1].requestFocus();
                    }
                    checkComplete();
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && mBoxes[index].length() == 0 && index > 0) {
                        mBoxes[index - 1].setText("");
                        mBoxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            mBoxes[i] = box;
            addView(box);
        }
    }

    /**
     * Reports the code once every box holds a digit.
     */
    private void checkComplete() {
        StringBuilder code = new StringBuilder();
        for (EditText box : mBoxes) {
            if (box.length() == 0) {
                return;
            }
            code.append(box.getText());
        }
        if (mListener != null) {
            mListener.onComplete(code.toString());
        }
    }

    /**
     * Shows the given digits, one per box, as hints.
     */
    public void setHint(String hint) {
        for (int i = 0; i < BOX_COUNT; i++) {
            mBoxes[i].setHint(hint != null && i < hint.length() ? String.valueOf(hint.charAt(i)) : "");
        }
    }

    /**
     * Focuses the first empty box and shows the keyboard.
     */
    public void becomeFocus() {
        EditText target = mBoxes[BOX_COUNT - 1];
        for (EditText box : mBoxes) {
            if (box.length() == 0) {
                target = box;
                break;
            }
        }
        target.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clears every box and focuses the first.
     */
    public void emptyInput() {
        for (int i = BOX_COUNT - 1; i >= 0; i--) {
            mBoxes[i].setText("");
        }
        mBoxes[0].requestFocus();
    }

    public void setOnCompleteListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onComplete(String content);
    }
}
