/*
 * Wraps a WebView inflated into the given parent and loads either a remote page or an HTML string,
 * each with its own WebViewClient. setWebView loads a page with myWebClient, which shows a
 * progress dialog for every page and keeps all links inside the same view. setHtmlString loads
 * markup with htmlStringClient, which sends mail links to the system and opens known document
 * links in TermsAndConditionActivity or BrowserActivity. It also maps a few site links through
 * matchUrl and loads anything else in the view. Both loads are posted to a Handler, so they run
 * after the current message and not during the call.
 */
package com.ixleno.gra.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.BrowserActivity;
import com.ixleno.gra.activity.TermsAndConditionActivity;

public class WebViewItem {
    /**
     * Used to start activities and, in myWebClient, as the Activity that owns the progress dialog.
     */
    public Context ctx;
    public WebView web;
    /**
     * Progress dialog for the page now loading in URL mode; replaced each time a page starts.
     */
    public ProgressDialog pd;
    public View self;
    RelativeLayout root;
    View contentView;
    public WebViewItem(Context context, LinearLayout parent){
        LayoutInflater inflater=LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.part_webview, null);
        this.ctx = context;
        web = contentView.findViewById(R.id.webview);
        root = contentView.findViewById(R.id.root);

        parent.addView(contentView) ;
        self = contentView;
    }
    public void setWebView(final String url){
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, usually the main thread; the 1 ms delay runs the load after the current
        // message finishes.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                try {
                    web.getSettings().setJavaScriptEnabled(true);
                    web.loadUrl(url);
                    // Initial scale 1, together with overview mode and a wide viewport, lays the
                    // page out at its full width and opens it zoomed out to fit; built-in zoom
                    // lets the user enlarge it.
                    web.setInitialScale(1);
                    web.getSettings().setBuiltInZoomControls(true);
                    web.getSettings().setLoadWithOverviewMode(true);
                    web.getSettings().setUseWideViewPort(true);

                    web.setWebViewClient(new myWebClient());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 1);
    }

    public void setHtmlString(final String html) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // The HTML markup is loaded as UTF-8 with an empty base URL.
                    web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                    // Height wraps the content, so the markup takes only the space it needs
                    // instead of a fixed height.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    web.setLayoutParams(lp);

                    web.setWebViewClient(new htmlStringClient());
                    web.getSettings().setJavaScriptEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);
    }


    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The cast throws ClassCastException if ctx is not an Activity. A page started before
            // the last one finished closes the last one's dialog first.
            if (pd != null) pd.dismiss();
            pd = ProgressDialog.show((Activity)ctx, ctx.getString(R.string.TXT_MSG_Loading), ctx.getString(R.string.TXT_MSG_Wait));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same view; returning true stops the WebView from also
            // handling it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Closes the dialog that onPageStarted opened for this page.
            pd.dismiss();
        }
    }

    public class htmlStringClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checks run in order and each branch returns true, so the WebView never handles a
            // link by itself: first mail links, then the test terms page, the listed document
            // pages, the site pages known to matchUrl, and finally any other link, which is loaded
            // here.
            Common.d("shouldOverrideUrlLoading_url" + url);

            // A mailto: link is handed to the system as ACTION_SENDTO. If no app handles it,
            // nothing opens.
            if (url.startsWith("mailto:")) {
                Common.d("shouldOverrideUrlLoading_mailto" + url);
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    ctx.startActivity(mailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Matches are exact string comparisons, so a link that differs by a trailing slash or
            // a query falls through to the later checks.
            if (url.equals("http://memberstest.loyalty.example/GRNApp/GRN/Index/TermsOfUseAPI")) {
                Common.d("shouldOverrideUrlLoading_url.equals(\"http://memberstest.loyalty.example/GRNApp/GRN/Index/TermsOfUseAPI\")");
                Intent intent = new Intent(ctx, TermsAndConditionActivity.class);
                ctx.startActivity(intent);
                return true;
            } else if (url.equals("http://members.loyalty.example/GRA/Doc/TermsOfUseAPI/zh-TW") || url.equals("https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/zh-TW") ||
                    url.equals("http://members.loyalty.example/GRA/Doc/TermsOfUseAPI/") || url.equals("https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/") ||
                    url.equals("http://members.loyalty.example/GRA/Doc/PrivacyAPI/zh-TW") || url.equals("https://members.loyalty.example/GRA/Doc/PrivacyAPI/zh-TW") ||
                    url.equals("http://members.loyalty.example/GRA/Doc/PrivacyAPI/") || url.equals("https://members.loyalty.example/GRA/Doc/PrivacyAPI/")){
                Common.d("shouldOverrideUrlLoading_url.equalsmanymany" + url);
                // BrowserActivity receives the link under the bundle key "url", the same key
                // matchUrl uses.
                Intent intent = new Intent(ctx, BrowserActivity.class);
                Bundle b = new Bundle();
                b.putString("url", url);
                intent.putExtras(b);
                ctx.startActivity(intent);
                return true;
            } else if (matchUrl(url)) {
                return true;
            }
            else {
                Common.d("shouldOverrideUrlLoading_no_match" + url);
                view.loadUrl(url);
                return true;
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    public void setPadding(int padding) {
        // Only left and right padding are set; top and bottom are reset to 0.
        root.setPadding(padding, 0, padding, 0);
    }

    public void show() {
        self.setVisibility(View.VISIBLE);
    }

    public void hide() {
        self.setVisibility(View.GONE);
    }

    public void setVisibility(boolean isShow){
        if(isShow){
            show();
        }else{
            hide();
        }
    }

    public View getView() {
        return self;
    }

    // Opens the app's own document page in the in-app browser for known site links
    public boolean matchUrl(String url){
        // Each of the four site links maps to its document page with the same scheme; for example,
        // the https privacy page maps to the https privacy document page. Any other link returns
        // false before an activity starts, so realUrl is never sent while still empty.
        String realUrl = "";
        Bundle b = new Bundle();
        if (url.equals("http://www.loyalty.example/terms-of-use/")){
            realUrl = "http://members.loyalty.example/GRA/Doc/TermsOfUseAPI/";
        } else if (url.equals("https://www.loyalty.example/terms-of-use/")){
            realUrl = "https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/";
        } else if (url.equals("http://www.loyalty.example/privacy/")){
            realUrl = "http://members.loyalty.example/GRA/Doc/PrivacyAPI/";
        } else if (url.equals("https://www.loyalty.example/privacy/")){
            realUrl = "https://members.loyalty.example/GRA/Doc/PrivacyAPI/";
        } else
        {
            return false;
        }
        Intent intent = new Intent(ctx, BrowserActivity.class);
        b.putString("url", realUrl);
        intent.putExtras(b);
        ctx.startActivity(intent);
        return true;
    }
}
