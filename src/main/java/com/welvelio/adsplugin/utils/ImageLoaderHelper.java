/*
 * Returns the Universal Image Loader singleton, initialising it on the first call with memory and
 * disk caching as default display options. Later calls return it unchanged, whatever context they
 * pass.
 */
package com.welvelio.adsplugin.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The shared image loader, configured on first use.
 */
public class ImageLoaderHelper {
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).build();
            // The application context, so the global loader does not keep an activity alive.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options).build());
        }
        return imageLoader;
    }
}
