/*
 * Shows a one-time bottom dialog tip for a card gesture or screen. Each tip type maps to its own
 * preference key, icon and text. The key's stored flag, in the "tipRecord" preference set, decides
 * whether the dialog appears, so later calls with the same type skip it while the flag stays set.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.utils.PreferenceUtil;

public class CardTipView extends BaseView {

    /**
     * Name of the preference set holding one shown flag for each tip key.
     */
    private static final String TIP_RECORD = "tipRecord";
    private static final String TIP_INTERFACE_RECORD = "interfaceCardTip";
    private static final String TIP_RIGHTSLIDE_RECORD = "rightSlideCardTip";
    private static final String TIP_LEFTSLIDE_RECORD = "leftSlideCardTip";
    private static final String TIP_COUNTDOWN_RECORD = "countDownCardTip";

    /**
     * Stays null until showTip matches a type; the confirm handler reads it later.
     */
    private String key;

    public CardTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardTipView(Context context) {
        super(context);
    }

    public void showTip(CardTipType type) {
        String content = "";
        int iconId = 0;
        switch (type) {
            case InterfaceCardTip:
                key = TIP_INTERFACE_RECORD;
                iconId = R.mipmap.ico_wordcard_motion;
                content = "左滑动标为不认识，右滑动标为认识\n点击卡片查看释义";
                break;
            case LeftSlideCardTip:
                key = TIP_LEFTSLIDE_RECORD;
                iconId = R.mipmap.ico_wordcard_strangeness;
                content = "向左侧滑动卡片则标位不认识";
                break;
            case RightSlideCardTip:
                key = TIP_RIGHTSLIDE_RECORD;
                iconId = R.mipmap.ico_wordcard_understand;
                content = "向右侧滑动卡片则标位认识";
                break;
            case CountDownCardTip:
                key = TIP_COUNTDOWN_RECORD;
                iconId = R.mipmap.ico_wordcard_chinese;
                content = "请在一分钟内\n尽最大努力记忆单词";
                break;
            default:
                break;
        }
        // The flag is stored before the dialog shows, so the tip counts as seen even if the dialog
        // closes without the button being pressed.
        if (key != null) {
            Boolean isShow = PreferenceUtil.getPreference(getContext(), TIP_RECORD).getBoolean(key);
            if (!isShow) {
                PreferenceUtil.getPreference(getContext(), TIP_RECORD).put(key, true);
                DialogTipView tipView =new DialogTipView(getContext(),iconId,content,"我知道了");
                final BottomDialog mDialog = new BottomDialog(getContext(), tipView,false);
                mDialog.show();
                tipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // The confirm button closes the dialog and stores the flag again for the
                        // current key.
                        if (key != null){
                            PreferenceUtil.getPreference(getContext(),TIP_RECORD).put(key,true);
                        }
                    }
                });
            }
        }
    }

    public enum CardTipType {
        InterfaceCardTip,LeftSlideCardTip, RightSlideCardTip ,CountDownCardTip
    }
}
