package mimefen;

import java.io.Serializable;
import java.util.ArrayList;

// The positions that GetPosition collects, one point at the same index of every list; written whole to the private file GeoData
public class GeoLocationData implements Serializable {

    public ArrayList<Float> latitude = new ArrayList<Float>();
    public ArrayList<Float> longitude = new ArrayList<Float>();
    public ArrayList<Float> precision = new ArrayList<Float>();
    public ArrayList<String> time = new ArrayList<String>();
    public ArrayList<String> day = new ArrayList<String>();
    public ArrayList<Long> epochTime = new ArrayList<Long>();
    public ArrayList<Boolean> isReadFromGetLog = new ArrayList<Boolean>();
    public ArrayList<Boolean> isSent = new ArrayList<Boolean>();
}
