package com.ralledor.mobileverify;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and prints what its WebView loaded. Run on demand: mvn -q test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("Loaded page: " + shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println("Bridge 'Android': " + shadowOf(activity.mWebView).getJavascriptInterface("Android").getClass().getName());
    }
}
