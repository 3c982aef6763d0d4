package com.bralavia.nianlun.base;

import com.bralavia.nianlun.utils.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The form parameters of a request. getUrlParams adds the signed-in user's id as user_id.
 */
public class UrlParams {

    private final Map<String, String> params = new HashMap<>();

    public void add(String key, String value) {
        // A repeated key keeps only its last value.
        params.put(key, value);
    }

    /**
     * The added parameters, plus user_id when a user is signed in.
     */
    public Map<String, String> getUrlParams() {
        if (UserManager.getInstance().getIsLogin()) {
            // The id is written into the same map on each call. It therefore overrides a user_id
            // added by hand, and the map returned is the live one.
            params.put("user_id", UserManager.getInstance().getUserId());
        }
        return params;
    }
}
