package com.galvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Test;

public class BrowserTest extends AppTestBase {
    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void siteOpensAPageInTheBrowser() {
        MainActivity.BrowserBridge bridge = bridge("AndroidBrowser");
        openBrowser("https://example.org/");
        assertEquals(View.VISIBLE, view(R.id.browser_container).getVisibility());
        assertEquals(View.VISIBLE, browserWebView.getVisibility());
        assertEquals("https://example.org/", browser().getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.cursor_view).getVisibility());
        assertTrue(bridge.isPointerMode());
        assertEquals("https://example.org/", bridge.getCurrentUrl());
        assertEquals("https://example.org/", ((android.widget.TextView) view(R.id.browser_url_display)).getText().toString());
        assertTrue(main().ran("window.onBrowserUrlChanged('https://example.org/')"));
        assertTrue(main().ran("window.onBrowserLoadingChanged(true)"));
        assertTrue(main().ran("window.onBrowserLoadingChanged(false)"));

        browser().setCanGoBack(true);
        browser().getWebViewClient().onPageFinished(browserWebView, "https://example.org/a");
        assertTrue(bridge.canGoBack());
        bridge.goBack();
        bridge.refresh();
        assertEquals(1, browser().getGoBackInvocations());
        assertEquals(1, browser().getReloadInvocations());

        bridge.closeBrowser();
        assertEquals(View.GONE, view(R.id.browser_container).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("", bridge.getCurrentUrl());
        idle(50);
        assertTrue(main().getLastEvaluatedJavascript().contains("window.__galveDorTriggerReset()"));
    }

    @Test
    public void speedDialHasNoPointer() {
        MainActivity.BrowserBridge bridge = bridge("AndroidBrowser");
        openBrowser("https://galvedor.download/speeddial.html");
        assertFalse(bridge.isPointerMode());
        assertEquals(View.GONE, view(R.id.cursor_view).getVisibility());
    }

    @Test
    public void navBarButtons() {
        openBrowser("https://example.org/");
        ImageButton pointer = (ImageButton) view(R.id.btn_pointer_mode);
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#22c55e"), PorterDuff.Mode.SRC_ATOP), pointer.getColorFilter());
        pointer.performClick();
        assertEquals(View.GONE, view(R.id.cursor_view).getVisibility());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#a78bfa"), PorterDuff.Mode.SRC_ATOP), pointer.getColorFilter());

        view(R.id.btn_home).performClick();
        assertEquals("https://galvedor.download/speeddial.html", browser().getLastLoadedUrl());
        view(R.id.btn_refresh).performClick();
        assertEquals(1, browser().getReloadInvocations());
        view(R.id.btn_back).performClick();
        assertEquals(0, browser().getGoBackInvocations());

        view(R.id.btn_close).performClick();
        assertEquals(View.GONE, view(R.id.browser_container).getVisibility());
        idle(50);
        assertTrue(main().getLastEvaluatedJavascript().contains("window.__galveDorTriggerReset()"));
    }

    @Test
    public void urlSchemes() {
        openBrowser("https://example.org/");
        WebViewClient client = browser().getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(browserWebView, "https://example.org/next"));
        assertEquals("https://example.org/next", browser().getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(browserWebView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscanner;end"));
        assertEquals("https://example.org/scanner", browser().getLastLoadedUrl());

        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage("com.example.scanner"), "com.example.scanner", "Scan", null);
        assertTrue(client.shouldOverrideUrlLoading(browserWebView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Scan;end"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), app.getData());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());

        client.shouldOverrideUrlLoading(browserWebView, "file:///sdcard/Download/page.html");
        assertEquals("file:///sdcard/Download/page.html", browser().getLastLoadedUrl());
        assertFalse(browserWebView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(browserWebView.getSettings().getAllowUniversalAccessFromFileURLs());

        assertTrue(client.shouldOverrideUrlLoading(browserWebView, "market://details?id=com.example"));
        assertEquals("file:///sdcard/Download/page.html", browser().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@example.org")), "com.example.mail", "Compose", null);
        assertTrue(client.shouldOverrideUrlLoading(browserWebView, "mailto:a@example.org"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("mailto:a@example.org"), started.getData());
    }

    @Test
    public void sslErrorsCancel() {
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        browser().getWebViewClient().onReceivedSslError(browserWebView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.example/"));
        assertTrue(cancelled[0]);
    }
}
