/*
 * Holds the book entries that make up a book list response.
 */
package com.bralavia.nianlun.model;

import java.util.List;

public class BookListModel {
    public List<BookListItemModel> books;
}
