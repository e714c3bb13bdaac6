/*
 * Shows an online help page in an embedded WebView with JavaScript enabled. A progress bar is made
 * visible before loading starts and hidden when the WebViewClient reports that the page has
 * finished. Links followed from the page load inside the same WebView instead of opening an
 * external browser.
 */
package imox.condo.app.other;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import imox.condo.app.BaseActivity;
import imox.condo.app.R;

public class HelpActivity extends BaseActivity {

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mProgressBar = findViewById(R.id.progressBar);
        setTitle(R.string.help_title);
        setSupportActionBar(findViewById(R.id.back_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        WebView myWebView = findViewById(R.id.webview_id);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mProgressBar.setVisibility(View.VISIBLE);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        myWebView.loadUrl("https://www.helpdesk.example/help/");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
