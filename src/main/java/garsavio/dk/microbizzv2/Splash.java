/*
 * Startup screen that makes sure a persistent random device id exists and then hands over to
 * WebViewActivity. The id is generated once and stored in the private "randomDeviceId" preferences
 * file, so later launches reuse it. WebViewActivity starts at once when
 * Permissions.isMediaPermissionGranted returns true. Otherwise the handoff waits for a permission
 * result with request code 1, and any denial closes the splash.
 */
package garsavio.dk.microbizzv2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Random;

import permissions.Permissions;

public class Splash extends Activity {
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Log.d("onXWalkReady", "Splash was called!");
        SharedPreferences pref = getSharedPreferences("randomDeviceId", Context.MODE_PRIVATE);
        String randomId = pref.getString("randomDeviceId", null);
        // An id is generated only when none is stored; an existing one is never replaced.
        if (randomId == null)
        {
            pref.edit().putString("randomDeviceId", getRandomId()).apply();
        }

        if (Permissions.isMediaPermissionGranted(this)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            startActivity(intent);
        }
    }
    private   String getRandomId() {
        String possibleCharacters="ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder stringBuilder=new StringBuilder();
        Random random=new Random();
        // Builds eight characters from 36 letters and digits; nextFloat is below 1, so the index
        // stays within 0..35, e.g. 0.5 × 36 = 18 picks 'S'.
        while (stringBuilder.length() < 8) {
            stringBuilder.append(possibleCharacters.charAt((int) (random.nextFloat() * possibleCharacters.length())));
        }
        return stringBuilder.toString();
    }
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; results for other codes leave the splash open.
        switch (requestCode){
            case 1:
                // Every requested permission must be granted. An empty result array means the
                // request was cancelled, which closes the splash as a denial does.
                if (grantResults.length == 0)
                {
                    Splash.this.finish();
                    return;
                }
                for(int i = 0; i < grantResults.length; i++)
                {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        Splash.this.finish();
                        return;
                    }
                }
                Intent i = new Intent(this, WebViewActivity.class);
                startActivity(i);
                break;
        }
    }
}
