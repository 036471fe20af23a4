/*
 * Shows a web page in a WebView, using the URL from the launching intent's extra keyed by
 * PARAM_WEB_VIEW_URL and an optional "title" extra for the header. onCreate requests the window
 * progress feature, builds the WebView and DialogsBox in init, and shows a loading dialog that
 * closes when the page finishes or an error arrives. Back, whether from the header button,
 * onBackPressed or the back key, first steps back through the WebView history and leaves the
 * screen only when there is none.
 */
package com.valtavo.iprovpn.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.DialogsBox;

public class WebViwActivity extends AppCompatActivity {

    private WebView mWebView = null;

    private Activity mActivity = this;

    DialogsBox mDialogBoxes;

    public static final String PARAM_WEB_VIEW_URL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, so this call has to come
        // before setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra(PARAM_WEB_VIEW_URL);
        // init must run before displayLoader, because it creates the mDialogBoxes that the loader
        // uses.
        init();
        displayLoader(mDialogBoxes);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // window progress runs from 0 to 10000
                mActivity.setProgress(progress * 100);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mDialogBoxes.hideProgress();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Hiding the loader on an error as well keeps a failed load from leaving the
                // progress dialog up.
                mDialogBoxes.hideProgress();
            }
        });
        mWebView.loadUrl(url);

        if (getIntent() != null && getIntent().hasExtra("title")){
            TextView tvTitle = findViewById(com.valtavo.tunnelghost.R.id.tvTitle);
            tvTitle.setText(getIntent().getStringExtra("title"));
        }

        View ivBack = findViewById(com.valtavo.tunnelghost.R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 onBackPressed();
            }
        });
    }

    private void displayLoader(DialogsBox mDialogBoxes) {
        int loadingText = R.string.loading;
        mDialogBoxes.showProgress(mActivity, "", loadingText);
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages visited inside the WebView before closing the activity.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    private void init() {
        mActivity = this;
        mDialogBoxes = new DialogsBox();

        mWebView = findViewById(R.id.webViewsignup);
        mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.findViewById(R.id.webViewsignup);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
