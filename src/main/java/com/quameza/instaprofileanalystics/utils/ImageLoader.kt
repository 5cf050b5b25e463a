/*
 * Loads an image URL into an ImageView with Glide, caching on disk by the given strategy,
 * automatic by default.
 */
package com.quameza.instaprofileanalystics.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

object ImageLoader {
    fun loadImage(imageView: ImageView, url: String?, strategy: DiskCacheStrategy = DiskCacheStrategy.AUTOMATIC) {
        Glide.with(imageView).load(url).diskCacheStrategy(strategy).into(imageView)
    }
}
