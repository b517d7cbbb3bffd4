package database;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import garsavio.dk.microbizzv2.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class QueryHandler{

    //Variable for context for setup method
    Activity queryHandlerActivity;
    private SQLiteDatabase db;
    private Cursor cursor;
    private String [] arguments;
    private HashMap jsonIdHM = new HashMap();

    public QueryHandler(Activity activity){
        queryHandlerActivity = activity;
        db = new SQLiteDatabase(activity);
    }

    //JavascriptInterface method
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void queryHandler(final String [] query, final String [] argsArray, final String callback, final int id) throws JSONException {

       //An empty callback is sent unless the last statement returned data
       boolean doEmptyExecs = true;

         try {
             //Begins a SQLTransaction
             db.getReadableDatabase().beginTransaction();

             //Iterates through 'query' array received from Javascript
             for(int i = 0; i < query.length; i++){

               JSONArray args = new JSONArray(argsArray[i]);
               arguments = new String[args.length()];

               for(int j = 0; j < args.length(); j++){
                   arguments[j] = args.getString(j);
               }

                 //Checks which kind of statement it is (returning data or action)
                 if(!query[i].contains("SELECT")){

                     //Action with data that does not return anything
                     try {
                       //Executes statements with arguments
                         if(arguments.length > 0){
                             db.getWritableDatabase().execSQL(query[i], arguments);
                         }
                         else{
                             db.getWritableDatabase().execSQL(query[i]);
                         }
                     }

                     catch(Exception e){

                         try{
                         Log.d("MANIPULATE INNER TRY", "Exception " + e);
                         }
                         catch(Exception f){
                            Log.d("MANIPULATE OUTER TRY", "Exception: " + f);
                         }
                         //The batch fails: the page is told and nothing of it is kept
                         throw e;
                     }

                     //Empty execs are made
                     doEmptyExecs = true;
                 }
                 else{

                     //Action with data that returns a value
                     try{
                         if (arguments.length > 0){
                             cursor = db.getReadableDatabase().rawQuery(query[i], arguments);
                         } else {
                             cursor = db.getReadableDatabase().rawQuery(query[i], null);
                         }
                     }
                     catch(Exception e){
                         Log.d("GET DATA", "----- CURSOR IKKE SAT ----- Exception: " + e);
                         throw e;
                     }

                     JSONArray resultSet = new JSONArray();

                     try{
                         //Loop igennem data
                         while (cursor.moveToNext()) {
                             JSONObject returnObject = new JSONObject();

                             for (int k = 0; k < cursor.getColumnCount(); k++) {
                                 returnObject.put(cursor.getColumnName(k), cursor.getString(k));
                             }

                             resultSet.put(returnObject);
                         }
                         cursor.close();

                         //Sends data back to Javascript via the WebView (callback) on the UI thread
                         queryHandlerActivity.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {

                                 if(resultSet.toString().length() > 2000){
                                     //Large results are stored by id and fetched from JavaScript via mappedJSON
                                     jsonIdHM.put(id, resultSet);

                                     WebViewActivity.webView.load("javascript:" + callback +"("+id+",2)", null);
                                 }

                                 else{
                                     WebViewActivity.webView.load("javascript:" + callback + "("+id+",0," + resultSet + ")", null);
                                 }

                             }
                         });
                     }
                     catch(Exception e){
                         Log.d("GET DATA", "Exception i jsonString/cursor: " + e);
                     }

                     //Set to false as there has been made a returned call, hence don't make an empty exec callback.
                     doEmptyExecs = false;

                 }
             }

             if(doEmptyExecs) {
                 //Send empty callback back to Javascript
                 queryHandlerActivity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         WebViewActivity.webView.load("javascript:" + callback + "("+id +",0,[])", null);
                     }
                 });
             }

             //Sets the transaction to successful
             db.getReadableDatabase().setTransactionSuccessful();
         } catch (final Exception e) {
             Log.d("QueryHandler", "Exception = " + e);
             queryHandlerActivity.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     WebViewActivity.webView.load("javascript:" + callback + "(" + id + ",1," + JSONObject.quote("" + e) + ")", null);
                 }
             });
         }

         //Ends the opened transaction
         db.getReadableDatabase().endTransaction();
    }

   @JavascriptInterface
    public String mappedJSON(int id){

        Log.d("mappedJSON", "HASHMAP med id = "+id+" og JSON =  "+jsonIdHM.get(id).toString());
        return jsonIdHM.get(id).toString();

    }
}
