/*
 * Holds pending uploads in one SQLite table. Each row stores a JSON payload, an upload type string
 * and, optionally, a list of photo paths serialized as a JSON array with Gson. CreateUpLoad adds a
 * row, and getJson reads a single row into a Data holder and turns the paths back into a list.
 * deleteRecords removes a row by the id that Data carries. getInstance shares one helper built on
 * the application context.
 */
package com.melsarel.hk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class UploadDB extends SQLiteOpenHelper {

    private final static String TAG = UploadDB.class.getSimpleName();
    private final static String DATABASE_NAME = "UploadDB.db";
    private final static int DATABASE_VERSION = 1;
    private static UploadDB sInstance;
    private final static String Table_Upload = "Upload";
    private final static String ID = "Id";
    private final static String JSON = "JSON";
    private final static String UPLOAD_TYPE = "UPLOAD_TYPE";
    private final static String Photo_PATH = "Photo_PATH";
    private static final String CREATE_Table_Upload = "CREATE TABLE " + Table_Upload + "(" + ID + " INTEGER "
            + "PRIMARY KEY," + JSON + " TEXT, " + UPLOAD_TYPE + " TEXT, " + Photo_PATH + " TEXT " + ")";

    public UploadDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static UploadDB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UploadDB(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_Table_Upload);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Table_Upload);
        onCreate(db);
    }

    public boolean CreateUpLoad(String jsonObjects, List<String> imgPathLit, String upLoadType) {
        boolean res = false;
        // Null or empty JSON skips the insert and returns false; the check is a plain empty-string
        // test, so whitespace-only text is still stored.
        if ((jsonObjects != null) && (!jsonObjects.equalsIgnoreCase(""))) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(JSON, jsonObjects);
            values.put(UPLOAD_TYPE, upLoadType);
            // With no paths, Photo_PATH is left out and stays NULL; a list ["a.jpg","b.jpg"] is
            // stored as that JSON array text.
            if (imgPathLit != null && imgPathLit.size() > 0) {
                Gson gson = new Gson();
                String imagePathString = gson.toJson(imgPathLit);
                values.put(Photo_PATH, imagePathString);
            }
            // insert returns the new row id, or -1 on failure, so the result is true only when a
            // row was written.
            int row = (int) db.insert(Table_Upload, null, values);
            if (row != -1) {
                res = true;
            }
        }
        return res;
    }

    public Data getJson() {
        SQLiteDatabase db = this.getReadableDatabase();
        // LIMIT 1 with no ORDER BY picks one row in no defined order; an empty table makes getJson
        // return null.
        String selectQuery = "SELECT * FROM " + Table_Upload + " LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, null);

        Data item = null;
        if (c.moveToFirst()) {
            item = new Data();
            item.id = c.getInt(c.getColumnIndex(ID));
            item.json = c.getString(c.getColumnIndex(JSON));
            item.uploadType = c.getString(c.getColumnIndex(UPLOAD_TYPE));
            String path;
            try {
                // A NULL Photo_PATH makes Gson return null, so imageList stays null when no paths
                // were stored; a parse error is printed and also leaves it null.
                path = c.getString(c.getColumnIndex(Photo_PATH));
                Gson gson = new Gson();
                Type type = new TypeToken<List<String>>() {
                }.getType();
                item.imageList = gson.fromJson(path, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        return item;
    }

    public void deleteRecords(int id) {
        SQLiteDatabase dbW = this.getWritableDatabase();
        dbW.delete(Table_Upload, ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * getJson overwrites id, json and uploadType whenever it creates an instance, so only
     * imageList can keep its default.
     */
    public class Data {
        public int id = -1;
        public String json = "";
        public List<String> imageList = null;
        public String uploadType = "";
    }
}
