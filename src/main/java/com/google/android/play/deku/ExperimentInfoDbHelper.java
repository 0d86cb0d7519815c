/*
 * Stores two experiment flags, a treatment state and whether sidekick rendering happened, in one
 * row of a SQLite table and exposes them as a one-row cursor. Setters go through updateColumn,
 * which updates or inserts the row with _id 1 inside a transaction; query reads both values
 * through getColumn and maps them onto whichever columns the caller asks for. Every database error
 * is caught and logged, so reads fall back to 0 or a null cursor and failed writes are dropped.
 */
package com.google.android.play.deku;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;

public final class ExperimentInfoDbHelper extends SQLiteOpenHelper {
    public ExperimentInfoDbHelper(Context context) {
        // Database file sidekick_experiment_info.db at schema version 1; raising this version
        // makes existing databases run onUpgrade.
        super(context, "sidekick_experiment_info.db", null, 1);
    }

    // Writes the value into the single row with _id 1, inserting it if missing.
    private final void updateColumn(String column, int value) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(column, Integer.valueOf(value));
            writableDatabase.beginTransaction();
            try {
                // update returns the number of rows changed, and 0 means the row does not exist
                // yet. On an empty table SQLite gives the insert rowid 1, so it becomes the _id 1
                // row, with the other column at its default 0.
                if (writableDatabase.update("experiment_info", contentValues, "_id = ?", new String[]{"1"}) == 0) {
                    writableDatabase.insert("experiment_info", null, contentValues);
                }
                writableDatabase.setTransactionSuccessful();
                Log.i("SidekickExperimentInfoM", new StringBuilder(column.length() + 40 + String.valueOf(value).length()).append("Updated table successfully, column: ").append(column).append(" to ").append(value).toString());
            } catch (Throwable e) {
                try {
                    Log.e("SidekickExperimentInfoM", new StringBuilder(column.length() + 35).append("Failed during transaction, column: ").append(column).toString(), e);
                } finally {
                    // Ending the transaction without setTransactionSuccessful rolls it back, so a
                    // failed update or insert leaves the table unchanged.
                    writableDatabase.endTransaction();
                }
                return;
            }
            writableDatabase.endTransaction();
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "Failed to update column: ".concat(column), e);
        }
    }

    private final int getColumn(String column) {
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            // 0 is also the column default, so a missing row, a failed query and a stored 0 all
            // read the same.
            int value = 0;
            Cursor cursor = null;
            try {
                cursor = readableDatabase.query("experiment_info", new String[]{column}, "_id = ?", new String[]{"1"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    value = cursor.getInt(0);
                }
            } catch (Throwable e) {
                try {
                    Log.e("SidekickExperimentInfoM", new StringBuilder(column.length() + 35).append("Failed to get column during query: ").append(column).toString(), e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return 0;
            }
            // The cursor is closed on both the success and the failure path.
            if (cursor != null) {
                cursor.close();
            }
            return value;
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "Failed to get column: ".concat(column), e);
            return 0;
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE experiment_info (_id INTEGER PRIMARY KEY, treatment_info INTEGER NOT NULL DEFAULT 0, sidekick_rendered INTEGER NOT NULL DEFAULT 0)");
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "Failed to create table", e);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // Dropping the table discards the stored row, so both values read back as 0 after an
            // upgrade.
            database.execSQL("DROP TABLE IF EXISTS experiment_info");
            onCreate(database);
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "Failed to upgrade table", e);
        }
    }

    public final void setTreatmentState(int state) {
        // Only 0, 1 and 2 are stored; any other value, for example 3, is logged and the previous
        // value is kept.
        if (state == 1 || state == 2 || state == 0) {
            updateColumn("treatment_info", state);
        } else {
            Log.e("SidekickExperimentInfoM", new StringBuilder(String.valueOf(state).length() + 26).append("Unknown experiment state: ").append(state).toString());
        }
    }

    public final void setSidekickRendered(boolean rendered) {
        updateColumn("sidekick_rendered", rendered ? 1 : 0);
    }

    // Builds a one-row cursor; treatment_info 1 means treatment, 2 means control.
    public final Cursor query(String[] projection) {
        try {
            int treatmentInfo = getColumn("treatment_info");
            // Any stored value other than 1 reports as not rendered.
            int rendered = getColumn("sidekick_rendered") == 1 ? 1 : 0;
            String[] columns;
            if (projection == null) {
                // A null projection returns all three columns.
                columns = new String[]{"in_treatment", "in_control", "sidekick_rendered"};
            } else {
                columns = projection;
            }
            String columnList = Arrays.toString(columns);
            Log.i("SidekickExperimentInfoM", new StringBuilder(String.valueOf(columnList).length() + 16).append("Sidekick query: ").append(columnList).toString());
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder builder = cursor.newRow();
            // Values are added in the same order as the columns, which the row builder needs.
            // Example: stored treatment 2 and projection {in_control, x} give the row {1, null},
            // while a stored 0 gives 0 for both in_treatment and in_control.
            for (String column : columns) {
                switch (column) {
                    case "in_treatment":
                        builder.add(Integer.valueOf(treatmentInfo == 1 ? 1 : 0));
                        break;
                    case "in_control":
                        builder.add(Integer.valueOf(treatmentInfo == 2 ? 1 : 0));
                        break;
                    case "sidekick_rendered":
                        builder.add(Integer.valueOf(rendered));
                        break;
                    default:
                        Log.w("SidekickExperimentInfoM", new StringBuilder(String.valueOf(column).length() + 16).append("Unknown column: ").append(column).toString());
                        // Unknown columns still get a null, so the row stays as wide as the column
                        // list.
                        builder.add(null);
                        break;
                }
            }
            return cursor;
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "query failed.", e);
            return null;
        }
    }
}
