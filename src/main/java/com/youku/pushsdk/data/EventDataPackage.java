/*
 * Holds an event name and its string map in final fields, handing both back as given; the map is
 * neither copied nor wrapped, so callers that share it see each other's changes.
 */
package com.youku.pushsdk.data;

import java.util.HashMap;

/**
 * One event for the analytics SDK: its id and its data.
 */
public class EventDataPackage {
    private final String event;
    private final HashMap<String, String> data;

    public EventDataPackage(String event, HashMap<String, String> data) {
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        // Relies on HashMap.toString, so the text reads like event: open data: {k=v}.
        return "event: " + event + " data: " + data;
    }
}
