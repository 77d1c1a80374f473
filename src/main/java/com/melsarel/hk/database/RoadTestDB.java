/*
 * Caches road test entries in one SQLite table and returns them filtered by area code.
 * createRoadTestData drops and rebuilds the table before inserting every item, so afterwards the
 * table holds exactly that list. getRoadTestItem then reads the rows for one area into
 * RoadTestItem objects. getInstance keeps one shared helper built on the application context.
 */
package com.melsarel.hk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsarel.hk.model.RoadTestItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store for road test items. createRoadTestData replaces the whole set at once.
 */
public class RoadTestDB extends SQLiteOpenHelper {

	private final static String TAG = RoadTestDB.class.getSimpleName();

	private final static String DATABASE_NAME = "RoadTest.db";
	private final static int DATABASE_VERSION = 1;
	private static RoadTestDB sInstance;

	private final static String Table_RoadTest = "RoadTest";

	private final static String ID = "id";
	private final static String road_test_id = "road_test_id";
	private final static String road_test_area = "road_test_area";
	private final static String road_test_image_url = "road_test_image_url";
	private final static String road_test_local_path = "road_test_local_path";
	private final static String road_test_video_url = "road_test_video_url";
	private final static String road_test_content = "road_test_content";
	private final static String road_test_difficulty = "road_test_difficulty";
	private final static String road_test_comment_number = "road_test_comment_number";

	/**
	 * id is SQLite's row id and is filled automatically; road_test_id holds the item's own
	 * identifier and is not declared unique, so repeated values are not rejected.
	 */
	private final static String CREATE_Table_RoadTest = "CREATE TABLE "
			+ Table_RoadTest + "(" + ID + " INTEGER PRIMARY KEY," + road_test_id
			+ " INTEGER," + road_test_area + " INTEGER," + road_test_image_url
			+ " TEXT, " + road_test_local_path + " TEXT, " + road_test_video_url + " TEXT, " 
			+  road_test_content + " TEXT, "
			+  road_test_difficulty + " INTEGER, " + road_test_comment_number + " INTEGER "+ ")";

	public RoadTestDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_Table_RoadTest);
	}

	/**
	 * A version change wipes the table and rebuilds it empty; rows return only on the next
	 * createRoadTestData call.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Table_RoadTest);
		onCreate(db);
	}

	public static RoadTestDB getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RoadTestDB(context.getApplicationContext());
		}
		return sInstance;
	}

	public void createRoadTestData(List<RoadTestItem> list) {
		// A null or empty list returns without touching the database, so the previous rows stay in
		// place rather than being cleared.
		if (list != null && list.size() != 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Dropping and recreating the table, instead of deleting rows, also restarts the row
			// ids, since every insert below goes into a brand-new table.
			db.execSQL("DROP TABLE IF EXISTS " + Table_RoadTest);

			db.execSQL(CREATE_Table_RoadTest);
			for (RoadTestItem item : list) {
				ContentValues q_values = new ContentValues();

				q_values.put(road_test_id, item.road_test_id);
				q_values.put(road_test_area, item.road_test_area);
				q_values.put(road_test_image_url, item.road_test_image_url);
				q_values.put(road_test_local_path, item.road_test_local_path);
				q_values.put(road_test_video_url, item.road_test_video_url);
				q_values.put(road_test_content, item.road_test_content);
				q_values.put(road_test_difficulty, item.road_test_difficulty);
				q_values.put(road_test_comment_number, item.road_test_comment_number);

				// Items are inserted in list order, one row per item.
				db.insert(Table_RoadTest, null, q_values);
			}
		}
	}

	 public List<RoadTestItem> getRoadTestItem(int area_code) {

		List<RoadTestItem> roadTestItemList = new ArrayList<RoadTestItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		// area_code is an int joined straight into the WHERE clause; 3 yields "... WHERE
		// road_test_area = 3", matching only rows stored with that area.
		String selectQuery = "SELECT * FROM " + Table_RoadTest + " WHERE "
				+ road_test_area + " = " + area_code;

		Cursor c = db.rawQuery(selectQuery, null);
		// moveToFirst is false when no row matches, leaving the list empty rather than null.
		if (c.moveToFirst()) {
			do {
				RoadTestItem item = new RoadTestItem();
				item.road_test_id = c
						.getInt(c.getColumnIndex(road_test_id));
				item.road_test_area = c
						.getInt(c.getColumnIndex(road_test_area));
				item.road_test_image_url = c.getString(c
						.getColumnIndex(road_test_image_url));
				item.road_test_local_path = c.getString(c
						.getColumnIndex(road_test_local_path));
				item.road_test_video_url = c.getString(c
						.getColumnIndex(road_test_video_url));
				item.road_test_content = c.getString(c
						.getColumnIndex(road_test_content));
				item.road_test_difficulty = c
						.getInt(c.getColumnIndex(road_test_difficulty));
				item.road_test_comment_number = c
						.getInt(c.getColumnIndex(road_test_comment_number));
				roadTestItemList.add(item);
			} while (c.moveToNext());
		}
		c.close();
		return roadTestItemList;
	}
}
