/*
 * User profile response with every value held as a string; UserManager.setUser copies these fields
 * into local storage.
 */
package com.bralavia.nianlun.model;

public class UserModel extends BaseResponseModel {


    /**
     * avatar :
     * coin : 0
     * exp : 0
     * mobile :
     * uname :
     * user_id :
     */

    public String avatar;
    public String coin;
    public String exp;
    public String mobile;
    public String uname;
    public String user_id;
    public String today_length;
}
