// Stand-in for com.image.loader.ImageLoader (not served by any registry): hands on to Glide 3, so
// ImageLoader.with(context).load(path).into(view) loads as Glide does.
package com.image.loader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class ImageLoader {
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
