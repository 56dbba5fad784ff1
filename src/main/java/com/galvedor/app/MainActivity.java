/*
 * Wraps a remote home site in a full-screen TV shell built from two WebViews: the main view shows
 * pages for which isGalveDorUrl holds and reaches native code through four JavaScript bridges,
 * while any other URL opens in a second browser view inside browserContainer. The browser view is
 * driven by the remote, either as a free cursor that turns select presses into JavaScript clicks
 * and synthetic touches, or as a focus ring over the toolbar buttons. Key events pass through
 * dispatchKeyEvent in a fixed order: fullscreen video first, then the open browser (speed dial,
 * pointer or nav bar mode), and finally onKeyDown for the main view. Downloads are queued with
 * DownloadManager and polled on a single-thread executor, which reports to the main page through
 * window callbacks or to a native overlay for browser downloads. The volatile cached URL and
 * history flags let bridge methods answer without touching WebView from their own threads.
 */
package com.galvedor.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * The main view loads the home site. Every notifyJavaScript, notifyBrowserUrlChanged and reset
     * call runs its script here, never in the browser view.
     */
    private WebView webView;
    /**
     * Registered in setupDownloadCompleteReceiver during onCreate and unregistered in onDestroy.
     * Both steps test the same field, so they stay paired.
     */
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * Loaded only by loadGalveDor, which also arms the loading timeout. Other loads in the main
     * view do not arm that timeout.
     */
    private static final String GALVEDOR_URL = "https://galvedor.download";
    /**
     * onRequestPermissionsResult acts only on this code, and only for the first grant result.
     */
    private static final int STORAGE_PERMISSION_CODE = 1001;
    /**
     * While the storage permission prompt is open, these fields hold the arguments of the blocked
     * download. onRequestPermissionsResult replays them once the user answers.
     */
    private String pendingDownloadUrl = null;
    private String pendingDownloadMimetype = null;
    private String pendingDownloadDisposition = null;
    /**
     * Picks which handler the replay calls: true means handleBrowserDownload with the saved
     * disposition, false means handleDownload.
     */
    private boolean pendingBrowserDownload = false;
    private static final int INSTALL_PACKAGES_REQUEST_CODE = 1002;
    private long pendingInstallDownloadId = -1;
    private DownloadManager pendingInstallDownloadManager = null;
    private String pendingInstallLocalUri = null;
    
    /**
     * Bound to the main looper. The tracking thread and the JavaScript bridge threads post UI and
     * WebView work through it, and every delayed timer in this class (loading timeout, cursor
     * hide, focus retries) is posted on it.
     */
    private Handler mainHandler;
    /**
     * The executor has a single thread, so a new tracking loop waits in the queue until the
     * previous loop exits. The previous loop exits because currentDownloadId no longer equals its
     * own id.
     */
    private ExecutorService progressExecutor;
    /**
     * Holds the id of the most recent DownloadManager enqueue, or -1 after a cancel or before any
     * download. Because the field is static, every instance shares it, and getCurrentDownloadId
     * can read it without an activity reference.
     */
    private static long currentDownloadId = -1;
    private String currentFileName = "";
    /**
     * Written on the UI thread (enqueue, cancel) and on the tracking thread (finish, fail). It is
     * volatile so each side sees the other's writes when the loop checks its condition.
     */
    private volatile boolean isDownloading = false;
    /**
     * Reset to false at each enqueue. The tracking loops set it to true before they report
     * completion or failure, so a download finishes at most once.
     */
    private volatile boolean completionHandled = false;
    private long downloadStartTime = 0;
    
    private WebView browserWebView;
    /**
     * Holds the browser view, its toolbar, the progress bar and, outside fullscreen video, the
     * cursor image. Its visibility is the test that dispatchKeyEvent and onKeyDown use to ask
     * whether the browser is open.
     */
    private LinearLayout browserContainer;
    private LinearLayout loadingOverlay;
    
    // Browser UI elements
    private ImageButton btnClose, btnBack, btnForward, btnRefresh, btnHome, btnPointerMode;
    private TextView browserUrlDisplay;
    private ProgressBar browserProgress;
    
    // Fullscreen video support
    private android.view.View customVideoView;
    private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
    private android.widget.FrameLayout fullscreenContainer;
    /**
     * Set to true in onShowCustomView and cleared at the start of onHideCustomView.
     * cursorHideRunnable and showCursorAndResetHideTimer check it as well.
     */
    private boolean isVideoFullscreen = false;  // Use this for key handling, not customVideoView
    /**
     * Reparented at runtime: it lives in browserContainer normally and moves into the window decor
     * view during fullscreen video. cursorX and cursorY are therefore relative to whichever parent
     * it has at the moment.
     */
    private ImageView cursorView;
    /**
     * True means the D-pad moves the cursor and select taps at it. False means the D-pad moves the
     * toolbar highlight, or, on the speed dial page, keys go straight to the WebView.
     */
    private boolean pointerMode = false;
    /**
     * These are the coordinates of the cursor's centre within its parent. The starting values
     * apply only until a layout-based recentre replaces them.
     */
    private float cursorX = 500, cursorY = 300;
    /**
     * Each D-pad press moves the cursor this many pixels. Ten presses to the right from x 500
     * reach x 950, clamped at the container width.
     */
    private static final float CURSOR_STEP = 45f;
    
    private static final long CURSOR_HIDE_DELAY_MS = 3000; // 3 seconds
    /**
     * Checks fullscreen again when it fires, because the video may have closed during the 3 second
     * delay. The fade to zero alpha takes 300 ms, and showCursorAndResetHideTimer cancels it.
     */
    private Runnable cursorHideRunnable = () -> {
        if (isVideoFullscreen && cursorView != null) {
            cursorView.animate().alpha(0f).setDuration(300).start();
        }
    };
    
    private static final long LOADING_TIMEOUT_MS = 15000;  // 15 seconds timeout
    /**
     * Cleared by loadGalveDor and set by the main view's onPageFinished. The timeout runnable uses
     * it to tell a slow first load from one that has already finished.
     */
    private boolean pageLoaded = false;
    /**
     * Set when BrowserBridge.loadUrl hides the browser view. The first onPageFinished afterwards
     * clears it and makes the view visible, so the previous or blank page is never seen.
     */
    private boolean browserPendingShow = false;  // Track if browser is waiting for page to load
    /**
     * Fires LOADING_TIMEOUT_MS after loadGalveDor if no page has finished and the overlay still
     * shows. It hides the overlay and, if a network is up, reloads the main view. The reload does
     * not arm a new timer, so the retry happens at most once per loadGalveDor call.
     */
    private Runnable loadingTimeoutRunnable = () -> {
        if (!pageLoaded && loadingOverlay != null && loadingOverlay.getVisibility() == android.view.View.VISIBLE) {
            android.util.Log.w("GalveDor", "Loading timeout - hiding overlay and showing retry option");
            loadingOverlay.setVisibility(android.view.View.GONE);
            android.widget.Toast.makeText(this, "Loading slow. Tap to retry.", android.widget.Toast.LENGTH_LONG).show();
            if (webView != null && isNetworkAvailable()) {
                webView.reload();
            }
        }
    };
    
    /**
     * Refreshed on the UI thread from the browser view's callbacks. They are volatile because the
     * BrowserBridge getters read them from the JavaScript bridge thread, where WebView methods
     * must not be called.
     */
    private volatile boolean cachedCanGoBack = false;
    private volatile boolean cachedCanGoForward = false;
    private volatile String cachedCurrentUrl = "";
    /**
     * The URL the browser was opened with. handleBrowserBack treats it as a start page and closes
     * the browser there once no history is left. closeBrowserView empties it.
     */
    private String browserStartUrl = "";
    /**
     * Loaded by the toolbar home button. isSpeedDialUrl also recognises it, through its substring
     * test, as the speed dial page.
     */
    private static final String SPEED_DIAL_URL = "https://galvedor.download/speeddial.html";
    
    /**
     * Returns -1 when no download is tracked.
     */
    public static long getCurrentDownloadId() {
        return currentDownloadId;
    }
    
    /**
     * Accepts only https URLs whose host is the home host or a subdomain of it, compared without
     * regard to case. An http URL, a URL without a host, or a null URL all give false.
     */
    private boolean isGalveDorUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        // Lowercases with Locale.US so locale-specific case rules cannot change the host before
        // the comparison.
        host = host.toLowerCase(java.util.Locale.US);
        // The leading dot in the suffix test keeps a host that merely ends with the same letters,
        // with other characters joined directly in front, from passing as a subdomain.
        return host.equals("galvedor.download") || host.endsWith(".galvedor.download");
    }
    
    /**
     * True for the bundled asset page and for any URL that contains the hosted speed dial path
     * anywhere, including in its query. A null URL gives false, so the empty cachedCurrentUrl
     * after closing counts as not speed dial.
     */
    private boolean isSpeedDialUrl(String url) {
        if (url == null) return false;
        return url.startsWith("file:///android_asset/speeddial") || 
               url.contains("galvedor.download/speeddial");
    }
    
    /**
     * These overlay views are filled only by startBrowserProgressTracking. Main-view downloads
     * report through JavaScript callbacks instead.
     */
    private ProgressBar downloadProgressBar;
    private LinearLayout downloadOverlay;
    private TextView downloadFilename, downloadProgressText, downloadSpeed, downloadEta;
    
    /**
     * At most one pending file chooser answer. It is set in onShowFileChooser and answered and
     * cleared in onActivityResult.
     */
    private android.webkit.ValueCallback<android.net.Uri[]> fileUploadCallback;
    private static final int FILE_CHOOSER_REQUEST_CODE = 1003;

    /**
     * The order matters: every view must be found before the setup methods touch it, the bridges
     * and clients must be installed before the first load, and the cache is cleared before
     * loadGalveDor so that first load does not come from the old disk cache.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
        // The Handler and the single tracking thread are created before any download can start,
        // because the bridges that start downloads are registered in setupWebView just below.
        mainHandler = new Handler(Looper.getMainLooper());
        progressExecutor = Executors.newSingleThreadExecutor();
        
        webView = findViewById(R.id.webview);
        browserWebView = findViewById(R.id.browser_webview);
        browserContainer = findViewById(R.id.browser_container);
        loadingOverlay = findViewById(R.id.loading_overlay);
        cursorView = findViewById(R.id.cursor_view);
        // Gives both WebViews the same opaque background before any page paints, so an empty view
        // shows that colour.
        webView.setBackgroundColor(0xFF0F172A);
        browserWebView.setBackgroundColor(0xFF0F172A);
        
        btnClose = findViewById(R.id.btn_close);
        btnBack = findViewById(R.id.btn_back);
        btnForward = findViewById(R.id.btn_forward);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnHome = findViewById(R.id.btn_home);
        btnPointerMode = findViewById(R.id.btn_pointer_mode);
        browserUrlDisplay = findViewById(R.id.browser_url_display);
        browserProgress = findViewById(R.id.browser_progress);
        
        downloadOverlay = findViewById(R.id.download_overlay);
        downloadFilename = findViewById(R.id.download_filename);
        downloadProgressText = findViewById(R.id.download_progress_text);
        downloadSpeed = findViewById(R.id.download_speed);
        downloadEta = findViewById(R.id.download_eta);
        downloadProgressBar = findViewById(R.id.download_progress_bar);
        
        setupWebView();
        setupBrowserWebView();
        setupBrowserNavigation();
        setupDownloadCompleteReceiver();
        clearWebViewCache();
        
        // When offline, only a toast appears. No load happens and no timeout is armed, so nothing
        // retries by itself.
        if (isNetworkAvailable()) {
            loadGalveDor();
        } else {
            showNetworkError();
        }
    }

    /**
     * Configures the main view: JavaScript and storage are on, file URLs are off, the user agent
     * gets an app token appended, and the four bridges and all clients are attached. Non-home
     * navigations are handed to the browser view.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The main view cannot read file URLs, while the browser view allows them. Only the
        // browser view can show the bundled speed dial asset.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        // Compatibility mode blocks some insecure subresources on https pages and allows others.
        // The browser view uses the looser always-allow mode.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        
        // Lets media start without a user gesture, so a page can autoplay without a synthetic tap
        // first.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        
        // Keeps the stock user agent and appends an app token to it. The browser view instead
        // replaces its user agent outright.
        String userAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(userAgent + " GalveDorApp/3.1");
        
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Each bridge appears to page scripts as a window property with the name given here. Their
        // methods run on a WebView background thread, so any method that touches views wraps its
        // work in runOnUiThread.
        webView.addJavascriptInterface(new DownloadBridge(), "AndroidDownload");
        webView.addJavascriptInterface(new BrowserBridge(), "AndroidBrowser");
        webView.addJavascriptInterface(new AppShareBridge(), "AndroidAppShare");
        webView.addJavascriptInterface(new AndroidIntentInterface(), "AndroidIntent");
        android.util.Log.d("GalveDor", "JavaScript interfaces registered: AndroidDownload, AndroidBrowser, AndroidAppShare, AndroidIntent");
        
        // Downloads that start in the main view go to handleDownload, which accepts only the exact
        // home host over https. The content disposition is not passed on, so file names come from
        // the URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, 
                    String mimetype, long contentLength) {
                android.util.Log.d("GalveDor", "Download listener triggered for: " + url);
                handleDownload(url, mimetype, contentLength);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Home URLs load in place. Returning true after loadUrl tells the WebView this
                // client has already handled the navigation.
                if (isGalveDorUrl(url)) {
                    view.loadUrl(url);
                    return true;
                }
                // Any other link opens in the browser overlay. This runs on the UI thread, where
                // runOnUiThread executes its body at once, so the overlay opens before this method
                // returns.
                new BrowserBridge().loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                android.util.Log.d("GalveDor", "Page started loading: " + url);
            }

            // Runs for every finished main page. It stops the loading timer, hides the overlay,
            // and re-applies immersive mode, first focus and both injected helpers, because a new
            // document drops every global the previous one had.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                android.util.Log.d("GalveDor", "Page finished loading: " + url);
                
                // Setting the flag and removing the callback together make sure a timeout already
                // queued cannot reload a page that has loaded.
                pageLoaded = true;
                mainHandler.removeCallbacks(loadingTimeoutRunnable);
                
                if (loadingOverlay != null && loadingOverlay.getVisibility() == android.view.View.VISIBLE) {
                    loadingOverlay.setVisibility(android.view.View.GONE);
                }
                
                hideSystemUI();
                initializeFocus();
                injectDownloadInterceptor();
                injectBrowserResetHandler();
            }
            
            // Clears the timer and overlay but does not reload, so after an error the page stays
            // as the WebView left it until something calls loadGalveDor or reload.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                android.util.Log.e("GalveDor", "WebView error: " + errorCode + " - " + description + " for URL: " + failingUrl);
                
                mainHandler.removeCallbacks(loadingTimeoutRunnable);
                
                if (loadingOverlay != null && loadingOverlay.getVisibility() == android.view.View.VISIBLE) {
                    loadingOverlay.setVisibility(android.view.View.GONE);
                }
                
                android.widget.Toast.makeText(MainActivity.this, 
                    "Error loading: " + description + ". Tap to retry.", 
                    android.widget.Toast.LENGTH_LONG).show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, android.webkit.ValueCallback<android.net.Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;
                
                // createIntent builds the picker intent from the page's accept types and
                // multiple-selection flag.
                android.content.Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                    android.util.Log.d("GalveDor", "File chooser opened");
                    android.widget.Toast.makeText(MainActivity.this, "Select file to upload", android.widget.Toast.LENGTH_SHORT).show();
                    // Returning true promises the WebView that fileUploadCallback will be
                    // answered. onActivityResult does so for both a picked file and a cancel.
                    return true;
                } catch (Exception e) {
                    // When the picker cannot start, the callback is dropped and false is returned,
                    // so the WebView knows no answer will come.
                    fileUploadCallback = null;
                    android.util.Log.e("GalveDor", "Error opening file chooser", e);
                    android.widget.Toast.makeText(MainActivity.this, "Cannot open file chooser: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
    }

    /**
     * Configures the browser view for arbitrary sites: it gets a desktop user agent, zoom, cookies
     * including third-party ones, and geolocation. Its clients handle navigation, errors,
     * progress, fullscreen video and downloads.
     */
    private void setupBrowserWebView() {
        WebSettings browserSettings = browserWebView.getSettings();
        
        browserSettings.setJavaScriptEnabled(true);
        browserSettings.setDomStorageEnabled(true);
        // Always loads http subresources on https pages, unlike the main view's compatibility
        // mode.
        browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        browserSettings.setUseWideViewPort(true);
        browserSettings.setLoadWithOverviewMode(true);
        browserSettings.setBuiltInZoomControls(true);
        browserSettings.setDisplayZoomControls(false);
        browserSettings.setSupportZoom(true);
        browserSettings.setMediaPlaybackRequiresUserGesture(false);
        browserSettings.setDatabaseEnabled(true);
        browserSettings.setAllowFileAccess(true);
        browserSettings.setAllowContentAccess(true);
        browserSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        browserSettings.setLoadsImagesAutomatically(true);
        browserSettings.setBlockNetworkImage(false);
        browserSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, window.open and target links navigate this same view instead
        // of asking for a new window.
        browserSettings.setSupportMultipleWindows(false);
        browserSettings.setGeolocationEnabled(true);
        browserSettings.setAllowUniversalAccessFromFileURLs(false);
        // File pages here cannot read other file URLs or other origins, although the top-level
        // file load itself is allowed just above.
        browserSettings.setAllowFileAccessFromFileURLs(false);
        
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only for the browser view. The CookieManager itself is
        // shared by every WebView in the process.
        cookieManager.setAcceptThirdPartyCookies(browserWebView, true);
        
        browserWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Replaces the whole user agent with a fixed string that reports a Linux x86_64 desktop
        // browser and ends with a browser token.
        browserSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 GalveDorBrowser/1.0");
        
        browserWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    cachedCurrentUrl = url != null ? url : "";
                    cachedCanGoBack = view.canGoBack();
                    cachedCanGoForward = view.canGoForward();
                    updateBrowserNavUI();
                    notifyBrowserLoading(true);
                    notifyBrowserUrlChanged(url);
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    cachedCurrentUrl = url != null ? url : "";
                    cachedCanGoBack = view.canGoBack();
                    cachedCanGoForward = view.canGoForward();
                    updateBrowserNavUI();
                    notifyBrowserLoading(false);
                    
                    boolean isSpeedDial = isSpeedDialUrl(url);
                    
                    // The speed dial page always switches pointer mode off and hides the cursor,
                    // because that page is navigated by HTML focus instead.
                    if (isSpeedDial) {
                        pointerMode = false;
                        cursorView.setVisibility(android.view.View.GONE);
                        updatePointerModeUI();
                    } else if (!pointerMode) {
                        pointerMode = true;
                        // The cursor is centred in the area below an 80 px top band. For a 1920 by
                        // 1080 container that gives x 960 and y (1080 minus 80) / 2 + 80, which is
                        // 580. If the container is not yet measured, x falls back to 500, and y,
                        // which computes to 40, falls back to 180.
                        cursorX = browserContainer.getWidth() / 2f;
                        cursorY = (browserContainer.getHeight() - 80) / 2f + 80;
                        if (cursorX == 0) cursorX = 500;
                        if (cursorY < 80) cursorY = 180;
                        updateCursorPosition();
                        cursorView.setVisibility(android.view.View.VISIBLE);
                        cursorView.bringToFront();
                        updatePointerModeUI();
                    }
                    
                    // Only the first finish after BrowserBridge.loadUrl reveals the view. Later
                    // finishes see the flag as false and leave visibility alone.
                    if (browserPendingShow) {
                        browserPendingShow = false;
                        browserWebView.setVisibility(android.view.View.VISIBLE);
                        
                        // On the speed dial page focus goes to the WebView at once and again 100
                        // ms later, the second time only if the browser is still open, so HTML
                        // focus navigation receives the forwarded keys.
                        if (isSpeedDial) {
                            browserWebView.requestFocus();
                            mainHandler.postDelayed(() -> {
                                if (browserContainer.getVisibility() == android.view.View.VISIBLE) {
                                    browserWebView.requestFocus();
                                    android.util.Log.d("GalveDor", "Speed dial: delayed focus request");
                                }
                            }, 100);
                        } else if (pointerMode) {
                            cursorView.setVisibility(android.view.View.VISIBLE);
                            cursorView.bringToFront();
                        }
                    }
                    
                    if (!isSpeedDial) {
                        // The script adds two capture-phase listeners once per document, guarded
                        // by a window flag. Enter inside an INPUT is swallowed and the input loses
                        // focus, and a form submit while an INPUT has focus is cancelled. Page
                        // handlers registered for the bubbling phase therefore never see these
                        // events.
                        String blockAutoSubmit = 
                            "(function() {" +
                            "  if (window._galveDorInterceptAdded) return;" +
                            "  window._galveDorInterceptAdded = true;" +
                            "  document.addEventListener('keydown', function(e) {" +
                            "    if (e.key === 'Enter' && e.target.tagName === 'INPUT') {" +
                            "      e.preventDefault();" +
                            "      e.stopPropagation();" +
                            "      e.stopImmediatePropagation();" +
                            "      e.target.blur();" +
                            "      return false;" +
                            "    }" +
                            "  }, true);" +
                            "  document.addEventListener('submit', function(e) {" +
                            "    if (document.activeElement && document.activeElement.tagName === 'INPUT') {" +
                            "      e.preventDefault();" +
                            "      e.stopPropagation();" +
                            "      document.activeElement.blur();" +
                            "      return false;" +
                            "    }" +
                            "  }, true);" +
                            "})();";
                        view.evaluateJavascript(blockAutoSubmit, null);
                        
                        // Runs only on non speed dial pages, the same as the Enter blocker.
                        injectCookieConsentDismisser(view);
                    }
                }
                
                // Both overloads lead to handleBrowserUrlLoading, so the string form and the
                // request form route links in the same way.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleBrowserUrlLoading(view, url);
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                    return handleBrowserUrlLoading(view, request.getUrl().toString());
                }

                // Every certificate error cancels the load. There is no prompt and no way to
                // proceed.
                @Override
                public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                    android.util.Log.w("GalveDor", "SSL error on: " + error.getUrl() + " - cancelling for security");
                    handler.cancel();
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    android.util.Log.e("GalveDor", "Browser load error " + errorCode + ": " + description + " for " + failingUrl);
                    
                    // No toast appears for unsupported-scheme or missing-file errors, for example
                    // when a custom-scheme link is handed to an outside app or blocked in
                    // handleBrowserUrlLoading. Every other error shows a short toast.
                    if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME && errorCode != WebViewClient.ERROR_FILE_NOT_FOUND) {
                        android.widget.Toast.makeText(MainActivity.this, "Page load error: " + description, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                
                // HTTP error responses are only logged. The page the server returned still shows.
                @Override
                public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
                    android.util.Log.d("GalveDor", "HTTP error " + errorResponse.getStatusCode() + " for " + request.getUrl());
                }
            });
        
        browserWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (browserProgress != null) {
                    if (newProgress < 100) {
                        browserProgress.setVisibility(android.view.View.VISIBLE);
                        browserProgress.setProgress(newProgress);
                    } else {
                        browserProgress.setVisibility(android.view.View.GONE);
                    }
                }
            }
            
            @Override
            public void onShowCustomView(android.view.View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
                android.util.Log.d("GalveDor", "Showing fullscreen video");
                
                // A second request while one video is already fullscreen is refused at once
                // through the new callback, so state for only one custom view is ever kept.
                if (customVideoView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                
                customVideoView = view;
                customViewCallback = callback;
                isVideoFullscreen = true;
                
                // The container is built on first use and reused. onHideCustomView detaches it
                // from the decor without discarding it.
                if (fullscreenContainer == null) {
                    fullscreenContainer = new android.widget.FrameLayout(MainActivity.this);
                    fullscreenContainer.setBackgroundColor(android.graphics.Color.BLACK);
                    fullscreenContainer.setFocusable(true);
                    fullscreenContainer.setFocusableInTouchMode(true);
                }
                
                // A view can have only one parent, so the custom view is detached from whatever
                // holds it before it is added to the container.
                if (customVideoView.getParent() != null) {
                    ((ViewGroup) customVideoView.getParent()).removeView(customVideoView);
                }
                
                android.widget.FrameLayout.LayoutParams videoParams = new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
                fullscreenContainer.addView(customVideoView, videoParams);
                
                android.view.ViewGroup decorView = (android.view.ViewGroup) getWindow().getDecorView();
                decorView.addView(fullscreenContainer, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
                
                // These are the same immersive flags as hideSystemUI, set again because the decor
                // view has just changed.
                decorView.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                
                browserContainer.setVisibility(android.view.View.GONE);
                
                // IMPORTANT: Move cursorView to decorView so it's above fullscreenContainer
                // Remove from browserContainer first, then add to decorView
                ViewGroup cursorParent = (ViewGroup) cursorView.getParent();
                if (cursorParent != null) {
                    cursorParent.removeView(cursorView);
                }
                android.widget.FrameLayout.LayoutParams cursorParams = new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
                // The cursor is added after fullscreenContainer, so it is drawn above the video.
                // From here on, cursorX and cursorY are decor coordinates.
                decorView.addView(cursorView, cursorParams);
                cursorView.setVisibility(android.view.View.VISIBLE);
                cursorView.bringToFront();
                
                android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                // Real metrics include the system bar areas, so the centre matches the full-screen
                // decor. A 1920 by 1080 display gives 960, 540.
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                cursorX = metrics.widthPixels / 2f;
                cursorY = metrics.heightPixels / 2f;
                updateCursorPosition();
                
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                // Start cursor hide timer
                showCursorAndResetHideTimer();
                
                android.util.Log.d("GalveDor", "Fullscreen video setup complete, screen: " + metrics.widthPixels + "x" + metrics.heightPixels + ", cursor moved to decor");
            }
            
            @Override
            public void onHideCustomView() {
                android.util.Log.d("GalveDor", "Hiding fullscreen video");
                
                // Without a custom view there is nothing to tear down, so a repeated hide does
                // nothing.
                if (customVideoView == null) return;
                
                // Cleared first so that dispatchKeyEvent and a pending cursorHideRunnable stop
                // treating key presses as fullscreen input during the teardown.
                isVideoFullscreen = false;
                
                // Stop cursor hide timer and reset alpha
                mainHandler.removeCallbacks(cursorHideRunnable);
                cursorView.setAlpha(1f);
                
                android.view.ViewGroup decorView = (android.view.ViewGroup) getWindow().getDecorView();
                decorView.removeView(fullscreenContainer);
                
                fullscreenContainer.removeView(customVideoView);
                
                // Move cursorView back to browserContainer
                ViewGroup cursorParent = (ViewGroup) cursorView.getParent();
                if (cursorParent != null) {
                    cursorParent.removeView(cursorView);
                }
                // addView appends the cursor as the last child, so it is drawn above the browser
                // view and the toolbar. Its old position values are replaced just below when
                // pointer mode is on.
                browserContainer.addView(cursorView);
                
                decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
                
                customVideoView = null;
                
                if (customViewCallback != null) {
                    // The callback is cleared once it has been answered, so exitFullscreenVideo
                    // and handleBrowserBack cannot answer it a second time.
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                
                browserContainer.setVisibility(android.view.View.VISIBLE);
                // Restore cursor to center of browser container when exiting fullscreen
                if (pointerMode) {
                    cursorView.setVisibility(android.view.View.VISIBLE);
                    cursorView.bringToFront();
                    // Recentres using the container's full size. Unlike the page-load recentre, it
                    // has no top band offset and no fallback for an unmeasured layout.
                    cursorX = browserContainer.getWidth() / 2f;
                    cursorY = browserContainer.getHeight() / 2f;
                    updateCursorPosition();
                }
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        
        // Downloads from the browser view go through handleBrowserDownload, which accepts any
        // https host and also uses the content disposition to pick the file name.
        browserWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                android.util.Log.d("GalveDor", "Browser download triggered for: " + url);
                handleBrowserDownload(url, mimetype, contentLength, contentDisposition);
            }
        });
    }

    /**
     * Wires the toolbar buttons. Each one is null-checked, so a layout that lacks a button still
     * works. The nav bar mode triggers these same listeners through performClick.
     */
    private void setupBrowserNavigation() {
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> closeBrowserView());
        }
        
        if (btnBack != null) {
            // Uses the cached flags updated in the page callbacks rather than asking the WebView,
            // so a press matches the dimmed state the toolbar shows.
            btnBack.setOnClickListener(v -> {
                if (cachedCanGoBack) browserWebView.goBack();
            });
        }
        
        if (btnForward != null) {
            btnForward.setOnClickListener(v -> {
                if (cachedCanGoForward) browserWebView.goForward();
            });
        }
        
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(v -> browserWebView.reload());
        }
        
        if (btnHome != null) {
            btnHome.setOnClickListener(v -> browserWebView.loadUrl(SPEED_DIAL_URL));
        }
        
        if (btnPointerMode != null) {
            btnPointerMode.setOnClickListener(v -> togglePointerModeInternal());
        }
    }
    
    /**
     * Decides how each browser navigation is handled, and returns true in every case except a null
     * or empty URL. Web-like schemes load in place; intent URIs open a browsable app or their
     * fallback; the market, amzn and vnd.youtube schemes are dropped; any other scheme is offered
     * to an outside app.
     */
    private boolean handleBrowserUrlLoading(WebView view, String url) {
        if (url == null || url.isEmpty()) return false;
        
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        
        // A URL without a scheme also counts here and loads in place.
        if (scheme == null ||
            scheme.equalsIgnoreCase("http") || 
            scheme.equalsIgnoreCase("https") || 
            scheme.equalsIgnoreCase("file") ||
            scheme.equalsIgnoreCase("data") ||
            scheme.equalsIgnoreCase("javascript") ||
            scheme.equalsIgnoreCase("about") ||
            scheme.equalsIgnoreCase("blob")) {
            // Returning true after loadUrl keeps the WebView from loading the same URL a second
            // time.
            view.loadUrl(url);
            return true;
        }
        
        if (scheme.equalsIgnoreCase("intent")) {
            try {
                // parseUri throws on malformed URIs. The catch below logs the error and still
                // shows the no-app toast.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector mean only
                    // activities that accept browsable view links can match, not a specific class
                    // named inside the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    }
                    
                    // When no app resolves, the browser_fallback_url extra is loaded in place. If
                    // that extra is also missing, execution falls through to the toast.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("GalveDor", "Error parsing intent URL: " + url, e);
            }
            android.widget.Toast.makeText(this, "Cannot open: No app available", android.widget.Toast.LENGTH_SHORT).show();
            return true;
        }
        
        // These schemes are dropped without a toast and without any navigation, so the current
        // page stays.
        if (scheme.equalsIgnoreCase("market") ||
            scheme.equalsIgnoreCase("amzn") ||
            scheme.equalsIgnoreCase("vnd.youtube")) {
            android.util.Log.d("GalveDor", "Blocking app redirect: " + scheme);
            return true;
        }
        
        try {
            // Any remaining scheme, for example mailto or tel, is offered to an outside app. If
            // none can handle it, only a log line is written and the page stays.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                android.util.Log.w("GalveDor", "No app to handle scheme: " + scheme);
            }
        } catch (Exception e) {
            android.util.Log.e("GalveDor", "Error handling URL scheme: " + scheme, e);
        }
        return true;
    }
    
    /**
     * Returns to the main view: it empties the caches, hides the browser and cursor, blanks the
     * browser's page and history, refocuses the main view, and then tells the home page through
     * its injected reset hook.
     */
    private void closeBrowserView() {
        android.util.Log.d("GalveDor", "Closing browser view, returning to GalveDor");
        cachedCurrentUrl = "";
        cachedCanGoBack = false;
        cachedCanGoForward = false;
        browserStartUrl = "";
        // Only the overlay is hidden. A browser download tracking loop keeps polling, but its UI
        // updates stop because they require the overlay to be visible.
        hideDownloadOverlay();
        
        browserContainer.setVisibility(View.GONE);
        cursorView.setVisibility(View.GONE);
        // The browser view is left VISIBLE inside the now hidden container. BrowserBridge.loadUrl
        // sets it to INVISIBLE again on the next open.
        browserWebView.setVisibility(View.VISIBLE);
        pointerMode = false;
        browserPendingShow = false;
        
        // The blank page replaces the last site before the history is cleared, so reopening cannot
        // go back to it.
        browserWebView.loadUrl("about:blank");
        browserWebView.clearHistory();
        
        webView.setVisibility(View.VISIBLE);
        webView.requestFocus();
        
        // Tell the GalveDor page that the browser was closed
        mainHandler.postDelayed(() -> {
            // Calls the hook that injectBrowserResetHandler defined. If the hook is missing, the
            // script evaluates to 'not_injected', which the callback logs. The 50 ms delay lets
            // the main view regain visibility and focus first.
            String js =
                "console.log('GalveDor: Triggering browser reset');" +
                "if (window.__galveDorTriggerReset) {" +
                "  var result = window.__galveDorTriggerReset();" +
                "  console.log('GalveDor: Reset result:', result);" +
                "  result;" +
                "} else {" +
                "  console.log('GalveDor: __galveDorTriggerReset not found!');" +
                "  'not_injected';" +
                "}";
            webView.evaluateJavascript(js, result ->
                android.util.Log.d("GalveDor", "Browser reset result: " + result));
        }, 50);
    }
    
    /**
     * The checks run in this order: fullscreen video, asset page, start page with no history,
     * history available, nothing left. The first one that matches decides, so fullscreen video
     * takes priority over everything else.
     */
    private void handleBrowserBack() {
        // During fullscreen video only the callback is answered, and the browser stays on its
        // page.
        if (customVideoView != null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            return;
        }
        
        String currentUrl = cachedCurrentUrl;
        android.util.Log.d("GalveDor", "handleBrowserBack: currentUrl=" + currentUrl + ", startUrl=" + browserStartUrl);
        
        // Any bundled asset page, including the local speed dial, closes the browser instead of
        // going back.
        if (currentUrl != null && currentUrl.startsWith("file:///android_asset/")) {
            android.util.Log.d("GalveDor", "At speed dial, closing browser");
            closeBrowserView();
            return;
        }
        
        // Asks the WebView directly, which is allowed on the UI thread, instead of trusting the
        // cache that the page callbacks may not have refreshed yet.
        boolean canGoBack = browserWebView.canGoBack();
        
        // A search start page or the page the browser was opened with counts as the start
        boolean atStartPage = false;
        if (currentUrl != null) {
            // A bare search start page without a q= parameter counts as a start page, whatever the
            // history holds. A results page with q= in its URL does not. The URL the browser was
            // opened with also counts.
            if (currentUrl.equals("https://duckduckgo.com/") ||
                currentUrl.equals("https://duckduckgo.com") ||
                currentUrl.equals("https://duckduckgo.com/?kae=t") ||
                (currentUrl.contains("duckduckgo.com") && !currentUrl.contains("q="))) {
                atStartPage = true;
            }
            if (browserStartUrl != null && currentUrl.equals(browserStartUrl)) {
                atStartPage = true;
            }
        }
        
        // A start page closes the browser only when there is no history. With history, it still
        // goes back first.
        if (atStartPage && !canGoBack) {
            android.util.Log.d("GalveDor", "At start URL with no history, closing browser");
            closeBrowserView();
            return;
        }
        
        if (canGoBack) {
            android.util.Log.d("GalveDor", "Going back in browser history");
            browserWebView.goBack();
            // Re-reads the history flags 500 ms after going back, so the toolbar dimming reflects
            // the new position even before the next page callback.
            mainHandler.postDelayed(() -> {
                cachedCanGoBack = browserWebView.canGoBack();
                cachedCanGoForward = browserWebView.canGoForward();
                updateBrowserNavUI();
            }, 500);
            return;
        }
        
        android.util.Log.d("GalveDor", "No history, closing browser");
        closeBrowserView();
    }
    
    private void togglePointerModeInternal() {
        // Turning the cursor on centres it on the browser view's own size, not the container's,
        // and there is no fallback for an unmeasured view. Turning it off only hides the cursor
        // and does not highlight any toolbar button.
        pointerMode = !pointerMode;
        cursorView.setVisibility(pointerMode ? View.VISIBLE : View.GONE);
        if (pointerMode) {
            cursorX = browserWebView.getWidth() / 2f;
            cursorY = browserWebView.getHeight() / 2f;
            updateCursorPosition();
        }
        updatePointerModeUI();
    }
    
    private void updateBrowserNavUI() {
        // Back and forward are dimmed to 0.3 alpha when disabled. The URL text is hidden for
        // bundled asset pages and otherwise shows the raw cached URL.
        if (btnBack != null) {
            btnBack.setAlpha(cachedCanGoBack ? 1.0f : 0.3f);
        }
        if (btnForward != null) {
            btnForward.setAlpha(cachedCanGoForward ? 1.0f : 0.3f);
        }
        if (browserUrlDisplay != null && cachedCurrentUrl != null) {
            if (cachedCurrentUrl.startsWith("file:///android_asset/")) {
                browserUrlDisplay.setVisibility(android.view.View.GONE);
            } else {
                browserUrlDisplay.setVisibility(android.view.View.VISIBLE);
                browserUrlDisplay.setText(cachedCurrentUrl);
            }
        }
    }
    
    private void updatePointerModeUI() {
        if (btnPointerMode != null) {
            // The tint on the pointer button shows the current mode, with one colour for pointer
            // mode on and another for off.
            btnPointerMode.setColorFilter(pointerMode ? 
                Color.parseColor("#22c55e") : Color.parseColor("#a78bfa"));
        }
    }
    
    private void notifyBrowserUrlChanged(String url) {
        // The URL is placed inside a single-quoted JS string
        String safeUrl = escapeJson(url).replace("'", "\\'");
        String js = "if (window.onBrowserUrlChanged) { window.onBrowserUrlChanged('" + safeUrl + "'); }";
        // Posted to the main looper because this can run while the browser view's callbacks fire,
        // and the main view must be touched on the UI thread.
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }
    
    private void notifyBrowserLoading(boolean isLoading) {
        // The boolean is concatenated as the bare true or false, so the page receives a real
        // JavaScript boolean.
        String js = "if (window.onBrowserLoadingChanged) { window.onBrowserLoadingChanged(" + isLoading + "); }";
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }
    
    private void updateCursorPosition() {
        // Centres the image on the cursor point. A 48 px wide cursor at cursorX 500 gets an x of
        // 476. Before the image is measured its size is 0, so its top-left corner sits on the
        // point instead.
        if (cursorView != null) {
            cursorView.setX(cursorX - cursorView.getWidth() / 2f);
            cursorView.setY(cursorY - cursorView.getHeight() / 2f);
        }
    }
    
    /**
     * Re-shows the cursor shortly after a click while the browser is open in pointer mode.
     */
    private void ensurePointerModeActive() {
        // Waits 300 ms and acts only if the browser is still open and still in pointer mode. The
        // cursor is shown, brought to the front and moved back to the current cursorX and cursorY.
        mainHandler.postDelayed(() -> {
            if (browserContainer.getVisibility() == android.view.View.VISIBLE && pointerMode) {
                cursorView.setVisibility(android.view.View.VISIBLE);
                cursorView.bringToFront();
                updateCursorPosition();
                android.util.Log.d("GalveDor", "Pointer mode re-ensured after click");
            }
        }, 300);
    }
    
    private void forceChildrenToMatchParent(android.view.View view) {
        // Walks the whole subtree depth first and sets every child that has layout params to
        // MATCH_PARENT in both directions. The view passed in keeps its own params.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View child = group.getChildAt(i);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params != null) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    child.setLayoutParams(params);
                }
                forceChildrenToMatchParent(child);
            }
        }
    }
    
    private WebView findWebViewInHierarchy(android.view.View view) {
        // Searches depth first, starting with the view itself, and returns the first WebView
        // found, or null when the subtree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebViewInHierarchy(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    
    private void simulateTapOnView(android.view.View targetView) {
        // Turns the cursor's on-screen centre into a tap on the target. The tap goes to the first
        // WebView inside the target if there is one, and also to the target itself when that is a
        // different view, each time in its own local coordinates.
        if (cursorView == null || targetView == null) return;
        
        int[] cursorLocation = new int[2];
        cursorView.getLocationOnScreen(cursorLocation);
        // getLocationOnScreen gives the top-left corner, so half the cursor's size is added. A
        // cursor at 936, 516 that is 48 px square has its centre at 960, 540.
        float screenX = cursorLocation[0] + cursorView.getWidth() / 2f;
        float screenY = cursorLocation[1] + cursorView.getHeight() / 2f;
        
        android.util.Log.d("GalveDor", "Fullscreen tap at screen: " + screenX + ", " + screenY);
        
        // The cursor dims to half alpha for 100 ms as visible feedback for the press.
        cursorView.setAlpha(0.5f);
        mainHandler.postDelayed(() -> cursorView.setAlpha(1.0f), 100);
        
        android.view.View dispatchTarget = findWebViewInHierarchy(targetView);
        if (dispatchTarget == null) dispatchTarget = targetView;
        
        int[] targetLocation = new int[2];
        dispatchTarget.getLocationOnScreen(targetLocation);
        // Screen coordinates minus the target's screen origin give the local coordinates. A centre
        // at 960, 540 over a target at 0, 0 stays 960, 540.
        float touchX = screenX - targetLocation[0];
        float touchY = screenY - targetLocation[1];
        
        android.util.Log.d("GalveDor", "Dispatching touch to " + dispatchTarget.getClass().getSimpleName() + " at local: " + touchX + ", " + touchY);
        
        // The down and up events share one downTime, and the up is stamped 100 ms later, so
        // together they form a single short tap.
        long downTime = android.os.SystemClock.uptimeMillis();
        
        android.view.MotionEvent down = android.view.MotionEvent.obtain(
            downTime, downTime, android.view.MotionEvent.ACTION_DOWN, touchX, touchY, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(
            downTime, downTime + 100, android.view.MotionEvent.ACTION_UP, touchX, touchY, 0);
        
        dispatchTarget.dispatchTouchEvent(down);
        dispatchTarget.dispatchTouchEvent(up);
        
        // The pooled events are recycled only after both dispatches, and they must not be used
        // after this point.
        down.recycle();
        up.recycle();
        
        // When the tap went to a nested WebView, the outer target gets its own tap as well, with
        // coordinates recomputed against its own origin.
        if (dispatchTarget != targetView) {
            int[] vidLocation = new int[2];
            targetView.getLocationOnScreen(vidLocation);
            float vidTouchX = screenX - vidLocation[0];
            float vidTouchY = screenY - vidLocation[1];
            
            long vidDownTime = android.os.SystemClock.uptimeMillis();
            MotionEvent vidDown = android.view.MotionEvent.obtain(
                vidDownTime, vidDownTime, android.view.MotionEvent.ACTION_DOWN, vidTouchX, vidTouchY, 0);
            MotionEvent vidUp = android.view.MotionEvent.obtain(
                vidDownTime, vidDownTime + 100, android.view.MotionEvent.ACTION_UP, vidTouchX, vidTouchY, 0);
            
            targetView.dispatchTouchEvent(vidDown);
            targetView.dispatchTouchEvent(vidUp);
            
            vidDown.recycle();
            vidUp.recycle();
        }
    }
    
    private void simulateTapAtCursor() {
        // During fullscreen video, select toggles the first video element through JavaScript and
        // also taps the custom view. Otherwise it clicks the element under the cursor through
        // JavaScript and then, except on inputs, sends a native tap to the same point.
        if (cursorView == null) return;
        
        if (isVideoFullscreen && browserWebView != null) {
            android.util.Log.d("GalveDor", "Fullscreen video: toggling play/pause via JavaScript");
            
            String js = "(function() {" +
                "  var video = document.querySelector('video');" +
                "  if (video) {" +
                "    if (video.paused) {" +
                "      video.play();" +
                "      return 'playing';" +
                "    } else {" +
                "      video.pause();" +
                "      return 'paused';" +
                "    }" +
                "  }" +
                "  return 'no video found';" +
                "})();";
            
            browserWebView.evaluateJavascript(js, result -> {
                android.util.Log.d("GalveDor", "Video toggle result: " + result);
            });
            
            if (customVideoView != null) {
                simulateTapOnView(customVideoView);
            }
            return;
        }
        
        // This normal-mode path computes the tap relative to the browser view. Points outside the
        // view are ignored, and so are the dimming and the tap.
        if (browserWebView != null) {
            int[] cursorLocation = new int[2];
            int[] webViewLocation = new int[2];
            cursorView.getLocationOnScreen(cursorLocation);
            browserWebView.getLocationOnScreen(webViewLocation);
            
            float cursorCenterX = cursorLocation[0] + cursorView.getWidth() / 2f;
            float cursorCenterY = cursorLocation[1] + cursorView.getHeight() / 2f;
            
            // With the cursor centre at 960, 620 and the browser view at 0, 80 on screen, the
            // touch point is 960, 540 within the view.
            float touchX = cursorCenterX - webViewLocation[0];
            float touchY = cursorCenterY - webViewLocation[1];
            
            android.util.Log.d("GalveDor", "Tap calc: cursorCenter=(" + cursorCenterX + "," + cursorCenterY + 
                "), webviewPos=(" + webViewLocation[0] + "," + webViewLocation[1] + 
                "), touchPos=(" + touchX + "," + touchY + ")");
            
            if (touchX < 0 || touchY < 0 || touchX > browserWebView.getWidth() || touchY > browserWebView.getHeight()) {
                android.util.Log.d("GalveDor", "Click outside webview bounds");
                return;
            }
            
            android.util.Log.d("GalveDor", "Tap at webview coords: " + touchX + ", " + touchY);
            
            cursorView.setAlpha(0.5f);
            mainHandler.postDelayed(() -> cursorView.setAlpha(1.0f), 100);
            
            // Locale.US keeps %f from writing a comma as the decimal separator, which would break
            // the JavaScript numbers. The script tries a real link, then skips inputs, then clicks
            // the nearest button-like ancestor, and finally clicks the element itself.
            String js = String.format(java.util.Locale.US,
                "(function() {" +
                "  var x = %f;" +
                "  var y = %f;" +
                "  var elem = document.elementFromPoint(x, y);" +
                "  console.log('GalveDor: Click at', x, y, 'found:', elem ? elem.tagName : 'none');" +
                "  if (!elem) return 'no element at ' + x + ',' + y;" +
                "  " +
                "  // Priority 1: Find link (anchor) first - most important for search results" +
                "  var link = elem.closest('a[href]');" +
                "  if (link && link.href && !link.href.startsWith('javascript:')) {" +
                "    console.log('GalveDor: Following link:', link.href);" +
                "    // Navigate directly for reliable link following" +
                "    window.location.href = link.href;" +
                "    return 'navigating to: ' + link.href;" +
                "  }" +
                "  " +
                "  // Priority 2: Input/textarea - skip entirely to avoid keyboard popup" +
                "  // Users should use pointer to click search button instead" +
                "  if (elem.tagName === 'INPUT' || elem.tagName === 'TEXTAREA') {" +
                "    console.log('GalveDor: Input detected, skipping to avoid keyboard');" +
                "    return 'input-skip';" +
                "  }" +
                "  " +
                "  // Priority 3: Buttons and other clickables" +
                "  var clickable = elem.closest('button, [onclick], [role=\"button\"], input[type=\"submit\"], input[type=\"button\"]');" +
                "  if (clickable) {" +
                "    console.log('GalveDor: Clicking button:', clickable.tagName);" +
                "    clickable.click();" +
                "    return 'clicked: ' + clickable.tagName;" +
                "  }" +
                "  " +
                "  // Priority 4: Generic click on element" +
                "  elem.click();" +
                "  return 'clicked element: ' + elem.tagName;" +
                "})();",
                touchX, touchY);
            
            // evaluateJavascript passes the return value JSON encoded, so a string arrives wrapped
            // in quotes, and a substring test is used instead of equality.
            browserWebView.evaluateJavascript(js, result -> {
                android.util.Log.d("GalveDor", "JS click result: " + result);
                
                if (result != null && result.contains("input-skip")) {
                    android.util.Log.d("GalveDor", "Skipping touch events for input element");
                    return;
                }
                
                // The native tap is sent after the JavaScript click, on the main looper. A link
                // can therefore receive both the scripted navigation and the real touch.
                mainHandler.post(() -> {
                    long downTime = android.os.SystemClock.uptimeMillis();
                    android.view.MotionEvent down = android.view.MotionEvent.obtain(
                        downTime, downTime, android.view.MotionEvent.ACTION_DOWN, touchX, touchY, 0);
                    android.view.MotionEvent up = android.view.MotionEvent.obtain(
                        downTime, downTime + 100, android.view.MotionEvent.ACTION_UP, touchX, touchY, 0);
                    browserWebView.dispatchTouchEvent(down);
                    browserWebView.dispatchTouchEvent(up);
                    down.recycle();
                    up.recycle();
                });
            });
        }
    }
    
    private void injectCookieConsentDismisser(WebView view) {
        // Guarded by a per-document window flag. The script runs three passes at 0.5, 1.5 and 3
        // seconds. Each pass clicks the first visible match from the selector list, where
        // offsetParent null means hidden. If nothing matches, it hides known overlay containers
        // and clears overflow on body and html so the page can scroll again.
        String script = 
            "(function() {" +
            "  if (window._galveDorCookieDismissed) return;" +
            "  window._galveDorCookieDismissed = true;" +
            "  " +
            "  function dismissCookies() {" +
            "    var clicked = false;" +
            "    " +
            "    // Common selectors for accept/reject/close buttons" +
            "    var selectors = [" +
            "      // Generic patterns" +
            "      'button[id*=\"accept\"]'," +
            "      'button[id*=\"consent\"]'," +
            "      'button[id*=\"agree\"]'," +
            "      'button[class*=\"accept\"]'," +
            "      'button[class*=\"consent\"]'," +
            "      'a[id*=\"accept\"]'," +
            "      '[data-testid*=\"accept\"]'," +
            "      '[data-testid*=\"consent\"]'," +
            "      // OneTrust" +
            "      '#onetrust-accept-btn-handler'," +
            "      '.onetrust-close-btn-handler'," +
            "      '#accept-recommended-btn-handler'," +
            "      // CookieBot" +
            "      '#CybotCookiebotDialogBodyLevelButtonLevelOptinAllowAll'," +
            "      '#CybotCookiebotDialogBodyButtonAccept'," +
            "      // Quantcast" +
            "      '.qc-cmp2-summary-buttons button[mode=\"primary\"]'," +
            "      // Didomi" +
            "      '#didomi-notice-agree-button'," +
            "      // TrustArc/TRUSTe" +
            "      '.trustarc-agree-btn'," +
            "      // Cookielaw" +
            "      '.optanon-allow-all'," +
            "      // Generic close/dismiss" +
            "      '[aria-label*=\"Accept\"]'," +
            "      '[aria-label*=\"Agree\"]'," +
            "      '[aria-label*=\"consent\"]'," +
            "      '[aria-label*=\"cookie\"] button'," +
            "      '.cookie-banner button[class*=\"accept\"]'," +
            "      '.cookie-notice button[class*=\"accept\"]'," +
            "      '.gdpr-banner button'," +
            "      '.cc-btn.cc-dismiss'," +
            "      '.cc-btn.cc-allow'," +
            "      // Close buttons on modals" +
            "      '[class*=\"cookie\"] [class*=\"close\"]'," +
            "      '[class*=\"consent\"] [class*=\"close\"]'," +
            "      '[id*=\"cookie\"] button[class*=\"close\"]'" +
            "    ];" +
            "    " +
            "    for (var i = 0; i < selectors.length; i++) {" +
            "      try {" +
            "        var el = document.querySelector(selectors[i]);" +
            "        if (el && el.offsetParent !== null) {" +
            "          el.click();" +
            "          console.log('GalveDor: Dismissed cookie banner via:', selectors[i]);" +
            "          clicked = true;" +
            "          break;" +
            "        }" +
            "      } catch(e) {}" +
            "    }" +
            "    " +
            "    // If no button found, try removing overlay elements" +
            "    if (!clicked) {" +
            "      var overlays = document.querySelectorAll('[class*=\"cookie\"][class*=\"overlay\"], [class*=\"consent\"][class*=\"overlay\"], [id*=\"cookie\"][class*=\"modal\"], .qc-cmp2-container');" +
            "      overlays.forEach(function(el) {" +
            "        el.style.display = 'none';" +
            "        console.log('GalveDor: Hidden cookie overlay');" +
            "      });" +
            "      // Also restore body scroll" +
            "      document.body.style.overflow = '';" +
            "      document.documentElement.style.overflow = '';" +
            "    }" +
            "  }" +
            "  " +
            "  // Run after delays to catch late-loading banners" +
            "  setTimeout(dismissCookies, 500);" +
            "  setTimeout(dismissCookies, 1500);" +
            "  setTimeout(dismissCookies, 3000);" +
            "})();";
        
        // The script runs in the view passed in, which here is the browser view, never the main
        // view.
        view.evaluateJavascript(script, null);
        android.util.Log.d("GalveDor", "Injected cookie consent dismisser");
    }
    
    private void injectDownloadInterceptor() {
        // Only sets a flag the home page can check to learn that native downloads with progress
        // callbacks are available. It is set again after every main page finish.
        String js =
            "window.nativeDownloadSupported = true; " +
            "console.log('GalveDor: Native download with progress callbacks available');";
        
        webView.evaluateJavascript(js, null);
    }
    
    private void injectBrowserResetHandler() {
        // The queue is created only once per document, while the hook is redefined on every page
        // finish. The hook calls onBrowserClosed if present, otherwise galveDorBrowserExit, and
        // otherwise pushes 'exit' onto the queue for the page to read later. It returns 'called'
        // or 'queued' accordingly.
        String js =
            "if (!window.__galveDorBrowserQueue) {" +
            "  window.__galveDorBrowserQueue = [];" +
            "  console.log('GalveDor: Browser exit queue initialized');" +
            "}" +
            "window.__galveDorTriggerReset = function() {" +
            "  console.log('GalveDor: __galveDorTriggerReset called');" +
            "  if (window.onBrowserClosed) {" +
            "    console.log('GalveDor: Calling onBrowserClosed handler');" +
            "    window.onBrowserClosed();" +
            "    return 'called';" +
            "  } else if (window.galveDorBrowserExit) {" +
            "    console.log('GalveDor: Calling galveDorBrowserExit handler');" +
            "    window.galveDorBrowserExit();" +
            "    return 'called';" +
            "  } else {" +
            "    console.log('GalveDor: Queuing exit event');" +
            "    window.__galveDorBrowserQueue.push('exit');" +
            "    return 'queued';" +
            "  }" +
            "};";
        
        webView.evaluateJavascript(js, null);
        android.util.Log.d("GalveDor", "Browser exit handler injected");
    }

    private void loadGalveDor() {
        // Clears the flag and removes any pending timer before posting a new one, so only one
        // timeout is ever queued.
        pageLoaded = false;
        mainHandler.removeCallbacks(loadingTimeoutRunnable);
        mainHandler.postDelayed(loadingTimeoutRunnable, LOADING_TIMEOUT_MS);
        
        webView.loadUrl(GALVEDOR_URL);
    }

    private void hideSystemUI() {
        // Sticky immersive mode hides the status and navigation bars and lays content out behind
        // them. It is applied after every main page finish and whenever the window regains focus.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private boolean isNetworkAvailable() {
        // Treats any active network that reports itself connected as available. Reachability of
        // the home site is not tested.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void showNetworkError() {
        Toast.makeText(this, 
            "No internet connection. Please check your network settings.", 
            Toast.LENGTH_LONG).show();
    }
    
    private void clearWebViewCache() {
        // Passing true also removes the disk cache files. clearCache does not touch cookies or DOM
        // storage, so logins and local storage survive a restart.
        webView.clearCache(true);
        browserWebView.clearCache(true);
        android.util.Log.d("GalveDor", "WebView file cache cleared on startup (cookies and local storage preserved)");
    }
    
    /**
     * data is inserted as raw JavaScript, so callers must pass a valid literal. For example,
     * eventName onDownloadError with data {"error": "x"} becomes if (window.onDownloadError) {
     * window.onDownloadError({"error": "x"}); }. Posting to the main looper is what lets the
     * tracking thread call this.
     */
    private void notifyJavaScript(String eventName, String data) {
        mainHandler.post(() -> {
            String js = "if (window." + eventName + ") { window." + eventName + "(" + data + "); }";
            webView.evaluateJavascript(js, null);
        });
    }
    
    /**
     * Handles main-view and bridge downloads: it checks the host, asks for storage permission
     * where needed, takes the file name from the URL, tells the page, enqueues with
     * DownloadManager and starts the polling loop. Every failure path reports onDownloadError to
     * the page.
     */
    private void handleDownload(String url, String mimetype, long contentLength) {
        try {
            Uri downloadUri = Uri.parse(url);
            String host = downloadUri.getHost();
            String scheme = downloadUri.getScheme();
            
            // The host must equal the home host exactly, and the scheme must be lowercase https. A
            // subdomain that isGalveDorUrl would accept is refused here.
            if (!"https".equals(scheme) || !"galvedor.download".equals(host)) {
                android.util.Log.w("GalveDor", "Blocked download from untrusted host: " + url);
                Toast.makeText(this, "Download blocked: untrusted source", Toast.LENGTH_SHORT).show();
                notifyJavaScript("onDownloadError", "{\"error\": \"Untrusted source\"}");
                return;
            }
            
            // Only API 23 to 28 need a runtime write permission for the public Downloads
            // directory. Without it the request is saved and the method returns before the page
            // sees onDownloadStart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingDownloadUrl = url;
                    pendingDownloadMimetype = mimetype;
                    pendingBrowserDownload = false;
                    Toast.makeText(this, "Requesting storage permission", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_CODE);
                    return;
                }
            }
            
            // A name is taken only from URLs containing /api/download/. Any other URL keeps the
            // name download.
            String fileName = "download";
            if (url.contains("/api/download/")) {
                // The query is cut off first, and the last path segment is then decoded. A URL
                // ending /api/download/My%20File.zip?t=1 yields My File.zip. URLDecoder also turns
                // a plus sign into a space.
                String urlWithoutQuery = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
                String[] parts = urlWithoutQuery.split("/");
                if (parts.length > 0) {
                    String encodedName = parts[parts.length - 1];
                    if (encodedName != null && !encodedName.isEmpty()) {
                        // A malformed percent sequence makes decode throw
                        // IllegalArgumentException, which the generic catch reports to the page
                        // with its message.
                        fileName = java.net.URLDecoder.decode(encodedName, "UTF-8");
                    }
                }
            }
            currentFileName = fileName;
            
            // Sent before the enqueue, with the size the caller passed in. That size is 0 for
            // startDownload and for a permission replay.
            notifyJavaScript("onDownloadStart", "{\"fileName\": \"" + escapeJson(fileName) + "\", \"fileSize\": " + contentLength + "}");
            
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setDescription("Downloading from GalveDor");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The decoded name goes into the public Downloads directory as it is. DownloadManager
            // applies its own rules if the name clashes with an existing file.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            
            if (mimetype != null && !mimetype.isEmpty()) {
                request.setMimeType(mimetype);
            }
            
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                // The new id and flags are set before tracking starts. A loop still running for an
                // older id sees a different currentDownloadId and exits, which frees the single
                // executor thread for the new loop.
                currentDownloadId = downloadManager.enqueue(request);
                isDownloading = true;
                completionHandled = false;
                downloadStartTime = System.currentTimeMillis();
                
                android.util.Log.d("GalveDor", "Download started: " + fileName + " (ID: " + currentDownloadId + ")");
                startProgressTracking(downloadManager, currentDownloadId, contentLength);
            } else {
                Toast.makeText(this, "DownloadManager is null", Toast.LENGTH_SHORT).show();
                notifyJavaScript("onDownloadError", "{\"error\": \"DownloadManager unavailable\"}");
            }
            
        } catch (java.io.UnsupportedEncodingException e) {
            android.util.Log.e("GalveDor", "Error decoding filename", e);
            Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            notifyJavaScript("onDownloadError", "{\"error\": \"Failed to decode filename\"}");
        } catch (Exception e) {
            android.util.Log.e("GalveDor", "Error starting download", e);
            Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            notifyJavaScript("onDownloadError", "{\"error\": \"" + escapeJson(e.getMessage()) + "\"}");
        }
    }
    
    /**
     * Like handleDownload, but for browser pages: any https host is accepted, the name comes from
     * the content disposition or the last path segment, and progress appears in the native overlay
     * instead of page callbacks.
     */
    private void handleBrowserDownload(String url, String mimetype, long contentLength, String contentDisposition) {
        try {
            Uri downloadUri = Uri.parse(url);
            String scheme = downloadUri.getScheme();
            
            // Only the lowercase https scheme passes. The refusal shows a toast and nothing more,
            // because no page callback exists for the browser view.
            if (!"https".equals(scheme)) {
                android.util.Log.w("GalveDor", "Blocked non-HTTPS download: " + url);
                Toast.makeText(this, "Download blocked: requires HTTPS", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingDownloadUrl = url;
                    pendingDownloadMimetype = mimetype;
                    pendingDownloadDisposition = contentDisposition;
                    pendingBrowserDownload = true;
                    Toast.makeText(this, "Requesting storage permission", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_CODE);
                    return;
                }
            }
            
            // A disposition of attachment; filename="report.pdf" splits on filename= to
            // "report.pdf". Quotes are removed, the text is cut at the first semicolon and
            // trimmed, giving report.pdf.
            String fileName = "download";
            if (contentDisposition != null && !contentDisposition.isEmpty()) {
                String[] parts = contentDisposition.split("filename=");
                if (parts.length > 1) {
                    fileName = parts[1].replace("\"", "").replace("'", "").split(";")[0].trim();
                }
            }
            // When the disposition gave no name, the decoded last path segment is used instead. A
            // URL with no path keeps download.
            if (fileName.equals("download")) {
                String lastSegment = downloadUri.getLastPathSegment();
                if (lastSegment != null && !lastSegment.isEmpty()) {
                    fileName = java.net.URLDecoder.decode(lastSegment, "UTF-8");
                }
            }
            // File.getName keeps only the part after the last slash, so a name such as a/b/c.bin
            // becomes c.bin before it reaches the Downloads directory.
            fileName = new java.io.File(fileName).getName();
            
            android.util.Log.d("GalveDor", "Browser download: " + fileName + " from " + downloadUri.getHost());
            currentFileName = fileName;
            
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setTitle(fileName);
            request.setDescription("Downloading from " + downloadUri.getHost());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            
            if (mimetype != null && !mimetype.isEmpty()) {
                request.setMimeType(mimetype);
            }
            
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                currentDownloadId = downloadManager.enqueue(request);
                isDownloading = true;
                completionHandled = false;
                downloadStartTime = System.currentTimeMillis();
                
                android.util.Log.d("GalveDor", "Browser download started: " + fileName + " (ID: " + currentDownloadId + ")");
                // The initial size is kept only as a fallback for a missing total column. A
                // permission replay passes 0.
                startBrowserProgressTracking(downloadManager, currentDownloadId, contentLength, fileName);
            } else {
                Toast.makeText(this, "Download manager unavailable", Toast.LENGTH_SHORT).show();
            }
            
        } catch (Exception e) {
            android.util.Log.e("GalveDor", "Error starting browser download", e);
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * First posts an overlay reset to the UI thread. It then polls DownloadManager every 300 ms on
     * the tracking thread, pushes percentage, size, speed and ETA to the overlay, and hides the
     * overlay on success, failure, stall, an empty query or any exception.
     */
    private void startBrowserProgressTracking(DownloadManager downloadManager, long downloadId, 
            long initialSize, String fileName) {
        mainHandler.post(() -> {
            if (downloadOverlay != null) {
                downloadOverlay.setVisibility(View.VISIBLE);
                downloadFilename.setText("Downloading: " + fileName);
                downloadProgressBar.setProgress(0);
                downloadProgressText.setText("0% - Starting...");
                downloadSpeed.setText("-- KB/s");
                downloadEta.setText("ETA: --");
            }
        });
        
        progressExecutor.execute(() -> {
            long lastBytes = 0;
            long lastTime = System.currentTimeMillis();
            long stallStartTime = 0;
            int lastReportedProgress = -1;
            
            // The loop runs while this download is still the current one and no path has ended it.
            // A new enqueue or a cancel stops it at the next check.
            while (isDownloading && currentDownloadId == downloadId) {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    
                    if (c != null && c.moveToFirst()) {
                        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        
                        int status = statusIndex >= 0 ? c.getInt(statusIndex) : -1;
                        long downloaded = downloadedIndex >= 0 ? c.getLong(downloadedIndex) : 0;
                        // initialSize is used only when the column is missing. A total that
                        // DownloadManager reports as zero or less yields progress 0 below.
                        long total = totalIndex >= 0 ? c.getLong(totalIndex) : initialSize;
                        
                        c.close();
                        
                        // downloaded 512 of total 2048 gives (512 * 100) / 2048, which is 25.
                        // Integer division rounds down, so 2047 of 2048 shows 99.
                        int progress = total > 0 ? (int)((downloaded * 100) / total) : 0;
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - lastTime;
                        long bytesDiff = downloaded - lastBytes;
                        
                        // Speed is measured since the previous poll only. 300000 bytes in 300 ms
                        // gives 1,000,000 B/s, which formatSpeed shows as 976.6 KB/s.
                        double speed = timeDiff > 0 ? (bytesDiff * 1000.0 / timeDiff) : 0;
                        // The ETA is the remaining bytes divided by the current speed, in whole
                        // seconds. With 1,000,000 bytes left at 1,000,000 B/s it is 1 s, and it is
                        // 0 when the speed is 0 or the total is unknown.
                        long eta = (speed > 0 && total > downloaded) ? (long)((total - downloaded) / speed) : 0;
                        
                        String speedStr = formatSpeed(speed);
                        String etaStr = formatEta(eta);
                        String sizeInfo = formatBytes(downloaded) + " / " + formatBytes(total);
                        
                        final String finalProgressText = progress + "% - " + sizeInfo;
                        final String finalEtaStr = "ETA: " + etaStr;
                        
                        // The UI is updated only while the overlay is visible, so after
                        // closeBrowserView hides it the loop keeps polling without drawing.
                        mainHandler.post(() -> {
                            if (downloadOverlay != null && downloadOverlay.getVisibility() == View.VISIBLE) {
                                downloadProgressBar.setProgress(progress);
                                downloadProgressText.setText(finalProgressText);
                                downloadSpeed.setText(speedStr);
                                downloadEta.setText(finalEtaStr);
                            }
                        });
                        
                        // Counts as finished either when all bytes are in with a known total, or
                        // when DownloadManager reports success.
                        boolean downloadComplete = (progress >= 100 && total > 0 && downloaded >= total) || 
                                                   (status == DownloadManager.STATUS_SUCCESSFUL);
                        
                        // A stall is a reading of 99 or more that equals the previous poll. Its
                        // first sighting records the time. If it persists for more than 3000 ms,
                        // about 11 polls at 300 ms, the download is treated as complete even
                        // without the success status.
                        if (progress >= 99 && progress == lastReportedProgress) {
                            if (stallStartTime == 0) {
                                stallStartTime = currentTime;
                            } else if (currentTime - stallStartTime > 3000) {
                                android.util.Log.d("GalveDor", "Download stalled at " + progress + "%, assuming complete");
                                downloadComplete = true;
                            }
                        } else {
                            stallStartTime = 0;
                        }
                        
                        // completionHandled lets only one path finish a download, so the overlay
                        // is hidden once.
                        if (downloadComplete && !completionHandled) {
                            completionHandled = true;
                            isDownloading = false;
                            android.util.Log.d("GalveDor", "Browser download complete: " + fileName);
                            mainHandler.post(() -> hideDownloadOverlay());
                            break;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            isDownloading = false;
                            mainHandler.post(() -> hideDownloadOverlay());
                            break;
                        }
                        
                        lastReportedProgress = progress;
                        lastBytes = downloaded;
                        lastTime = currentTime;
                    } else {
                        if (c != null) c.close();
                        if (!completionHandled) {
                            completionHandled = true;
                            isDownloading = false;
                            android.util.Log.d("GalveDor", "Download cursor empty, assuming complete: " + fileName);
                            mainHandler.post(() -> hideDownloadOverlay());
                            break;
                        }
                    }
                    
                    Thread.sleep(300);
                } catch (Exception e) {
                    android.util.Log.e("GalveDor", "Error tracking browser download progress", e);
                    mainHandler.post(() -> hideDownloadOverlay());
                    break;
                }
            }
        });
    }
    
    private void hideDownloadOverlay() {
        if (downloadOverlay != null) {
            downloadOverlay.setVisibility(View.GONE);
        }
    }
    
    /**
     * Uses 1024-based units and the default locale. 1536 gives 1.5 KB, 5,242,880 gives 5.0 MB, and
     * 1023 gives 1023 B.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
    
    /**
     * Backslashes are escaped first, so the backslashes added for quotes and control characters
     * are not doubled. a"b becomes a\"b, and null becomes an empty string.
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
    
    /**
     * Polls every 250 ms and reports each reading to the main page as onDownloadProgress. On
     * success it sends a forced 100 percent event followed by onDownloadComplete, and on failure
     * it sends onDownloadError. An empty query is not treated as an end here.
     */
    private void startProgressTracking(DownloadManager downloadManager, long downloadId, long initialSize) {
        progressExecutor.execute(() -> {
            long lastBytes = 0;
            long lastTime = System.currentTimeMillis();
            
            while (isDownloading && currentDownloadId == downloadId) {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    
                    if (c != null && c.moveToFirst()) {
                        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        
                        int status = statusIndex >= 0 ? c.getInt(statusIndex) : -1;
                        long downloaded = downloadedIndex >= 0 ? c.getLong(downloadedIndex) : 0;
                        long total = totalIndex >= 0 ? c.getLong(totalIndex) : initialSize;
                        
                        c.close();
                        
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - lastTime;
                        long bytesDiff = downloaded - lastBytes;
                        
                        double speed = timeDiff > 0 ? (bytesDiff * 1000.0 / timeDiff) : 0;
                        int progress = total > 0 ? (int)((downloaded * 100) / total) : 0;
                        long eta = (speed > 0 && total > downloaded) ? (long)((total - downloaded) / speed) : 0;
                        
                        String speedStr = formatSpeed(speed);
                        String etaStr = formatEta(eta);
                        
                        // Every poll sends a progress event, even when nothing changed. fileName
                        // is read from the shared currentFileName field instead of being captured
                        // at the start.
                        notifyJavaScript("onDownloadProgress", 
                            String.format("{\"progress\": %d, \"bytesDownloaded\": %d, \"totalBytes\": %d, \"speed\": \"%s\", \"eta\": \"%s\", \"fileName\": \"%s\"}", 
                            progress, downloaded, total, speedStr, etaStr, escapeJson(currentFileName)));
                        
                        // Success is decided only by the status column, not by byte counts.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            isDownloading = false;
                            if (!completionHandled) {
                                completionHandled = true;
                                if (total > 0) {
                                    // The final event reports the total as bytes downloaded, so
                                    // the page gets matching numbers. With an unknown total it
                                    // keeps the last count.
                                    downloaded = total;
                                }
                                notifyJavaScript("onDownloadProgress", 
                                    String.format("{\"progress\": 100, \"bytesDownloaded\": %d, \"totalBytes\": %d, \"speed\": \"0 B/s\", \"eta\": \"\", \"fileName\": \"%s\"}", 
                                    downloaded, downloaded, escapeJson(currentFileName)));
                                try {
                                    // Because notifyJavaScript only posts, this sleep spaces the
                                    // two posts 150 ms apart, so the page draws 100 percent before
                                    // the completion event arrives.
                                    Thread.sleep(150);
                                } catch (InterruptedException ignored) {}
                                notifyJavaScript("onDownloadComplete", 
                                    "{\"fileName\": \"" + escapeJson(currentFileName) + "\"}");
                            }
                            break;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            isDownloading = false;
                            if (!completionHandled) {
                                completionHandled = true;
                                notifyJavaScript("onDownloadError", "{\"error\": \"Download failed\"}");
                            }
                            break;
                        }
                        
                        lastBytes = downloaded;
                        lastTime = currentTime;
                    } else {
                        if (c != null) c.close();
                    }
                    
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    android.util.Log.d("GalveDor", "Progress tracking interrupted");
                    break;
                } catch (Exception e) {
                    android.util.Log.e("GalveDor", "Error tracking progress", e);
                }
            }
        });
    }
    
    private String formatSpeed(double bytesPerSecond) {
        // Picks the unit by size: 512 gives 512 B/s, 2048 gives 2.0 KB/s, and 3,145,728 gives 3.0
        // MB/s.
        if (bytesPerSecond < 1024) {
            return String.format("%.0f B/s", bytesPerSecond);
        } else if (bytesPerSecond < 1024 * 1024) {
            return String.format("%.1f KB/s", bytesPerSecond / 1024);
        } else {
            return String.format("%.1f MB/s", bytesPerSecond / (1024 * 1024));
        }
    }
    
    private String formatEta(long seconds) {
        // Returns an empty string for 0 or less. 45 gives 45s, 125 gives 2m 5s, and 3725 gives 1h
        // 2m, with seconds dropped above an hour.
        if (seconds <= 0) return "";
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m " + (seconds % 60) + "s";
        return (seconds / 3600) + "h " + ((seconds % 3600) / 60) + "m";
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownloadUrl != null) {
                    // pendingBrowserDownload picks the handler, and only the browser path gets the
                    // saved content disposition.
                    if (pendingBrowserDownload) {
                        handleBrowserDownload(pendingDownloadUrl, pendingDownloadMimetype, 0, pendingDownloadDisposition);
                    } else {
                        handleDownload(pendingDownloadUrl, pendingDownloadMimetype, 0);
                    }
                    pendingDownloadUrl = null;
                    pendingDownloadMimetype = null;
                }
            } else {
                Toast.makeText(this, 
                    "Storage permission required for downloads", 
                    Toast.LENGTH_LONG).show();
                pendingDownloadUrl = null;
                pendingDownloadMimetype = null;
            }
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isVideoFullscreen) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            
            // Back on key down leaves fullscreen through the WebView callback. The teardown itself
            // happens in onHideCustomView.
            if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
                exitFullscreenVideo();
                return true;
            }
            
            if (action == KeyEvent.ACTION_DOWN) {
                // Any key down in fullscreen makes the cursor fully visible and restarts the 3
                // second hide timer.
                showCursorAndResetHideTimer();
                
                float screenWidth = getWindow().getDecorView().getWidth();
                float screenHeight = getWindow().getDecorView().getHeight();
                
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Vertical presses move the cursor within the decor height, with no top
                        // band. Horizontal presses seek instead of moving, so in fullscreen the
                        // cursor only moves up and down.
                        cursorY = Math.max(0, cursorY - CURSOR_STEP);
                        updateCursorPosition();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        cursorY = Math.min(screenHeight, cursorY + CURSOR_STEP);
                        updateCursorPosition();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        seekVideo(-10);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        seekVideo(10);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_ENTER:
                        simulateTapAtCursor();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        seekVideo(-30);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        seekVideo(30);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        toggleVideoPlayPause();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        playVideo();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pauseVideo();
                        return true;
                }
            }
            
            // On key up, select keys go to the video view here, and the return statement below
            // dispatches the same event to it once more.
            if (action == KeyEvent.ACTION_UP && customVideoView != null) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    customVideoView.dispatchKeyEvent(event);
                }
            }
            
            // In fullscreen every key that was not handled above goes to the video view and
            // returns its result, so none reach the browser or main view branches.
            if (customVideoView != null) {
                return customVideoView.dispatchKeyEvent(event);
            }
        }
        
        if (browserContainer.getVisibility() == android.view.View.VISIBLE) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            
            // Speed dial mode: forward ALL navigation keys directly to WebView for HTML focus navigation
            if (isSpeedDialUrl(cachedCurrentUrl)) {
                // Key downs and key ups alike go to the browser view on the speed dial page, so
                // the page's own focus handling sees complete key presses. Back and menu keys are
                // not in this set and continue below.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    keyCode == KeyEvent.KEYCODE_SPACE) {
                    android.util.Log.d("GalveDor", "Speed dial: passing key " + keyCode + " action=" + action + " to WebView");
                    return browserWebView.dispatchKeyEvent(event);
                }
            }
            
            // Key ups and multiple-key events are handed to the default dispatch. Only key downs
            // are acted on below.
            if (action != KeyEvent.ACTION_DOWN) {
                return super.dispatchKeyEvent(event);
            }
            
            android.util.Log.d("GalveDor", "dispatchKeyEvent: " + keyCode + " (" + KeyEvent.keyCodeToString(keyCode) + ")");
            
            // Held direction keys repeat through this branch without any repeat check, so holding
            // a key moves the cursor or the highlight continuously.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (pointerMode) {
                    return handlePointerModeKey(keyCode, event);
                } else {
                    return handleNavBarModeKey(keyCode, event);
                }
            }
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
                // Select and the menu keys act only on the first key down, so holding them does
                // not click or toggle repeatedly. The repeats are still consumed.
                if (event.getRepeatCount() == 0) {
                    if (pointerMode) {
                        android.util.Log.d("GalveDor", "SELECT in pointer mode via dispatchKeyEvent");
                        simulateTapAtCursor();
                        ensurePointerModeActive();
                    } else {
                        android.util.Log.d("GalveDor", "SELECT in nav bar mode via dispatchKeyEvent");
                        clickNavButton();
                    }
                }
                return true;
            }
            
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    handleBrowserBack();
                }
                return true;
            }
            
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                if (event.getRepeatCount() == 0) {
                    togglePointerModeInternal();
                }
                return true;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.util.Log.d("GalveDor", "Key pressed: " + keyCode + " (" + KeyEvent.keyCodeToString(keyCode) + ") repeat=" + event.getRepeatCount());
        boolean isSpeedDial = isSpeedDialUrl(cachedCurrentUrl);
        
        // Handle continuous movement (key held)
        if (event.getRepeatCount() > 0 && browserContainer.getVisibility() == View.VISIBLE) {
            // A held direction key moves the cursor only in pointer mode. Any other repeated key
            // in the open browser is swallowed.
            if (pointerMode && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                return handlePointerModeKey(keyCode, event);
            }
            return true;
        }
        
        if (browserContainer.getVisibility() == View.VISIBLE) {
            if (isSpeedDial) {
                // Speed dial page: handle back button, pass other keys to Android View system for WebView
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBrowserBack();
                    return true;
                }
                // On the speed dial page every key except back goes to the default handling.
                return super.onKeyDown(keyCode, event);
            }
            
            if (pointerMode) {
                return handlePointerModeKey(keyCode, event);
            }
            return handleNavBarModeKey(keyCode, event);
        }
        
        // With the browser closed, only first presses act here. Repeats fall through to the
        // default handling.
        if (event.getRepeatCount() == 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back walks the main view's history, and with no history left it finishes the
                // activity.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return true;
            }
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                navigateUp();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                navigateDown();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                navigateLeft();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                navigateRight();
                return true;
            }
            // Clicks the element that holds DOM focus in the main view, as set by initializeFocus
            // or the navigate helpers.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                keyCode == KeyEvent.KEYCODE_ENTER) {
                executeClickWithFocusCheck();
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private boolean handlePointerModeKey(int keyCode, KeyEvent event) {
        // Moves the cursor within the container and scrolls near its edges. It leaves for the nav
        // bar when the cursor is pushed against the top of an unscrolled page. It returns false
        // only for keys it does not know, so callers can fall through.
        float maxX = browserContainer.getWidth();
        float maxY = browserContainer.getHeight();
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Horizontal moves are clamped to the container from 0 to its width, with no edge
                // scrolling.
                cursorX = Math.max(0, cursorX - CURSOR_STEP);
                updateCursorPosition();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cursorX = Math.min(maxX, cursorX + CURSOR_STEP);
                updateCursorPosition();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The cursor can go no higher than y 65. From 100, a step of 45 would reach 55, so
                // it stops at 65.
                cursorY = Math.max(65, cursorY - CURSOR_STEP);
                updateCursorPosition();
                
                // At the 65 limit on a page scrolled to the top, pointer mode hands over to the
                // nav bar with the back button highlighted. On a page scrolled down, the cursor
                // stays put and the page scrolls instead.
                if (cursorY <= 65 && browserWebView.getScrollY() <= 0) {
                    pointerMode = false;
                    cursorView.setVisibility(android.view.View.GONE);
                    updatePointerModeUI();
                    if (navElements == null) initNavButtons();
                    navBarFocusIndex = 1;
                    highlightNavButton();
                    return true;
                }
                // Within 165 px of the top, each press scrolls up 80 px twice over: once by
                // scrolling the WebView itself and once through smartScroll's script, which may
                // scroll a modal instead.
                if (cursorY <= 165) {
                    int scrollAmount = -80;
                    browserWebView.scrollBy(0, scrollAmount);
                    smartScroll(scrollAmount);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cursorY = Math.min(maxY, cursorY + CURSOR_STEP);
                updateCursorPosition();
                // Within 100 px of the bottom the page scrolls down the same way. In a 1000 px
                // container that starts at y 900.
                if (cursorY >= maxY - 100) {
                    int scrollAmount = 80;
                    browserWebView.scrollBy(0, scrollAmount);
                    smartScroll(scrollAmount);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                android.util.Log.d("GalveDor", "SELECT pressed in pointer mode, calling simulateTapAtCursor");
                simulateTapAtCursor();
                return true;
            // Menu and the Y button both leave pointer mode and highlight the pointer toggle
            // button at index 6.
            case KeyEvent.KEYCODE_MENU:
                pointerMode = false;
                cursorView.setVisibility(android.view.View.GONE);
                updatePointerModeUI();
                if (navElements == null) initNavButtons();
                navBarFocusIndex = 6;
                highlightNavButton();
                android.util.Log.d("GalveDor", "Menu pressed: switched to nav bar mode");
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                pointerMode = false;
                cursorView.setVisibility(android.view.View.GONE);
                updatePointerModeUI();
                if (navElements == null) initNavButtons();
                navBarFocusIndex = 6;
                highlightNavButton();
                android.util.Log.d("GalveDor", "Menu pressed: switched to nav bar mode");
                return true;
            case KeyEvent.KEYCODE_BACK:
                handleBrowserBack();
                return true;
            default:
                android.util.Log.d("GalveDor", "UNHANDLED key in pointer mode: " + keyCode);
                break;
        }
        return false;
    }
    
    private int navBarFocusIndex = 1;  // 0=close, 1=back, 2=forward, 3=refresh, 4=home, 5=url, 6=pointer
    private boolean navBarMode = false;
    /**
     * Built lazily in the index order noted above. Null entries, for layouts without a given
     * button, are skipped when highlighting and clicking.
     */
    private android.view.View[] navElements;
    
    private void initNavButtons() {
        navElements = new android.view.View[] {
            btnClose, btnBack, btnForward, btnRefresh, btnHome, browserUrlDisplay, btnPointerMode
        };
    }
    
    private void enterNavBarMode() {
        // Unlike the key paths, this keeps whatever navBarFocusIndex was last set.
        pointerMode = false;
        cursorView.setVisibility(android.view.View.GONE);
        updatePointerModeUI();
        if (navElements == null) initNavButtons();
        highlightNavButton();
    }
    
    private boolean handleNavBarModeKey(int keyCode, KeyEvent event) {
        // Moves the highlight along the toolbar, clicks the highlighted element, scrolls the page
        // up, or drops back into pointer mode. It returns false only for unknown keys.
        if (navElements == null) initNavButtons();
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The highlight does not wrap. Left at index 0 and right at index 6 are consumed
                // without moving.
                if (navBarFocusIndex > 0) {
                    navBarFocusIndex--;
                    highlightNavButton();
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (navBarFocusIndex < navElements.length - 1) {
                    navBarFocusIndex++;
                    highlightNavButton();
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up in the nav bar scrolls the page up 200 px through smartScroll, which can
                // scroll a visible modal first.
                smartScroll(-200);
                return true;
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down returns to pointer mode with the cursor at y 115, horizontally centred,
                // which is just below the 65 limit that triggers the hand-over upward.
                pointerMode = true;
                clearNavHighlight();
                cursorView.setVisibility(android.view.View.VISIBLE);
                cursorY = 115;
                cursorX = browserContainer.getWidth() / 2f;
                updateCursorPosition();
                updatePointerModeUI();
                return true;
                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                android.util.Log.d("GalveDor", "SELECT pressed in nav bar mode, clicking button " + navBarFocusIndex);
                clickNavButton();
                return true;
                
            case KeyEvent.KEYCODE_BACK:
                handleBrowserBack();
                return true;
            // Menu and the Y button put the cursor in the exact centre of the container. There is
            // no top band offset here, unlike the page-load recentre.
            case KeyEvent.KEYCODE_MENU:
                // Toggle switch: go to pointer mode and center cursor
                pointerMode = true;
                cursorX = browserContainer.getWidth() / 2f;
                cursorY = browserContainer.getHeight() / 2f;
                cursorView.setVisibility(android.view.View.VISIBLE);
                updateCursorPosition();
                updatePointerModeUI();
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                // Toggle switch: go to pointer mode and center cursor
                pointerMode = true;
                cursorX = browserContainer.getWidth() / 2f;
                cursorY = browserContainer.getHeight() / 2f;
                cursorView.setVisibility(android.view.View.VISIBLE);
                updateCursorPosition();
                updatePointerModeUI();
                return true;
                
            default:
                android.util.Log.d("GalveDor", "UNHANDLED key in nav bar mode: " + keyCode);
                break;
        }
        return false;
    }
    
    private void highlightNavButton() {
        // Assumes navElements has been built; every caller shown builds it first. Only the element
        // at navBarFocusIndex gets the highlight background, and the others are reset to
        // transparent.
        for (int i = 0; i < navElements.length; i++) {
            if (navElements[i] != null) {
                int bgColor = (i == navBarFocusIndex) ? Color.parseColor("#3b3b4f") : Color.TRANSPARENT;
                navElements[i].setBackgroundColor(bgColor);
            }
        }
        android.util.Log.d("GalveDor", "Nav bar focus: " + navBarFocusIndex);
    }
    
    private void clearNavHighlight() {
        if (navElements != null) {
            for (android.view.View v : navElements) {
                if (v != null) v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
    
    private void clickNavButton() {
        // Checks the index range before use. The URL text at index 5 opens the address dialog, and
        // every other element runs its own click listener.
        if (navElements != null && navBarFocusIndex >= 0 && navBarFocusIndex < navElements.length) {
            android.view.View btn = navElements[navBarFocusIndex];
            if (btn != null) {
                if (navBarFocusIndex == 5 && btn == browserUrlDisplay) {
                    showUrlInputDialog();
                } else {
                    btn.performClick();
                }
                android.util.Log.d("GalveDor", "Clicked nav element: " + navBarFocusIndex);
            }
        }
    }
    
    /**
     * Opens a text dialog filled with the current URL. Go turns the text into a URL or a search
     * and loads it in the browser view.
     */
    private void showUrlInputDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, 
            android.R.style.Theme_DeviceDefault_Dialog);
        builder.setTitle("Enter URL or Search");
        
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https:// or search terms...");
        input.setText(cachedCurrentUrl);
        input.selectAll();
        
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(50, 20, 50, 20);
        input.setLayoutParams(params);
        container.addView(input);
        
        builder.setView(container);
        
        builder.setPositiveButton("Go", (dialog, which) -> {
            String url = input.getText().toString().trim();
            if (!url.isEmpty()) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (url.contains(".") && !url.contains(" ")) {
                        url = "https://" + url;
                    } else {
                        url = "https://duckduckgo.com/?kae=t&q=" + Uri.encode(url);
                    }
                }
                browserWebView.loadUrl(url);
            }
        });
        builder.setNegativeButton("Cancel", null);
        
        builder.show();
        
        // Focus is requested now, and the soft keyboard is asked for 100 ms later, after the
        // dialog window has been shown.
        input.requestFocus();
        mainHandler.postDelayed(() -> {
            android.view.inputmethod.InputMethodManager imm = 
                (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }, 100);
    }
    
    private void scrollBrowserIfNeeded() {
        // Scrolls 80 px when the cursor is within 50 px of the top or bottom of the container.
        // With a height of 1000 that means below 50 or above 950.
        float maxY = browserContainer.getHeight();
        int scrollAmount = 80;
        if (cursorY < 50) {
            smartScroll(-scrollAmount);
        } else if (cursorY > maxY - 50) {
            smartScroll(scrollAmount);
        }
    }
    
    private void smartScroll(int delta) {
        // delta is formatted with Locale.US. The script scrolls the first visible modal-like
        // element that overflows, or failing that its first overflowing child, and scrolls the
        // whole window only when neither exists.
        String js = String.format(java.util.Locale.US,
            "(function() {" +
            "  var delta = %d;" +
            "  " +
            "  // Find scrollable modal/popup first" +
            "  var modalSelectors = [" +
            "    '[role=\"dialog\"]'," +
            "    '[role=\"alertdialog\"]'," +
            "    '[aria-modal=\"true\"]'," +
            "    '.modal'," +
            "    '.popup'," +
            "    '.dialog'," +
            "    '.overlay'," +
            "    '[class*=\"modal\"]'," +
            "    '[class*=\"popup\"]'," +
            "    '[class*=\"dialog\"]'," +
            "    '[class*=\"overlay\"][class*=\"content\"]'," +
            "    '[class*=\"cookie\"]'," +
            "    '[class*=\"consent\"]'," +
            "    '[class*=\"login\"]'," +
            "    '[class*=\"signin\"]'," +
            "    '[class*=\"signup\"]'" +
            "  ];" +
            "  " +
            "  for (var i = 0; i < modalSelectors.length; i++) {" +
            "    var modals = document.querySelectorAll(modalSelectors[i]);" +
            "    for (var j = 0; j < modals.length; j++) {" +
            "      var m = modals[j];" +
            "      // Check if visible and scrollable" +
            "      var style = window.getComputedStyle(m);" +
            "      if (style.display !== 'none' && style.visibility !== 'hidden' && m.offsetParent !== null) {" +
            "        // Check if element or its children are scrollable" +
            "        if (m.scrollHeight > m.clientHeight) {" +
            "          m.scrollBy(0, delta);" +
            "          console.log('GalveDor: Scrolled modal:', modalSelectors[i]);" +
            "          return 'modal';" +
            "        }" +
            "        // Check for scrollable child" +
            "        var scrollChild = m.querySelector('[style*=\"overflow\"], .scroll, [class*=\"scroll\"], [class*=\"content\"]');" +
            "        if (scrollChild && scrollChild.scrollHeight > scrollChild.clientHeight) {" +
            "          scrollChild.scrollBy(0, delta);" +
            "          console.log('GalveDor: Scrolled modal child');" +
            "          return 'modal-child';" +
            "        }" +
            "      }" +
            "    }" +
            "  }" +
            "  " +
            "  // No modal found, scroll main page" +
            "  window.scrollBy(0, delta);" +
            "  return 'page';" +
            "})();",
            delta);
        
        browserWebView.evaluateJavascript(js, null);
    }

    private void navigateLeft() {
        // Moves DOM focus back one element in document order. With nothing focused, or the first
        // element focused, focus wraps to the last.
        String js = "(function() {" +
                "var focusables = Array.from(document.querySelectorAll('button, [href], input, select, textarea, [tabindex]:not([tabindex=\"-1\"])'));" +
                "var current = document.activeElement;" +
                "var currentIndex = focusables.indexOf(current);" +
                "if (currentIndex > 0) {" +
                "focusables[currentIndex - 1].focus();" +
                "} else if (focusables.length > 0) {" +
                "focusables[focusables.length - 1].focus();" +
                "}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    private void navigateRight() {
        // Moves DOM focus forward one element. From the last element, or when nothing in the list
        // is focused, focus goes to the first.
        String js = "(function() {" +
                "var focusables = Array.from(document.querySelectorAll('button, [href], input, select, textarea, [tabindex]:not([tabindex=\"-1\"])'));" +
                "var current = document.activeElement;" +
                "var currentIndex = focusables.indexOf(current);" +
                "if (currentIndex < focusables.length - 1 && currentIndex >= 0) {" +
                "focusables[currentIndex + 1].focus();" +
                "} else if (focusables.length > 0) {" +
                "focusables[0].focus();" +
                "}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    private void navigateUp() {
        // Looks only at visible elements lying entirely above the focused one. It scores each by
        // horizontal offset plus vertical gap and focuses the lowest score. With the current
        // element at top 300 and left 100, a candidate with bottom 250 and left 100 scores 50 and
        // beats one with bottom 280 and left 300, which scores 220. With no candidate the page
        // scrolls up 200 px.
        String js = "(function() {" +
                "var focusables = Array.from(document.querySelectorAll('button, [href], input, select, textarea, [tabindex]:not([tabindex=\"-1\"])'));" +
                "focusables = focusables.filter(function(el) { return el.offsetParent !== null; });" +
                "var current = document.activeElement;" +
                "var currentRect = current.getBoundingClientRect();" +
                "var candidates = focusables.filter(function(el) {" +
                "var rect = el.getBoundingClientRect();" +
                "return rect.bottom < currentRect.top;" +
                "});" +
                "if (candidates.length > 0) {" +
                "var closest = candidates.reduce(function(a, b) {" +
                "var aRect = a.getBoundingClientRect();" +
                "var bRect = b.getBoundingClientRect();" +
                "var aDist = Math.abs(aRect.left - currentRect.left) + (currentRect.top - aRect.bottom);" +
                "var bDist = Math.abs(bRect.left - currentRect.left) + (currentRect.top - bRect.bottom);" +
                "return aDist < bDist ? a : b;" +
                "});" +
                "closest.focus();" +
                "closest.scrollIntoView({block: 'center', behavior: 'smooth'});" +
                "} else {" +
                "window.scrollBy(0, -200);" +
                "}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    private void navigateDown() {
        // The mirror of navigateUp: candidates must start below the focused element's bottom edge,
        // and with no candidate the page scrolls down 200 px.
        String js = "(function() {" +
                "var focusables = Array.from(document.querySelectorAll('button, [href], input, select, textarea, [tabindex]:not([tabindex=\"-1\"])'));" +
                "focusables = focusables.filter(function(el) { return el.offsetParent !== null; });" +
                "var current = document.activeElement;" +
                "var currentRect = current.getBoundingClientRect();" +
                "var candidates = focusables.filter(function(el) {" +
                "var rect = el.getBoundingClientRect();" +
                "return rect.top > currentRect.bottom;" +
                "});" +
                "if (candidates.length > 0) {" +
                "var closest = candidates.reduce(function(a, b) {" +
                "var aRect = a.getBoundingClientRect();" +
                "var bRect = b.getBoundingClientRect();" +
                "var aDist = Math.abs(aRect.left - currentRect.left) + (aRect.top - currentRect.bottom);" +
                "var bDist = Math.abs(bRect.left - currentRect.left) + (bRect.top - currentRect.bottom);" +
                "return aDist < bDist ? a : b;" +
                "});" +
                "closest.focus();" +
                "closest.scrollIntoView({block: 'center', behavior: 'smooth'});" +
                "} else {" +
                "window.scrollBy(0, 200);" +
                "}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    private void executeClickWithFocusCheck() {
        // Clicks only a focused element other than body. The returned string is not read.
        String js = "(function() {" +
                "var current = document.activeElement;" +
                "if (current && current !== document.body) {" +
                "current.click();" +
                "return 'clicked';" +
                "}" +
                "return 'no-focus';" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    private void initializeFocus() {
        // Gives the first focusable element in document order DOM focus, so the D-pad has a
        // starting point after every main page finish.
        String js = "(function() {" +
                "var focusables = document.querySelectorAll('button, [href], input, select, textarea, [tabindex]:not([tabindex=\"-1\"])');" +
                "if (focusables.length > 0) {" +
                "focusables[0].focus();" +
                "}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }
    
    private void setupDownloadCompleteReceiver() {
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        // From API 33 a runtime receiver must declare whether it is exported. It is exported here
        // because the completion broadcast comes from the system download service, not from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
            );
        } else {
            registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
        }
        android.util.Log.d("GalveDor", "Download complete receiver registered dynamically");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (progressExecutor != null) {
            progressExecutor.shutdown();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && fileUploadCallback != null) {
            android.net.Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                android.content.ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new android.net.Uri[clipData.getItemCount()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (dataString != null) {
                    results = new android.net.Uri[]{android.net.Uri.parse(dataString)};
                }
            }
            fileUploadCallback.onReceiveValue(results);
            fileUploadCallback = null;
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and other windows can bring the system bars back, so immersive mode is applied
        // again whenever focus returns.
        if (hasFocus) {
            hideSystemUI();
        }
    }
    
    // Video control methods for fullscreen
    private void toggleVideoPlayPause() {
        // Acts on the first video element in the browser's document only, and logs playing, paused
        // or no-video.
        android.util.Log.d("GalveDor", "Toggle video play/pause");
        String js = "(function() {" +
            "var video = document.querySelector('video');" +
            "if (video) {" +
            "  if (video.paused) { video.play(); return 'playing'; }" +
            "  else { video.pause(); return 'paused'; }" +
            "}" +
            "return 'no-video';" +
            "})();";
        browserWebView.evaluateJavascript(js, result -> android.util.Log.d("GalveDor", "Video toggle result: " + result));
    }
    
    private void seekVideo(int seconds) {
        android.util.Log.d("GalveDor", "Seek video: " + seconds + " seconds");
        // Clamps the new time to the range from 0 to the duration. At 5 s, a step of minus 10
        // gives 0, and at 95 s of a 100 s video, a step of plus 10 gives 100.
        String js = "(function() {" +
            "var video = document.querySelector('video');" +
            "if (video) {" +
            "  video.currentTime = Math.max(0, Math.min(video.duration, video.currentTime + " + seconds + "));" +
            "  return video.currentTime;" +
            "}" +
            "return 'no-video';" +
            "})();";
        browserWebView.evaluateJavascript(js, result -> android.util.Log.d("GalveDor", "Video seek result: " + result));
    }
    
    private void playVideo() {
        // Plays the first video element, if there is one. The result is ignored.
        android.util.Log.d("GalveDor", "Play video");
        String js = "(function() {" +
            "var video = document.querySelector('video');" +
            "if (video) { video.play(); return 'playing'; }" +
            "return 'no-video';" +
            "})();";
        browserWebView.evaluateJavascript(js, null);
    }
    
    private void pauseVideo() {
        // Pauses the first video element, if there is one. The result is ignored.
        android.util.Log.d("GalveDor", "Pause video");
        String js = "(function() {" +
            "var video = document.querySelector('video');" +
            "if (video) { video.pause(); return 'paused'; }" +
            "return 'no-video';" +
            "})();";
        browserWebView.evaluateJavascript(js, null);
    }
    
    /**
     * Show the cursor and reset the hide timer.
     * Called on any user action in fullscreen video mode.
     */
    private void showCursorAndResetHideTimer() {
        // Cancels both the pending hide and any fade already running before restoring full alpha.
        // Outside fullscreen the timer is not re-armed, so the cursor stays visible.
        if (cursorView != null) {
            mainHandler.removeCallbacks(cursorHideRunnable);
            cursorView.animate().cancel();
            cursorView.setAlpha(1f);
            
            if (isVideoFullscreen) {
                mainHandler.postDelayed(cursorHideRunnable, CURSOR_HIDE_DELAY_MS);
            }
        }
    }
    
    /**
     * Exit fullscreen video mode (same as back button behavior).
     */
    private void exitFullscreenVideo() {
        // Answering the callback is the whole action here. The view teardown lives in
        // onHideCustomView.
        android.util.Log.d("GalveDor", "Exit fullscreen video via back button");
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
    }
    
    /**
     * Show video controls by triggering a mouse move event on the video element.
     */
    private void showVideoControls() {
        // Turns on native controls for the first video and sends one synthetic mousemove near the
        // bottom centre to the video, the document and the video's parent.
        android.util.Log.d("GalveDor", "Show video controls");
        
        String js = "(function() {" +
            "var video = document.querySelector('video');" +
            "if (video) {" +
            "  // Enable native controls if not already" +
            "  video.controls = true;" +
            "  // Trigger mousemove to show controls" +
            "  var event = new MouseEvent('mousemove', {" +
            "    bubbles: true," +
            "    cancelable: true," +
            "    clientX: window.innerWidth / 2," +
            "    clientY: window.innerHeight - 50" +
            "  });" +
            "  video.dispatchEvent(event);" +
            "  document.dispatchEvent(event);" +
            "  // Also try pointer events on video container" +
            "  var parent = video.parentElement;" +
            "  if (parent) parent.dispatchEvent(event);" +
            "  return 'controls-enabled';" +
            "}" +
            "return 'no-video';" +
            "})();";
        
        browserWebView.evaluateJavascript(js, result -> 
            android.util.Log.d("GalveDor", "Show controls result: " + result));
    }
    
    /**
     * Navigate to the next focusable element in the page (Tab navigation).
     */
    private void focusNextElement() {
        // Considers only visible focusable and clickable elements, and wraps from the last to the
        // first. With five elements, focus at index 4 moves to 0, and with nothing focused, index
        // minus 1 plus 1 gives 0. The outline is moved from the previously highlighted element,
        // kept in window._lastFocused.
        String js = "(function() {" +
            "  var focusables = Array.from(document.querySelectorAll(" +
            "    'a[href], button, input, select, textarea, [tabindex]:not([tabindex=\"-1\"]), " +
            "    [role=\"button\"], [role=\"link\"], [onclick]'" +
            "  )).filter(el => {" +
            "    var style = window.getComputedStyle(el);" +
            "    return style.display !== 'none' && style.visibility !== 'hidden' && el.offsetParent !== null;" +
            "  });" +
            "  var current = document.activeElement;" +
            "  var currentIndex = focusables.indexOf(current);" +
            "  var nextIndex = (currentIndex + 1) % focusables.length;" +
            "  if (focusables.length > 0) {" +
            "    focusables[nextIndex].focus();" +
            "    focusables[nextIndex].scrollIntoView({block: 'center', behavior: 'smooth'});" +
            "    // Add visual highlight" +
            "    if (window._lastFocused) window._lastFocused.style.outline = '';" +
            "    focusables[nextIndex].style.outline = '3px solid #a78bfa';" +
            "    window._lastFocused = focusables[nextIndex];" +
            "    return focusables[nextIndex].tagName + ': ' + (focusables[nextIndex].textContent || '').substring(0, 30);" +
            "  }" +
            "  return 'no-focusables';" +
            "})();";
        
        browserWebView.evaluateJavascript(js, result -> 
            android.util.Log.d("GalveDor", "Focus next: " + result));
    }
    
    /**
     * Navigate to the previous focusable element in the page.
     */
    private void focusPreviousElement() {
        // Wraps backward: with nothing focused or the first element focused, it goes to the last
        // one. With five elements, index 0 moves to 4.
        String js = "(function() {" +
            "  var focusables = Array.from(document.querySelectorAll(" +
            "    'a[href], button, input, select, textarea, [tabindex]:not([tabindex=\"-1\"]), " +
            "    [role=\"button\"], [role=\"link\"], [onclick]'" +
            "  )).filter(el => {" +
            "    var style = window.getComputedStyle(el);" +
            "    return style.display !== 'none' && style.visibility !== 'hidden' && el.offsetParent !== null;" +
            "  });" +
            "  var current = document.activeElement;" +
            "  var currentIndex = focusables.indexOf(current);" +
            "  var prevIndex = currentIndex <= 0 ? focusables.length - 1 : currentIndex - 1;" +
            "  if (focusables.length > 0) {" +
            "    focusables[prevIndex].focus();" +
            "    focusables[prevIndex].scrollIntoView({block: 'center', behavior: 'smooth'});" +
            "    // Add visual highlight" +
            "    if (window._lastFocused) window._lastFocused.style.outline = '';" +
            "    focusables[prevIndex].style.outline = '3px solid #a78bfa';" +
            "    window._lastFocused = focusables[prevIndex];" +
            "    return focusables[prevIndex].tagName + ': ' + (focusables[prevIndex].textContent || '').substring(0, 30);" +
            "  }" +
            "  return 'no-focusables';" +
            "})();";
        
        browserWebView.evaluateJavascript(js, result -> 
            android.util.Log.d("GalveDor", "Focus previous: " + result));
    }
    
    /**
     * Simulate clicking on the currently focused element.
     */
    private void clickFocusedElement() {
        // Targets the browser view's document, unlike executeClickWithFocusCheck, which acts on
        // the main view.
        String js = "(function() {" +
            "  var focused = document.activeElement;" +
            "  if (focused && focused !== document.body) {" +
            "    focused.click();" +
            "    return 'clicked: ' + focused.tagName;" +
            "  }" +
            "  return 'no-focus';" +
            "})();";
        
        browserWebView.evaluateJavascript(js, result -> 
            android.util.Log.d("GalveDor", "Click focused: " + result));
    }
    
    /**
     * DownloadBridge - JavaScript interface for downloads.
     * GalveDor website calls these methods via window.AndroidDownload
     */
    public class DownloadBridge {
        
        /**
         * Called from a WebView bridge thread, so the work is moved to the UI thread. A size of 0
         * means the progress total comes from DownloadManager.
         */
        @JavascriptInterface
        public void startDownload(String url) {
            runOnUiThread(() -> handleDownload(url, null, 0));
        }
        
        @JavascriptInterface
        public void startDownloadWithSize(String url, long fileSize) {
            runOnUiThread(() -> handleDownload(url, null, fileSize));
        }
        
        @JavascriptInterface
        public void cancelDownload() {
            runOnUiThread(() -> {
                if (currentDownloadId != -1) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (downloadManager != null) {
                        downloadManager.remove(currentDownloadId);
                        android.util.Log.d("GalveDor", "Download cancelled: " + currentDownloadId);
                    }
                    MainActivity.this.isDownloading = false;
                    currentDownloadId = -1;
                    notifyJavaScript("onDownloadCancelled", "{}");
                }
            });
        }
        
        @JavascriptInterface
        public boolean isDownloading() {
            return MainActivity.this.isDownloading;
        }
    }
    
    /**
     * BrowserBridge - JavaScript interface for controlling the native browser view.
     * GalveDor website calls these methods via window.AndroidBrowser
     */
    public class BrowserBridge {
        
        @JavascriptInterface
        public void loadUrl(String url) {
            runOnUiThread(() -> {
                android.util.Log.d("GalveDor", "Browser loading URL: " + url);
                
                // Set cachedCurrentUrl immediately so isSpeedDialUrl() works correctly
                // This is critical for key handling before onPageFinished
                cachedCurrentUrl = url;
                browserStartUrl = url;
                android.util.Log.d("GalveDor", "Browser start URL set to: " + browserStartUrl);
                
                // Hide the main webview
                webView.setVisibility(android.view.View.INVISIBLE);
                
                // Clear the browser WebView first
                browserWebView.loadUrl("about:blank");
                browserWebView.clearHistory();
                
                // Make browser container visible but hide the webview initially
                browserContainer.setBackgroundColor(Color.parseColor("#0f0a1a"));
                browserContainer.setVisibility(android.view.View.VISIBLE);
                browserContainer.bringToFront();
                browserContainer.requestLayout();
                
                // Browser webview hidden until page loads
                browserWebView.setVisibility(android.view.View.INVISIBLE);
                browserWebView.setBackgroundColor(Color.parseColor("#0f0a1a"));
                // onPageFinished reads this flag to reveal the browser view after the first page
                // finishes.
                browserPendingShow = true;
                
                // Set pointer mode state based on URL
                if (isSpeedDialUrl(url)) {
                    // Speed dial uses HTML button navigation, no pointer mode
                    pointerMode = false;
                    cursorView.setVisibility(android.view.View.GONE);
                    browserWebView.setFocusable(true);
                    browserWebView.setFocusableInTouchMode(true);
                } else {
                    // For browser pages, the cursor is shown in onPageFinished
                    pointerMode = true;
                    cursorView.setVisibility(android.view.View.INVISIBLE);  // Hidden until page loads
                    // The cursor is placed now but stays INVISIBLE until onPageFinished shows it.
                    // The container may be unmeasured on the first open, so the 500 and 180
                    // fallbacks apply.
                    cursorX = browserContainer.getWidth() / 2f;
                    cursorY = (browserContainer.getHeight() - 80) / 2f + 80;
                    if (cursorX == 0) cursorX = 500;
                    if (cursorY < 80) cursorY = 180;
                    updateCursorPosition();
                    // Focus goes to the container instead of the page for pointer mode. Key
                    // handling for this mode lives in the activity's dispatchKeyEvent.
                    browserContainer.setFocusable(true);
                    browserContainer.setFocusableInTouchMode(true);
                    browserContainer.requestFocus();
                }
                updatePointerModeUI();
                
                browserWebView.loadUrl(url);
            });
        }
        
        @JavascriptInterface
        public void goBack() {
            // History is checked on the UI thread at the moment of the call, not from the cached
            // flags.
            runOnUiThread(() -> {
                if (browserWebView.canGoBack()) {
                    browserWebView.goBack();
                }
            });
        }
        
        @JavascriptInterface
        public void goForward() {
            runOnUiThread(() -> {
                if (browserWebView.canGoForward()) {
                    browserWebView.goForward();
                }
            });
        }
        
        @JavascriptInterface
        public void refresh() {
            runOnUiThread(() -> browserWebView.reload());
        }
        
        @JavascriptInterface
        public boolean canGoBack() {
            return cachedCanGoBack;
        }
        
        @JavascriptInterface
        public boolean canGoForward() {
            return cachedCanGoForward;
        }
        
        @JavascriptInterface
        public String getCurrentUrl() {
            return cachedCurrentUrl;
        }
        
        @JavascriptInterface
        public void closeBrowser() {
            runOnUiThread(() -> closeBrowserView());
        }
        
        @JavascriptInterface
        public void togglePointerMode() {
            runOnUiThread(() -> togglePointerModeInternal());
        }
        
        @JavascriptInterface
        public boolean isPointerMode() {
            return pointerMode;
        }
    }
    
    /**
     * AppShareBridge - JavaScript interface for app sharing functionality.
     * GalveDor website can call these methods via window.AndroidAppShare
     */
    public class AppShareBridge {
        
        /**
         * One helper instance is created with the bridge and used for every call it makes.
         */
        private AppShareHelper appShareHelper = new AppShareHelper(MainActivity.this);
        
        @JavascriptInterface
        public String getInstalledApps() {
            android.util.Log.d("GalveDor", "Getting installed apps list");
            return appShareHelper.getInstalledAppsJson();
        }
        
        @JavascriptInterface
        public String getAppInfo(String packageName) {
            android.util.Log.d("GalveDor", "Getting app info for: " + packageName);
            AppShareHelper.AppInfo info = appShareHelper.getAppInfo(packageName);
            if (info != null) {
                return info.toJson().toString();
            }
            return "{}";
        }
        
        @JavascriptInterface
        public String getApkPath(String packageName) {
            android.util.Log.d("GalveDor", "Getting APK path for: " + packageName);
            return appShareHelper.getApkFilePath(packageName);
        }
        
        @JavascriptInterface
        public String getApkBase64(String packageName) {
            android.util.Log.d("GalveDor", "Getting APK base64 for: " + packageName);
            return appShareHelper.getApkBase64(packageName);
        }
        
        @JavascriptInterface
        public void shareApp(String packageName) {
            android.util.Log.d("GalveDor", "Share app requested: " + packageName);
            
            runOnUiThread(() -> {
                try {
                    AppShareHelper.AppInfo info = appShareHelper.getAppInfo(packageName);
                    if (info == null) {
                        Toast.makeText(MainActivity.this, "App not found", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    File apkFile = appShareHelper.getApkFile(packageName);
                    if (apkFile != null && apkFile.exists()) {
                        // Every character outside letters, digits, dot, underscore and hyphen
                        // becomes an underscore. An app named My App! at version 1.2 gives
                        // My_App__v1.2.apk, or a .zip name when the app has split APKs.
                        String safeName = info.appName.replaceAll("[^a-zA-Z0-9._-]", "_");
                        String fileName = info.hasSplitApks 
                            ? safeName + "_v" + info.versionName + ".zip"
                            : safeName + "_v" + info.versionName + ".apk";
                        
                        // Single quotes are escaped only in the app name and the path, because
                        // both are placed inside single-quoted JavaScript strings. The sanitised
                        // fileName cannot contain one.
                        String js = String.format(
                            "window.dispatchEvent(new CustomEvent('appShareReady', { detail: { " +
                            "packageName: '%s', " +
                            "appName: '%s', " +
                            "fileName: '%s', " +
                            "filePath: '%s', " +
                            "fileSize: %d, " +
                            "hasSplitApks: %b " +
                            "}}));",
                            packageName,
                            info.appName.replace("'", "\\'"),
                            fileName,
                            apkFile.getAbsolutePath().replace("'", "\\'"),
                            apkFile.length(),
                            info.hasSplitApks
                        );
                        
                        webView.evaluateJavascript(js, null);
                        android.util.Log.d("GalveDor", "App share ready event dispatched for: " + info.appName);
                    } else {
                        Toast.makeText(MainActivity.this, "Could not access app file", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    android.util.Log.e("GalveDor", "Error preparing app share", e);
                    Toast.makeText(MainActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        
        @JavascriptInterface
        public boolean isAvailable() {
            return true;
        }
    }
    
    /**
     * AndroidIntent Interface
     * Allows GalveDor to open external URLs in appropriate apps
     * 
     * Handles:
     * - Deep-link URLs (netflix.com, youtube.com, spotify.com, etc. -> native apps)
     * - Universal links that need to open in native apps on Fire TV
     * - Amazon app URLs that have native Fire TV app equivalents
     * 
     * Fire TV App Package Names:
     * - Netflix: com.netflix.ninja / com.netflix.mediaclient
     * - YouTube: com.google.android.youtube / com.amazon.firetv.youtube
     * - Spotify: com.spotify.tv.android / com.spotify.music
     * - Prime Video: com.amazon.avod / com.amazon.avod.thirdpartyclient
     * - Twitch: tv.twitch.android.app
     * - Disney+: com.disney.disneyplus
     * - Hulu: com.hulu.livingroomplus / com.hulu.plus
     * - HBO Max: com.hbo.hbonow
     * - Peacock: com.peacocktv.peacockandroid
     * - Paramount+: com.cbs.ott
     * - Plex: com.plexapp.android
     * - Crunchyroll: com.crunchyroll.crunchyroid
     */
    public class AndroidIntentInterface {
        
        /**
         * Each row holds a text to match, a deep link scheme, the package tried first and the
         * package tried second. The rows are checked in order, so an earlier row wins when two
         * could match.
         */
        private final String[][] APP_MAPPINGS = {
            {"netflix.com", "nflx://www.netflix.com", 
                "com.netflix.ninja", "com.netflix.mediaclient"},
            {"youtube.com", "vnd.youtube://", 
                "com.amazon.firetv.youtube", "com.google.android.youtube"},
            {"youtu.be", "vnd.youtube://", 
                "com.amazon.firetv.youtube", "com.google.android.youtube"},
            {"spotify.com", "spotify://", 
                "com.spotify.tv.android", "com.spotify.music"},
            {"open.spotify.com", "spotify://", 
                "com.spotify.tv.android", "com.spotify.music"},
            {"primevideo.com", "intent://", 
                "com.amazon.avod", "com.amazon.avod.thirdpartyclient"},
            {"amazon.com/gp/video", "intent://", 
                "com.amazon.avod", "com.amazon.avod.thirdpartyclient"},
            {"twitch.tv", "twitch://", 
                "tv.twitch.android.app", "tv.twitch.android.app"},
            {"disneyplus.com", "disneyplus://", 
                "com.disney.disneyplus", "com.disney.disneyplus"},
            {"hulu.com", "hulu://", 
                "com.hulu.livingroomplus", "com.hulu.plus"},
            {"hbomax.com", "hbomax://", 
                "com.hbo.hbonow", "com.hbo.hbonow"},
            {"max.com", "hbomax://", 
                "com.hbo.hbonow", "com.hbo.hbonow"},
            {"peacocktv.com", "peacock://", 
                "com.peacocktv.peacockandroid", "com.peacocktv.peacockandroid"},
            {"paramountplus.com", "paramountplus://", 
                "com.cbs.ott", "com.cbs.ott"},
            {"plex.tv", "plex://", 
                "com.plexapp.android", "com.plexapp.android"},
            {"crunchyroll.com", "crunchyroll://", 
                "com.crunchyroll.crunchyroid", "com.crunchyroll.crunchyroid"},
        };
        
        @JavascriptInterface
        public void openUrl(String url) {
            android.util.Log.d("GalveDor", "AndroidIntent.openUrl called with: " + url);
            
            runOnUiThread(() -> {
                try {
                    String[] matchedApp = findMatchingApp(url);
                    
                    if (matchedApp != null) {
                        String deepLinkScheme = matchedApp[1];
                        String fireTvPackage = matchedApp[2];
                        String regularPackage = matchedApp[3];
                        
                        // Try Fire TV native app first
                        if (tryOpenWithPackage(url, deepLinkScheme, fireTvPackage)) {
                            android.util.Log.d("GalveDor", "Opened with Fire TV package: " + fireTvPackage);
                            return;
                        }
                        
                        // Try regular Android app
                        if (tryOpenWithPackage(url, deepLinkScheme, regularPackage)) {
                            android.util.Log.d("GalveDor", "Opened with regular package: " + regularPackage);
                            return;
                        }
                        
                        // Try deep-link scheme as last resort
                        if (tryOpenDeepLink(url, deepLinkScheme)) {
                            android.util.Log.d("GalveDor", "Opened with deep-link scheme: " + deepLinkScheme);
                            return;
                        }
                        
                        // Native app not installed - fall back to browser
                        android.util.Log.d("GalveDor", "Native app not installed, falling back to browser for: " + url);
                        Toast.makeText(MainActivity.this, "App not installed, opening in browser", Toast.LENGTH_SHORT).show();
                    }
                    
                    // No mapping or all attempts failed - open in default browser via ACTION_VIEW
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                    
                } catch (Exception e) {
                    android.util.Log.e("GalveDor", "Failed to open external URL: " + e.getMessage());
                    Toast.makeText(MainActivity.this, "Could not open link", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        private String[] findMatchingApp(String url) {
            // Matches the text against the whole lowercased URL, so a listed host in the path or
            // query also matches. A null URL gives null.
            if (url == null) return null;
            String lowerUrl = url.toLowerCase();
            for (String[] mapping : APP_MAPPINGS) {
                if (lowerUrl.contains(mapping[0])) {
                    return mapping;
                }
            }
            return null;
        }
        
        private boolean tryOpenWithPackage(String url, String deepLinkScheme, String packageName) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which ends the attempt with false. If the package exists, it tries the deep link,
            // then the original URL, both pinned to that package, and finally the app's launcher
            // screen without the content.
            try {
                // Check if package is installed
                getPackageManager().getPackageInfo(packageName, 0);
                
                // Build deep-link URI
                Uri deepLink = buildDeepLinkUri(url, deepLinkScheme);
                
                // Try deep-link with package
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, deepLink);
                deepLinkIntent.setPackage(packageName);
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                deepLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                
                if (deepLinkIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(deepLinkIntent);
                    return true;
                }
                
                // Try original URL with package
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
                
                // Try launching as main app
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    Toast.makeText(MainActivity.this, "Opening app...", Toast.LENGTH_SHORT).show();
                    return true;
                }
                
            } catch (PackageManager.NameNotFoundException e) {
                android.util.Log.d("GalveDor", "Package not found: " + packageName);
            } catch (Exception e) {
                android.util.Log.e("GalveDor", "Error opening with package " + packageName + ": " + e.getMessage());
            }
            
            return false;
        }
        
        private boolean tryOpenDeepLink(String url, String deepLinkScheme) {
            // The deep link is tried without any package, so any installed app that handles the
            // scheme can open it. When nothing resolves, false is returned.
            try {
                Uri deepLink = buildDeepLinkUri(url, deepLinkScheme);
                
                Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                android.util.Log.e("GalveDor", "Error with deep-link: " + e.getMessage());
            }
            
            return false;
        }
        
        private Uri buildDeepLinkUri(String url, String deepLinkScheme) {
            // Rewrites the URL into the row's scheme. Most rows just replace the http or https
            // prefix. The video row prefers a bare video id. The row for the open. host replaces
            // that host prefix with the bare scheme and every slash with a colon, so a path
            // /track/abc turns into the scheme followed by ::track:abc.
            if (deepLinkScheme.startsWith("nflx://")) {
                return Uri.parse(url.replace("https://", "nflx://").replace("http://", "nflx://"));
            } else if (deepLinkScheme.startsWith("vnd.youtube://")) {
                String videoId = extractYouTubeVideoId(url);
                if (videoId != null) {
                    return Uri.parse("vnd.youtube://" + videoId);
                }
                return Uri.parse(url.replace("https://", "vnd.youtube://").replace("http://", "vnd.youtube://"));
            } else if (deepLinkScheme.startsWith("spotify://")) {
                return Uri.parse(url.replace("https://open.spotify.com", "spotify:").replace("/", ":"));
            } else {
                String deepLinkUrl = url.replace("https://", deepLinkScheme).replace("http://", deepLinkScheme);
                return Uri.parse(deepLinkUrl);
            }
        }
        
        private String extractYouTubeVideoId(String url) {
            // Uses the v query parameter first. For a short-host URL, the path minus its leading
            // slash is used instead, so /abc123 gives abc123. A path of just / gives null.
            try {
                Uri uri = Uri.parse(url);
                String videoId = uri.getQueryParameter("v");
                if (videoId != null) return videoId;
                
                if (url.contains("youtu.be/")) {
                    String path = uri.getPath();
                    if (path != null && path.length() > 1) {
                        return path.substring(1);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("GalveDor", "Error extracting YouTube video ID: " + e.getMessage());
            }
            return null;
        }
        
        @JavascriptInterface
        public boolean isAppInstalled(String packageName) {
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
