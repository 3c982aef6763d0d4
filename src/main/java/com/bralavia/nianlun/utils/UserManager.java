/*
 * Keeps the signed-in user's profile in one lazily created instance. Setters write id, name,
 * avatar, mobile, coin and exp both to fields and to the "UserInfo" preference file, and the
 * matching getters read the preference file on every call. Today's length lives only in memory.
 * setUser copies a whole UserModel in one call, and login state is derived from the stored id, so
 * anything that writes the id changes getIsLogin.
 */
package com.bralavia.nianlun.utils;

import android.text.TextUtils;

import com.bralavia.nianlun.base.TreeApplication;
import com.bralavia.nianlun.model.UserModel;

/**
 * UserManager 用户信息管理
 */

public class UserManager {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private volatile static UserManager instance;
    private Boolean isLogin;

    private String userId;//用户id
    private String userName;//用户名 -- 可留空
    private String userAvatar;//用户头像 -- 可留空
    private String userMobile;//用户手机号
    private String userCoin;//余额
    private String userExp;//经验值
    private String userTodayLength;//当天听书时长

    /**
     * Preference file name and keys used by the setters; renaming any of them leaves data saved
     * under the old name unread.
     */
    static final String fileName = "UserInfo";
    static final String userIdkey = "userId";
    static final String userNamekey = "userName";
    static final String userAvatarkey = "userAvatar";
    static final String userMobilekey = "userMobile";
    static final String userCoinkey = "userCoin";
    static final String userExpkey = "userExp";

    private UserManager() {
    }

    /**
     * Checks once without the lock for the fast path and again inside it, so threads racing on
     * first use still create only one instance.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置用户id
     *
     * @param userId 用户id
     */

    public void setUserId(String userId) {
        // Empty or null ids are ignored and the previous id is kept, so setUser with a blank
        // user_id leaves an earlier login in place.
        if (!TextUtils.isEmpty(userId)) {
            this.userId = userId;
            PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).put(userIdkey, userId);
        }
    }

    /**
     * 获取用户id
     *
     * @return 用户id
     */

    public String getUserId() {
        // Reads the preference store rather than the field and maps a missing or empty id to "0",
        // the value getIsLogin treats as logged out.
        return TextUtils.isEmpty(PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userIdkey))
                ? "0" : PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userIdkey);
    }

    /**
     * 设置用户昵称
     *
     * @param name 用户昵称
     */

    public void setUserName(String name) {
        this.userName = name;
        // Unlike setUserId there is no emptiness check, so null or empty names are passed to the
        // store as well.
        PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).put(userNamekey, name);
    }

    /**
     * 获取用户昵称
     *
     * @return 用户昵称
     */

    public String getUserName() {
        return PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userNamekey);
    }

    /**
     * 设置用户头像
     *
     * @param avatar 头像链接
     */

    public void setUserAvatar(String avatar) {
        this.userAvatar = avatar;
        PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).put(userAvatarkey, avatar);
    }

    /**
     * 获取用户头像
     *
     * @return 用户头像链接
     */

    public String getUserAvatar() {
        return PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userAvatarkey);
    }

    /**
     * 设置用户手机号
     *
     * @param mobile 手机号
     */

    public void setUserMobile(String mobile) {
        this.userMobile = mobile;
        PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).put(userMobilekey, mobile);
    }

    /**
     * 获取用户手机号
     *
     * @return 用户手机号
     */

    public String getUserMobile() {
        return PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userMobilekey);
    }

    /**
     * 获取格式化用户手机号：中间4位用*号替代
     *
     * @return 手机号
     */

    public String getFormatUserMobile() {
        // Returns an empty string unless the stored mobile is longer than 6 characters. Otherwise
        // the characters at indexes 3 through 6 become '*': 13812345678 gives 138****5678, and
        // 1234567 gives 123****.
        String formatMobile = new String();
        if (!TextUtils.isEmpty(getUserMobile()) && getUserMobile().length() > 6) {
            char maskChar = '*';
            StringBuilder sb = new StringBuilder();
            // Each call to getUserMobile in this loop re-reads the preference store.
            for (int i = 0; i < getUserMobile().length(); i++) {
                char c = getUserMobile().charAt(i);
                if (i >= 3 && i <= 6) {
                    sb.append(maskChar);
                } else {
                    sb.append(c);
                }
            }
            formatMobile = sb.toString();
        }
        return formatMobile;

    }

    /**
     * 设置用户余额
     *
     * @param coin 余额
     */

    public void setUserCoin(String coin) {
        this.userCoin = coin;
        PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).put(userCoinkey, coin);
    }

    /**
     * 获取用户余额
     *
     * @return 余额
     */

    public String getUserCoin() {
        // A missing or empty balance reads as "0", the same rule getUserExp applies to exp.
        return TextUtils.isEmpty(PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userCoinkey))
                ? "0" : PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userCoinkey);
    }

    /**
     * 设置用户经验值
     *
     * @param exp 经验值
     */

    public void setUserExp(String exp) {
        this.userExp = exp;
        PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).put(userExpkey, exp);
    }

    /**
     * 获取用户经验值
     *
     * @return 经验值
     */

    public String getUserExp() {
        return TextUtils.isEmpty(PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userExpkey))
                ? "0" : PreferenceUtil.getPreference(TreeApplication.getContextObject(), fileName).getString(userExpkey);
    }

    /**
     * 获取登录状态
     *
     * @return 状态
     */

    public Boolean getIsLogin() {
        // Logged in means any stored id other than the "0" default that getUserId returns.
        return !getUserId().equals("0");
    }

    /**
     * 设置当天听书时长
     *
     * @param length 时长
     */

    public void setUserTodayLength(String length) {
        // Kept only in memory, unlike the other setters, so after the process restarts
        // getUserTodayLength returns null until this is set again.
        this.userTodayLength = length;
    }

    /**
     * 获取当天听书时长
     *
     * @return 时长
     */

    public String getUserTodayLength() {
        return this.userTodayLength;
    }

    /**
     * 设置用户所有信息
     *
     * @param userModel 用户信息
     */

    public void setUser(UserModel userModel) {
        // The id is set first. Every other field is copied as given, including null or empty
        // values, while setUserId skips an empty id. A null userModel throws NullPointerException
        // here.
        setUserId(userModel.user_id);
        setUserAvatar(userModel.avatar);
        setUserName(userModel.uname);
        setUserMobile(userModel.mobile);
        setUserCoin(userModel.coin);
        setUserExp(userModel.exp);
        setUserTodayLength(userModel.today_length);
    }

}
