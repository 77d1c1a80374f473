/*
 * Keeps the user's bookmarks in one SQLite table, each row holding an icon URL, a title, a page
 * name and a numeric page id. The page name plus page id pair identifies what was bookmarked:
 * addBookMark inserts a row, isBookmarked tests whether a pair exists, removeBookMark deletes by
 * the pair, and getBookMark reads every row back. getInstance hands out one shared helper built on
 * the application context.
 */
package com.melsarel.hk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsarel.hk.model.BookMarkItem;
import com.melsarel.hk.model.ListItem;

import java.util.ArrayList;
import java.util.List;


public class BookMarkDB extends SQLiteOpenHelper {

	public final static String Car = "Car";
	public final static String DrivingGuide = "DrivingGuide";
	public final static String FindJob = "FindJob";
	public final static String Accessory = "Accessory";
	public final static String Shop = "Shop";
	public final static String Teacher = "Teacher";
	public final static String CarPark = "CarPark";

	private final static String ID = "id";
	private final static String Table_BookMark = "BookMark";
	private final static String book_mark_icon_url = "book_mark_icon_url";
	private final static String book_mark_title = "book_mark_title";
	private final static String book_mark_page = "book_mark_page";
	private final static String book_mark_page_id = "book_mark_page_id";

	private final static String TAG = BookMarkDB.class.getSimpleName();
	private final static String DATABASE_NAME = "BookMark.db";
	private final static int DATABASE_VERSION = 1;
	private static BookMarkDB sInstance;

	/**
	 * id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id; no method here writes or
	 * reads it.
	 */
	private static final String CREATE_Table_BookMark = "CREATE TABLE "
			+ Table_BookMark + "(" + ID + " INTEGER PRIMARY KEY," + book_mark_icon_url
			+ " TEXT, " + book_mark_title + " TEXT, " + book_mark_page + " TEXT, "
			+ book_mark_page_id + " INTEGER " + ")";

	public BookMarkDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_Table_BookMark);
	}

	/**
	 * Drops the table and recreates it, so any version bump discards all saved bookmarks.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Table_BookMark);
		onCreate(db);
	}

	public static BookMarkDB getInstance(Context context) {
		if (sInstance == null) {
			// The application context keeps the cached helper from holding on to an Activity.
			sInstance = new BookMarkDB(context.getApplicationContext());
		}
		return sInstance;
	}
	/**
	 * A null item is ignored. No check is made for an existing row, so adding the same page and
	 * page id twice yields two rows.
	 */
	public void addBookMark(BookMarkItem item){
		if(item!=null){
			SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(book_mark_icon_url, item.icon_url);
			values.put(book_mark_title, item.title);
			values.put(book_mark_page, item.page);
			values.put(book_mark_page_id, item.page_id);
			db.insert(Table_BookMark,
					null, values);
		}
	}
	public void removeBookMark(String bookmarkPage,int bookmarkPageId){
		SQLiteDatabase dbW = this.getWritableDatabase();
		// Removes every row matching both page and page id, so duplicates added earlier all go at
		// once.
		dbW.delete(Table_BookMark, book_mark_page + "=? AND "
				+ book_mark_page_id + "=?",
				new String[]{String.valueOf(bookmarkPage), String.valueOf(bookmarkPageId)});
	}
	/**
	 * Rows come back as BookMarkItem objects in a ListItem list; an empty table gives an empty
	 * list, not null.
	 */
	public List<ListItem> getBookMark() {
		List<ListItem> content = new ArrayList<ListItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + Table_BookMark;

		Cursor c = db.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			do {
				BookMarkItem item = new BookMarkItem();
				item.icon_url = c.getString(c.getColumnIndex(book_mark_icon_url));
				item.title = c.getString(c.getColumnIndex(book_mark_title));
				item.page = c.getString(c.getColumnIndex(book_mark_page));
				item.page_id = c.getInt(c.getColumnIndex(book_mark_page_id));
				content.add(item);
			} while (c.moveToNext());
		}
		c.close();
		return content;
	}
	public boolean isBookmarked(String page,int page_id){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + Table_BookMark+" WHERE "+
				book_mark_page+"=? AND "+book_mark_page_id+"=?";
		// page_id is bound as text; the column's INTEGER affinity turns "12" back into 12 so it
		// matches the stored number.
		Cursor c = db.rawQuery(selectQuery,
				new String[]{String.valueOf(page), String.valueOf(page_id)});
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}
}
