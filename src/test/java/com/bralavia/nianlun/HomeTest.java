/*
 * Robolectric tests for the home screen (MainActivity). Each test seeds one word book into the
 * database and preferences, starts the activity, then checks the views, dialogs and started
 * activities against the seeded numbers. Stub data files read by the app are overwritten inside a
 * test and copied back from stubs/data in a finally block, so later tests see the defaults again.
 * Every activity built through home() is kept in one list and torn down after each test.
 */
package com.bralavia.nianlun;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavia.nianlun.activity.BookActivity;
import com.bralavia.nianlun.activity.CardActivity;
import com.bralavia.nianlun.activity.LoginActivity;
import com.bralavia.nianlun.activity.MainActivity;
import com.bralavia.nianlun.activity.SettingActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.db.RecordRound;
import com.bralavia.nianlun.db.RecordWord;
import com.bralavia.nianlun.db.ResourceWord;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.UserManager;
import com.bralavia.nianlun.widget.AnnualRingView;
import com.bralavia.nianlun.widget.RoundProgressBar;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Book id shared by every seeded row, preference and mirror table name in these tests.
     */
    private static final String BOOK = "cet4";
    /**
     * Controllers created during a test, so destroy() can run each one through its remaining
     * lifecycle.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void destroy() {
        for (ActivityController<MainActivity> c : controllers) {
            // Pausing, stopping and destroying each activity keeps one test's activities from
            // running on into the next.
            c.pause().stop().destroy();
        }
    }

    private static PreferenceUtil prefs() {
        return PreferenceUtil.getPreference(RuntimeEnvironment.getApplication());
    }

    /** The state the importer (BottomProgressView) leaves: n untouched words, round 1, the mirror. */
    private static RecordRound seedBook(int n) {
        // Seq is stored as the text "1".."n", which handle() later casts back to an integer.
        for (int i = 1; i <= n; i++) {
            new ResourceWord(BOOK, "w" + i, "" + i, "word" + i, "{}", "/p/", "{}", 0).save();
        }
        // A round numbered 1 whose total is n.
        RecordRound round = new RecordRound(BOOK, 1, 0, n);
        round.save();
        prefs().put(Constans.BOOK_ID, BOOK);
        prefs().put(Constans.BOOK_NAME, "四级核心词");
        // An empty filter copies every row of the book into the mirror table.
        mirror("");
        return round;
    }

    private static void mirror(String where) {
        // The table name is quoted because it is built from the book id; `where` is appended after
        // the bound book_id test, so it must begin with a connective such as "and".
        String db = "\"resource_word_mirror_" + BOOK + "\"";
        SugarRecord.executeQuery("drop table if exists " + db);
        SugarRecord.executeQuery("create table " + db + " as select * from resource_word where book_id= ? " + where, BOOK);
    }

    private static void handle(int from, int to, int state) {
        // Seq is cast to an integer so the range compares numbers; as text, "10" would fall
        // between "1" and "2".
        SugarRecord.executeQuery("update resource_word set is_handled = " + state
                + " where book_id = ? and cast(seq as integer) between " + from + " and " + to, BOOK);
    }

    private MainActivity home() {
        // setup() runs create, start and resume, so the activity is live when this returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        return c.get();
    }

    private static void pulled() throws Exception {
        // The pull counts as done once GENERAL_PULL_TS is set, so a test must clear it first if
        // the activity should pull again.
        TestSupport.waitUntil("pull", () -> prefs().getString(Constans.GENERAL_PULL_TS) != null);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog shown(String what, int viewId) throws Exception {
        // A dialog counts only if it is the latest one, is showing and contains viewId; this keeps
        // an older dialog from matching.
        TestSupport.waitUntil(what, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String started(MainActivity a) {
        // Each call takes the next recorded intent off the queue, so consecutive calls see intents
        // in the order they were started; null means no activity was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void dayKeyTime(long ms) {
        // The key joins year, month and day with no padding; Calendar.MONTH is zero-based, hence
        // the +1.
        Calendar now = Calendar.getInstance();
        prefs().put(Constans.MAIN_TIME_EVERYDAY + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1)
                + now.get(Calendar.DATE), ms);
    }

    private static void write(String name, String json) throws Exception {
        Files.write(TestSupport.dataFile(name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void restore(String... names) throws Exception {
        for (String n : names) {
            Files.copy(new File("stubs/data", n).toPath(), TestSupport.dataFile(n).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String post(String api, String form) throws Exception {
        // setDoOutput makes this a POST of the form body, sent to the app's own BASE_URL.
        HttpURLConnection c = (HttpURLConnection) new URL(Constans.BASE_URL + "api/" + api).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // response body.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void showsProgressCountsAndStudyTime() throws Exception {
        RecordRound round = seedBook(10);
        // Words 1 to 3 are handled and the farthest index is 4, so the expected counts are: ring
        // 4/10 = 40, unreviewed 10 - 4 = 6, unlearned 10 - 3 = 7, learned 3, and 20 minutes shows
        // as "20'".
        handle(1, 3, 1);
        round.farthest_index = 4;
        round.save();
        dayKeyTime(20 * 60 * 1000);
        MainActivity a = home();
        RoundProgressBar ring = a.findViewById(R.id.activity_main_ring_bar);
        TestSupport.waitUntil("ring", () -> ring.getProgress() == 40);
        // Round 1 is still in progress, so no completed rings are drawn.
        assertEquals(0, ((AnnualRingView) a.findViewById(R.id.activity_main_round_bar)).getRoundNum());
        assertEquals("1", text(a, R.id.activity_main_round_num));
        assertEquals("6", text(a, R.id.activity_main_unreview));
        assertEquals("7", text(a, R.id.activity_main_unLearn));
        assertEquals("3", text(a, R.id.activity_main_geted));
        assertEquals("20'", text(a, R.id.activity_main_time_current));
        assertEquals("四级核心词", text(a, R.id.title_bar_title));
        assertEquals("继续", text(a, R.id.activity_main_study));
    }

    @Test
    public void startOpensCards() {
        seedBook(5);
        MainActivity a = home();
        // With nothing studied yet, the button shows the start label, not the continue label.
        assertEquals("开始", text(a, R.id.activity_main_study));
        a.findViewById(R.id.activity_main_study).performClick();
        assertEquals(CardActivity.class.getName(), started(a));
    }

    @Test
    public void finishedRoundAsksModeAndStartsNextRound() throws Exception {
        RecordRound round = seedBook(10);
        // Words 1–6 are handled and 7–10 are not, and the round is finished (end_ts set, farthest
        // index equals the total).
        handle(1, 6, 1);
        handle(7, 10, 0);
        round.farthest_index = 10;
        round.end_ts = "1700000000";
        round.save();
        MainActivity a = home();
        pulled();
        View study = a.findViewById(R.id.activity_main_study);

        // Choosing "all" creates round 2 in mode 0 over all 10 words and rebuilds the mirror with
        // all of them.
        study.performClick();
        shown("mode", R.id.view_reviewmode_selection_select_all_layout)
                .findViewById(R.id.view_reviewmode_selection_select_all_layout).performClick();
        RecordRound next = RecordRound.find(RecordRound.class, "round_num = 2").get(0);
        assertEquals(0, next.review_mode);
        assertEquals(10, next.total_num);
        assertEquals(10, ResourceWord.findWithQuery(ResourceWord.class, "select * from resource_word_mirror_cet4").size());
        assertEquals(CardActivity.class.getName(), started(a));

        // Removing round 2 leaves round 1 finished again, so the next click shows the mode dialog
        // once more.
        SugarRecord.deleteAll(RecordRound.class, "round_num = 2");
        study.performClick();
        shown("mode", R.id.view_reviewmode_selection_select_unlearn_layout)
                .findViewById(R.id.view_reviewmode_selection_select_unlearn_layout).performClick();
        // Choosing "unlearned" gives mode 1 with only the four unhandled words, in seq order
        // starting at w7.
        next = RecordRound.find(RecordRound.class, "round_num = 2").get(0);
        assertEquals(1, next.review_mode);
        assertEquals(4, next.total_num);
        List<ResourceWord> mirror = ResourceWord.findWithQuery(ResourceWord.class, "select * from resource_word_mirror_cet4");
        assertEquals(4, mirror.size());
        assertEquals("w7", mirror.get(0).word_id);
        assertEquals(CardActivity.class.getName(), started(a));

        // nothing left unlearned: a tip, no round
        SugarRecord.deleteAll(RecordRound.class, "round_num = 2");
        handle(1, 10, 1);
        // Pause and resume make the activity reread the book now that every word is handled.
        controllers.get(0).pause().resume();
        study.performClick();
        shown("mode", R.id.view_reviewmode_selection_select_unlearn_layout)
                .findViewById(R.id.view_reviewmode_selection_select_unlearn_layout).performClick();
        Dialog tip = shown("tip", R.id.view_dialog_tip_contentView);
        assertEquals("恭喜你，你已经掌握了所有单词",
                ((TextView) tip.findViewById(R.id.view_dialog_tip_contentView)).getText().toString());
        assertEquals(0, RecordRound.count(RecordRound.class, "round_num = 2", null));
        assertNull(started(a));
    }

    @Test
    public void noticeShowsInDialogThenGuide() throws Exception {
        seedBook(3);
        MainActivity a = home();
        Dialog d = shown("notice", R.id.view_notice_viewpager);
        View guide = a.findViewById(R.id.activity_main_guideview);
        // The guide stays hidden while the notice dialog is open and appears only after it is
        // dismissed.
        assertEquals(View.GONE, guide.getVisibility());
        d.dismiss();
        TestSupport.waitUntil("guide", () -> guide.getVisibility() == View.VISIBLE);
    }

    @Test
    public void correctionsNewerThanLastPullAreApplied() throws Exception {
        seedBook(4);
        // The last pull is at ts 1000, so only the w2 correction (ts 2000) is newer; w3 (ts 900)
        // must be ignored.
        prefs().put(Constans.GENERAL_PULL_TS, "1000");
        try {
            write("corrections.json", "[{\"id\":\"w2\",\"ts\":2000,\"seq\":\"2\",\"word\":\"fixed\",\"trans\":\"{}\",\"pron\":\"/f/\",\"examples\":\"{}\",\"sound\":\"\"},"
                    + "{\"id\":\"w3\",\"ts\":900,\"seq\":\"3\",\"word\":\"stale\",\"trans\":\"{}\",\"pron\":\"/s/\",\"examples\":\"{}\",\"sound\":\"\"}]");
            home();
            // The pull is done when the stored timestamp moves off "1000".
            TestSupport.waitUntil("pull", () -> !"1000".equals(prefs().getString(Constans.GENERAL_PULL_TS)));
        } finally {
            restore("corrections.json");
        }
        List<ResourceWord> words = ResourceWord.find(ResourceWord.class, "book_id = ?", new String[]{BOOK}, null, "seq", null);
        assertEquals("word1", words.get(0).word);
        assertEquals("fixed", words.get(1).word);
        assertEquals("/f/", words.get(1).pron);
        assertEquals("word3", words.get(2).word);
        assertEquals(4, words.size());
        // The correction reaches the mirror table as well as resource_word.
        List<ResourceWord> mirror = ResourceWord.findWithQuery(ResourceWord.class,
                "select * from resource_word_mirror_cet4 where word_id = 'w2'");
        assertEquals("fixed", mirror.get(0).word);
    }

    @Test
    public void newerVersionOffersUpdateAndRejectsForeignApk() throws Exception {
        seedBook(3);
        Dialog d;
        try {
            // Empty notices keep the notice dialog away, so the update dialog is the latest one.
            write("notices.json", "[]");
            // The offered version is 1.0.1, but the download url names an apk for 1.0.0.
            write("version.json", "{\"version\":\"1.0.1\",\"message\":\"新版\",\"is_force\":\"0\",\"url\":\"update/nianlun-1.0.0.apk\"}");
            MainActivity a = home();
            d = shown("update", R.id.view_update_contentView);
            assertEquals(View.GONE, a.findViewById(R.id.activity_main_guideview).getVisibility());
            assertEquals(View.VISIBLE, d.findViewById(R.id.view_dialog_cancle_textView).getVisibility());
            d.findViewById(R.id.view_dialog_confirm_textView).performClick();
            // Confirming the download must end with the failure toast, the dialog closed, nothing
            // started and no apk file on external storage.
            TestSupport.waitUntil("rejected", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(d.isShowing());
            assertNull(started(a));
            assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "nianlunapp.apk").exists());
        } finally {
            restore("notices.json", "version.json");
        }
    }

    @Test
    public void guideShowsOnce() throws Exception {
        seedBook(3);
        try {
            write("notices.json", "[]");
            MainActivity a = home();
            View guide = a.findViewById(R.id.activity_main_guideview);
            TestSupport.waitUntil("guide", () -> guide.getVisibility() == View.VISIBLE);
            guide.performClick();
            assertEquals(View.GONE, guide.getVisibility());
            // The cast picks the String overload of put; clearing the timestamp makes pulled()
            // wait for the second activity's own pull.
            prefs().put(Constans.GENERAL_PULL_TS, (String) null);
            MainActivity b = home();
            pulled();
            assertEquals(View.GONE, b.findViewById(R.id.activity_main_guideview).getVisibility());
        } finally {
            restore("notices.json");
        }
    }

    @Test
    public void uploadsUnsentRecordsWhenSignedIn() throws Exception {
        seedBook(3);
        new RecordWord(BOOK, "w1", 1, "1200", 1, 1, 0).save();
        // Both records start not uploaded, and they stay so while no user is signed in.
        new RecordWord(BOOK, "w2", 1, "4000", 0, 0, 0).save();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        pulled();
        assertEquals(2, RecordWord.count(RecordWord.class, "is_uploaded = 0", null));

        String mobile = "13900001111";
        // Requesting a code, then logging in with the code the server last issued for that number,
        // gives a response with a numeric user_id.
        post("user/code", "mobile=" + mobile);
        String login = post("user/login", "mobile=" + mobile + "&code=" + TestSupport.server().lastCode(mobile));
        Matcher m = Pattern.compile("\"user_id\":\"(\\d+)\"").matcher(login);
        assertTrue(login, m.find());
        UserManager.getInstance().setUserId(m.group(1));
        // Resuming with a user id set must upload both word records and the one round.
        c.pause().resume();
        TestSupport.waitUntil("upload", () -> RecordWord.count(RecordWord.class, "is_uploaded = 1", null) == 2
                && RecordRound.count(RecordRound.class, "is_uploaded = 1", null) == 1);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.activity_main_login_coin).getVisibility());
    }

    @Test
    public void loginAndSettingButtons() {
        seedBook(3);
        MainActivity a = home();
        a.findViewById(R.id.activity_main_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(a));
        a.findViewById(R.id.title_bar_right).performClick();
        assertEquals(SettingActivity.class.getName(), started(a));
    }

    @Test
    public void firstBackPressOnlyWarns() {
        seedBook(3);
        MainActivity a = home();
        // whichever clock the app reads, it is past the 2000 ms window since 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void versionCompareAndNumberFormat() throws Exception {
        // The method is private, so it is reached by reflection on an activity that was built but
        // not set up.
        Method cmp = MainActivity.class.getDeclaredMethod("versionCompare", String.class, String.class);
        cmp.setAccessible(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        // Results: 1 when the first is newer, 0 when equal, 2 when older. Parts compare as numbers
        // (10 > 9), and only as far as the shorter version reaches ("1.2" vs "1.2.1" gives 0).
        assertEquals(1, cmp.invoke(a, "1.0.1", "1.0.0"));
        assertEquals(0, cmp.invoke(a, "1.0.0", "1.0.0"));
        assertEquals(2, cmp.invoke(a, "0.9.9", "1.0.0"));
        assertEquals(1, cmp.invoke(a, "1.10", "1.9"));
        assertEquals(0, cmp.invoke(a, "1.2", "1.2.1"));
        assertEquals("12,345", MainActivity.formatNumber(12345));
    }

    @Test
    public void ignoredAndForcedUpdates() throws Exception {
        seedBook(3);
        try {
            write("notices.json", "[]");
            write("version.json", "{\"version\":\"1.0.1\",\"message\":\"新版\",\"is_force\":\"0\",\"url\":\"\"}");
            home();
            Dialog d = shown("update", R.id.view_update_contentView);
            // Cancelling stores "appversion1.0.1" = true, which suppresses this version next time.
            d.findViewById(R.id.view_dialog_cancle_textView).performClick();
            assertFalse(d.isShowing());
            assertTrue(prefs().getBoolean("appversion1.0.1"));
            MainActivity b = home();
            View guide = b.findViewById(R.id.activity_main_guideview);
            TestSupport.waitUntil("pull", () -> guide.getVisibility() == View.VISIBLE);
            // The second activity shows the guide instead, and no new dialog has appeared since d.
            assertTrue(d == ShadowDialog.getLatestDialog());

            // A forced update ignores any earlier dismissal: it hides cancel and cannot be
            // cancelled.
            write("version.json", "{\"version\":\"1.0.2\",\"message\":\"必须升级\",\"is_force\":\"1\",\"url\":\"\"}");
            home();
            d = shown("forced", R.id.view_update_contentView);
            assertEquals(View.GONE, d.findViewById(R.id.view_dialog_cancle_textView).getVisibility());
            assertFalse(shadowOf(d).isCancelable());
        } finally {
            restore("notices.json", "version.json");
        }
    }

    @Test
    public void ringCountRules() throws Exception {
        RecordRound r3 = seedBook(10);
        // Round 3 at 5 of 10 gives 2 completed rings and 50 progress.
        r3.round_num = 3;
        r3.farthest_index = 5;
        r3.save();
        MainActivity a = home();
        AnnualRingView rings = a.findViewById(R.id.activity_main_round_bar);
        RoundProgressBar ring = a.findViewById(R.id.activity_main_ring_bar);
        assertEquals(2, rings.getRoundNum());
        assertEquals(50, ring.getProgress());

        // A finished round 4 (end_ts set, at the end) counts as complete: 4 rings and 0 progress.
        RecordRound r4 = new RecordRound(BOOK, 4, 0, 10);
        r4.farthest_index = 10;
        r4.end_ts = "1700000000";
        r4.save();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        rings = c.get().findViewById(R.id.activity_main_round_bar);
        assertEquals(4, rings.getRoundNum());
        assertEquals(0, ((RoundProgressBar) c.get().findViewById(R.id.activity_main_ring_bar)).getProgress());

        // another book chosen while away: a reached end counts only with end_ts
        RecordRound k = new RecordRound("kaoyan", 2, 0, 8);
        k.farthest_index = 8;
        k.save();
        c.pause();
        prefs().put(Constans.BOOK_ID, "kaoyan");
        c.resume();
        assertEquals(1, rings.getRoundNum());
        assertEquals("2", text(c.get(), R.id.activity_main_round_num));

        // no book at all: back to the chooser
        prefs().put(Constans.BOOK_ID, "");
        c.pause().resume();
        assertEquals(BookActivity.class.getName(), started(c.get()));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void studyTimeLabelAndEstimate() throws Exception {
        RecordRound round = seedBook(10);
        round.farthest_index = 1;
        round.round_time = 30000L;
        round.save();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        MainActivity a = c.get();
        // With no word records yet, no estimate is shown.
        assertEquals("", text(a, R.id.activity_main_unreview_time));

        new RecordWord(BOOK, "w1", 1, "3000", 1, 1, 0).save();
        // Each round_time is paired with the label expected after resume: hours, a 99+ cap,
        // minutes, seconds, and no figure at all for the smallest value.
        long[] times = {720000L, 36000000L, 30000L, 500L, 50L};
        String[] shown = {"预计3小时完成", "预计99+完成", "预计6分钟完成", "预计6秒完成", "预计完成"};
        for (int i = 0; i < times.length; i++) {
            round.round_time = times[i];
            round.save();
            c.pause().resume();
            assertEquals(shown[i], text(a, R.id.activity_main_unreview_time));
        }

        TextView time = a.findViewById(R.id.activity_main_time_current);
        // 30 minutes shows as "30'" with layout weight 2000, and the time bar reaches 1800 (30 ×
        // 60), which is also stored in preferences.
        dayKeyTime(30 * 60 * 1000);
        c.pause().resume();
        assertEquals("30'", time.getText().toString());
        assertEquals(2000f, ((LinearLayout.LayoutParams) time.getLayoutParams()).weight, 0f);
        TestSupport.waitUntil("time bar", () -> ((android.widget.ProgressBar) a.findViewById(R.id.activity_main_time_progress_bar)).getProgress() == 1800);
        assertEquals(1800, prefs().getInteger(Constans.MAIN_TIME_PROGRESSBAR));
        // At 10 minutes the label is left empty.
        dayKeyTime(10 * 60 * 1000);
        c.pause().resume();
        assertEquals("", time.getText().toString());
    }
}
