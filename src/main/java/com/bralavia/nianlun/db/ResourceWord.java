package com.bralavia.nianlun.db;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * One word of a book (table resource_word), imported from the book pack's list.json.
 * <p>
 * Sugar 1.5 drops underscores when it names columns (book_id would become BOOKID), so every
 * snake_case field names its column with @Column, as the app's SQL spells it.
 */
public class ResourceWord extends SugarRecord {
    /**
     * The row's id, readable by callers (SugarRecord keeps its own id private). Sugar fills it
     * from the ID column when it reads a row, and setId keeps it in step after an insert.
     */
    public Long id;
    @Column(name = "book_id")
    public String book_id;
    @Column(name = "word_id")
    public String word_id;
    public String seq;
    public String word;
    /** Translation, nested JSON kept as a raw string. */
    public String trans;
    public String pron;
    /** Example sentences, nested JSON kept as a raw string. */
    public String examples;
    /** Remote sound address; empty once the sound file is local. */
    public String sound;
    /** Learned state: -1 untouched, 0 missed, 1 learned. */
    @Column(name = "is_handled")
    public int is_handled = -1;
    /** 0 a word card; mirrors also use 1 group end, 2 word-list end, 3 round end. */
    @Column(name = "card_type")
    public int card_type;

    public ResourceWord() {
    }

    /**
     * sound stays unset here. card_type 0 makes a word card.
     */
    public ResourceWord(String book_id, String word_id, String seq, String word, String trans,
                        String pron, String examples, int card_type) {
        this.book_id = book_id;
        this.word_id = word_id;
        this.seq = seq;
        this.word = word;
        this.trans = trans;
        this.pron = pron;
        this.examples = examples;
        this.card_type = card_type;
    }

    @Override
    public void setId(Long id) {
        // The public id is kept equal to Sugar's after every setId, including the one after an
        // insert.
        super.setId(id);
        this.id = id;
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
