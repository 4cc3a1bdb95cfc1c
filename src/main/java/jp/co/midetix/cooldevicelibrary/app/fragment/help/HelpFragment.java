/*
 * Help screen: the fragment inflates a layout holding a title bar and a WebView, loads the help
 * page with JavaScript enabled, and turns the host activity's indeterminate progress indicator on
 * and off while pages load. The title-bar back control and the back key take the same path, asking
 * MainActivity to end help, so the fragment has to be hosted by MainActivity.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.help;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;

public class HelpFragment extends BaseFragment {

    /**
     * Returned by getFragmentTag, the key the host uses to tell this fragment apart.
     */
    public static final String TAG = HelpFragment.class.getSimpleName();

    /////////////////////////////
    // Private Field           //
    /////////////////////////////

    private View rootView;

    /////////////////////////////
    // Life Cycle              //
    /////////////////////////////

    /**
     * フラグメントのタグを返す
     */
    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated, which runs after this method, finds the title
        // bar and WebView through it.
        rootView = inflater.inflate(R.layout.cdl_fragment_help, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title-bar back control calls onBackKeyDown, so both ways of leaving end help the
        // same way.
        rootView.findViewById(R.id.cdl_title_bar_settings_back).setOnClickListener(exitTextViewOnClickListener);

        WebView webView = (WebView)rootView.findViewById(R.id.cdl_help_web_view);

        // WebView設定
        WebSettings webSettings = webView.getSettings();
        // JavaScript stays enabled for every page this WebView loads, not just the first.
        webSettings.setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps followed links inside this WebView, and its load callbacks
        // drive the progress indicator.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // ロード開始
                super.onPageStarted(view, url, favicon);

                // getActivity() returns null once the fragment is detached, and page callbacks can
                // still arrive then, so the indicator is only changed while attached.
                if(getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // ロード終了
                super.onPageFinished(view, url);

                if(getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
            }
        });
        // Loaded after the client is set, so onPageStarted fires for this first page too.
        // The system property "cooldevicelibrary.help" may point the page at another server.
        webView.loadUrl(System.getProperty("cooldevicelibrary.help", "https://help.example/support/"));
    }

    /////////////////////////////
    // Private Method          //
    /////////////////////////////

    private View.OnClickListener exitTextViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackKeyDown();
        }
    };

    /**
     * 戻るキー押下
     */
    @Override
    public void onBackKeyDown() {
        ((MainActivity)getActivity()).requestEndHelp();
    }
}
