/*
 * Position record filled by Jackson, with unknown keys skipped. DevicesInfoActivity lists its
 * attributes, and ReportConfigure prints fixTime, speed converted to km/h, and address.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long deviceId;
    private double latitude, longitude, speed, course; // speed in knots
    private Date fixTime;
    private String address;
    /**
     * Free-form extras keyed by name; this stays null if the reply has no attributes key.
     */
    private Map<String, Object> attributes;

    public long getDeviceId() { return deviceId; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getSpeed() { return speed; }
    public double getCourse() { return course; }
    public Date getFixTime() { return fixTime; }
    public String getAddress() { return address; }
    public Map<String, Object> getAttributes() { return attributes; }
}
