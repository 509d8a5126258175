/*
 * Device record that Jackson fills from the server's JSON. Keys with no matching property are
 * skipped, and fields missing from the reply keep their defaults, such as null for lastUpdate.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    private long id;
    private String name, uniqueId, status, category, photo;
    private Date lastUpdate;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getUniqueId() { return uniqueId; }
    public String getStatus() { return status; }
    public String getCategory() { return category; }
    public String getPhoto() { return photo; }
    public Date getLastUpdate() { return lastUpdate; }
}
