package com.bralavia.nianlun.db;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * One answer on a word card (table record_word). Sent to the server by MainActivity's upload.
 */
public class RecordWord extends SugarRecord {
    @Column(name = "book_id")
    public String book_id;
    @Column(name = "word_id")
    public String word_id;
    @Column(name = "round_num")
    public int round_num;
    /** Milliseconds the card was shown before the answer (named as CardActivity names it). */
    @Column(name = "seconds_used")
    public String seconds_used;
    /** 1 know (right swipe), 0 don't know. */
    @Column(name = "user_choice")
    public int user_choice;
    /** 1 when known quickly enough to count as remembered. */
    @Column(name = "is_remembered")
    public int is_remembered;
    /** 1 when the translation was shown before the answer. */
    @Column(name = "show_zh")
    public int show_zh;
    /** 1 once sent to the server. */
    @Column(name = "is_uploaded")
    public int is_uploaded;

    /**
     * Sugar builds records it reads through this no-argument constructor.
     */
    public RecordWord() {
    }

    /**
     * seconds_used holds milliseconds as text. is_uploaded starts at 0, so each new answer waits
     * for upload until it is marked.
     */
    public RecordWord(String book_id, String word_id, int round_num, String seconds_used,
                      int user_choice, int is_remembered, int show_zh) {
        this.book_id = book_id;
        this.word_id = word_id;
        this.round_num = round_num;
        this.seconds_used = seconds_used;
        this.user_choice = user_choice;
        this.is_remembered = is_remembered;
        this.show_zh = show_zh;
    }

    /**
     * Writes this one record by its id. Sugar's own update() matches rows by @Unique fields and,
     * with none, rewrites every row; save() inserts or replaces the row with this id.
     */
    @Override
    public long update() {
        return save();
    }
}
