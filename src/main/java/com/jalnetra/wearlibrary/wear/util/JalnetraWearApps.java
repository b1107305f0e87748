/*
 * Lists the package names of the sister watch apps.
 */
package com.jalnetra.wearlibrary.wear.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Package names of the sister watch apps (the ones WearIntents opens).
 */
public class JalnetraWearApps {
    public static Set<String> getAllAppIds() {
        // Each call builds a new LinkedHashSet, so callers may change it, and iteration keeps the
        // listed order.
        return new LinkedHashSet<>(Arrays.asList(
                "com.jalnetra.wearbrowser",
                "com.jalnetra.wearwifi",
                "com.jalnetra.weartube",
                "com.jalnetra.wearphotos",
                "com.jalnetra.weardocuments",
                "com.jalnetra.wearmessages",
                "com.jalnetra.wearmail",
                "com.jalnetra.wearvideos"));
    }
}
