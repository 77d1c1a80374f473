/*
 * Stores the written-test question bank in two SQLite tables, questions and their answers, linked
 * by the question's own id value. createWrittenTestData wipes both tables and reloads them from a
 * list of WrittenTestItem objects with nested answers. getAllQuestion reads every question and,
 * for each, runs a second query to attach its answers. getWrittenTestQuestions draws up to 20
 * distinct random questions from that full list. getInstance shares one helper built on the
 * application context.
 */
package com.melsarel.hk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melsarel.hk.model.WrittenTestItem;
import com.melsarel.hk.model.WrittenTestItem.Answer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class WrittenTestDB extends SQLiteOpenHelper {

    private final static String TAG = WrittenTestDB.class.getSimpleName();

    private final static String DATABASE_NAME = "WrittenTest.db";
    private final static int DATABASE_VERSION = 1;
    private static WrittenTestDB sInstance;

    private final static String Table_Question = "Questions";
    private final static String Table_Answer = "Answer";

    private final static String ID = "id";
    private final static String Key_Question = "Question_ID";
    private final static String Key_Answer = "Answer_ID";
    private final static String FK_Question = "Question_FK";
    private final static String question = "question";
    private final static String question_image_url = "question_image_url";
    private final static String question_image_local_path = "question_image_local_path";
    private final static String answer = "answer";
    private final static String correct_answer = "correct_answer";

    /**
     * Question_ID holds the item's question_id and is what answers point to; the id column is
     * SQLite's own row id.
     */
    private final static String CREATE_Table_Question = "CREATE TABLE " + Table_Question + "(" + ID + " INTEGER "
            + "PRIMARY KEY," + Key_Question + " INTEGER," + question + " TEXT," + question_image_url + " TEXT, "
            + question_image_local_path + " TEXT " + ")";

    /**
     * Question_FK holds a Question_ID value, not a row id; no foreign key constraint is declared,
     * so the link exists only through matching numbers.
     */
    private final static String CREATE_Table_Answer = "CREATE TABLE " + Table_Answer + "(" + ID + " INTEGER "
            + "PRIMARY KEY," + Key_Answer + " INTEGER," + FK_Question + " INTEGER," + answer + " TEXT, "
            + correct_answer + " BOOLEAN " + ")";

    public WrittenTestDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_Table_Question);
        db.execSQL(CREATE_Table_Answer);
    }

    /**
     * Both tables are dropped before onCreate so it can recreate them without a
     * table-already-exists error.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Table_Question);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Answer);
        onCreate(db);
    }

    public static WrittenTestDB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WrittenTestDB(context.getApplicationContext());
        }
        return sInstance;
    }

    public void createWrittenTestData(List<WrittenTestItem> list) {
        // A null or empty list leaves both tables untouched; otherwise every existing question and
        // answer is discarded first.
        if (list != null && list.size() != 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + Table_Question);
            db.execSQL("DROP TABLE IF EXISTS " + Table_Answer);

            db.execSQL(CREATE_Table_Question);
            db.execSQL(CREATE_Table_Answer);

            for (WrittenTestItem item : list) {
                ContentValues q_values = new ContentValues();
                Log.d(TAG,"item.question_id  "+item.question_id);
                q_values.put(Key_Question, item.question_id);
                q_values.put(question, item.question);
                q_values.put(question_image_url, item.question_image_url);
                q_values.put(question_image_local_path, item.question_image_local_path);
                db.insert(Table_Question, null, q_values);

                // Each answer is written with its own question_id field rather than the parent
                // item's, so that field must already match the question for getAllQuestion to find
                // it. An empty answer_set adds only the question row.
                for (Answer answer_item : item.answer_set) {
                    ContentValues a_values = new ContentValues();
                    a_values.put(Key_Answer, answer_item.answer_id);
                    a_values.put(FK_Question, answer_item.question_id);
                    a_values.put(WrittenTestDB.answer, answer_item.answer);
                    // SQLite stores the boolean as 1 or 0, which getAllQuestion reads back with
                    // getInt > 0.
                    a_values.put(correct_answer, answer_item.correct_answer);
                    db.insert(Table_Answer, null, a_values);
                }
            }

        }
    }

    public List<WrittenTestItem> getWrittenTestQuestions() {
        List<WrittenTestItem> item = new ArrayList<WrittenTestItem>();
        List<WrittenTestItem> itemList = getAllQuestion();
        // Size of a drawn test: with 50 questions stored the result has 20 entries, with 12 stored
        // it has all 12.
        int number_of_question = 20;
        Random ran = new Random();
        Set<Integer> generated = new LinkedHashSet<Integer>();

        // An empty bank makes the method return null rather than an empty list, unlike
        // getAllQuestion.
        if (itemList != null && itemList.size() != 0) {
            // pick up to number_of_question distinct random indexes
            while (generated.size() < number_of_question && generated.size() < itemList.size()) {
                // Repeated draws are absorbed by the set, so the loop keeps drawing until it holds
                // min(20, size) distinct indexes; without the size bound a bank of fewer than 20
                // questions would never finish.
                Integer next = ran.nextInt(itemList.size());
                Log.d(TAG, "getWrittenTestQuestions next  " + next);
                Log.d(TAG, "getWrittenTestQuestions number_of_question  " + number_of_question);
                generated.add(next);
                Log.d(TAG, "source.size()" + itemList.size());
                Log.d(TAG, "getWrittenTestQuestions generated.size()  " + generated.size());
                Log.d(TAG, "getWrittenTestQuestions number_of_question  " + number_of_question);
            }
            // LinkedHashSet keeps draw order, so the questions come out in the random order their
            // indexes were picked, not in table order.
            List<Integer> gen = new ArrayList<Integer>(generated);
            for (int i : gen) {
                try {
                    item.add(itemList.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "getWrittenTestQuestions item size" + item.size());
        } else {
            item = null;
        }

        return item;
    }

    /**
     * Builds a fresh list on each call, one WrittenTestItem per question row; an empty table gives
     * an empty list.
     */
    public List<WrittenTestItem> getAllQuestion() {
        Log.d(TAG, "getAllQuestion");
        List<WrittenTestItem> contentList = new ArrayList<WrittenTestItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + Table_Question;

        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                WrittenTestItem item = new WrittenTestItem();
                item.question_id = c.getInt(c.getColumnIndex(Key_Question));
                item.question = c.getString(c.getColumnIndex(question));
                item.question_image_url = c.getString(c.getColumnIndex(question_image_url));
                item.question_image_local_path = c.getString(c.getColumnIndex(question_image_local_path));
                Log.d(TAG, "item.question_id" + item.question_id);

                // item.question_id is an int joined into the SQL; for question 7 the query selects
                // answers whose Question_FK is 7.
                String answer_Query = "SELECT * FROM " + Table_Answer + " WHERE " + FK_Question + " = "
                        + item.question_id;
                Cursor ca = db.rawQuery(answer_Query, null);
                // answer_set is assigned only when at least one answer exists; a question without
                // answers keeps whatever value WrittenTestItem gives it.
                if (ca.moveToFirst()) {
                    item.answer_set = new ArrayList<WrittenTestItem.Answer>();
                    do {
                        Answer answer_item = item.new Answer();
                        answer_item.answer_id = ca.getInt(ca.getColumnIndex(Key_Answer));
                        answer_item.question_id = ca.getInt(ca.getColumnIndex(FK_Question));
                        answer_item.answer = ca.getString(ca.getColumnIndex(WrittenTestDB.answer));
                        answer_item.correct_answer = ca.getInt(ca.getColumnIndex(correct_answer)) > 0;
                        item.answer_set.add(answer_item);
                        Log.d(TAG, "answer_item.answer_id" + answer_item.answer_id);
                        Log.d(TAG, "answer_item.question_id" + answer_item.question_id);
                    } while (ca.moveToNext());
                }
                // The inner cursor is closed for each question before the outer cursor moves on.
                ca.close();
                contentList.add(item);
            } while (c.moveToNext());
        }
        c.close();
        Log.d(TAG, "getAllQuestion finished item = " + contentList);
        return contentList;
    }
}
