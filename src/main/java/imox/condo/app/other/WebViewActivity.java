/*
 * Sets up a toolbar with an up button and a WebView with JavaScript on, whose client keeps link
 * navigation inside the view. onCreate and onNewIntent both go through load, so the first launch
 * and later intents get the same title and url handling. The progress bar is shown when a load
 * starts and hidden by the client's onPageFinished.
 */
package imox.condo.app.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;

/**
 * Shows the page of the "url" extra under the "title" extra. A new intent sent to a running
 * instance loads its own url and title.
 */
public class WebViewActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mProgressBar = findViewById(R.id.progressBar);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mWebView = findViewById(R.id.webview_id);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loading the url in the same view and returning true keeps tapped links inside this
        // WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the first one.
        setIntent(intent);
        load(intent);
    }

    /**
     * Sets the title and loads the url of the intent's extras; the spinner shows until the page
     * finishes.
     */
    private void load(Intent intent) {
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
            getSupportActionBar().setTitle(title);
        }
        if (url != null && !url.isEmpty()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mWebView.loadUrl(url);
        } else {
            // With no url nothing loads, so onPageFinished will never hide the spinner; it is
            // hidden here.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
