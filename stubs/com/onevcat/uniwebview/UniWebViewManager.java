// Stand-in for UniWebView (a Unity web-view plug-in, not rebuilt): finds a shown dialog by its name.
package com.onevcat.uniwebview;

import java.util.HashMap;
import java.util.Map;

public final class UniWebViewManager {
    private static final UniWebViewManager instance = new UniWebViewManager();
    private final Map<String, UniWebViewDialog> dialogs = new HashMap<>();

    public static UniWebViewManager getInstance() {
        return instance;
    }

    /** The dialog showing under that name, or null. */
    public synchronized UniWebViewDialog getUniWebViewDialog(String name) {
        return dialogs.get(name);
    }

    synchronized void put(String name, UniWebViewDialog dialog) {
        dialogs.put(name, dialog);
    }

    synchronized void remove(String name, UniWebViewDialog dialog) {
        if (dialogs.get(name) == dialog) dialogs.remove(name);
    }
}
