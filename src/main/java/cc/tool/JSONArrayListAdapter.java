/*
 * Turns a JSON array into an in-memory cursor so that the cursor-based list adapter can show it. A
 * first pass gathers the union of keys across all objects as column names, in first-seen order. A
 * second pass fills one row per object with string values.
 */
package cc.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MsgDataCursorListAdapter over a JSONArray of objects: each key of the objects is a column, each
 * object a row. A null or empty array gives no rows.
 */
public class JSONArrayListAdapter extends MsgDataCursorListAdapter {

    public JSONArrayListAdapter(Context context, int layout, JSONArray data, String[] from, int[] to) {
        super(context, layout, toCursor(data), from, to);
    }

    static Cursor toCursor(JSONArray data) {
        List<String> columns = new ArrayList<String>();
        int rows = data == null ? 0 : data.length();
        for (int i = 0; i < rows; i++) {
            // Every element must be a JSON object: optJSONObject gives null for anything else, and
            // keys() would then throw.
            Iterator<String> keys = data.optJSONObject(i).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key first seen in a later object is appended as a new column; earlier rows get
                // null there.
                if (!columns.contains(key))
                    columns.add(key);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (int i = 0; i < rows; i++) {
            JSONObject row = data.optJSONObject(i);
            Object[] values = new Object[columns.size()];
            for (int j = 0; j < values.length; j++)
                values[j] = row.isNull(columns.get(j)) ? null : row.optString(columns.get(j));
            cursor.addRow(values);
        }
        return cursor;
    }
}
