package com.renrezo.qeepo.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A bag of named values passed between screens, services and HttpUtil. Values are stored as
 * given; getProperty gives their text, getObject the value itself.
 */
public class CommonModel implements Serializable {
    private HashMap<String, Object> map = new HashMap<String, Object>();

    public void setProperty(String key, Object value) {
        map.put(key, value);
    }

    public String getProperty(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public int getPropertyInt(String key) {
        return (Integer) map.get(key);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
