package pushnotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import garsavio.dk.microbizzv2.R;
import garsavio.dk.microbizzv2.WebViewActivity;

public class GcmListenerService extends IntentService {
	public static String title = "";
	public static String body = "";
	public static String data = "";
	public static SharedPreferences isPushSentPref, titlePref, bodyPref, dataPref;
	
	public GcmListenerService() {
		super("GcmListener");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		title = extras.getString("title");
		body = extras.getString("body");
		data = extras.getString("data");
		isPushSentPref = getSharedPreferences("isPushSent", MODE_PRIVATE);
		titlePref = getSharedPreferences("titlePref", MODE_PRIVATE);
		bodyPref = getSharedPreferences("bodyPref", MODE_PRIVATE);
		dataPref = getSharedPreferences("dataPref", MODE_PRIVATE);
		sendNotification(title, body, data);
        try {
     	   RegisterPushCB.sendDataToJS(WebViewActivity.activity, title, body, data);
        }catch(Exception e) {
     	   // Web view not reachable: keep the push so it can be delivered later
     	   isPushSentPref.edit().putBoolean("isPushSent", true).commit();
     	   titlePref.edit().putString("titlePref", title).commit();
     	   bodyPref.edit().putString("bodyPref", body).commit();
     	   dataPref.edit().putString("dataPref", data).commit();
        }
	}
	
	 //Create and post a notification
	private void sendNotification(String title, String body, String data) {
	        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
	        intent.putExtra("pushNotification", "pushNotification");
	        intent.putExtra("title", title);
	        intent.putExtra("body", body);
	        intent.putExtra("data", data);

	        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        // Adds the back stack for the Intent (but not the Intent itself)
	        stackBuilder.addParentStack(WebViewActivity.class);
	        // Adds the Intent that starts the Activity to the top of the stack
	        stackBuilder.addNextIntent(intent);
	        
	        PendingIntent pendingIntent =
	                stackBuilder.getPendingIntent(
	                    0,
	                    PendingIntent.FLAG_UPDATE_CURRENT
	                );
	        
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
	        notificationBuilder.setSmallIcon(R.drawable.garsavio)
	        				   .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.garsavio))
	                           .setColor(Color.RED)
	                           .setContentTitle(title)
	                           .setContentText(body)
	                           .setContentIntent(pendingIntent)
	                           .setOngoing(true)
	        				   .setAutoCancel(true);
	        
	        // Gets an instance of the NotificationManager service
	        NotificationManager mNotifyMgr =
	        (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	        // Builds the notification and issues it.
	        mNotifyMgr.notify(0, notificationBuilder.build());
	}
}
