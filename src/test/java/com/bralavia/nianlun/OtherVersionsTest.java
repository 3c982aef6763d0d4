/*
 * Collects Robolectric checks of several screens and one helper: paging through the guide, the
 * feedback form's length rule and its server answer, the lifecycle of this package's host
 * activity, the web page opened from settings, and the image URL suffix rule. The feedback tests
 * start the local test server through TestSupport.server() so the form's request gets an answer.
 * They then use TestSupport.waitUntil, which idles the main looper until the answer dialog shows.
 */
package com.bralavia.nianlun;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavia.nianlun.activity.BookActivity;
import com.bralavia.nianlun.activity.FeedBackActivity;
import com.bralavia.nianlun.activity.GuideActivity;
import com.bralavia.nianlun.activity.SettingActivity;
import com.bralavia.nianlun.activity.WebviewActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.utils.ImageUtil;
import com.bralavia.nianlun.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {

    @Test
    public void guidePagesThroughToBookChooser() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Only building the guide is expected to set the finish flag, before any page is turned.
        assertTrue(PreferenceUtil.getPreference(guide).getBoolean(GuideActivity.GUIDE_FINISH));
        ViewPager pager = guide.findViewById(R.id.activity_guide_viewpager);
        TextView next = guide.findViewById(R.id.activity_guide_next);
        View skip = guide.findViewById(R.id.activity_guide_skip);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // The skip view is visible only on the first page and turns invisible from the second page
        // on.
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("选择单词书", next.getText().toString());
        // On the last page the button shows its final label, and nothing has been started yet.
        // Only the third click leaves the guide, starting the book chooser and finishing.
        assertNull(shadowOf(guide).getNextStartedActivity());

        next.performClick();
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    /**
     * Starts the server once per run before the form exists, so each submit in these tests has
     * something answering at the base URL's port.
     */
    private FeedBackActivity feedback() throws Exception {
        TestSupport.server();
        return Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n NUL characters, each replaced by c. For example, repeat('a', 3)
        // gives "aaa", and n of 0 gives an empty string.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void feedbackPostsAndClosesOnConfirm() throws Exception {
        FeedBackActivity form = feedback();
        TextView submit = form.findViewById(R.id.activity_feedback_submit);
        // Submit stays disabled while the content is empty and turns on once text is entered.
        assertFalse(submit.isEnabled());
        EditText content = form.findViewById(R.id.activity_feedback_content);
        content.setText("The word cards are great");
        ((EditText) form.findViewById(R.id.activity_feedback_contact)).setText("wx123");
        assertTrue(submit.isEnabled());
        // "The word cards are great" is 24 characters, so the tip reads the current length over
        // the 200 limit.
        assertEquals("24/200", ((TextView) form.findViewById(R.id.activity_feedback_content_tip)).getText().toString());

        submit.performClick();
        // The dialog appears only after the HTTP round trip. Its text is the ok message the
        // server's feedback api returns.
        TestSupport.waitUntil("feedback answer", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("感谢您的反馈！", ((TextView) dialog.findViewById(R.id.view_dialog_tip_contentView)).getText().toString());
        // The form stays open until the dialog is confirmed.
        assertFalse(form.isFinishing());
        dialog.findViewById(R.id.view_dialog_confirm_textView).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void feedbackLengthRule() throws Exception {
        FeedBackActivity form = feedback();
        EditText content = form.findViewById(R.id.activity_feedback_content);
        TextView submit = form.findViewById(R.id.activity_feedback_submit);

        // 9 characters once trimmed: too short, nothing is sent
        content.setText("   123456789   ");
        submit.performClick();
        assertEquals("请输入10字以上的内容进行反馈吧~", ShadowToast.getTextOfLatestToast());
        // 201 characters is one over the maximum and gets its own toast.
        content.setText(repeat('a', 201));
        submit.performClick();
        assertEquals("反馈内容最多可输入200个字~", ShadowToast.getTextOfLatestToast());
        // After 300 ms with no dialog, neither rejected input reached the server.
        TestSupport.pass(300);
        assertNull(ShadowDialog.getLatestDialog());

        // Clearing the toast record means a null latest toast below proves the next submit raised
        // none.
        ShadowToast.reset();
        // 202 characters raw but 200 once trimmed are accepted, so the upper bound is checked
        // after trimming, like the lower bound.
        content.setText(" " + repeat('b', 200) + " ");
        submit.performClick();
        TestSupport.waitUntil("feedback answer", () -> ShadowDialog.getLatestDialog() != null);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Resetting makes the next wait need a new dialog rather than the one from the previous
        // submit.
        ShadowDialog.reset();
        // Exactly 10 characters is accepted, so the lower bound is inclusive.
        content.setText("1234567890");
        submit.performClick();
        TestSupport.waitUntil("feedback answer", () -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void flutterHostStarts() {
        // MainActivity here is the class in this test's own package, since no import names
        // another.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(c.get().isFinishing());
        // A non-null resolve means the activity is declared in the manifest.
        assertNotNull(c.get().getPackageManager().resolveActivity(new Intent(c.get(), MainActivity.class), 0));
        // Driving it through pause, stop and destroy makes teardown run inside the test.
        c.pause().stop().destroy();
    }

    @Test
    public void webPageFromSettingsShowsTitleAndUrl() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.activity_setting_about).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();

        // Building the page from the intent settings started means the title and URL come from the
        // extras settings put on it.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("关于年轮单词", ((TextView) page.findViewById(R.id.title_bar_title)).getText().toString());
        WebView web = page.findViewById(R.id.activity_webview_webview);
        assertEquals(Constans.URL_ABOUT, shadowOf(web).getLastLoadedUrl());
        // The title bar's left view finishes the page.
        page.findViewById(R.id.title_bar_left).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void imageUrlSuffixes() {
        String p = "http://x/a";
        // Width 30 and height 40 show up as "30w" and "40h" in the suffix. jpg and jpeg keep their
        // own extension after it, while gif gets ".png".
        assertEquals(p + ".jpg@1e_30w_40h_1c_0i_1o_60Q_1x.jpg", ImageUtil.handleImageUrl(p + ".jpg", 30, 40));
        assertEquals(p + ".jpeg@1e_30w_40h_1c_0i_1o_60Q_1x.jpeg", ImageUtil.handleImageUrl(p + ".jpeg", 30, 40));
        assertEquals(p + ".gif@1e_30w_40h_1c_0i_1o_60Q_1x.png", ImageUtil.handleImageUrl(p + ".gif", 30, 40));
        // A width or height of 0 returns the URL unchanged.
        assertEquals(p + ".jpg", ImageUtil.handleImageUrl(p + ".jpg", 0, 40));
        assertEquals(p + ".jpg", ImageUtil.handleImageUrl(p + ".jpg", 30, 0));
        assertNull(ImageUtil.handleImageUrl(null, 30, 40));
    }
}
