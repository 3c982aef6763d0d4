/*
 * Drives BookActivity under Robolectric against the test server's book list and book packs. It
 * checks that the name row and the pager stay in step, that the description panel opens and
 * closes, and what choosing a book leads to: imported words, a first round, stored preferences and
 * a start of MainActivity. Helpers read state back from views, preferences and the database tables
 * (ResourceWord, RecordRound and the per-book mirror table). Tests that rewrite files under
 * TestSupport.dataFile put the saved bytes back in a finally block, so later tests see the
 * original data.
 */
package com.bralavia.nianlun;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bralavia.nianlun.activity.BookActivity;
import com.bralavia.nianlun.activity.MainActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.db.RecordRound;
import com.bralavia.nianlun.db.ResourceWord;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookChooserTest {

    /**
     * Set by open, or built directly by tests that alter the data files before the activity loads
     * its list.
     */
    private BookActivity activity;

    /**
     * Starts the server before the activity is built, then waits until the name row holds exactly
     * books entries, so assertions only run once the list has been drawn.
     */
    private void open(final int books) throws Exception {
        TestSupport.server();
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        TestSupport.waitUntil("book list", () -> names().getChildCount() == books);
    }

    private ViewGroup names() {
        return activity.findViewById(R.id.activity_book_name_container);
    }

    /**
     * A name counts as selected when its underline view is visible; nothing else about the row is
     * checked.
     */
    private boolean selected(int i) {
        return names().getChildAt(i).findViewById(R.id.view_book_name_line).getVisibility() == View.VISIBLE;
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.activity_book_viewpager);
    }

    /**
     * Looks up id in the view of the fragment the adapter returns for the pager's current item, so
     * each lookup follows the page now showing.
     */
    private View page(int id) {
        ViewPager p = pager();
        return ((Fragment) p.getAdapter().instantiateItem(p, p.getCurrentItem())).getView().findViewById(id);
    }

    /**
     * Runs the tasks posted to the main looper, so the work a click schedules (page changes,
     * dialogs) is done before the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null while no book has been chosen, which the failure tests assert.
     */
    private String stored() {
        return PreferenceUtil.getPreference(RuntimeEnvironment.getApplication()).getString(Constans.BOOK_ID);
    }

    private void store(String id) {
        PreferenceUtil.getPreference(RuntimeEnvironment.getApplication()).put(Constans.BOOK_ID, id);
    }

    /** Opens the current book's description and presses its select button. */
    private void select() throws Exception {
        // The select button only appears once the cover click has opened the description, hence
        // the pause between the two clicks.
        page(R.id.item_book_img).performClick();
        TestSupport.pass(700);
        page(R.id.item_book_btn).performClick();
        idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call only finds a later
     * start; awaitImport relies on this to catch a duplicate start.
     */
    private boolean wentHome() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private long words(String book) {
        return ResourceWord.count(ResourceWord.class, "book_id = ?", new String[]{book});
    }

    /**
     * Returns -1 when the query throws, as it does while the mirror table does not exist yet, so
     * awaitImport keeps waiting instead of failing.
     */
    private int mirrorRows(String book) {
        try {
            return ResourceWord.findWithQuery(ResourceWord.class, "select * from resource_word_mirror_" + book).size();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Waits for the import to end: home opened, the screen closed, the mirror built. */
    private void awaitImport(String book, int count) throws Exception {
        // Both conditions must hold: the activity finishing and the mirror table holding all count
        // rows.
        TestSupport.waitUntil("import", () -> activity.isFinishing() && mirrorRows(book) == count);
        assertTrue(wentHome());
        // The pause gives a second start of MainActivity time to appear, which the following null
        // check would then catch.
        TestSupport.pass(1500);
        assertNull("home opened twice", shadowOf(activity).getNextStartedActivity());
        assertEquals(book, stored());
        assertEquals(count, words(book));
    }

    @Test
    public void listsBooksWithNamesKeptInStep() throws Exception {
        // With 2 books the pager has 5 pages and opens on page 2, which shows the first book; the
        // back arrow stays hidden because no book id is stored yet.
        open(2);
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar_left).getVisibility());
        assertEquals("四级核心词", ((TextView) names().getChildAt(0).findViewById(R.id.view_book_name_txt)).getText().toString());
        assertEquals("考研精选词", ((TextView) names().getChildAt(1).findViewById(R.id.view_book_name_txt)).getText().toString());
        assertEquals(5, pager().getAdapter().getCount());
        assertEquals(2, pager().getCurrentItem());
        assertTrue(selected(0));
        assertFalse(selected(1));
        assertEquals("四级核心词", ((TextView) page(R.id.item_book_name)).getText().toString());

        // Tapping the second name moves the pager from page 2 to page 3, and the underline moves
        // with it.
        names().getChildAt(1).findViewById(R.id.view_book_name_container).performClick();
        idle();
        assertEquals(3, pager().getCurrentItem());
        assertTrue(selected(1));
        assertFalse(selected(0));
        assertEquals("考研精选词", ((TextView) page(R.id.item_book_name)).getText().toString());

        // paging to either end jumps back into the middle, to the same book
        pager().setCurrentItem(4, false);
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertTrue(selected(0));
        // Going to page 1 and then page 0 tests the low end the same way: the pager settles again
        // on page 2 and the first book.
        pager().setCurrentItem(1, false);
        idle();
        pager().setCurrentItem(0, false);
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertTrue(selected(0));
    }

    @Test
    public void retryAfterFailedListLoadsIt() throws Exception {
        // Moving books.json away makes the list load fail so the retry view shows; renaming it
        // back in finally keeps the file in place for other tests even if the wait fails.
        File books = TestSupport.dataFile("books.json");
        File away = TestSupport.dataFile("books.json.away");
        assertTrue(books.renameTo(away));
        try {
            activity = Robolectric.buildActivity(BookActivity.class).setup().get();
            View noNet = activity.findViewById(R.id.activity_book_no_net);
            TestSupport.waitUntil("retry view", () -> noNet.getVisibility() == View.VISIBLE);
            assertEquals(0, names().getChildCount());
        } finally {
            assertTrue(away.renameTo(books));
        }
        // With the file back, the refresh button loads the list as on a first start and hides the
        // retry view.
        activity.findViewById(R.id.view_no_net_refresh).performClick();
        TestSupport.waitUntil("book list", () -> names().getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_book_no_net).getVisibility());
        assertEquals(5, pager().getAdapter().getCount());
        assertTrue(selected(0));
    }

    @Test
    public void descriptionOpensAndCloses() throws Exception {
        open(2);
        // Opening the description shows its text and the select button and hides the cover and the
        // name row; the close button reverses all four.
        page(R.id.item_book_img).performClick();
        TestSupport.pass(700);
        assertEquals(View.VISIBLE, page(R.id.item_book_description).getVisibility());
        assertEquals(View.VISIBLE, page(R.id.item_book_btn).getVisibility());
        assertEquals(View.GONE, page(R.id.item_book_img).getVisibility());
        assertEquals(View.GONE, names().getVisibility());

        page(R.id.item_book_close).performClick();
        TestSupport.pass(1000);
        assertEquals(View.GONE, page(R.id.item_book_description).getVisibility());
        assertEquals(View.GONE, page(R.id.item_book_btn).getVisibility());
        assertEquals(View.VISIBLE, page(R.id.item_book_img).getVisibility());
        assertEquals(View.VISIBLE, names().getVisibility());
    }

    @Test
    public void selectingImportsBookStartsRoundOneAndGoesHome() throws Exception {
        // a device whose numbers take a decimal comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            open(2);
            select();
            // The cet4 pack holds 25 words, so both the mirror table and the word count must reach
            // 25 despite the changed default locale.
            awaitImport("cet4", 25);
        } finally {
            Locale.setDefault(locale);
        }
        // After the import, the book name is stored next to its id, the words keep pack order by
        // row id (1001 first, 1025 last), start untouched with is_handled -1 and card_type 0, and
        // one round 1 totalling 25 exists.
        assertEquals("四级核心词", PreferenceUtil.getPreference(activity).getString(Constans.BOOK_NAME));
        List<ResourceWord> list = ResourceWord.find(ResourceWord.class, "book_id = ?", new String[]{"cet4"}, null, "id", null);
        assertEquals("1001", list.get(0).word_id);
        assertEquals("abandon", list.get(0).word);
        assertEquals("1025", list.get(24).word_id);
        assertEquals(-1, list.get(0).is_handled);
        assertEquals(0, list.get(0).card_type);
        List<RecordRound> rounds = RecordRound.listAll(RecordRound.class);
        assertEquals(1, rounds.size());
        assertEquals("cet4", rounds.get(0).book_id);
        assertEquals(1, rounds.get(0).round_num);
        assertEquals(25, rounds.get(0).total_num);
        // The pack's list and sounds are saved in a folder named after the book's display name,
        // with sounds grouped by the word's first letter.
        File dir = new File(StorageUtil.getStorageFilePath(activity), "四级核心词");
        assertTrue(new File(dir, "list.json").isFile());
        assertTrue(new File(dir, "sounds/a/abandon.mp3").isFile());
    }

    @Test
    public void importOrdersWordsBySeqNumber() throws Exception {
        // Reversing the list on disk means file order runs from seq 25 down to 1; rows read back
        // by id must still have seq 1 to 25, so the import must sort by seq.
        File list = TestSupport.dataFile("books/cet4/list.json");
        byte[] saved = Files.readAllBytes(list.toPath());
        JSONArray words = JSON.parseArray(new String(saved, StandardCharsets.UTF_8));
        Collections.reverse(words);
        Files.write(list.toPath(), words.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            open(2);
            select();
            awaitImport("cet4", 25);
        } finally {
            Files.write(list.toPath(), saved);
        }
        List<ResourceWord> rows = ResourceWord.find(ResourceWord.class, "book_id = ?", new String[]{"cet4"}, null, "id", null);
        for (int i = 0; i < 25; i++) {
            assertEquals(String.valueOf(i + 1), rows.get(i).seq);
        }
    }

    @Test
    public void switchPromptAsksBeforeTakingAnotherBook() throws Exception {
        store("kaoyan");
        // an earlier import of cet4 stopped before the book was stored
        new ResourceWord("cet4", "1001", "1", "abandon", "", "", "", 0).save();
        open(2);
        // A stored book shows the back arrow, unlike the first-start case in
        // listsBooksWithNamesKeptInStep.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar_left).getVisibility());
        select();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(R.id.view_switch_book_title)).getText().toString().contains("四级核心词"));
        // Answering no closes the prompt, keeps kaoyan stored and starts nothing; a second press
        // of select raises the prompt again, and yes runs the full import.
        prompt.findViewById(R.id.view_switch_book_no).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertEquals("kaoyan", stored());
        assertNull(shadowOf(activity).getNextStartedActivity());

        page(R.id.item_book_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_switch_book_yes).performClick();
        idle();
        awaitImport("cet4", 25);
    }

    @Test
    public void sameBookAgainGoesHomeWithoutDownload() throws Exception {
        // Choosing the book already stored shows no prompt and downloads nothing: home opens at
        // once and the book has no word rows.
        store("cet4");
        open(2);
        select();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(wentHome());
        assertTrue(activity.isFinishing());
        assertEquals("四级核心词", PreferenceUtil.getPreference(activity).getString(Constans.BOOK_NAME));
        assertEquals(0, words("cet4"));
    }

    @Test
    public void switchToBookWithRoundReusesItsWords() throws Exception {
        store("kaoyan");
        // A saved round for cet4 means the switch reuses its words: answering yes goes home
        // without a download.
        new RecordRound("cet4", 2, 0, 25).save();
        open(2);
        select();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.view_switch_book_yes).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertTrue(wentHome());
        assertTrue(activity.isFinishing());
        assertEquals("cet4", stored());
        assertEquals("四级核心词", PreferenceUtil.getPreference(activity).getString(Constans.BOOK_NAME));
        // The prompt is still the latest dialog, so no progress dialog was shown after it.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        assertEquals(0, words("cet4"));
    }

    @Test
    public void failedDownloadChoosesNothing() throws Exception {
        File books = TestSupport.dataFile("books.json");
        byte[] saved = Files.readAllBytes(books.toPath());
        String json = new String(saved, StandardCharsets.UTF_8).trim();
        // Cuts the last character of the trimmed file, which must be the array's closing bracket,
        // and appends a third book entry and a new bracket.
        json = json.substring(0, json.length() - 1) + ",{\"id\":\"ghost\",\"name\":\"无包之书\",\"cover\":\"\"}]";
        Files.write(books.toPath(), json.getBytes(StandardCharsets.UTF_8));
        try {
            open(3);
        } finally {
            Files.write(books.toPath(), saved);
        }
        // The third name selects the added book, whose download then fails.
        names().getChildAt(2).findViewById(R.id.view_book_name_container).performClick();
        idle();
        select();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The failure toast appears, the progress dialog closes, no book is stored, nothing starts
        // and no word rows exist.
        TestSupport.waitUntil("failure told", () -> "单词书下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertNull(stored());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(0, ResourceWord.count(ResourceWord.class));
    }

    @Test
    public void brokenWordListLetsTheBookBeChosenAgain() throws Exception {
        File list = TestSupport.dataFile("books/cet4/list.json");
        byte[] saved = Files.readAllBytes(list.toPath());
        // An empty word list is the first failure; a truncated JSON array is the second, counted
        // by the toast total of 2 since both toasts carry the same text.
        Files.write(list.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        try {
            open(2);
            select();
            Dialog progress = ShadowDialog.getLatestDialog();
            TestSupport.waitUntil("empty list told", () -> "单词书下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(progress.isShowing());
            Files.write(list.toPath(), "[{\"id\":".getBytes(StandardCharsets.UTF_8));
            page(R.id.item_book_btn).performClick();
            idle();
            progress = ShadowDialog.getLatestDialog();
            TestSupport.waitUntil("broken list told", () -> ShadowToast.shownToastCount() == 2);
            assertFalse(progress.isShowing());
            assertNull(stored());
            assertFalse(activity.isFinishing());
        } finally {
            Files.write(list.toPath(), saved);
        }
        // With the list restored the same button imports normally, so failed attempts leave the
        // book choosable.
        page(R.id.item_book_btn).performClick();
        idle();
        awaitImport("cet4", 25);
    }

    @Test
    public void emptyListShowsNoBooks() throws Exception {
        File books = TestSupport.dataFile("books.json");
        byte[] saved = Files.readAllBytes(books.toPath());
        Files.write(books.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        try {
            activity = Robolectric.buildActivity(BookActivity.class).setup().get();
            // The wait is on the adapter rather than the name count, which is already 0 before the
            // list loads.
            TestSupport.waitUntil("empty list", () -> pager().getAdapter() != null);
        } finally {
            Files.write(books.toPath(), saved);
        }
        assertEquals(0, pager().getAdapter().getCount());
        assertEquals(0, names().getChildCount());
        // An empty list is not a failed load, so the retry view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_book_no_net).getVisibility());
    }
}
