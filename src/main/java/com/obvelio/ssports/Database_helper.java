/*
 * Creates and owns the app's SQLite database, which holds two tables: a table of named numeric
 * values and a table of training records. The first table is seeded with odometer and max-speed
 * rows at zero. SQLiteOpenHelper runs onCreate only once, when the database file does not exist
 * yet. Because the upgrade and downgrade hooks are empty, the schema made by onCreate stays as it
 * is.
 */
package com.obvelio.ssports;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database_helper extends SQLiteOpenHelper {

     private static final String DB_NAME = "MY_DB";
     private static final int DB_VERSION = 1;
     public static final String TABLE_NAME = "TABLE_NAME";
     public static final String TABLE_FIELD_NAME = "F_NAME";
     public static final String TABLE_FIELD_VALUE = "F_VALUE";
     public static final String TABLE_FIELD_DATE = "F_DATE";
     public static final String ODOMETER = "ODOMETER";
     public static final String MAX_SPEED = "MAX_SPEED";
     /**
      * onCreate does not seed a row with this name; only ODOMETER and MAX_SPEED get initial rows.
      */
     public static final String DAILY_ODOMETER = "DAILY_ODOMETER";
     /* Table for trainings */
     public static final String TABLE_TRAINING_NAME = "TABLE_TRAINING_NAME";
     public static final String TABLE_TRAINING_DATE = "TABLE_TRAINING_DATE";
     public static final String TABLE_TRAINING_ODOMETER = "TABLE_TRAINING_ODOMETER";
     public static final String TABLE_TRAINING_MAX_SPEED = "TABLE_TRAINING_MAX_SPEED";
     public static final String TABLE_TRAINING_AVR_SPEED = "TABLE_TRAINING_AVR_SPEED";
     public static final String TABLE_TRAINING_TIME = "TABLE_TRAINING_TIME";
     public static final String TABLE_TRAINING_TYPE = "TABLE_TRAINING_TYPE";


     /**
      * SQLiteOpenHelper does not open or create the file here; that happens on the first
      * getReadableDatabase or getWritableDatabase call, which then triggers onCreate.
      */
     Database_helper(Context context) {
          super(context, DB_NAME, null, DB_VERSION);
     }

     @Override
     public void onCreate(SQLiteDatabase db) {
          /* Creates a new table for odometer and max_speed info data.*/
          String INFO_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                  +TABLE_FIELD_NAME+ " TEXT" + ","
                  +TABLE_FIELD_VALUE+ " NUMERIC" + ","
                  +TABLE_FIELD_DATE+ " TEXT"
                  + ");";
          db.execSQL(INFO_TABLE_CREATE);
          // Seeded rows leave F_DATE null, and readers find each value by its F_NAME key rather
          // than by _id.
          addRecord(db, ODOMETER, 0);
          addRecord(db, MAX_SPEED, 0);

          /* Creates a new table for trainings*/
          String TRAINING_TABLE_CREATE = "CREATE TABLE " + TABLE_TRAINING_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                  +TABLE_TRAINING_DATE+ " TEXT" + ","
                  +TABLE_TRAINING_ODOMETER+ " NUMERIC" + ","
                  +TABLE_TRAINING_MAX_SPEED+ " NUMERIC" + ","
                  +TABLE_TRAINING_AVR_SPEED+ " NUMERIC" + ","
                  +TABLE_TRAINING_TIME+ " TEXT" + ","
                  +TABLE_TRAINING_TYPE+ " NUMERIC"
                  +");";
          db.execSQL(TRAINING_TABLE_CREATE);
     }

     /**
      * Called only when DB_VERSION is raised above the stored version. If DB_VERSION is raised
      * without adding steps here, existing files keep their tables unchanged.
      */
     @Override
     public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
     }

     /**
      * The base class throws when an older DB_VERSION opens a newer file; overriding this with an
      * empty body keeps the file as it is instead.
      */
     @Override
     public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
     }

     /**
      * Takes the database that onCreate is building, because calling getWritableDatabase from
      * inside onCreate would reenter the helper.
      */
     private void addRecord(SQLiteDatabase db, String field, int value) {
          ContentValues cv = new ContentValues();
          cv.put(TABLE_FIELD_NAME, field);
          cv.put(TABLE_FIELD_VALUE, value);
          db.insert(TABLE_NAME, null, cv);
     }
}
