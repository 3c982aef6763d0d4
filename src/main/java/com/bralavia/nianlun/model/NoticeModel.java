package com.bralavia.nianlun.model;

/**
 * Description:通知内容类
 *
 */

public class NoticeModel {
    /**
     * body :
     * image :
     * title : 欢迎使用年轮单词
     * type : news
     * url :
     */

    public String body;
    public String image;
    public String title;
    public String type;
    /**
     * Any field may be an empty string, as in the sample above.
     */
    public String url;
}
