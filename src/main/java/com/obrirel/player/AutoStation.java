/*
 * Holds one station's id, callsign, title, image URL, status URL and streams; only the title and
 * image URL can change after construction.
 */
package com.obrirel.player;

import java.util.ArrayList;

public class AutoStation {

    private int stationId;
    private String stationCallsign;
    private String stationTitle;
    private String stationImageUrl;
    private String stationStatusUrl;
    /**
     * The constructor stores the list it is given and the getter returns that same list, so
     * changes made by any holder are seen by all.
     */
    private ArrayList<AutoStream> stationStreams;

    /**
     * Package-private, so only code in this package can create stations.
     */
    AutoStation(int stationId, String stationCallsign, String stationTitle, String stationImageUrl, String stationStatusUrl, ArrayList<AutoStream> stationStreams) {
        this.stationId = stationId;
        this.stationCallsign = stationCallsign;
        this.stationTitle = stationTitle;
        this.stationImageUrl = stationImageUrl;
        this.stationStatusUrl = stationStatusUrl;
        this.stationStreams = stationStreams;
    }

    public String getStationCallsign() {
        return stationCallsign;
    }

    public String getStationTitle() { return stationTitle; }

    public void setStationTitle(String title) { this.stationTitle = title; }

    public String getStationImageUrl() { return stationImageUrl; }

    public void setStationImageUrl(String url) { this.stationImageUrl = url; }

    public String getStationStatusUrl() {
        return stationStatusUrl;
    }

    public ArrayList<AutoStream> getStationStreams() {
        return stationStreams;
    }

}
