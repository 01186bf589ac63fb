/*
 * Resolves the author avatar of a Comment into an InputStream that Glide can decode. loadData
 * chooses the source by network. A Facebook avatar URL comes straight from the social object.
 * Twitter (only while logged in) and Google each need an HTTP call whose JSON holds the real image
 * URL. Any other comment gets a bundled placeholder resource. The chosen URL is opened with
 * URL.openStream, and that stream is kept in input so that cleanup and cancel can close it. getId
 * gives Glide the author network id as the cache key.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.social.TwitterSocial;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CommentAvatarFetcher implements DataFetcher<InputStream> {
    /**
     * The stream last returned by loadData, kept so that cleanup and cancel close the same object.
     */
    InputStream input;
    private final OkHttpClient client;
    private final Context context;
    private Comment comment;
    private SocialNetwork socialNetwork;

    CommentAvatarFetcher(Context context, Comment comment, OkHttpClient client) {
        this.comment = comment;
        this.client = client;
        // Only the application context is stored, so the fetcher does not hold on to whatever
        // shorter-lived context it was given.
        this.context = context.getApplicationContext();
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // url stays empty when no branch fills it, for example after a failed Twitter or Google
        // request. The final open step is then skipped and the method returns input unchanged,
        // which is null on a new fetcher.
        String url = "";
        if (comment.isFacebook()) {
            socialNetwork = SocialManager.getInstance().getFacebookSocial();
            url = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
        } else if (comment.isTwitter() && SocialManager.getInstance().isTwitterLoggedIn()) {
            TwitterSocial twitterSocial = SocialManager.getInstance().getTwitterSocial();
            Request r = new Request.Builder()
                    .get()
                    .url(twitterSocial.getAvatarURL(comment.getAuthorNetworkID()))
                    .addHeader("Authorization", twitterSocial.getAuthHeaderValue(comment.getAuthorNetworkID())).build();
            // execute() is a blocking call. Glide runs loadData off the main thread, so this does
            // not block the UI.
            Response response = client.newCall(r).execute();
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it. The failure branch closes the body
                // explicitly because nothing else reads it.
                String userInfoJson = response.body().string();
                if (!TextUtils.isEmpty(userInfoJson)) {
                    JsonElement rootElement = new JsonParser().parse(userInfoJson);
                    JsonObject jsonObject = rootElement.getAsJsonObject();
                    url = jsonObject.get("profile_image_url_https").getAsString();
                    // replace removes every "_normal" in the URL, not just the last one, to ask
                    // for the larger image variant.
                    if (ImageLoader.canDisplayLargeImages()) {
                        url = url.replace("_normal", "");
                    }

                }
            } else {
                response.body().close();
            }
        } else if (comment.isGoogle()) {
            socialNetwork = SocialManager.getInstance().getGoogleSocial();
            // For Google, the network's avatar URL is a JSON endpoint. Its image.url value then
            // replaces url.
            url = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
            Request r = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(r).execute();
            if (response.isSuccessful()) {
                String userInfoJson = response.body().string();
                if (!TextUtils.isEmpty(userInfoJson)) {
                    JsonElement rootElement = new JsonParser().parse(userInfoJson);
                    JsonObject jsonObject = rootElement.getAsJsonObject();
                    url = jsonObject.get("image").getAsJsonObject().get("url").getAsString();
                    if (ImageLoader.canDisplayLargeImages()) {
                        HttpUrl httpUrl = HttpUrl.parse(url);
                        // setQueryParameter replaces any existing sz value, so a URL ending in
                        // sz=50 ends in sz=150 afterwards.
                        url = httpUrl.newBuilder().setQueryParameter("sz", "150").toString();
                    }

                }
            } else {
                response.body().close();
            }
        } else {
            // The placeholder stream is returned as is, because url is still empty and the open
            // step below is skipped.
            input = context.getResources().openRawResource(R.drawable.emptyavatar);
        }
        if (!TextUtils.isEmpty(url))
            input = new URL(url).openStream();

        return input;
    }

    @Override
    public void cleanup() {
        // cleanup closes the stream and also clears the field, while cancel only closes it. Close
        // errors are printed, not thrown.
        if (input != null)
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        input = null;
    }

    @Override
    public String getId() {
        // Glide uses this id as the cache key. Comments by the same author therefore share one
        // cached avatar, whatever the network.
        return String.valueOf(comment.getAuthorNetworkID());
    }

    @Override
    public void cancel() {
        if (input != null)
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
