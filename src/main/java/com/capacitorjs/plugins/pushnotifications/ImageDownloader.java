/*
 * Loads an image from a URL as a bitmap through Glide and hands it to the caller's callback as an
 * IconCompat, or reports failure through the same callback. The load is asynchronous, so
 * downloadImage returns before either callback method runs.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ImageDownloader {

    /**
     * Callers continue their work in both methods, building with the icon on success or without it
     * on failure.
     */
    public interface ImageDownloadCallback {
        void onImageDownloaded(IconCompat icon);
        void onImageDownloadFailed(Exception e);
    }

    public void downloadImage(Context context, String imageUrl, ImageDownloadCallback callback) {
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        IconCompat icon = IconCompat.createWithBitmap(resource);
                        callback.onImageDownloaded(icon);
                    }

                    // A cleared load is reported exactly like a failed one, so the caller falls
                    // back to its no-image path.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        callback.onImageDownloadFailed(new Exception("Image download failed"));
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        callback.onImageDownloadFailed(new Exception("Image download failed"));
                    }
                });
    }
}
