/*
 * Shows a dialog-styled screen offering to open the system location settings or to cancel. It
 * shares the "gpsnotificationisopen" default-preference flag with
 * LocationUpdate.showSettingsAlert, which sets it to true before launching this activity. Every
 * way out of this screen sets it back to false, so a later missing location can raise the prompt
 * again.
 */
package garsavio.dk.microbizzv2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class AlertDialogActivity extends Activity {
    Button openGPSSettingsButton;
    Button cancelButton;
    SharedPreferences sharedPref;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // One editor is created here and captured by both click listeners.
        final SharedPreferences.Editor editor = sharedPref.edit();
        openGPSSettingsButton = findViewById(R.id.openGPSSettingsButton);
        openGPSSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the settings screen in a new task, then clears the flag and closes this
                // prompt so the user is left on the settings.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                editor.putBoolean("gpsnotificationisopen", false);
                editor.apply();
                AlertDialogActivity.this.finish();
            }
        });

        cancelButton = findViewById(R.id.DialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("gpsnotificationisopen", false);
                editor.apply();
                AlertDialogActivity.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the flag again here covers exits that skip both buttons, such as the back key
        // or a touch outside.
        super.onDestroy();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("gpsnotificationisopen", false);
        editor.apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch reported as outside the window dismisses the prompt like cancel, and onDestroy
        // then clears the flag.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            this.finish();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
