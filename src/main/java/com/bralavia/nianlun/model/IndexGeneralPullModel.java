/*
 * Home-page pull response whose fields are named after the JSON keys in the sample below: status
 * e, timestamp ts, version data, notices and word corrections. It carries its own api_sys_error
 * because it does not extend BaseResponseModel.
 */
package com.bralavia.nianlun.model;

import java.util.List;

/**
 * Description:首页数据model
 *
 */

public class IndexGeneralPullModel {
    public String api_sys_error;
    /**
     * e : 0
     * notice : [{"body":"","image":"","title":"欢迎使用年轮单词","type":"news","url":""}]
     * ts : 1540564591
     * version : {"is_force":1,"message":"新功能测试","url":"","version":"0.3"}
     * word_correct : []
     */

    public String e;
    public String ts;
    public VersionModel version;
    public List<NoticeModel> notice;
    public List<WordModel> word_correct;
}
