/*
 * Shows one web page, whose address comes from the intent extra "url", in a WebViewItem placed in
 * the scroll layout's container, with a back button on the top bar.
 */
package com.ixleno.gra.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.widget.WebViewItem;

public class BrowserActivity extends GRAFragmentActivity {

    String url;
    LinearLayout layout_container;
    WebViewItem webViewItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_scrollview);

        layout_container = findViewById(R.id.layout_container);
        webViewItem=new WebViewItem(me(),layout_container);

        this.url = getIntent().getStringExtra("url");

        topNavBarManager.setBackButton();

        Common.d("BrowserActivity_url"+url);
        // Without a url extra nothing is loaded and the view stays empty.
        if(url!=null){
            webViewItem.setWebView(url);
        }
    }
}
