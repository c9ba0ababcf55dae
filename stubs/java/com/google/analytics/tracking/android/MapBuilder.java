// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.MapBuilder: builds the
// fields of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> fields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        // Plain key names here; the SDK's MapBuilder uses hit parameter keys such as "&t" and
        // "&ec".
        b.fields.put("hitType", "event");
        b.fields.put("category", category);
        b.fields.put("action", action);
        b.fields.put("label", label);
        b.fields.put("value", String.valueOf(value));
        return b;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
