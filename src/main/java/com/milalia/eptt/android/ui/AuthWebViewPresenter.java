package com.milalia.eptt.android.ui;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milalia.eptt.jcommon.Debugger;

/**
 * The web sign-in view (OAuth) that MainActivity shows when the service asks for user
 * authentication: the page at the given address is loaded in a WebView, and when the sign-in
 * page sends the browser on with an activation code, provisioning goes on with that code.
 */
public class AuthWebViewPresenter implements AuthView {
    private static final String TAG = "AWVP";
    private MainActivity activity;
    private WebView webView;

    public AuthWebViewPresenter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void reset() {
        if (webView != null) {
            webView.stopLoading();
            webView = null;
        }
    }

    public void viewUserAuth(String url, String user) {
        Debugger.i(TAG, "viewUserAuth: " + url + ", " + user);
        if (activity == null || url == null) {
            return;
        }
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String next) {
                String code = Uri.parse(next).getQueryParameter("activationCode");
                if (code != null && activity != null) {
                    activity.provision(code);
                    return true;
                }
                return false;
            }
        });
        activity.setContentView(webView);
        webView.loadUrl(url);
    }
}
