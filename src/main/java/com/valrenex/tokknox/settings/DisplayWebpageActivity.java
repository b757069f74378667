package com.valrenex.tokknox.settings;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;

/**
 * Shows the web page given as the intent data, titled by the "Extras.Title" extra.
 */
public class DisplayWebpageActivity extends TokKnoxActivity {
    public static final String EXTRA_TITLE = "Extras.Title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_webpage);
        setUpAppBar(R.id.appBar);

        CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links stay inside this screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        Uri page = getIntent().getData();
        if (page != null) {
            webView.loadUrl(page.toString());
        }
    }
}
