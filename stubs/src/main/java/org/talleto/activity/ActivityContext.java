// Stand-in for the host's per-request activity context (a string map the host reads back).
package org.talleto.activity;

import java.util.HashMap;
import java.util.Map;

public class ActivityContext {
    private final Map<String, String> values = new HashMap<>();

    public void putPackageType(String packageType) {
        put("act.package-type", packageType);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
