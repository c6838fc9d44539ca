/*
 * Keeps the list of chess engines as one serialized blob in the single row of the engines table in
 * board.db, at schema version 18. onCreate creates the table and inserts a two-engine default
 * list. loadEngines reads the first row back into a list, and saveEngines writes a list over every
 * row. onUpgrade runs its version steps in ascending order, so a device several versions behind
 * runs each later step in turn, and most steps drop and recreate the table with the defaults.
 * saveEngines closes the database unless a transaction is open, which keeps the connection alive
 * when onUpgrade calls it.
 */
package com.dorvinex.analysis.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.common.util.PrefsUtil;

import com.dorvinex.analysis.util.AppUtils;

import lib.common.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EngineDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    public EngineDatabaseHelper(Context context) {
        // Raising the version number above 18 makes SQLiteOpenHelper call onUpgrade with the
        // stored version on the next open.
        super(context, "board.db", null, 18);
        this.context = context;
    }

    /**
     * Returns null when the table has no row or when reading or deserializing fails. Only the
     * first row is read, since onCreate inserts just one.
     */
    public static List<EngineInfo> loadEngines(SQLiteDatabase db) {
        Cursor cursor = null;
        List<EngineInfo> engineInfoList = null;

        try {
            cursor = db.query("engines", null, null, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int enginesIndex = cursor.getColumnIndex("engine_details");
                byte[] data = cursor.getBlob(enginesIndex);
                engineInfoList = (List<EngineInfo>) CommonUtil.deserialize(data);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Some error occurred while reading from database");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return engineInfoList;
    }

    public static void saveEngines(List<EngineInfo> list, SQLiteDatabase db) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("engine_details", CommonUtil.serialize(list));
            // A null where clause updates every row and replaces the whole stored list. The table
            // is expected to hold a single row.
            db.update("engines", cv, null, null);
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Some error occurred while saving engine details to database");
            e.printStackTrace();
        } finally {
            // the upgrade's connection stays open for the rest of the upgrade
            if (!db.inTransaction()) {
                db.close();
            }
        }
    }

    /**
     * Runs saveEngines on a new thread and returns at once. The caller gets no signal of success,
     * and the database may be closed on that thread afterwards.
     */
    public static void saveEnginesInBackground(final List<EngineInfo> list, Context context,
                                               final SQLiteDatabase db) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                saveEngines(list, db);
            }
        }.start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table must exist before the defaults can be inserted into it.
        createEnginesTable(db);
        insertDefaultEngines(db);
    }

    private void createEnginesTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ").append("engines")
                .append(" (")
                .append("engine_details").append(" BLOB")
                .append(") ");

        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: from version 13, the steps for 14, 15, 16, 17 and 18 run in that order, and the
        // final reset discards whatever the earlier steps wrote to the table.
        if (oldVersion < 12) {
            resetDatabase(db);
        }
        if (oldVersion < 13) {
            resetDatabase(db);
        }
        if (oldVersion < 14) {
            List<EngineInfo> engines = loadEngines(db);
            if (engines != null) {
                // Only the null check uses the element at index 1. The engine that is actually
                // changed is found by file name in the loop below.
                EngineInfo komodo = engines.get(1);
                if (komodo != null) {
                    for (EngineInfo engine : engines) {
                        String enginePath = engine.engineFileName;
                        if (enginePath != null && enginePath.startsWith("libkomodo")) {
                            // Only the first engine whose file name starts with libkomodo is
                            // repointed to a lib directory path, and break ends the search there.
                            engine.engineFileName = "/data/data/com.komodochess.komodo" + File.separator
                                    + "lib" +
                                    File.separator;
                            break;
                        }
                    }

                    // This runs inside the upgrade transaction, so saveEngines leaves the database
                    // open.
                    saveEngines(engines, db);
                }
            }
        }
        if (oldVersion < 15) {
            resetDatabase(db);
        }
        if (oldVersion < 16) {
            resetDatabase(db);
        }
        if (oldVersion < 17) {
            // Only 64-bit devices get the migration flag. On other devices the preference stays
            // unset.
            if (AppUtils.is64Bit()) {
                markMigrated();
            }
        }
        if (oldVersion < 18) {
            resetDatabase(db);
        }
    }

    private void resetDatabase(SQLiteDatabase db) {
        // Dropping the table and recreating it through onCreate replaces any stored list with the
        // defaults.
        db.execSQL("DROP TABLE engines");
        onCreate(db);
    }

    private void insertDefaultEngines(SQLiteDatabase db) {

        String stockfishPath = EngineUtil.getStockfishFileName();

        List<EngineInfo> list = new ArrayList<EngineInfo>();
        EngineInfo stockfish = new EngineInfo("StockfishNN 12", stockfishPath, 1, 0, 1);
        list.add(stockfish);

        EngineInfo critter = new EngineInfo("Critter 1.6a", "libcritter.so", 0, 0, 1);
        list.add(critter);

        ContentValues cv = new ContentValues();
        cv.put("engine_details", CommonUtil.serialize(list));
        // Adds the only row. Later saves update this row in place.
        db.insert("engines", "", cv);
    }

    /**
     * Writes a true flag into the default shared preferences and hands the edit to PrefsUtil.apply
     * to commit.
     */
    private void markMigrated() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("", true);

        PrefsUtil.apply(editor);
    }
}
