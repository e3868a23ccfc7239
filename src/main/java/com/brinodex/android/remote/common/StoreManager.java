/*
 * Wraps the SharedPreferences file named by storeName as a singleton. createInstance must run with
 * a Context before getInstance, which returns null until then. All writes go through one shared
 * Editor. putString, putBoolean and delete commit at once, while putInt only stages its value
 * until a later commit. clear keeps configuration keys and the PERSIST names, and removes
 * everything else.
 */
package com.brinodex.android.remote.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreManager {

    /**
     * Keys that clear never removes, together with the keys in ConfigManager.
     */
    static private List<String> PERSIST = Arrays.asList("name", "password", "no_landing");
    static public String storeName = "utWebStore";
    
    private StoreManager() {
    }

    private StoreManager(Context ctx) {
        // Mode 0 opens the preference file private to the app.
        store = ctx.getSharedPreferences(StoreManager.storeName, 0);
        writer = store.edit();
    }

    static public StoreManager createInstance(Context ctx) {
        if (_instance == null) {
            _instance = new StoreManager(ctx);
        }
        return _instance;
    }

    static public StoreManager getInstance() {
        return _instance;
    }

    public Map<String, ?> all() {
        return store.getAll();
    }

    /**
     * Removes every stored key found neither in ConfigManager's key set nor in PERSIST, then
     * commits once.
     */
    public void clear() {
        Set<Object> keys = ConfigManager.getInstance().keySet();
        Map<String, ?> storeKeys = store.getAll();
        for (String key : storeKeys.keySet()) {
            if (!keys.contains(key) && !PERSIST.contains(key)) {
                writer.remove(key);
            }
        }
        writer.commit();
    }

    public void delete(String name) {
        writer.remove(name);
        writer.commit();
    }

    public void dump() {
        Map<String, ?> kvs = all();
        for (String k : kvs.keySet()) {
            Util.L.d("STORE: " + k);
        }
    }

    public int getInt(String name, int def) {
        return store.getInt(name, def);
    }

    /**
     * The value is stored as a string; the default is turned into text and parsed back, and a
     * stored non-numeric string makes parseInt throw NumberFormatException.
     */
    public int getStringAsInt(String name, int def) {
        String res = store.getString(name, def + "");
        return Integer.parseInt(res);
    }

    public boolean getBoolean(String name, boolean def) {
        return store.getBoolean(name, def);
    }

    /**
     * sep is a regular expression; for example, "a,b" with "," gives [a, b], a missing key gives a
     * list with one empty string, and the list has a fixed size.
     */
    public List<String> getList(String name, String sep) {
        String val = getString(name, "");
        return Arrays.asList(val.split(sep));
    }

    public String getString(String name, String def) {
        return store.getString(name, def);
    }

    public void putInt(String name, int val) {
        writer.putInt(name, val);
    }

    public void putBoolean(String name, boolean val) {
        writer.putBoolean(name, val);
        writer.commit();
    }

    public void putString(String name, String val) {
        writer.putString(name, val);
        writer.commit();
    }

    private SharedPreferences store = null;
    private SharedPreferences.Editor writer = null;
    private static StoreManager _instance = null;
}
