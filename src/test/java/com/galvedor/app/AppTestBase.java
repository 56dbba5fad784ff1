package com.galvedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, on a TV-sized screen, and reaches it as the site and the remote do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television", shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebView webView;
    protected WebView browserWebView;

    @Before
    public void startApp() throws Exception {
        java.lang.reflect.Field processed = DownloadCompleteReceiver.class.getDeclaredField("processedDownloads");
        processed.setAccessible(true);
        ((java.util.Set<?>) processed.get(null)).clear(); // a new process in each test
        java.lang.reflect.Field current = MainActivity.class.getDeclaredField("currentDownloadId");
        current.setAccessible(true);
        current.setLong(null, -1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        browserWebView = activity.findViewById(R.id.browser_webview);
    }

    /** Robolectric's WebView keeps only the last script and drops keys; this stand-in keeps every one of both. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final java.util.List<String> scripts = new java.util.ArrayList<>();
        public final java.util.List<Integer> keys = new java.util.ArrayList<>();

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode());
            return false;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        public boolean ran(String part) {
            return scripts.stream().anyMatch(s -> s.contains(part));
        }
    }

    protected RecordingWebView main() {
        return (RecordingWebView) shadowOf(webView);
    }

    protected RecordingWebView browser() {
        return (RecordingWebView) shadowOf(browserWebView);
    }

    protected android.app.DownloadManager dm() {
        return (android.app.DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
    }

    protected org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(dm()).getRequest(id));
    }

    /** An activity of the given package that the package manager resolves the intent to. */
    protected void resolves(android.content.Intent intent, String pkg, String name, android.content.pm.ApplicationInfo app) {
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = new android.content.pm.ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = name;
        resolve.activityInfo.applicationInfo = app;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }

    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        return (T) main().getJavascriptInterface(name);
    }

    /** A TV remote's press: the key goes down, then up. */
    protected void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The site opens the browser; the page loads; the host lays the browser out. */
    protected void openBrowser(String url) {
        MainActivity.BrowserBridge bridge = bridge("AndroidBrowser");
        bridge.loadUrl(url);
        browser().getWebViewClient().onPageStarted(browserWebView, url, null);
        browser().getWebViewClient().onPageFinished(browserWebView, url);
        idle(20);
        // Robolectric's WebView keeps no frame: give it the one its layout gives it.
        android.view.ViewGroup container = activity.findViewById(R.id.browser_container);
        org.robolectric.util.ReflectionHelpers.setField(browserWebView, "mTop", container.getChildAt(0).getBottom());
        org.robolectric.util.ReflectionHelpers.setField(browserWebView, "mRight", container.getWidth());
        org.robolectric.util.ReflectionHelpers.setField(browserWebView, "mBottom", container.getHeight());
    }

    /** Waits for work that polls from its own thread, running what it posts, until the check holds (5 s at most). */
    protected void await(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(10);
        }
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
