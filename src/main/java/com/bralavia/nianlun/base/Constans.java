package com.bralavia.nianlun.base;

/**
 * The app's constants: server addresses, preference keys and settings.
 */
public class Constans {

    /**
     * The API server; the system property nianlun.api overrides it.
     */
    public static final String BASE_URL = System.getProperty("nianlun.api", "http://localhost:8808/");

    /**
     * These are built once, at class load, from BASE_URL, so a later change to the property has no
     * effect. The paths have no leading slash, so an override must end in "/".
     */
    public static final String GET_BOOK_LIST = BASE_URL + "api/book/list";
    public static final String GET_LOGIN_VERIFICATION_CODE = BASE_URL + "api/user/code";
    public static final String POST_LOGIN = BASE_URL + "api/user/login";
    public static final String GET_USER_INFO = BASE_URL + "api/user/info";
    public static final String SWITCH_BOOK = BASE_URL + "api/user/switch_book";
    public static final String POST_FEEDBACK = BASE_URL + "api/feedback";
    public static final String INDEX_GENERAL_PULL = BASE_URL + "api/general/pull";
    public static final String UPLOAD_RECORDS = BASE_URL + "api/records/upload";
    public static final String INCREASE_TIME = BASE_URL + "api/time/increase";
    public static final String SUBMIT_WORD_FAULT = BASE_URL + "api/word/fault";

    /**
     * These page addresses are derived the same way, at class load from BASE_URL.
     */
    public static final String URL_ERWEIMA = BASE_URL + "page/qr.html";
    public static final String URL_FEEDBACKTALK = BASE_URL + "page/feedback.html";
    public static final String URL_COPYRIGHT = BASE_URL + "page/copyright.html";
    public static final String URL_ABOUT = BASE_URL + "page/about.html";

    /**
     * Preference keys.
     */
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_NAME = "book_name";
    public static final String MAIN_TIME_PROGRESSBAR = "main_time_progressbar";
    /**
     * Prefix of the daily study time key; the date is appended.
     */
    public static final String MAIN_TIME_EVERYDAY = "main_time_everyday";
    public static final String INDEX_GUIDE = "index_guide";
    public static final String GENERAL_PULL_TS = "general_pull_ts";
    public static final String NOT_AUTOMATIC = "not_automatic";
    public static final String NOT_SINGLE = "not_single";

    /**
     * The running version, dotted numbers.
     */
    public static final String APP_VERSION_NAME = "1.0.0";

    /**
     * A right swipe within this many milliseconds of the card appearing counts as remembered.
     */
    public static final long REMEMBER_TIME = 3000;
}
