/*
 * Lazily created singleton that forwards localized string lookups and updates, by key, to native
 * methods. Both public calls are synchronized on the one instance, so calls made through it never
 * overlap.
 */
package com.ericsson.MediaFirstUC.localization;

public class LocalizationManager {

    private static LocalizationManager instance = null;

    public class Key {
        public static final String KEY_VIEW_ALL_CATEGORIES="str_uncl_view_all_categories";
    	public static final String KEY_HEADER_BROWSE_RECOMMENDATIONS = "str_header_browse_recommendations";
    }

    private LocalizationManager() {

    }

    /**
     * Synchronized on the class, so two threads making the first call cannot create two instances.
     */
    public synchronized static LocalizationManager getInstance() {
        if (instance == null) {
            instance = new LocalizationManager();
        }
        return instance;
    }

    public synchronized String getLocalizedString(String key){
        return this.getStringLocalizationFromWeb(key);
    }

    public synchronized void setLocalizedString(String key){
        this.setStringLocalizationFromWeb(key);
    }

    private native String getStringLocalizationFromWeb(String key);
    private native void setStringLocalizationFromWeb(String key);
}
