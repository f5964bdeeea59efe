/*
 * Checks that the HS record queue, built over a SQLite helper, keeps its records across closing
 * and reopening the database and hands them out oldest first; headpop only reads, while delete and
 * deleteAll remove.
 */
package com.miletec.cruzplus.serv;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordQueueTest {

    private static RecordQueue open(DBHelper helper) {
        return RecordQueue.newInstanceHSRecordQueue(new DBHelperWraper(helper));
    }

    @Test
    public void hsRecordsSurviveAReopenAndLeaveOldestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHelper helper = new DBHelper(context, "czdata.db", null, 11);
        RecordQueue queue = open(helper);
        // Two arrays go in, holding two records and one, so three single records are expected
        // after the reopen.
        queue.put(new JSONArray().put(new JSONObject().put("n", 1)).put(new JSONObject().put("n", 2)));
        queue.put(new JSONArray().put(new JSONObject().put("n", 3)));
        helper.close();

        helper = new DBHelper(context, "czdata.db", null, 11);
        queue = open(helper);
        assertEquals(3, queue.count());

        JSONArray head = new JSONArray();
        queue.headpop(2, head);
        assertEquals(2, head.length());
        assertEquals(1, head.getJSONObject(0).getInt("n"));
        assertEquals(2, head.getJSONObject(1).getInt("n"));
        // headpop copied two records without removing them, so the count is still three.
        assertEquals(3, queue.count());

        // delete(2) drops the two oldest, so asking headpop for up to ten yields only record 3.
        queue.delete(2);
        head = new JSONArray();
        queue.headpop(10, head);
        assertEquals(1, head.length());
        assertEquals(3, head.getJSONObject(0).getInt("n"));

        queue.deleteAll();
        assertEquals(0, queue.count());
        helper.close();
    }
}
