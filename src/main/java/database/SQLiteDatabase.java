/*
 * Opens the app's SQLite store named "database" at schema version 33 through SQLiteOpenHelper.
 * Neither creation nor upgrade runs any SQL, so tables exist only once statements sent from the
 * page through QueryHandler create them.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteDatabase extends SQLiteOpenHelper {

     //static vars
    private static final String DATABASE_NAME = "database";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, and that method only
     * logs.
     */
    private static final int DATABASE_VERSION = 33;

    //constructor
    public SQLiteDatabase(Context context){
    super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    //Method: onCreate
    public void onCreate(final android.database.sqlite.SQLiteDatabase db){

        //Debug message
        Log.d("SQLiteDatabase", "SQLiteDatabase: onCreate");

    }

    //Method: onUpgrade
    public void onUpgrade(final android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        //Debug message
        Log.d("SQLiteDatabase", "SQLiteDatabase: onUpgrade");
    }


}
