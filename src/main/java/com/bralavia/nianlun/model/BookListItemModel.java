/*
 * Serializable data for one book-list entry: cover link, name, description, package size and id.
 */
package com.bralavia.nianlun.model;

import java.io.Serializable;

public class BookListItemModel implements Serializable {

    //书列表图片链接
    public String cover;
    //书名
    public String name;
    //描述
    public String description;
    //包大小
    public String pack;
    public String id;
}
