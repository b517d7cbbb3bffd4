/*
 * Exposes one JavaScript-callable method that starts turn-by-turn navigation in the Google Maps
 * app toward a latitude/longitude pair.
 */
package googlemaps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.xwalk.core.JavascriptInterface;

public class GoogleMaps {

    private Context context;

    public GoogleMaps(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void startGoogleMaps(float latitude, float longitude) {
        String uri = "google.navigation:q="+latitude+","+longitude+"&mode=d";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Pinning the package means startActivity throws ActivityNotFoundException when Google
        // Maps is not installed.
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
    }

}
