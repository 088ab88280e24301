// Stand-in for the watermark-reader SDK's reader options: named string settings.
package com.digimarc.dms.readers;

import java.util.HashMap;
import java.util.Map;

public class ReaderOptions {
    private final Map<String, String> values = new HashMap<>();

    public void setValue(String key, String value) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("option key must not be empty");
        }
        values.put(key, value);
    }
}
