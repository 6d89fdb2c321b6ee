/*
 * Checks that DataBaseAdapter creates a table from the statement it is given and drops it by name,
 * looking each time in sqlite_master through a DBHelper connection of its own.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.raldatro.db.DBHelper;
import com.raldatro.db.DataBaseAdapter;

import org.junit.Test;

public class DataBaseAdapterTest extends AppTest {

    /**
     * Returns 1 when a table of that name exists and 0 otherwise; cursor and helper are closed on
     * each call, so no connection outlives the check.
     */
    private int tables(String name) {
        DBHelper helper = new DBHelper(app);
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name});
        int count = cursor.getCount();
        cursor.close();
        helper.close();
        return count;
    }

    @Test
    public void aTableIsCreatedAndDropped() {
        DataBaseAdapter db = new DataBaseAdapter(app);
        db.createIndividualTable("create table if not exists extra(_id integer)");
        assertEquals(1, tables("extra"));
        db.deleteTable("extra");
        assertEquals(0, tables("extra"));
    }
}
