package com.alsarix.MediaBrowser.core.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.views.NestedWebView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Locale;

public class HtmlViewerActivity extends FullscreenActivity {
    public HtmlViewerActivity() {
        super(false, null);
    }

    public static void startWithMode(Activity context, int mode) {
        // Without a network connection the online manual (mode 1) can't be loaded,
        // so show the release notes (mode 2) instead
        int dlgMode = mode;
        // Mode 2 is also used when the network check fails, even if mode 1 was requested.
        if(mode == 1 && !MediaBrowserApp.isNetworkAvailable()) {
            dlgMode = 2;
        }

        // Launch this activity
        Intent intent = new Intent(context, HtmlViewerActivity.class);
        intent.putExtra("MODE", dlgMode);
        context.startActivity(intent);
    }

    public static void openAppStore(Context context) {
        Uri uri;
        String pkgName = context.getPackageName();
        try {
            // Amazon builds open the Amazon store web link, all others the market: scheme. Any
            // failure to start an activity for the URI shows a toast instead of crashing.
            if (MediaBrowserApp.isAmazonBuild) {
                uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pkgName);
            } else {
                uri = Uri.parse("market://details?id=" + pkgName);
            }
            context.startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_playstore_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load language-specific html page relative to the current locale
     *
     * @param currentUrl The URL being loaded
     * @return if url unchanged, then nothing changed. Otherwise, a language-specific URL is returned.
     */
    private static String localizeUrl(String currentUrl) {
        // Do not localize if the URL already contains a specific language suffix in its name.
        if (currentUrl.contains("-")) return currentUrl;

        // 2) Otherwise, add language-specific suffix (e.g. 'en', 'de')
        String locale = Locale.getDefault().getLanguage();
        // Only German gets its own page; every other language falls back to English. For example,
        // "manual.html" on a French device becomes "manual-en.html". A hyphen anywhere in the URL,
        // including the host, skips this, and every ".html" in the string is replaced.
        if (!locale.equals("de")) locale = "en";

        // 3) Finally, replace the URL
        return currentUrl.replace(".html", "-" + locale + ".html");
    }

    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_welcome_browser);
        Bundle bundle = getIntent().getExtras();
        // Started without extras, the activity closes immediately.
        if (bundle == null) {
            finish();
            return;
        }

        // Get parameters
        mode = bundle.getInt("MODE", 2);

        // Organize content
        TextView updatedToMap = findViewById(R.id.idUpdatedToVersionMsg);
        // Only mode 2 shows the version line, and the version text is fixed here.
        if (mode == 2) {
            updatedToMap.setText(String.format(getString(R.string.welcome_dlg_updated_format_str), "5.0.0.38522 "));
        } else {
            updatedToMap.setVisibility(View.GONE);
        }

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final NestedWebView webView = findViewById(R.id.webView);
        webView.setCoordinatingAppBar((AppBarLayout) findViewById(R.id.idAppBarLayout));

        // A mode other than 1 or 2 loads nothing, so onPageFinished never hides the progress bar.
        switch (mode) {
            case 1:
                webView.loadUrl(localizeUrl("http://www.vendor.example/mediaplayer/help/manual.html"));
                break;
            case 2:
                webView.loadUrl(localizeUrl("file:///android_asset/html/releasenotes.html"));
                break;
        }
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        Button btnRateApp = findViewById(R.id.btnRateApp);
        btnRateApp.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                openAppStore(HtmlViewerActivity.this);
            }
        });

        // Assign 'call link' callback
        webView.setWebViewClient(new WebViewClient() {
            private boolean handleUrl(WebView view, String url) {
                // A null view or URL counts as handled, so the WebView loads nothing.
                if((view == null) || (url == null)) return true;
                if(url.startsWith("mailto:")) {
                    // On TV devices, and without a mail app, mailto links are consumed without
                    // starting any activity.
                    if(!MediaBrowserApp.isTvDevice()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    // intentionally DO NOT return 'false' since we're explicitly telling the WebView that we've handled it!
                } else if(url.endsWith("releasenotes.html")) {
                    // The release notes always come from the local asset, whatever the link's
                    // host, and need no network.
                    webView.loadUrl(localizeUrl("file:///android_asset/html/releasenotes.html"));
                } else if(MediaBrowserApp.isNetworkAvailable()) {
                    // Other links load in this WebView after localizing. Offline, a toast is shown
                    // and the current page stays.
                    webView.loadUrl(localizeUrl(url));
                } else {
                    Toast.makeText(HtmlViewerActivity.this, R.string.error_no_internet, Toast.LENGTH_LONG).show();
                }
                // See above, We must handle the URL now by returning true
                return true;
            }

            // A null URI returns false and lets the WebView load the request itself. The String
            // overload below routes older callbacks to the same handler.
            @Override
            @SuppressWarnings("all")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri != null) {
                    return handleUrl(view, uri.toString());
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden after the first finished page and never shown again for later navigation.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
