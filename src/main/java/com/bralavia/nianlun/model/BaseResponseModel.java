/*
 * Common error fields for server responses; UserModel and IncreaseTimeModel extend it.
 */
package com.bralavia.nianlun.model;

public class BaseResponseModel {

    public String api_sys_error;
    public String msg;
    public int e;
}
