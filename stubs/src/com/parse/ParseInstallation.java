// Stand-in for the Parse push SDK (a service that commands other machines; not rebuilt here): this device's installation
// with its fields kept in memory (list fields such as "channels" as lists); saving does nothing.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseInstallation {

    private static final ParseInstallation current = new ParseInstallation();

    private final Map<String, Object> fields = new HashMap<String, Object>();

    public static ParseInstallation getCurrentInstallation() {
        return current;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public void remove(String key) {
        fields.remove(key);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public void add(String key, Object value) {
        list(key).add(value);
    }

    public void addAllUnique(String key, Collection<?> values) {
        List<Object> list = list(key);
        for (Object value : values) {
            if (!list.contains(value)) {
                list.add(value);
            }
        }
    }

    public void removeAll(String key, Collection<?> values) {
        list(key).removeAll(values);
    }

    public void saveInBackground() {
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key) {
        if (fields.get(key) == null) {
            fields.put(key, new ArrayList<Object>());
        }
        return (List<Object>) fields.get(key);
    }
}
