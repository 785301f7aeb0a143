// Stand-in for Play services' ImageManager: it fetches no image and shows the placeholder it is given.
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public final class ImageManager {

    private ImageManager() {
    }

    public static ImageManager create(Context context) {
        return new ImageManager();
    }

    /** Shows the placeholder resource in the view. */
    public void loadImage(ImageView imageView, Uri uri, int placeholderResId) {
        imageView.setImageResource(placeholderResId);
    }
}
