/*
 * Version check data (version, message, is_force flag, url) with its own api_sys_error because it
 * does not extend BaseResponseModel.
 */
package com.bralavia.nianlun.model;

public class VersionModel {
    /**
     * is_force : 1
     * message : 新功能测试
     * url :
     * version : 0.3
     */

    public String version;
    public String message;
    public String is_force;
    public String url;
    public String api_sys_error;
}
