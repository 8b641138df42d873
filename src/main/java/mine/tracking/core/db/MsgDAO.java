/*
 * Persists tracking messages in one SQLite table and tracks each row's delivery status. Rows are
 * written as pending, with the payload serialized to text and the owning controller id kept in
 * uniqueId. They are read back oldest first as pending or failed messages. Lists of row ids are
 * then marked complete or failed, or deleted. getMsg rebuilds each payload with Gson from the
 * class name saved in the type column.
 */
package mine.tracking.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import mine.tracking.core.run.data.BaseData;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.util.TData;

public class MsgDAO {

    public static final String TABLE_NAME = "message";
    public static final String COL_ID = "id";
    public static final String COL_UNIQUE = "uniqueId";
    public static final String COL_URL = "url";
    public static final String COL_TIME = "time";
    public static final String COL_RETRY_COUNT = "retry_count";
    public static final String COL_CONTENT = "content";
    public static final String COL_TYPE = "type";
    public static final String COL_STATUS = "status";

    /**
     * Columns: auto row id, event time, owner id as text, target url, serialized payload, payload
     * class name, delivery status and failed-send count.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + MsgDAO.TABLE_NAME
            + "(" + MsgDAO.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MsgDAO.COL_TIME + " LONG,"
            + MsgDAO.COL_UNIQUE + " TEXT,"
            + MsgDAO.COL_URL + " TEXT,"
            + MsgDAO.COL_CONTENT + " TEXT,"
            + MsgDAO.COL_TYPE + " TEXT,"
            + MsgDAO.COL_STATUS + " INTEGER,"
            + MsgDAO.COL_RETRY_COUNT + " INTEGER" + ")";

    public DatabaseHelper dbHelper;

    public MsgDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure. The caller keeps it as the
     * message id, which later status updates and deletes match on.
     */
    public long insert(TMesData data, String url, String unique) {
        long timestamp = data.track;
        String content = data.data.create();
        // A new row always starts pending, whatever status the message object holds.
        int status = TData.STATUS_PENDING;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MsgDAO.COL_TIME, timestamp);
        values.put(MsgDAO.COL_CONTENT, content);
        values.put(MsgDAO.COL_STATUS, status);
        values.put(MsgDAO.COL_UNIQUE, unique);
        values.put(MsgDAO.COL_TYPE, data.clazz);
        values.put(MsgDAO.COL_URL, url);
        values.put(MsgDAO.COL_RETRY_COUNT, data.retryCount);

        return db.insert(MsgDAO.TABLE_NAME, null, values);
    }

    /**
     * Deletes completed rows of all owners and returns true however many rows were removed.
     */
    public boolean remove() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, MsgDAO.COL_STATUS + "=" + TData.STATUS_COMPLETE, null);

        return true;
    }

    /**
     * One placeholder per message, bound to its id; for example three messages give IN (?,?,?).
     */
    public boolean remove(List<TMesData> msg) {
        String[] id = new String[msg.size()];

        String list = "(";
        for (int i = 0; i < msg.size(); i++) {
            id[i] = String.valueOf(msg.get(i).id);
            list += (i == 0 ? "" : ",") + "?";
        }
        list += ")";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // delete returns a row count, which is never negative, so the result is true whenever no
        // exception is thrown.
        return db.delete(TABLE_NAME, MsgDAO.COL_ID + " IN " + list, id) >= 0;
    }

    /**
     * Sets one status on all listed rows in a single update, using the same placeholder list as
     * remove(List).
     */
    public boolean updateStatus(List<TMesData> msg, int status) {
        String[] id = new String[msg.size()];

        String list = "(";
        for (int i = 0; i < msg.size(); i++) {
            id[i] = String.valueOf(msg.get(i).id);
            list += (i == 0 ? "" : ",") + "?";
        }
        list += ")";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MsgDAO.COL_STATUS, status);

        switch (status) {
            // sent successfully
            case TData.STATUS_COMPLETE:
                // A delivered row has its retry count reset to 0.
                values.put(MsgDAO.COL_RETRY_COUNT, 0);
                break;

            // sending failed
            case TData.STATUS_FAILED:
                if(!msg.isEmpty()) {
                    // The count comes from the first message only, is incremented in that object
                    // and written to every listed row. For example, a batch whose first item has
                    // retryCount 2 stores 3 on all its rows.
                    values.put(COL_RETRY_COUNT, ++msg.get(0).retryCount);
                }
                break;
        }

        db.update(MsgDAO.TABLE_NAME, values, MsgDAO.COL_ID + " IN " + list, id);
        return true;
    }

    /**
     * Only pending rows of this owner get the new url; failed and completed rows keep the old one.
     */
    public boolean updateUrl(String url, String unique) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_URL, url);
        db.update(TABLE_NAME, values, MsgDAO.COL_STATUS + "=" + TData.STATUS_PENDING + " AND " + MsgDAO.COL_UNIQUE + "=" + unique, new String[]{});
        return true;
    }

    public LinkedList<TMesData> getMsg(String unique) {
        LinkedList<TMesData> result = new LinkedList<>();

        // Pending and failed rows of one owner, oldest time first, so batches follow recording
        // order.
        final String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + MsgDAO.COL_STATUS + " IN (" + TData.STATUS_PENDING + "," + TData.STATUS_FAILED + ") AND " + MsgDAO.COL_UNIQUE + "=" + unique + " ORDER BY " + MsgDAO.COL_TIME + " ASC";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The row id becomes the message id, which links the object back to this row for
                // later updates and deletes.
                TMesData item = new TMesData(cursor.getInt(cursor.getColumnIndex(MsgDAO.COL_ID)));
                item.track = cursor.getLong(cursor.getColumnIndex(MsgDAO.COL_TIME));
                item.clazz = cursor.getString(cursor.getColumnIndex(MsgDAO.COL_TYPE));
                item.status = cursor.getInt(cursor.getColumnIndex(MsgDAO.COL_STATUS));
                item.retryCount = cursor.getInt(cursor.getColumnIndex(MsgDAO.COL_RETRY_COUNT));

                String content = cursor.getString(cursor.getColumnIndex(MsgDAO.COL_CONTENT));

                try {
                    // The stored class name is loaded by reflection and Gson fills it from the
                    // JSON. On any failure the trace is printed and the row is left out of the
                    // result, though it stays in the table.
                    item.data = (BaseData) gson.fromJson(content, Class.forName(item.clazz));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (item.data != null) {
                    result.add(item);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }
}
