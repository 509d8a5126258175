/*
 * The signed-in user as the server returns it. MainApplication keeps one instance, and
 * ChangePassword sends it back through updateUser. Every field has a getter, so serialising it
 * writes the whole record back, with password null unless it has been set.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private long id;
    /**
     * ChangePassword sets password just before an update and clears it right after.
     */
    private String name, email, login, phone, cpf, telegram, whatsapp, photo, coordinateFormat, expirationTime, token, poiLayer, password;
    /**
     * Both getX and isX boolean getters map to the property x; for example, getReadonly maps to
     * readonly and isDisabled to disabled.
     */
    private boolean readonly, administrator, twelveHourFormat, disabled, deviceReadonly, limitCommands;
    private double latitude, longitude;
    private int zoom, deviceLimit, userLimit;
    /**
     * Free-form extra settings, kept as the server sent them.
     */
    private Map<String, Object> attributes;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getLogin() { return login; }
    public String getPhone() { return phone; }
    public String getCpf() { return cpf; }
    public String getTelegram() { return telegram; }
    public String getWhatsapp() { return whatsapp; }
    public String getPhoto() { return photo; }
    public boolean getReadonly() { return readonly; }
    public boolean getAdministrator() { return administrator; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public int getZoom() { return zoom; }
    public boolean getTwelveHourFormat() { return twelveHourFormat; }
    public String getCoordinateFormat() { return coordinateFormat; }
    public boolean isDisabled() { return disabled; }
    public String getExpirationTime() { return expirationTime; }
    public int getDeviceLimit() { return deviceLimit; }
    public int getUserLimit() { return userLimit; }
    public boolean isDeviceReadonly() { return deviceReadonly; }
    public String getToken() { return token; }
    public boolean isLimitCommands() { return limitCommands; }
    public String getPoiLayer() { return poiLayer; }
    public String getPassword() { return password; }
    /**
     * The only setter; every other field is written by Jackson alone.
     */
    public void setPassword(String password) { this.password = password; }
    public Map<String, Object> getAttributes() { return attributes; }
}
