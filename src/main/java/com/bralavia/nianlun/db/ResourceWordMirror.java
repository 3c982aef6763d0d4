package com.bralavia.nianlun.db;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * A word of the current round, read with findWithQuery from the book's mirror table
 * resource_word_mirror_&lt;book_id&gt;, a copy of resource_word's rows (same columns, same ids).
 * CardActivity also makes marker cards of it (card_type 1, 2, 3), which are never stored.
 */
public class ResourceWordMirror extends ResourceWord {
    /**
     * Whether the translation was shown on a four-word card. In memory only: the mirror
     * tables have no such column.
     */
    @Ignore
    public boolean show_zh;

    /**
     * findWithQuery builds mirrors through this no-argument constructor.
     */
    public ResourceWordMirror() {
    }

    /**
     * Writes this one record, by its id, into the mirror table it was read from. A marker card
     * (no id) writes nothing.
     */
    @Override
    public long update() {
        // A marker card has no id, and without a book_id there is no table to name.
        if (getId() == null || book_id == null) {
            return 0;
        }
        // The book id is double-quoted, with inner quotes doubled, so it stays one SQL identifier.
        // The values go in as bound arguments.
        String table = "\"resource_word_mirror_" + book_id.replace("\"", "\"\"") + "\"";
        SugarRecord.executeQuery("update " + table + " set book_id = ?, word_id = ?, seq = ?, word = ?,"
                        + " trans = ?, pron = ?, examples = ?, sound = ?, is_handled = ?, card_type = ?"
                        + " where id = ?",
                book_id, word_id, seq, word, trans, pron, examples, sound,
                String.valueOf(is_handled), String.valueOf(card_type), String.valueOf(getId()));
        // This returns 1 whenever the statement ran, whether or not a row had this id.
        return 1;
    }
}
