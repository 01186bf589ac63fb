/*
 * Lets Glide fetch Photo models over HTTP. The loader maps each Photo to its URL string, and the
 * base class wraps that in a GlideUrl for an OkHttp-backed stream loader. The nested factory
 * builds loaders that all share one model cache.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.model.Photo;

import java.io.InputStream;

/**
 * Implementation that uses OkHttp to load {@link Photo}'s
 */
public class PhotoModelLoader extends BaseGlideUrlLoader<Photo> {


    public PhotoModelLoader(Context context, ModelCache<Photo,GlideUrl> cache, GenericLoaderFactory factories) {
        // The OkHttp URL loader built from the given factories does the actual network fetch.
        super(new OkHttpUrlLoader.Factory().build(context, factories), cache);
    }

    @Override
    protected String getUrl(Photo model, int width, int height) {
        // Requested width and height are ignored, so every size maps to the same URL.
        return model.getUrl();
    }

    public static class Factory implements ModelLoaderFactory<Photo, InputStream>{

        /**
         * 500-entry cache of Photo-to-GlideUrl lookups, shared by every loader this factory
         * instance builds.
         */
        private final ModelCache<Photo,GlideUrl> modelCache = new ModelCache<Photo, GlideUrl>(500);

        @Override
        public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new PhotoModelLoader(context,modelCache,factories);
        }

        /**
         * The factory holds nothing that needs releasing.
         */
        @Override
        public void teardown() {

        }
    }
}
