/*
 * Exercises mobile sign-in against the local test server. The user enters a mobile on
 * LoginActivity and types the code into VerificationCodeActivity's four-box input. The tests also
 * cover the resend countdown and the human check on RandomCodeActivity that the third code request
 * brings up. Codes are read back from the server with lastCode, since no SMS arrives. rules checks
 * UserManager, AntiRobotUtil, the login field's length limit and the random code screen directly.
 * pressNext keeps one LoginActivity per test in a field, so repeated calls type into the same
 * screen.
 */
package com.bralavia.nianlun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavia.nianlun.activity.LoginActivity;
import com.bralavia.nianlun.activity.RandomCodeActivity;
import com.bralavia.nianlun.activity.VerificationCodeActivity;
import com.bralavia.nianlun.model.UserModel;
import com.bralavia.nianlun.utils.AntiRobotUtil;
import com.bralavia.nianlun.utils.UserManager;
import com.bralavia.nianlun.widget.VerificationCodeInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Null at the start of each test, because JUnit makes a new instance of the class for every
     * test method.
     */
    private LoginActivity login;

    /** Types the mobile into LoginActivity, presses next and returns the screen it starts. */
    private Intent pressNext(String mobile) throws Exception {
        if (login == null) {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        }
        ((EditText) login.findViewById(R.id.activity_login_mobile)).setText(mobile);
        login.findViewById(R.id.activity_login_nextButton).performClick();
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent found. getNextStartedActivity
        // removes it from the queue, so it must be captured on the poll that sees it.
        TestSupport.waitUntil("next screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    private static <T extends Activity> T start(Class<T> clz, Intent intent) {
        // Checks the target before building, so the new screen receives the extras the previous
        // screen set.
        assertEquals(clz.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clz, intent).setup().get();
    }

    private static VerificationCodeInput input(Activity a, int id) {
        return (VerificationCodeInput) a.findViewById(id);
    }

    private static void type(VerificationCodeInput input, String code) {
        // Fills the first four boxes in order, one character each. The code must have at least
        // four characters, or substring throws.
        for (int i = 0; i < 4; i++) {
            ((EditText) input.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    /**
     * Joins the hints of the four boxes. On RandomCodeActivity these hints show the code to copy.
     */
    private static String hint(VerificationCodeInput input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(((EditText) input.getChildAt(i)).getHint());
        }
        return sb.toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still on screen.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.view_dialog_tip_contentView)).getText().toString();
    }

    @Test
    public void signInWithRightCode() throws Exception {
        TestSupport.server();
        VerificationCodeActivity code = start(VerificationCodeActivity.class, pressNext("13812345678"));
        TextView countdown = (TextView) code.findViewById(R.id.activity_verification_countdown);
        // Right after the code is sent, the countdown cannot be clicked.
        assertFalse(countdown.isEnabled());
        assertEquals("13812345678", ((TextView) code.findViewById(R.id.activity_verification_code_mobile)).getText().toString());
        // The server formats codes with %04d, so leading zeros are kept: a draw of 42 gives
        // "0042".
        type(input(code, R.id.activity_verification_code_input), TestSupport.server().lastCode("13812345678"));
        TestSupport.waitUntil("sign-in", () -> code.isFinishing());
        assertTrue(UserManager.getInstance().getIsLogin());
        // The mask keeps 138 and 5678, and the name is "用户" plus the mobile from index 7, as the
        // server builds it.
        assertEquals("138****5678", UserManager.getInstance().getFormatUserMobile());
        assertEquals("用户5678", UserManager.getInstance().getUserName());
        // Success also finishes the login screen below.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongCodeThenResendAfterCountdown() throws Exception {
        TestSupport.server();
        VerificationCodeActivity code = start(VerificationCodeActivity.class, pressNext("13800000001"));
        VerificationCodeInput input = input(code, R.id.activity_verification_code_input);
        String right = TestSupport.server().lastCode("13800000001");
        // Swaps the first digit so the code always differs from the right one: "7301" becomes
        // "0301", and "0301" becomes "1301".
        type(input, right.charAt(0) == '0' ? "1" + right.substring(1) : "0" + right.substring(1));
        TestSupport.waitUntil("rejection", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("验证码错误，请重新输入", dialogText());
        // The last box is cleared after the rejection, ready for a new try.
        assertEquals("", ((EditText) input.getChildAt(3)).getText().toString());
        assertFalse(UserManager.getInstance().getIsLogin());
        assertFalse(code.isFinishing());

        TextView countdown = (TextView) code.findViewById(R.id.activity_verification_countdown);
        // After 30 s of looper time the countdown still runs. After 61 s in all it has ended. Each
        // wait before this also advances the clock by a little.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(countdown.isEnabled());
        assertTrue(countdown.getText().toString().startsWith("重新发送("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(countdown.isEnabled());
        assertEquals("重新发送", countdown.getText().toString());
        // Resending disables the button again. The toast is the ok message of the server's code
        // api.
        countdown.performClick();
        assertFalse(countdown.isEnabled());
        TestSupport.waitUntil("resent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The resend replaced the stored code for this mobile, so lastCode now returns the new
        // one.
        type(input, TestSupport.server().lastCode("13800000001"));
        TestSupport.waitUntil("sign-in", () -> UserManager.getInstance().getIsLogin());
    }

    @Test
    public void humanCheckAfterThreeRequests() throws Exception {
        TestSupport.server();
        // Two code requests for one mobile come before the third request, which uses another
        // mobile.
        pressNext("13800000002");
        pressNext("13800000002");
        // The third request of the day sends no code but asks for the human check first.
        VerificationCodeActivity code = start(VerificationCodeActivity.class, pressNext("13800000003"));
        // After 300 ms with no stored code for this mobile, no code request for it reached the
        // server.
        TestSupport.pass(300);
        assertNull(TestSupport.server().lastCode("13800000003"));
        // The check screen was started for a result, so its intent is read from the for-result
        // queue.
        Intent check = shadowOf(code).getNextStartedActivityForResult().intent;
        RandomCodeActivity random = start(RandomCodeActivity.class, check);
        // Typing the hints copies the code the check shows.
        type(input(random, R.id.activity_randomcode_input), hint(input(random, R.id.activity_randomcode_input)));
        assertTrue(random.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(random).getResultCode());
        // Robolectric does not pass results between separately built activities, so the OK result
        // is handed to the code screen by hand.
        shadowOf(code).receiveResult(check, Activity.RESULT_OK, null);
        // Passing the check lets the held code request go out.
        TestSupport.waitUntil("code sent", () -> TestSupport.server().lastCode("13800000003") != null);
        assertFalse(((TextView) code.findViewById(R.id.activity_verification_countdown)).isEnabled());
    }

    @Test
    public void rules() throws Exception {
        // UserManager: login state and the masked mobile.
        UserManager um = UserManager.getInstance();
        // Expects no signed-in user at the start, with "0" as the user id.
        assertFalse(um.getIsLogin());
        assertEquals("0", um.getUserId());
        UserModel m = new UserModel();
        m.mobile = "123456";
        // A user without a user_id does not count as signed in.
        um.setUser(m);
        assertFalse(um.getIsLogin());
        // The expected masks fit the first three characters, then ****, then everything from index
        // 7. 1234567 gives 123****, and 13812345678 gives 138****5678, while six characters give
        // an empty string.
        assertEquals("", um.getFormatUserMobile());
        m.user_id = "7";
        m.mobile = "1234567";
        um.setUser(m);
        assertTrue(um.getIsLogin());
        assertEquals("123****", um.getFormatUserMobile());
        m.user_id = "";
        // An empty user_id leaves the earlier id "7" in place.
        um.setUser(m);
        assertEquals("7", um.getUserId());

        // AntiRobotUtil: the third request of a day turns the check on; a new day starts again.
        AntiRobotUtil.addAntiRobotRecord();
        AntiRobotUtil.addAntiRobotRecord();
        assertFalse(AntiRobotUtil.getIsAntiRobot());
        AntiRobotUtil.addAntiRobotRecord();
        assertTrue(AntiRobotUtil.getIsAntiRobot());
        // An old sendDate in the sendSmsRecord preferences stands for a past day.
        RuntimeEnvironment.getApplication().getSharedPreferences("sendSmsRecord", Context.MODE_PRIVATE)
                .edit().putString("sendDate", "2000-01-01").commit();
        // The check stays on until the next record is added.
        assertTrue(AntiRobotUtil.getIsAntiRobot());
        AntiRobotUtil.addAntiRobotRecord();
        // A record on a new day starts the count again, so the check turns off.
        assertFalse(AntiRobotUtil.getIsAntiRobot());

        // LoginActivity: next only at 11 characters; the field takes no more.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = (EditText) a.findViewById(R.id.activity_login_mobile);
        TextView next = (TextView) a.findViewById(R.id.activity_login_nextButton);
        assertFalse(next.isEnabled());
        // Ten digits keep next disabled.
        mobile.setText("1381234567");
        assertFalse(next.isEnabled());
        // Twelve digits are cut to eleven, which shows the field's length limit, and next turns
        // on.
        mobile.setText("138123456789");
        assertEquals(11, mobile.length());
        assertTrue(next.isEnabled());
        // Going back under eleven disables next again.
        mobile.setText("1381234567");
        assertFalse(next.isEnabled());

        // RandomCodeActivity: a wrong code shows a tip and gives a new code.
        RandomCodeActivity r = Robolectric.buildActivity(RandomCodeActivity.class).setup().get();
        VerificationCodeInput input = input(r, R.id.activity_randomcode_input);
        String first = hint(input);
        assertEquals(4, first.length());
        String now = first;
        // Tries up to three wrong codes while the shown code stays the same. Each try waits 450 ms
        // for the tip dialog, expects the first box cleared, and reads the code shown now.
        for (int i = 0; i < 3 && now.equals(first); i++) {
            type(input, now.charAt(0) == '0' ? "1" + now.substring(1) : "0" + now.substring(1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
            assertEquals("输入的随机码有误，请重新输入", dialogText());
            assertEquals("", ((EditText) input.getChildAt(0)).getText().toString());
            now = hint(input);
        }
        // A new code must have appeared within three wrong tries.
        assertNotEquals(first, now);
        assertFalse(r.isFinishing());
        // The tip dialog is confirmed before the right code is typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_dialog_confirm_textView).performClick();
        type(input, now);
        assertTrue(r.isFinishing());
    }
}
