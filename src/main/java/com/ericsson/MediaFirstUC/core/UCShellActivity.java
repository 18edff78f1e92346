package com.ericsson.MediaFirstUC.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The shortest web shell: BaseActivity on the main layout, with the splash it inflates; once
 * created it hands itself to the engine, which starts the web view.
 */
public class UCShellActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layouts, splash and main handler are all set before super.onCreate, which inflates
        // the splash from them.
        setMainActivityLayout(R.layout.main);
        setSplashLayoutId(R.layout.uc_splash);
        setSplashAnimation(R.id.ucSplashAnim);
        setTestActivityLayout(R.layout.activity_main);
        new UCResourceGetter();
        Helper.setMainHandler(new Handler(Looper.getMainLooper()));
        super.onCreate(savedInstanceState);
        // Runs only after super.onCreate, so the engine is given a created activity; its only
        // argument is the app's data directory.
        nativeInit(new String[] { getApplicationInfo().dataDir });
    }
}
