// Stand-in for the OSMP player SDK's DRM data helper (the SDK is not served).
package com.telvinex.OSMPUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

public class voDRMHelper {

    /**
     * Builds the DRM data the native player is given for a license manager: the vendor id and the
     * value of key from the first preference map that holds it, e.g.
     * {"VenderID":"<vendor id>","DRM_TYPE":"<types>"}. Returns null when no preference holds key.
     */
    public static JSONObject getDRMData(String venderID, String key, LinkedList<HashMap> preference) {
        if (preference == null) {
            return null;
        }
        for (HashMap map : preference) {
            Object value = (map != null) ? map.get(key) : null;
            if (value != null) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("VenderID", venderID);
                    data.put(key, value);
                    return data;
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
