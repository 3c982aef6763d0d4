/*
 * Response carrying updated time_length, exp and coin as strings, plus the inherited error fields.
 */
package com.bralavia.nianlun.model;

/**
 * Description:余额model
 *
 */

public class IncreaseTimeModel extends BaseResponseModel{

    /**
     * time_length : 12486
     */

    public String time_length;
    public String exp;
    public String coin;
}
