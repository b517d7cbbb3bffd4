/*
 * The GoogleMaps bridge turns a latitude and longitude into a driving-navigation VIEW intent aimed
 * at the Google Maps package.
 */
package googlemaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import garsavio.dk.microbizzv2.AppTest;
import garsavio.dk.microbizzv2.WebViewActivity;

public class GoogleMapsTest extends AppTest {
    @Test
    public void startGoogleMapsOpensDrivingNavigationInTheMapsApp() {
        WebViewActivity activity = start();
        ((GoogleMaps) bridge("GoogleMaps")).startGoogleMaps(55.5f, 12.25f);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // 55.5 and 12.25 are exact as floats, so they print unchanged; mode=d asks for driving.
        assertEquals("google.navigation:q=55.5,12.25&mode=d", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }
}
