/*
 * Shows the settings screen: a user header filled from UserManager, links to web pages, and a QR
 * image that appears only when logged in. Each onResume first draws the cached user data and then,
 * if logged in, asks the server for fresh data and redraws on success. Because this runs on every
 * resume, returning from the login screen refreshes the header. Row clicks open WebviewActivity
 * with a "url" extra and, except for the QR link, a "title" extra, or open the login and book
 * screens.
 */
package com.bralavia.nianlun.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.model.UserModel;
import com.bralavia.nianlun.utils.GlideApp;
import com.bralavia.nianlun.utils.UserManager;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.Map;

public class SettingActivity extends BaseActivity {

    private ViewGroup loginViewGroup;
    private ViewGroup selectDictViewGroup;
    private ViewGroup feedbackViewGroup;
    private ViewGroup copyrightViewGroup;
    private ViewGroup aboutViewGroup;
    private ImageView erweimaImgView;
    private ImageView avatarImgView;
    private TextView nameTextView;
    private TextView mobileTextView;
    private TextView coinTextView;
    private TextView expTextView;
    private TextView verTextView;

    @Override
    protected void onResume() {
        super.onResume();
        setupUserinfo();
        if (UserManager.getInstance().getIsLogin()) {
            getLatestUserInfo();
            erweimaImgView.setVisibility(View.VISIBLE);
        } else {
            erweimaImgView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void initializeView() {
        initToolBarLeftImg("设置", R.mipmap.ico_back_n, R.mipmap.ico_back_p, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loginViewGroup = (ViewGroup) findViewById(R.id.activity_setting_login);
        selectDictViewGroup = (ViewGroup) findViewById(R.id.activity_setting_selectDict);
        feedbackViewGroup = (ViewGroup) findViewById(R.id.activity_setting_feedback);
        copyrightViewGroup = (ViewGroup) findViewById(R.id.activity_setting_copyright);
        aboutViewGroup = (ViewGroup) findViewById(R.id.activity_setting_about);
        erweimaImgView = (ImageView) findViewById(R.id.activity_setting_erweima);
        avatarImgView = (ImageView) findViewById(R.id.activity_setting_avataImageView);
        nameTextView = (TextView) findViewById(R.id.activity_setting_nameTextView);
        mobileTextView = (TextView) findViewById(R.id.activity_setting_mobileTextView);
        coinTextView = (TextView) findViewById(R.id.activity_setting_coinTextView);
        expTextView = (TextView) findViewById(R.id.activity_setting_expTextView);
        verTextView = (TextView) findViewById(R.id.activity_setting_version);
        erweimaImgView.setAlpha(0.7f);
        // Darkens the QR image while pressed and restores its 0.7 alpha on release; returning
        // false leaves the event unconsumed, so the click listener set later still fires.
        erweimaImgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        erweimaImgView.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_UP:
                        erweimaImgView.setAlpha(0.7f);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void initializeData() {
        // Only static content and listeners are set here; user-dependent values are left to
        // onResume so they follow login changes.
        verTextView.setText("版本号：" + Constans.APP_VERSION_NAME);

        erweimaImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", Constans.URL_ERWEIMA);
                gotoActivity(WebviewActivity.class, false, bundle);
            }
        });

        // The row does nothing for a logged-in user; it only leads to LoginActivity while logged
        // out.
        loginViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserManager.getInstance().getIsLogin()) {
                    gotoActivity(LoginActivity.class);
                }
            }
        });

        selectDictViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoActivity(BookActivity.class);
            }
        });

        feedbackViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", Constans.URL_FEEDBACKTALK);
                bundle.putString("title", "意见反馈");
                gotoActivity(WebviewActivity.class, false, bundle);
            }
        });

        copyrightViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", Constans.URL_COPYRIGHT);
                bundle.putString("title", "版权信息");
                gotoActivity(WebviewActivity.class, false, bundle);
            }
        });

        aboutViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", Constans.URL_ABOUT);
                bundle.putString("title", "关于年轮单词");
                gotoActivity(WebviewActivity.class, false, bundle);
            }
        });
    }

    /**
     * Renders from locally stored user data only, with no network call. The logged-out branch
     * resets every field, so stale data from an earlier login is not left on screen.
     */
    private void setupUserinfo() {
        Boolean isLogin = UserManager.getInstance().getIsLogin();
        if (isLogin) {
            GlideApp.with(this).load(UserManager.getInstance().getUserAvatar()).circleCrop().placeholder(R.mipmap.ico_settingpage_defaultface).into(avatarImgView);
            nameTextView.setText(UserManager.getInstance().getUserName());
            mobileTextView.setText("手机："+UserManager.getInstance().getFormatUserMobile());
            coinTextView.setText(UserManager.getInstance().getUserCoin());
            expTextView.setText(UserManager.getInstance().getUserExp());
        } else {
            avatarImgView.setImageResource(R.mipmap.ico_settingpage_defaultface);
            nameTextView.setText("请点击登录");
            mobileTextView.setText("登录领积分");
            coinTextView.setText("--");
            expTextView.setText("--");
        }
    }

    /**
     * Posts the shared URL parameters to the user-info endpoint. Only a response with e == 0
     * replaces the stored user and triggers a redraw; any other code or a network failure leaves
     * the cached values already shown by setupUserinfo.
     */
    private void getLatestUserInfo() {
        UrlParams urlParams = new UrlParams();
        Map<String,String> params = urlParams.getUrlParams();
        HttpResponse.get().post(Constans.GET_USER_INFO,params, new GsonResponseHandler<UserModel>() {
            @Override
            public void onSuccess(int statusCode, UserModel response) {
                if (response.e == 0) {
                    UserManager.getInstance().setUser(response);
                    setupUserinfo();
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }
        });
    }

}
