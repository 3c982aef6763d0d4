/*
 * Checks the settings screen signed out and signed in: the texts shown, where each row leads, and
 * that a signed-in screen replaces locally stored user values with the server's. The helpers read
 * a TextView, click a row and check the class of the activity it started. For web rows they also
 * check the url and title extras.
 */
package com.bralavia.nianlun;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bralavia.nianlun.activity.BookActivity;
import com.bralavia.nianlun.activity.LoginActivity;
import com.bralavia.nianlun.activity.SettingActivity;
import com.bralavia.nianlun.activity.WebviewActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.model.UserModel;
import com.bralavia.nianlun.utils.UserManager;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the screen it starts. */
    private static Intent click(SettingActivity a, int id, Class<?> expected) {
        a.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // only what the latest click started. If the click starts nothing, the next line fails
        // with a NullPointerException rather than an assertion message.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void page(SettingActivity a, int id, String url, String title) {
        Intent next = click(a, id, WebviewActivity.class);
        assertEquals(url, next.getStringExtra("url"));
        assertEquals(title, next.getStringExtra("title"));
    }

    @Test
    public void signedOut() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("请点击登录", text(a, R.id.activity_setting_nameTextView));
        assertEquals("登录领积分", text(a, R.id.activity_setting_mobileTextView));
        assertEquals("--", text(a, R.id.activity_setting_coinTextView));
        // The erweima row is hidden while signed out and shown once signed in.
        assertEquals(View.GONE, a.findViewById(R.id.activity_setting_erweima).getVisibility());
        // This expectation is tied to the version string the app reports.
        assertEquals("版本号：1.0.0", text(a, R.id.activity_setting_version));
        click(a, R.id.activity_setting_login, LoginActivity.class);
        click(a, R.id.activity_setting_selectDict, BookActivity.class);
        page(a, R.id.activity_setting_feedback, Constans.URL_FEEDBACKTALK, "意见反馈");
        page(a, R.id.activity_setting_copyright, Constans.URL_COPYRIGHT, "版权信息");
    }

    @Test
    public void signedInRefreshesFromServer() throws Exception {
        final String mobile = "13912345678";
        // The server must be up before the code request below is posted.
        TestSupport.server();
        // Signs in at the stand-in and stores the user as VerificationCodeActivity does.
        UrlParams code = new UrlParams();
        code.add("mobile", mobile);
        // A one-element array lets the anonymous handler set a flag that the wait's lambda can
        // read, since both need effectively final locals.
        final boolean[] sent = new boolean[1];
        HttpResponse.get().post(Constans.GET_LOGIN_VERIFICATION_CODE, code.getUrlParams(), new GsonResponseHandler<BaseResponseModel>() {
            public void onSuccess(int statusCode, BaseResponseModel response) {
                sent[0] = true;
            }

            public void onFailure(int statusCode, String error_msg) {
            }
        });
        TestSupport.waitUntil("code", () -> sent[0]);
        UrlParams login = new UrlParams();
        login.add("mobile", mobile);
        // lastCode returns the four-digit code the server stored for this mobile when it answered
        // the code request.
        login.add("code", TestSupport.server().lastCode(mobile));
        HttpResponse.get().post(Constans.POST_LOGIN, login.getUrlParams(), new GsonResponseHandler<UserModel>() {
            public void onSuccess(int statusCode, UserModel response) {
                UserManager.getInstance().setUser(response);
            }

            public void onFailure(int statusCode, String error_msg) {
            }
        });
        TestSupport.waitUntil("sign-in", () -> UserManager.getInstance().getIsLogin());
        // Stale local values make the assertions below prove that the screen overwrote them with
        // the server's answer.
        UserManager.getInstance().setUserName("stale");
        UserManager.getInstance().setUserCoin("99");

        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The server names a new user "用户" plus the mobile from index 7, so 13912345678 gives
        // 用户5678, with coin and exp "0".
        TestSupport.waitUntil("refresh", () -> "用户5678".equals(text(a, R.id.activity_setting_nameTextView)));
        // The mask keeps the first three and last four digits.
        assertEquals("手机：139****5678", text(a, R.id.activity_setting_mobileTextView));
        assertEquals("0", text(a, R.id.activity_setting_coinTextView));
        assertEquals("0", text(a, R.id.activity_setting_expTextView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_setting_erweima).getVisibility());
        Intent qr = click(a, R.id.activity_setting_erweima, WebviewActivity.class);
        assertEquals(Constans.URL_ERWEIMA, qr.getStringExtra("url"));
        a.findViewById(R.id.activity_setting_login).performClick();
        // Once signed in, the login row starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
