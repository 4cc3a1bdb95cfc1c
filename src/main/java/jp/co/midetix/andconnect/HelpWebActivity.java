package jp.co.midetix.andconnect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * A web page under a title bar: the "keyTitle" extra is the title, the "keyURL" extra the page
 * (the partner's onboarding page, the help page). The back arrow closes it.
 */
public class HelpWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_help_web);

        ((TextView) findViewById(R.id.header)).setText(getIntent().getStringExtra("keyTitle"));
        findViewById(R.id.iv_help_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webview_help);
        // Links and redirects stay in this page.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("keyURL"));
    }
}
