package com.bralavia.nianlun.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bralavia.nianlun.fragment.BookItemFragment;
import com.bralavia.nianlun.model.BookListItemModel;

import java.util.List;

/**
 * The book chooser's looping pager: for n books it has pages 0 to 2n, page i showing book i % n,
 * so BookActivity can start in the middle and jump away from both ends. No page for no books.
 */
public class BookPagerAdapter extends FragmentStatePagerAdapter {
    private List<BookListItemModel> mBooks;

    public BookPagerAdapter(FragmentManager fm, List<BookListItemModel> books) {
        super(fm);
        mBooks = books;
    }

    @Override
    public Fragment getItem(int position) {
        // position % n repeats the books across the pages. For example, 3 books give 7 pages, and
        // page 5 shows book 2.
        return BookItemFragment.newInstance(mBooks.get(position % mBooks.size()));
    }

    @Override
    public int getCount() {
        // An empty list gives no pages, so getItem never takes a remainder by zero.
        return mBooks.isEmpty() ? 0 : 2 * mBooks.size() + 1;
    }
}
