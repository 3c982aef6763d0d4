package com.bralavia.nianlun.db;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * One study round of a book (table record_round): its size, how far the user got, when it ended
 * and the time spent, in milliseconds. Sent to the server by MainActivity's upload.
 */
public class RecordRound extends SugarRecord {
    @Column(name = "book_id")
    public String book_id;
    @Column(name = "round_num")
    public int round_num;
    /** 0 a round over all the book's words, 1 a round over the unlearned ones. */
    @Column(name = "review_mode")
    public int review_mode;
    @Column(name = "current_index")
    public int current_index;
    /** The furthest index reached; going back to review never lowers it. */
    @Column(name = "farthest_index")
    public int farthest_index;
    /**
     * The number of words in the round, fixed when the round is created.
     */
    @Column(name = "total_num")
    public int total_num;
    /** End time in seconds, empty until the round is finished. */
    @Column(name = "end_ts")
    public String end_ts;
    /** Time spent in the round so far. */
    @Column(name = "round_time")
    public Long round_time = 0L;
    /** round_time when the current group started. */
    @Column(name = "group_time")
    public Long group_time = 0L;
    /** round_time when the current word list started. */
    @Column(name = "wordlist_time")
    public Long wordlist_time = 0L;
    /** 1 once sent to the server. */
    @Column(name = "is_uploaded")
    public int is_uploaded;

    /**
     * Sugar builds records it reads through this no-argument constructor.
     */
    public RecordRound() {
    }

    /**
     * The indexes start at 0 and end_ts stays unset. is_uploaded starts at 0, so a new round waits
     * for upload.
     */
    public RecordRound(String book_id, int round_num, int review_mode, int total_num) {
        this.book_id = book_id;
        this.round_num = round_num;
        this.review_mode = review_mode;
        this.total_num = total_num;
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
