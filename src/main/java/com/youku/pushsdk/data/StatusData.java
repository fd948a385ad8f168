/*
 * A lazily created singleton over a static string map that collects status key/value pairs;
 * setData() overwrites any earlier value for the same key, and getData() returns the map itself.
 */
package com.youku.pushsdk.data;

import java.util.HashMap;

public class StatusData {
    private StatusData(){
        
    }
    
    private static StatusData instance = null;
    
    public static StatusData getInstance(){
        if (instance == null) {
            instance = new StatusData();
        }
        return instance;
    }
    
    private static HashMap<String, String> extend = new HashMap<String, String>();
    
    public void setData(String key, String value){
        extend.put(key, value);
    }
    
    public HashMap<String, String> getData(){
        return extend;
    }
}
