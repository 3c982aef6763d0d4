/*
 * Counts verification-code requests per calendar day, keeping the date and the count in the
 * "sendSmsRecord" preference file. addAntiRobotRecord either bumps the count or restarts it for a
 * new day. getIsAntiRobot reports that the limit is reached once the stored count is 3 or more.
 */
package com.bralavia.nianlun.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 防试机工具类
 */
public class AntiRobotUtil {
    private static final String SENDSMS_RECORD = "sendSmsRecord";//这里定义一个名字
    private static final String SENDSMS_RECORD_DATE_KEY = "sendDate";//这里记录日期
    private static final String SENDSMS_RECORD_COUNT_KEY = "sendCount";//这里记录获取验证码的次数

    /**
     * 增加一天的次数记录
     */
    public static void addAntiRobotRecord() {
        String date = PreferenceUtil.getPreference(UIUtils.getContext(), SENDSMS_RECORD).getString(SENDSMS_RECORD_DATE_KEY);
        int count = PreferenceUtil.getPreference(UIUtils.getContext(), SENDSMS_RECORD).getInteger(SENDSMS_RECORD_COUNT_KEY);
        // On the same day the count is incremented; a missing or different stored date restarts it
        // at 1 under today's date. For example, three calls on one day store 1, 2 and 3, and a
        // call on the next day stores 1.
        if (date != null && getCurrentDate().equals(date)) {
            count++;
            PreferenceUtil.getPreference(UIUtils.getContext(), SENDSMS_RECORD).put(SENDSMS_RECORD_COUNT_KEY, count);
        } else {
            PreferenceUtil.getPreference(UIUtils.getContext(), SENDSMS_RECORD).put(SENDSMS_RECORD_DATE_KEY, getCurrentDate());
            PreferenceUtil.getPreference(UIUtils.getContext(), SENDSMS_RECORD).put(SENDSMS_RECORD_COUNT_KEY, 1);
        }
    }

    /**
     * 检测用户获取验证码的次数是否已达上限
     *
     * @return
     */
    public static Boolean getIsAntiRobot() {
        Boolean isAnti = false;
        int sendCount = PreferenceUtil.getPreference(UIUtils.getContext(), SENDSMS_RECORD).getInteger(SENDSMS_RECORD_COUNT_KEY);
        // Reads only the stored count, not the date, so three records on one day make this true.
        if (sendCount >= 3)
            isAnti = true;
        return isAnti;
    }

    /**
     * 获取当前时间
     *
     * @return
     */
    private static String getCurrentDate() {
        // Formats the date only, in the default time zone, so the stored day changes at local
        // midnight.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String dateString = formatter.format(curDate);
        return dateString;
    }
}
