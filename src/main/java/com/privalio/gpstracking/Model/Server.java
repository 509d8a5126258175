/*
 * Server settings reply, of which only the attributes map is kept; other keys are skipped.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server {

    private Map<String, Object> attributes;

    public Map<String, Object> getAttributes() { return attributes; }
}
