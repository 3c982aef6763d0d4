/*
 * Runs CardActivity under Robolectric on a book that chooseBook lays out as an import would, and
 * checks the card flow: what each known or missed answer writes to RecordWord,
 * ResourceWord.is_handled and RecordRound; the group, round and word-list end cards; the menu
 * toggles; the one-time tips; pronunciation; and time reported to the test server. Cards are
 * driven by clicks through press, which waits until the top card's bound views change, and by
 * synthetic touch drags in drag. All tests share the book id cet4 and the app preferences.
 */
package com.bralavia.nianlun;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bralavia.nianlun.activity.CardActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.db.RecordRound;
import com.bralavia.nianlun.db.RecordWord;
import com.bralavia.nianlun.db.ResourceWord;
import com.bralavia.nianlun.db.ResourceWordMirror;
import com.bralavia.nianlun.model.UserModel;
import com.bralavia.nianlun.model.WordModel;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.StorageUtil;
import com.bralavia.nianlun.utils.UserManager;
import com.orm.SugarRecord;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Used for the table rows, the stored book id and the mirror table's name.
     */
    private static final String BOOK = "cet4";

    /**
     * setUseRealViewAnimations is static and two tests turn it on, so it is switched off after
     * every test.
     */
    @After
    public void legacyAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One model per saved word in save order, so index i here is the word with seq i + 1.
     */
    private List<WordModel> words;

    /** What BottomProgressView's import leaves for the chosen book: n words (the cet4 pack's, repeated past 25), round 1, the mirror table. */
    private void chooseBook(int n) throws Exception {
        // Words past the pack's size reuse pack entries with id suffixed by "-i": with the 25-word
        // pack, i = 30 reuses entry 5 as id "1006-30", keeping word_id unique; ids below 25 stay
        // as in the pack.
        List<WordModel> pack = JSON.parseArray(new String(Files.readAllBytes(
                TestSupport.dataFile("books/cet4/list.json").toPath()), StandardCharsets.UTF_8), WordModel.class);
        words = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            WordModel m = pack.get(i % pack.size());
            String id = i < pack.size() ? m.id : m.id + "-" + i;
            new ResourceWord(BOOK, id, "" + (i + 1), m.word, m.trans, m.pron, m.examples, 0).save();
            // Copies the model through JSON before its id changes; without the copy, i = 25 would
            // turn pack entry 0's id into "1001-25", and i = 50 would then yield "1001-25-50".
            m = JSON.parseObject(JSON.toJSONString(m), WordModel.class);
            m.id = id;
            words.add(m);
        }
        // Round 1, current index 0, with n words in total.
        new RecordRound(BOOK, 1, 0, n).save();
        PreferenceUtil.getPreference(app).put(Constans.BOOK_ID, BOOK);
        PreferenceUtil.getPreference(app).put(Constans.BOOK_NAME, "四级核心词");
        mirror();
    }

    /**
     * Rebuilds the mirror table as a copy of this book's resource_word rows, so tests that edit
     * resource_word call it again for the activity to see the edits; the name is double-quoted as
     * an SQL identifier.
     */
    private void mirror() {
        String db = "\"resource_word_mirror_" + BOOK + "\"";
        SugarRecord.executeQuery("drop table if exists " + db);
        SugarRecord.executeQuery("create table " + db + " as select * from resource_word where book_id= ? ", BOOK);
    }

    private CardActivity start() throws Exception {
        // answer timing restarts on resume: resume once the first (slow, cold) frames are done
        ActivityController<CardActivity> c = Robolectric.buildActivity(CardActivity.class).setup();
        TestSupport.pass(300);
        c.pause().resume();
        return c.get();
    }

    /**
     * Returns null while no view holder sits at layout position 0.
     */
    private static View top(CardActivity a) {
        RecyclerView.ViewHolder h = ((RecyclerView) a.findViewById(R.id.activity_card_recyclerview)).findViewHolderForLayoutPosition(0);
        return h == null ? null : h.itemView;
    }

    /** The views bound into the top card, new on every bind. */
    private static List<View> topContent(CardActivity a) {
        // Views do not override equals, so these lists compare by identity and any rebind of the
        // top card counts as a change; two nulls stand for no card.
        View t = top(a);
        if (t == null) {
            return Arrays.asList(null, null);
        }
        return Arrays.asList(((ViewGroup) t.findViewById(R.id.item_card_view)).getChildAt(0),
                ((ViewGroup) t.findViewById(R.id.item_card_view_back)).getChildAt(0));
    }

    private static String topText(CardActivity a, int id) {
        View v = top(a) == null ? null : top(a).findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Clicks the views once clicks count (500 ms after a card shows) and waits for the next card. */
    private static void press(final CardActivity a, View... clicks) throws Exception {
        // Waits 600 ms, past the 500 ms before clicks count.
        TestSupport.pass(600);
        final List<View> before = topContent(a);
        for (View v : clicks) {
            v.performClick();
        }
        TestSupport.waitUntil("next card", () -> !topContent(a).equals(before));
    }

    private static void press(CardActivity a, int id) throws Exception {
        press(a, a.findViewById(id));
    }

    /** Drags the top card by hand dx pixels sideways, as a finger would, and lets it go. */
    private static void drag(CardActivity a, float dx) throws Exception {
        TestSupport.pass(600);
        RecyclerView rv = a.findViewById(R.id.activity_card_recyclerview);
        float x = rv.getWidth() / 2f;
        float y = rv.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        TestSupport.pass(600);
    }

    private static void know(CardActivity a, boolean know) throws Exception {
        press(a, know ? R.id.item_card_yes_container : R.id.item_card_no_container);
    }

    /**
     * Collects the text of every dialog Robolectric recorded as shown that has a tip view, so the
     * list covers tips already dismissed.
     */
    private static List<String> tips() {
        List<String> r = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.view_dialog_tip_contentView);
            if (t != null) {
                r.add(t.getText().toString());
            }
        }
        return r;
    }

    /**
     * Newest record for word i, by highest id, or null if it was never answered.
     */
    private RecordWord record(int i) {
        List<RecordWord> r = RecordWord.find(RecordWord.class, "word_id = ? order by id desc", words.get(i).id);
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * Reads is_handled from resource_word, not the mirror, and assumes the word id has a row.
     */
    private int handled(int i) {
        return ResourceWord.find(ResourceWord.class, "word_id = ?", words.get(i).id).get(0).is_handled;
    }

    private static RecordRound round() {
        return RecordRound.find(RecordRound.class, "book_id = ? order by round_num desc", BOOK).get(0);
    }

    /**
     * kv holds key and value pairs, so an odd count throws; a failed call fails the test, and the
     * wait holds until the success body arrives.
     */
    private static UserModel call(String api, String... kv) throws Exception {
        TestSupport.server();
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        final UserModel[] r = new UserModel[1];
        HttpResponse.get().post(Constans.BASE_URL + "api/" + api, p, new GsonResponseHandler<UserModel>() {
            @Override
            public void onSuccess(int statusCode, UserModel response) {
                r[0] = response;
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                fail(error_msg);
            }
        });
        TestSupport.waitUntil(api, () -> r[0] != null);
        return r[0];
    }

    /**
     * Builds year, month (counted from 1) and day without zero padding: month 3, day 12 appends
     * "3" and then "12".
     */
    private static String todayKey() {
        Calendar now = Calendar.getInstance();
        return Constans.MAIN_TIME_EVERYDAY + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void singleWordSession() throws Exception {
        String mobile = "13900000001";
        call("user/code", "mobile", mobile);
        // Logs in with the code the server recorded for this number, so the session's time is
        // reported to the account.
        UserModel user = call("user/login", "mobile", mobile, "code", TestSupport.server().lastCode(mobile));
        UserManager.getInstance().setUser(user);
        // 21 words make one group of 20 and a group of one, which ends the round.
        chooseBook(21);
        // view animations at their real pace: a flipped card waits its minute before it is thrown
        ShadowView.setUseRealViewAnimations(true);
        CardActivity a = start();
        assertEquals(Arrays.asList("左滑动标为不认识，右滑动标为认识\n点击卡片查看释义"), tips());
        assertEquals("abandon", topText(a, R.id.item_card_word));

        // A known card records choice 1, remembered 1 and no translation shown, marks the word
        // handled 1 and shows the next word.
        know(a, true);
        RecordWord r = record(0);
        assertEquals(1, r.user_choice);
        assertEquals(1, r.is_remembered);
        assertEquals(0, r.show_zh);
        assertEquals(1, handled(0));
        assertEquals("ability", topText(a, R.id.item_card_word));

        // A miss records choice 0, leaves the word at 0 and shows the left-swipe tip.
        know(a, false);
        r = record(1);
        assertEquals(0, r.user_choice);
        assertEquals(0, r.is_remembered);
        assertEquals(0, handled(1));
        assertTrue(tips().contains("向左侧滑动卡片则标位不认识"));

        // flip the card to its translation, then know it
        press(a, top(a).findViewById(R.id.item_card_view_back), a.findViewById(R.id.item_card_yes_container));
        r = record(2);
        assertEquals(1, r.show_zh);
        assertEquals(1, r.user_choice);
        assertEquals(1, handled(2));
        // Only word 2 was recorded by the combined flip and know.
        assertEquals(0, record(3) == null ? 0 : 1);

        // Words 3 to 19 complete the first group of 20.
        for (int i = 3; i < 20; i++) {
            know(a, true);
        }
        assertEquals("完成了1组", topText(a, R.id.view_group_end_word_end_num));
        RecordRound round = round();
        assertEquals(20, round.current_index);
        assertTrue(round.round_time > 0);
        final String id = user.user_id;
        // The server's today_length equals the round time in whole seconds plus one, e.g. 4500 ms
        // gives 5, and the day's stored time is that many seconds in ms.
        TestSupport.waitUntil("time reported", () -> PreferenceUtil.getPreference(app).getLong(todayKey()) > 0);
        long today = Long.parseLong(call("user/info", "user_id", id).today_length);
        assertEquals(round.round_time / 1000 + 1, today);
        assertEquals(today * 1000, PreferenceUtil.getPreference(app).getLong(todayKey()));

        // Word 20 opens the second group, and group_time takes the round time reached at the group
        // end.
        press(a, top(a).findViewById(R.id.view_group_end_nextGroup));
        assertEquals("adopt", topText(a, R.id.item_card_word));
        assertEquals(round.round_time, round().group_time);
        know(a, true);
        assertEquals("第 1 轮已完成！", topText(a, R.id.view_round_end_textView));
        assertEquals("20", topText(a, R.id.view_round_end_learned_textView));
        assertEquals("1", topText(a, R.id.view_round_end_unlearn_textView));
        // On the round end card the yes button only shows a toast; the record count stays 21.
        TestSupport.pass(600);
        a.findViewById(R.id.item_card_yes_container).performClick();
        assertEquals("请点击卡片上的按钮进行选择", ShadowToast.getTextOfLatestToast());
        TestSupport.pass(400);
        assertEquals(21, RecordWord.count(RecordWord.class));
        // The back button finishes the activity with current_index at 21 and the round's end time
        // set.
        top(a).findViewById(R.id.view_round_end_back_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(21, round().current_index);
        assertFalse(round().end_ts == null || round().end_ts.isEmpty());
    }

    @Test
    public void handSwipes() throws Exception {
        chooseBook(21);
        CardActivity a = start();
        // 40 px is too short a drag: the card stays and nothing is recorded; 200 px either way
        // throws it as known or missed.
        drag(a, 40);
        assertEquals("abandon", topText(a, R.id.item_card_word));
        assertEquals(0, RecordWord.count(RecordWord.class));
        drag(a, 200);
        assertEquals(1, record(0).user_choice);
        assertEquals(1, handled(0));
        drag(a, -200);
        assertEquals(0, record(1).user_choice);
        assertEquals(0, handled(1));
        assertEquals("absorb", topText(a, R.id.item_card_word));
    }

    @Test
    public void fourWordSession() throws Exception {
        // 25 words with NOT_SINGLE set give cards of four words; tapping a word's container shows
        // its translation.
        chooseBook(25);
        PreferenceUtil.getPreference(app).put(Constans.NOT_SINGLE, true);
        ShadowView.setUseRealViewAnimations(true);
        CardActivity a = start();
        assertEquals("abandon", topText(a, R.id.view_card_words_name1));
        assertEquals("abstract", topText(a, R.id.view_card_words_name4));
        top(a).findViewById(R.id.view_card_words_container2).performClick();
        assertEquals(View.VISIBLE, top(a).findViewById(R.id.view_card_words_translate2).getVisibility());
        assertEquals("n. 能力；才能", topText(a, R.id.view_card_words_translate2));

        // One known card records all four words as chosen, remembered and handled.
        know(a, true);
        assertEquals(4, RecordWord.count(RecordWord.class));
        for (int i = 0; i < 4; i++) {
            assertEquals(1, record(i).user_choice);
            assertEquals(1, record(i).is_remembered);
            assertEquals(1, handled(i));
        }
        assertEquals("academic", topText(a, R.id.view_card_words_name1));
        // Missing the card of words 4 to 7 records word 7 as missed and leaves it at 0.
        know(a, false);
        assertEquals(0, record(7).user_choice);
        assertEquals(0, handled(7));
        // Three more cards finish words 8 to 19, ending the group of 20.
        for (int i = 0; i < 3; i++) {
            know(a, true);
        }
        assertEquals("完成了1组", topText(a, R.id.view_group_end_word_end_num));
        // not signed in: the stand-in answers no time, the day's time grows locally
        final RecordRound round = round();
        TestSupport.waitUntil("time kept", () -> PreferenceUtil.getPreference(app).getLong(todayKey()) > 0);
        // The kept time is the round time rounded the same way, e.g. 4500 ms stores 5000.
        assertEquals((round.round_time / 1000 + 1) * 1000, PreferenceUtil.getPreference(app).getLong(todayKey()));

        // Yes on the group end card moves to word 20; two more cards cover words 20 to 24,
        // reaching the round end with 21 learned and the 4 missed words unlearned.
        know(a, true);
        assertEquals("adopt", topText(a, R.id.view_card_words_name1));
        know(a, true);
        assertEquals("afford", topText(a, R.id.view_card_words_name1));
        know(a, true);
        assertEquals(25, RecordWord.count(RecordWord.class));
        assertEquals("21", topText(a, R.id.view_round_end_learned_textView));
        assertEquals("4", topText(a, R.id.view_round_end_unlearn_textView));
        assertEquals(25, round().current_index);

        // review the word list: back to its first card, still round 1
        press(a, top(a).findViewById(R.id.view_round_end_review_button));
        assertEquals("abandon", topText(a, R.id.view_card_words_name1));
        assertEquals(0, round().current_index);
        // Missing word 0 on review sets it to 0.
        know(a, false);
        assertEquals(0, handled(0));
        // a known word turns learned in round 1 only from untouched (-1), not from a miss
        know(a, true);
        assertEquals(0, handled(7));
        assertEquals(1, record(7).is_remembered);
        // farthest_index keeps 25 while current_index went back to 0 for the review.
        assertEquals(25, round().farthest_index);
    }

    /** The menu's popup, shown over the activity. */
    private static View menu(CardActivity a) {
        // Opens the menu and finds the popup's root among the views the window manager holds;
        // throws if none has the popup container.
        a.findViewById(R.id.activity_card_menu).performClick();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            if (v.findViewById(R.id.view_pop_view_container) != null) {
                return v;
            }
        }
        throw new AssertionError("no menu");
    }

    @Test
    public void menuSwitchesAndWordFault() throws Exception {
        chooseBook(21);
        CardActivity a = start();
        View m = menu(a);
        // The sound item toggles NOT_AUTOMATIC on and off; after NOT_SINGLE is set, turning sound
        // on is refused with a toast and the flag stays false.
        m.findViewById(R.id.view_pop_view_sound).performClick();
        assertTrue(PreferenceUtil.getPreference(app).getBoolean(Constans.NOT_AUTOMATIC));
        m.findViewById(R.id.view_pop_view_sound).performClick();
        assertFalse(PreferenceUtil.getPreference(app).getBoolean(Constans.NOT_AUTOMATIC));
        m.findViewById(R.id.view_pop_view_words).performClick();
        assertTrue(PreferenceUtil.getPreference(app).getBoolean(Constans.NOT_SINGLE));
        m.findViewById(R.id.view_pop_view_sound).performClick();
        assertEquals("一卡多词不支持自动发音", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtil.getPreference(app).getBoolean(Constans.NOT_AUTOMATIC));
        // closing the menu rebuilds the same group as four-word cards
        m.findViewById(R.id.view_pop_view_container).performClick();
        TestSupport.pass(300);
        assertEquals("abandon", topText(a, R.id.view_card_words_name1));
        assertEquals("abstract", topText(a, R.id.view_card_words_name4));

        // report the top card's words as faulty, once
        final int before = TestSupport.server().wordFaults().size();
        // The report sends the ids of the four words on the top card; a second report from the
        // same card adds nothing to the server's list.
        menu(a).findViewById(R.id.view_pop_view_cavil_container).performClick();
        TestSupport.waitUntil("fault sent", () -> "单词纠错上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004"),
                TestSupport.server().wordFaults().subList(before, TestSupport.server().wordFaults().size()));
        menu(a).findViewById(R.id.view_pop_view_cavil_container).performClick();
        TestSupport.pass(500);
        assertEquals(before + 4, TestSupport.server().wordFaults().size());

        // and back to one word a card, at the same word, closing the menu with the Back key
        m = menu(a);
        m.findViewById(R.id.view_pop_view_words).performClick();
        // A Back press, down then up, sent to the popup view closes it.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.pass(300);
        assertEquals("abandon", topText(a, R.id.item_card_word));
        know(a, true);
        assertEquals(1, record(0).user_choice);
    }

    @Test
    public void oneTimeTipsAndFlipTimeout() throws Exception {
        chooseBook(21);
        CardActivity a = start();
        know(a, true);
        // The first known answer shows the welcome tip and then the right-swipe tip.
        assertEquals(Arrays.asList("左滑动标为不认识，右滑动标为认识\n点击卡片查看释义", "向右侧滑动卡片则标位认识"), tips());
        // a flipped card left alone is thrown as unknown when its countdown ends
        TestSupport.pass(600);
        top(a).findViewById(R.id.item_card_view_back).performClick();
        TestSupport.waitUntil("thrown", () -> record(1) != null);
        assertEquals(0, record(1).user_choice);
        assertEquals(1, record(1).show_zh);
        assertEquals(0, handled(1));
        TestSupport.pass(300);
        // The thrown card shows the one-minute tip and the left-swipe tip.
        assertTrue(tips().containsAll(Arrays.asList("请在一分钟内\n尽最大努力记忆单词", "向左侧滑动卡片则标位不认识")));
        int shown = tips().size();
        // After a restart, answers show no new tips, so tips already shown stay shown once across
        // activity instances.
        a.finish();
        a = start();
        know(a, true);
        know(a, false);
        assertEquals(shown, tips().size());
    }

    private static boolean playing(CardActivity a) {
        ImageView img = top(a).findViewById(R.id.item_card_pron_img);
        return Shadows.shadowOf(img.getDrawable()).getCreatedFromResId() == R.mipmap.ico_pronounce_p;
    }

    private File sound(String word) {
        File f = new File(StorageUtil.getStorageFilePath(app), "四级核心词/sounds/" + word.charAt(0) + "/" + word + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        return f;
    }

    @Test
    public void hearingAWord() throws Exception {
        chooseBook(21);
        // as a word correction leaves it: the sound still on the server
        SugarRecord.executeQuery("update resource_word set sound = ? where word_id = '1001'",
                Constans.BASE_URL + "files/books/cet4/sounds/a/abandon.mp3");
        mirror();
        PreferenceUtil.getPreference(app).put(Constans.NOT_AUTOMATIC, true);
        // Registers a 300 ms media entry for the word's file path so the shadow media player can
        // prepare and finish it; playing checks whether the pronounce icon is drawn from
        // ico_pronounce_p.
        File abandon = sound("abandon");
        final CardActivity a = start();
        // NOT_AUTOMATIC is set, so nothing plays when the card shows.
        assertFalse(playing(a));
        top(a).findViewById(R.id.item_card_pron_container).performClick();
        // Tapping fetches the sound from its server path into the local file and plays it; the
        // mirror row's sound is then empty.
        TestSupport.waitUntil("downloaded and playing", () -> playing(a));
        assertTrue(abandon.length() > 0);
        assertEquals("", ResourceWordMirror.findWithQuery(ResourceWordMirror.class,
                "select * from resource_word_mirror_" + BOOK + " where word_id = '1001'").get(0).sound);
        TestSupport.waitUntil("played", () -> !playing(a));

        // auto-pronounce on: the next card plays its local file as it shows
        File ability = sound("ability");
        // Copying abandon's file to ability's path gives the next card a local sound, which plays
        // on its own once the menu turns auto-pronounce on.
        ability.getParentFile().mkdirs();
        Files.copy(abandon.toPath(), ability.toPath());
        menu(a).findViewById(R.id.view_pop_view_sound).performClick();
        assertFalse(PreferenceUtil.getPreference(app).getBoolean(Constans.NOT_AUTOMATIC));
        know(a, true);
        assertEquals("ability", topText(a, R.id.item_card_word));
        TestSupport.waitUntil("local sound playing", () -> playing(a));
    }

    @Test
    public void learnedStateRulesInLaterRounds() throws Exception {
        chooseBook(5);
        // The round 5 record is the newest round, so answers belong to round 5; the words start at
        // is_handled 0, 0, -1, 1 and 0.
        new RecordRound(BOOK, 5, 0, 5).save();
        int[] handled = {0, 0, -1, 1, 0};
        for (int i = 0; i < 5; i++) {
            SugarRecord.executeQuery("update resource_word set is_handled = ? where word_id = ?", "" + handled[i], words.get(i).id);
        }
        mirror();
        // last misses: word 0 in round 1, word 1 in round 2, word 4 in round 1
        new RecordWord(BOOK, words.get(0).id, 1, "5000", 0, 0, 0).save();
        new RecordWord(BOOK, words.get(1).id, 2, "5000", 0, 0, 0).save();
        new RecordWord(BOOK, words.get(4).id, 1, "5000", 0, 0, 0).save();
        CardActivity a = start();
        know(a, true);
        know(a, true);
        know(a, true);
        know(a, false);
        // This pause plus press's own 600 ms puts the answer on word 4 more than 3 s after its
        // card showed.
        TestSupport.pass(2700);
        know(a, true);
        // As expected here: word 0, last missed in round 1, becomes 1 in both tables; word 1,
        // missed in round 2, stays 0; untouched word 2 stays -1; missed word 3 drops to 0.
        assertEquals(1, handled(0));
        assertEquals(1, ResourceWordMirror.findWithQuery(ResourceWordMirror.class,
                "select * from resource_word_mirror_" + BOOK + " where word_id = ?", words.get(0).id).get(0).is_handled);
        assertEquals(0, handled(1));
        assertEquals(-1, handled(2));
        assertEquals(0, handled(3));
        // known after more than 3 s is not remembered
        assertEquals(1, record(4).user_choice);
        assertEquals(0, record(4).is_remembered);
        assertEquals(0, handled(4));
        assertEquals(5, record(4).round_num);
    }

    @Test
    public void wordListEndAfter200() throws Exception {
        chooseBook(205);
        // another book's missed word stored among this book's rows
        SugarRecord.executeQuery("update resource_word set id = id + 1000 where id > 100");
        new ResourceWord("kaoyan", "k1", "1", "abide", "v. 遵守", "", "", 0).save();
        SugarRecord.executeQuery("update resource_word set id = 101, is_handled = 0 where book_id = 'kaoyan'");
        mirror();
        RecordRound r = round();
        // Resuming at 196 shows ten items in the header and word 196 on top.
        r.current_index = 196;
        r.farthest_index = 196;
        r.update();
        CardActivity a = start();
        ViewGroup header = a.findViewById(R.id.activity_card_back_barline_container);
        assertEquals(10, header.getChildCount());
        assertEquals(words.get(196).word, topText(a, R.id.item_card_word));
        know(a, true);
        know(a, true);
        know(a, true);
        // Words 196 to 199, the last one missed, finish the first 200; the end card counts only
        // cet4 words: 199 learned and 1 unlearned.
        know(a, false);
        assertEquals("WordList 1 完成！", topText(a, R.id.view_wordList_end_title));
        assertEquals("1", topText(a, R.id.view_wordList_end_unlearned_textView));
        assertEquals("199", topText(a, R.id.view_wordList_end_learned_textView));
        assertEquals("回顾WL1", topText(a, R.id.view_wordList_end_review_button));
        // only the card's own buttons move on
        TestSupport.pass(600);
        // The no button under the end card only shows a toast and leaves the card in place.
        a.findViewById(R.id.item_card_no_container).performClick();
        assertEquals("请点击卡片上的按钮进行选择", ShadowToast.getTextOfLatestToast());
        TestSupport.pass(400);
        assertEquals("WordList 1 完成！", topText(a, R.id.view_wordList_end_title));
        assertEquals("进入WL2", topText(a, R.id.view_wordList_end_nextwl_button));
        // Next word list starts at word 200 with one header item, current_index 200 and
        // wordlist_time equal to the round time.
        press(a, top(a).findViewById(R.id.view_wordList_end_nextwl_button));
        assertEquals(words.get(200).word, topText(a, R.id.item_card_word));
        assertEquals(1, header.getChildCount());
        assertEquals(round().round_time, round().wordlist_time);
        assertEquals(200, round().current_index);
    }

    @Test
    public void fourWordResumeRoundsDownAndRoundEndWinsAt200() throws Exception {
        // With four words a card, current_index 198 resumes at the card of words 196 to 199.
        chooseBook(200);
        RecordRound r = round();
        r.current_index = 198;
        r.update();
        PreferenceUtil.getPreference(app).put(Constans.NOT_SINGLE, true);
        CardActivity a = start();
        assertEquals(words.get(196).word, topText(a, R.id.view_card_words_name1));
        assertEquals(words.get(199).word, topText(a, R.id.view_card_words_name4));
        // One known card records the four words and brings current_index to 200, the end of all
        // 200 words, so the round end card shows rather than the word-list end.
        know(a, true);
        assertEquals(4, RecordWord.count(RecordWord.class));
        assertEquals(1, record(196).user_choice);
        assertEquals(200, round().current_index);
        assertEquals("第 1 轮已完成！", topText(a, R.id.view_round_end_textView));
    }
}
