/*
 * Holds one location fix (latitude, longitude, accuracy and bearing copied from an Android
 * Location) together with the local time and day when it was recorded, and measures the
 * straight-line distance between two such fixes.
 */
package veltavia;

import android.location.Location;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyPositionData implements Serializable {

    public double latitude;

    public double longitude;

    public double accuracy;

    public String current_time = "";

    public String day = "";

    public Long epochTime = 0L;

    public boolean isRead = false;

    public double bearing;

    /**
     * A null location leaves the coordinates as they are but still stamps the current time, as
     * epoch milliseconds, "HH:mm:ss" and "yyyy-MM-dd", using the default time zone.
     */
    public void setLocation(Location location) {
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.accuracy = location.getAccuracy();
            this.bearing = location.getBearing();
        }
        SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss");
        Date d = new Date();
        epochTime = d.getTime();
        this.current_time = ft.format(d);
        ft = new SimpleDateFormat("yyyy-MM-dd");
        this.day = ft.format(d);
    }

    /**
     * Returns meters from Location.distanceTo, using only latitude and longitude; accuracy and
     * bearing are ignored.
     */
    public float distanceFrom(MyPositionData target){
        Location PointA = new Location("Point A");
        PointA.setLatitude(this.latitude);
        PointA.setLongitude(this.longitude);

        Location PointB = new Location("Point B");
        PointB.setLatitude(target.latitude);
        PointB.setLongitude(target.longitude);

        return PointA.distanceTo(PointB);
    }
}
