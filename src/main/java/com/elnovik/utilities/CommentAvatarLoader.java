/*
 * A Glide stream model loader for Comment objects. Each loader owns one OkHttpClient and passes it
 * to every fetcher it creates. The nested Factory keeps one ModelCache of up to 500 entries and
 * hands that same cache to every loader it builds.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.model.Comment;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

public class CommentAvatarLoader implements StreamModelLoader<Comment> {
    /**
     * One client per loader, shared by all fetchers from getResourceFetcher, so their requests
     * share its connection pool.
     */
    final OkHttpClient client = new OkHttpClient();
    final Context context;
    private final ModelCache<Comment, InputStream> cache;

    public CommentAvatarLoader(Context context, ModelCache<Comment, InputStream> cache) {
        this.context = context.getApplicationContext();
        this.cache = cache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Comment model, int width, int height) {
        // A new fetcher is made for each request because each fetcher holds per-load stream state.
        // The requested width and height are not passed on.
        return new CommentAvatarFetcher(context, model, client);
    }

    public static class Factory implements ModelLoaderFactory<Comment, InputStream> {

        /**
         * Created once per factory, so every build call shares this cache.
         */
        private final ModelCache<Comment, InputStream> modelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Comment, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new CommentAvatarLoader(context, modelCache);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
