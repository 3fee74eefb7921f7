/*
 * Checks the issue DAO against a real SQLite file in the Robolectric sandbox: raw queries, counts,
 * lookups, field deletes, partial updates and upserts. setUp opens the database through DbHelper
 * and tearDown deletes it, so each test starts with an empty issue table. The test runs with the
 * plain Application class instead of the app's own one, so none of the app's startup code runs.
 */
package com.talvotra.fixi.db;

import android.content.ContentValues;
import android.content.Context;

import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.models.ModelFixiIssue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DaoIssueTest {

    private DbHelper dbHelper;
    private DaoIssue dao;

    @Before
    public void setUp() {
        open();
    }

    /** Opens the database (an empty one after a delete) and the issue DAO on it. */
    private void open() {
        Context context = RuntimeEnvironment.getApplication();
        // Always the same directory and file name, so after a delete, open() creates a new empty
        // file in the same place.
        dbHelper = DbHelper.getInstance(context, DbConfiguration.getInstance(context,
                context.getFilesDir() + "/Database", "Fixi.db", 4));
        dao = new DaoIssue(context, dbHelper.getSQLiteDatabase());
    }

    @After
    public void tearDown() {
        // Removes the file after every test, so rows from one test never appear in the next.
        dbHelper.delete();
    }

    private ModelFixiIssue issue(int id, String title, boolean own, boolean all) {
        ModelFixiIssue issue = new ModelFixiIssue();
        issue.setIssueId(id);
        issue.setTitle(title);
        issue.setOwn(own);
        issue.setAll(all);
        return issue;
    }

    @Test
    public void queriesCountsAndFinds() {
        dao.create(issue(7, "Lamp", true, true));
        dao.create(issue(8, "Litter", false, true));

        // "WHERE null" matches no row, and the DAO must still return an empty ArrayList, not null.
        List<ModelFixiIssue> none = dao.rawQuery("SELECT * FROM " + DaoIssue.TABLE_NAME + " WHERE null");
        assertTrue(none instanceof java.util.ArrayList);
        assertTrue(none.isEmpty());
        assertEquals(1, dao.rawQuery("SELECT * FROM " + DaoIssue.TABLE_NAME + " WHERE is_own=1").size());

        // A null selection counts every row: here issues 7 and 8.
        assertEquals(2, dao.getCount(null));
        assertEquals(1, dao.getCount(DaoIssue.COLUMN_IS_OWN + "=1"));

        assertEquals("Litter", dao.findFirstByField(DaoIssue.COLUMN_ISSUE_ID, "8").getTitle());
        // An id with no row gives null rather than an exception.
        assertNull(dao.findFirstByField(DaoIssue.COLUMN_ISSUE_ID, "9"));
        assertTrue(dao.exists(DaoIssue.COLUMN_ISSUE_ID, "7"));

        // Deletes issue 7, the only one with is_own=1, which leaves issue 8 as the single row.
        dao.deleteByField(DaoIssue.COLUMN_IS_OWN, "1");
        assertEquals(1, dao.getCount(null));
    }

    @Test
    public void updateTouchesOnlyGivenColumnsAndCreateOrUpdateKeepsOneRow() {
        dao.create(issue(7, "Lamp", true, true));

        ContentValues values = dao.values(issue(7, "Broken lamp", false, false));
        // Removing both flag columns makes this a partial update. The stored flags must stay true
        // even though the model passed in had them false.
        values.remove(DaoIssue.COLUMN_IS_OWN);
        values.remove(DaoIssue.COLUMN_IS_ALL);
        // The key is taken from the values themselves, "7", so the update targets the row created
        // above.
        dao.update(values.getAsString(DaoIssue.COLUMN_ISSUE_ID), values);

        ModelFixiIssue stored = dao.findByPrimaryKey("7");
        assertEquals("Broken lamp", stored.getTitle());
        assertTrue(stored.isOwn());
        assertTrue(stored.isAll());

        // Issue 7 already exists and is updated, while issue 9 is new and is inserted. The count
        // of 2 shows no duplicate row was made for 7.
        dao.createOrUpdate(issue(7, "Fixed lamp", true, false));
        dao.createOrUpdate(issue(9, "Graffiti", false, true));
        assertEquals(2, dao.getCount(null));
        assertEquals("Fixed lamp", dao.findByPrimaryKey("7").getTitle());
        assertFalse(dao.findByPrimaryKey("7").isAll());
    }

    @Test
    public void deleteEmptiesTheDatabase() {
        dao.create(issue(7, "Lamp", true, true));
        // Deleting and then opening again must yield an empty table. open() is called again
        // because dao still refers to the deleted database.
        dbHelper.delete();
        open();
        assertEquals(0, dao.getCount(null));
    }
}
