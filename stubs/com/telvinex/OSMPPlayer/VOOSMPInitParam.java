// Stand-in for the OSMP player SDK's init parameters (the SDK is not served).
package com.telvinex.OSMPPlayer;

import android.content.Context;

/** What VOCommonPlayer.init needs: the app context and the folder of the native libraries. */
public class VOOSMPInitParam {
    private Context mContext;
    private String mLibraryPath;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public String getLibraryPath() {
        return mLibraryPath;
    }

    public void setLibraryPath(String libraryPath) {
        mLibraryPath = libraryPath;
    }
}
