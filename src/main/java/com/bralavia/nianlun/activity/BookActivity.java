/*
 * Shows the word books fetched from the server as a row of name tags above a pager of book pages,
 * and keeps the selected tag and the pager position in step. initializeView sets up the toolbar,
 * the retry view and the page listener. initializeData posts the book-list request; on success it
 * rebuilds books, nameViews, the tag row and the adapter, then puts the pager at books.size().
 * Page changes set selectNum from the position modulo the book count. Tag clicks move the pager by
 * the index difference within the current block of books.
 */
package com.bralavia.nianlun.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.google.android.flexbox.FlexboxLayout;
import com.bralavia.nianlun.R;
import com.bralavia.nianlun.adapter.BookPagerAdapter;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.model.BookListItemModel;
import com.bralavia.nianlun.model.BookListModel;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.view.BookNameView;
import com.bralavia.nianlun.view.NoNetView;
import com.bralavia.nianlun.widget.NoScrollViewPager;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookActivity extends BaseActivity {
    /**
     * Book data from the last successful response, cleared and refilled on each success; its size
     * is both the pager's starting item and the modulus that maps pages to books.
     */
    private List<BookListItemModel> books = new ArrayList<>();
    /**
     * One name tag per book, in the same order as books, so a tag's index equals its book's index.
     */
    private List<BookNameView> nameViews = new ArrayList<>();
    /**
     * Index of the selected book, in 0..books.size()-1 once books are loaded; it starts at 0 to
     * match the first tag.
     */
    private int selectNum = 0;
    private NoNetView noNetView;
    private NoScrollViewPager mViewpager;
    private FlexboxLayout mNameContainer;
    private BookPagerAdapter adapter;

    public static void start(Context context) {
        Intent starter = new Intent(context, BookActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_book);
    }

    @Override
    protected void initializeView() {
        // With no stored book id the toolbar is built without the back image and its finish
        // handler; once an id exists, the back image finishes this screen.
        String bookId = PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID);
        if (TextUtils.isEmpty(bookId)) {
            initToolBar("单词书籍");
        } else {
            initToolBarLeftImg("单词书籍", R.mipmap.ico_back_n, R.mipmap.ico_back_p, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        noNetView = (NoNetView) findViewById(R.id.activity_book_no_net);
        mViewpager = (NoScrollViewPager) findViewById(R.id.activity_book_viewpager);
        mNameContainer = (FlexboxLayout) findViewById(R.id.activity_book_name_container);

        // Retrying posts the whole book-list request again; the success handler hides this view.
        noNetView.setOnRefreshListener(new NoNetView.Listener() {
            @Override
            public void onRefresh() {
                initializeData();
            }
        });
        mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the current item away from both ends of the pager: reaching page 0 or page
                // 2 * books.size() jumps to books.size(), the same book in the middle block. For 3
                // books, landing on 0 or on 6 moves to 3.
                if (position == 0) {
                    mViewpager.setCurrentItem(books.size());
                } else if (position == 2 * books.size()) {
                    mViewpager.setCurrentItem(books.size());
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The size check also keeps the modulo below from dividing by zero before any
                // books have arrived.
                if (nameViews != null && nameViews.size() > 0) {
                    // Maps any pager position onto a book index, so position 5 with 3 books gives
                    // 2, then highlights only that tag.
                    selectNum = position % nameViews.size();
                    for (int i = 0; i < nameViews.size(); i++) {
                        if (selectNum == i) {
                            nameViews.get(i).setSelect(true);
                        } else {
                            nameViews.get(i).setSelect(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initializeData() {
        UrlParams urlParams = new UrlParams();
        Map<String, String> params = urlParams.getUrlParams();
        HttpResponse.get().post(Constans.GET_BOOK_LIST, params, new GsonResponseHandler<BookListModel>() {
            @Override
            public void onSuccess(int statusCode, BookListModel response) {
                // Both outcomes toggle the retry view, so it shows only while the latest request
                // has failed.
                noNetView.setVisibility(View.GONE);
                // Books and tags are cleared before refilling, so repeated successes from retries
                // don't stack duplicates; a null or empty list leaves no books and no tags.
                books.clear();
                if (response.books != null && response.books.size() > 0) {
                    books.addAll(response.books);
                }

                nameViews.clear();
                mNameContainer.removeAllViews();
                for (int i = 0; i < books.size(); i++) {
                    // Copy of the loop index for the click handler, which runs only after the loop
                    // has finished.
                    final int nowNum = i;
                    nameViews.add(new BookNameView(BookActivity.this, books.get(i).name, new BookNameView.OnViewClickListener() {
                        @Override
                        public void onClick() {
                            if (nameViews != null && nameViews.size() > 0) {
                                for (int i = 0; i < nameViews.size(); i++) {
                                    if (nowNum == i) {
                                        nameViews.get(i).setSelect(true);
                                    } else {
                                        nameViews.get(i).setSelect(false);
                                    }
                                }
                            }

                            // Moves within the current block by the difference between the page's
                            // book index and the clicked index. With 3 books on page 4 (book 1),
                            // clicking book 0 gives 4 - (1 - 0) = 3 and clicking book 2 gives 4 +
                            // (2 - 1) = 5; clicking the selected book leaves the pager where it
                            // is.
                            if (nowNum < selectNum) {
                                mViewpager.setCurrentItem(mViewpager.getCurrentItem() - (mViewpager.getCurrentItem() % books.size() - nowNum));
                            } else if (nowNum > selectNum) {
                                mViewpager.setCurrentItem(mViewpager.getCurrentItem() + (nowNum - mViewpager.getCurrentItem() % books.size()));
                            }
                            selectNum = nowNum;
                        }
                    }));
                    mNameContainer.addView(nameViews.get(i));
                }
                // A new adapter is built from the refilled books list on every success.
                adapter = new BookPagerAdapter(getSupportFragmentManager(), books);
                mViewpager.setAdapter(adapter);
                // books.size() maps to book 0 and lies in the middle block, away from the ends
                // handled in onPageScrolled; with no books this is item 0.
                mViewpager.setCurrentItem(books.size());
                // The first tag is marked explicitly so it matches that starting page.
                if (!nameViews.isEmpty()) {
                    nameViews.get(0).setSelect(true);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                noNetView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * When names are hidden the tag row is gone and the pager gets setNoScroll(true); showing them
     * reverses both.
     */
    public void showNames(boolean selected) {
        if (selected) {
            mNameContainer.setVisibility(View.VISIBLE);
            mViewpager.setNoScroll(false);
        } else {
            mNameContainer.setVisibility(View.GONE);
            mViewpager.setNoScroll(true);
        }
    }

}
