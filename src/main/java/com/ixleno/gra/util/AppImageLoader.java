package com.ixleno.gra.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads a url into an ImageView through Universal Image Loader, set up on first use.
 */
public class AppImageLoader {

    /**
     * A null, empty or "null" url clears the view (and cancels a load still pending for it).
     */
    public static void loadImg(String url, ImageView view) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            imageLoader.init(new ImageLoaderConfiguration.Builder(view.getContext().getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        if (url == null || url.isEmpty() || url.equals("null")) {
            url = null;
        }
        imageLoader.displayImage(url, view);
    }
}
