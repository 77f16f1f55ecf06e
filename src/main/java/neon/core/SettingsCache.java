/*
 * A process-wide singleton that maps integer ids to string setting values. The map is created on
 * the first addSettings call, and both accessors are synchronized on the instance. getValue
 * returns null before any setting is added and for any unknown id.
 */
package neon.core;

import java.util.HashMap;
import java.util.Map;

public class SettingsCache {

    private static volatile SettingsCache _instance;

    private Map<Integer, String> _settingsMap;


    public static SettingsCache getInstance() {
        if (_instance == null) {
            synchronized (SettingsCache.class) {
                if (_instance == null) {
                    _instance = new SettingsCache();
                }
            }
        }

        return _instance;
    }


    public synchronized void addSettings(int id, String value) {
        // Created lazily; adding an existing id overwrites its value.
        if (_settingsMap == null) {
            _settingsMap = new HashMap<>();
        }

        _settingsMap.put(id, value);
    }


    public synchronized String getValue(int id) {
        return _settingsMap == null ? null : _settingsMap.get(id);
    }
}
