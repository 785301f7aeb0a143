/*
 * Sets up the whole process in onCreate: it enables vector resources, starts the image loader with
 * its default configuration, starts mobile ads muted at 0.35 volume and registers an ErrorReporter
 * with Fabric. Static helpers work on the image loader's memory cache and its display options. A
 * single Flags instance holds mutable app-wide state.
 */
package com.elnodor.craft.beautifulchess;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

import unnamed.ErrorReporter;

/** @noinspection WeakerAccess*/
public class ChessApplication extends Application {

    private final Flags flags = new Flags();

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

        MobileAds.initialize(this, getString(R.string.ad_mob_id));
        MobileAds.setAppVolume(0.35f);
        MobileAds.setAppMuted(true);

        Fabric.with(context, new ErrorReporter());
    }

    /**
     * Removes every memory-cache entry whose key starts with prefix; needs the loader initialized
     * in onCreate.
     */
    static void clearCacheWithPrefix(String prefix) {
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        for (String path : cache.keys()) {
            if (path.startsWith(prefix)) {
                cache.remove(path);
            }
        }
    }

    static DisplayImageOptions createDisplayOptions(ImageScaleType scaleType) {
        return new DisplayImageOptions.Builder().imageScaleType(scaleType).build();
    }

    Flags getFlags() {
        return flags;
    }

    /**
     * Plain mutable booleans with no synchronization, shared by any code that holds the
     * application object.
     */
    static class Flags {

        boolean showAds = true;
        boolean adsRemoved = false;
        boolean validationErrorShown = false;
    }
}
