/*
 * Acts as one shared preference-change listener that routes each change by preference key, first
 * to an optional Validator and then to an optional PostChangeHandler. registerValidator and
 * registerHandler store the object in a map and attach the singleton as the listener for that
 * preference. A change rejected by validation never reaches the handler. A handler that throws
 * also rejects the change, so the old value stays.
 */
package com.brinodex.android.remote.common;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.HashMap;

public class SettingsChangeManager implements Preference.OnPreferenceChangeListener {
    /**
     * Failure is reported by throwing UTException, whose message becomes the dialog text;
     * onPreferenceChange ignores the boolean returned.
     */
    public static interface Validator {
        public boolean validate(final String val) throws UTException;
        public boolean showError();
    };
    public static class IntValidator implements Validator {
        public IntValidator(Integer min, Integer max, boolean showError) {
            _min = min;
            _max = max;
            _showError = showError;
        }
        /**
         * A bound that is null or 0 is not checked; for example, with min 1, the input "0" throws
         * "Value cannot be less than 1", but with min 0, "-5" passes, and non-numeric text throws
         * "Invalid value".
         */
        public boolean validate(final String val) throws UTException {
            try {
                Integer ret = Integer.parseInt(val);
                if (_min != null && _min != 0 && ret < _min) {
                    throw new UTException("Value cannot be less than " + _min);
                }
                if (_max != null && _max != 0 && ret > _max) {
                    throw new UTException("Value cannot be more than " + _max);
                }
                return true;
            }
            catch(NumberFormatException e) {
                throw new UTException("Invalid value: " + val);
            }
        }
        public boolean showError() {
            return _showError;
        }
        private Integer _min;
        private Integer _max;
        private boolean _showError;
    };
    public static interface PostChangeHandler {
        public void handle(final String key, final String val) throws UTException;
    };
    /**
     * Passes every accepted key and value on to ClientStateManager.setSettings.
     */
    public static class UTSettingsPostChangeHandler implements PostChangeHandler {
        public UTSettingsPostChangeHandler() {
            stateMgr = ClientStateManager.getInstance();
        }

        public void handle(final String key, final String val) throws UTException {
            stateMgr.setSettings(key, val);
        }

        private ClientStateManager stateMgr = null;
    };
    /**
     * Ignores the key and the new value and removes the stored "password" entry.
     */
    public static class SavePasswordPostChangeHandler implements PostChangeHandler {
        public SavePasswordPostChangeHandler() {
            storeMgr = StoreManager.getInstance();
        }

        public void handle(final String key, final String val) throws UTException {
            storeMgr.delete("password");
        }

        private StoreManager storeMgr = null;
    };

    
    private SettingsChangeManager() {
    }

    /**
     * Created on first call; every caller shares this one instance, and with it the validator and
     * handler maps.
     */
    public static SettingsChangeManager getInstance() {
        if (_instance == null) {
            _instance = new SettingsChangeManager();
        }
        return _instance;
    }

    /**
     * Returning false makes the framework keep the old value; the new value is turned into text
     * with toString before validation and handling.
     */
    public boolean onPreferenceChange(Preference pref, Object val) {
        Validator v = _validatorMap.get(pref.getKey());
        if (v != null) {
            try {
                v.validate(val.toString());
            }
            catch(UTException e) {
                if (v.showError()) {
                    Util.showErrorDialog(pref.getContext(), e.getMessage(), Util.DLG_MODE.AD_WARN);
                }
                return false;
            }
        }
        PostChangeHandler h = _handlerMap.get(pref.getKey());
        if (h != null) {
            try {
                h.handle(pref.getKey(), val.toString());
            }
            catch(UTException e) {
                // Handler failures reject the change without showing a dialog.
                return false;
            }
        }
        return true;
    }

    public void registerValidator(PreferenceActivity prefs, final String name, Validator validator) {
        _validatorMap.put(name, validator);
        // The same listener serves validators and handlers, so registering both for one key leaves
        // a single listener in place.
        prefs.findPreference(name).setOnPreferenceChangeListener(this);
    }

    public void registerHandler(PreferenceActivity prefs, final String name, PostChangeHandler handler) {
        _handlerMap.put(name, handler);
        prefs.findPreference(name).setOnPreferenceChangeListener(this);
    }

    private static SettingsChangeManager _instance = null;
    private HashMap<String, Validator> _validatorMap = new HashMap<String, Validator>();
    private HashMap<String, PostChangeHandler> _handlerMap = new HashMap<String, PostChangeHandler>();
}
