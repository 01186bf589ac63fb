/*
 * Covers image loading in two tests. The first opens the main feed and waits until the first
 * card's cover holds a transition whose second layer is a Glide bitmap, and checks that the photo
 * came from the static host. It then opens the article and waits until every avatar view holds a
 * CommentAvatarDrawable, checking that each network's picture path was requested. An active
 * Twitter session is set before the activity starts. The second test maps image names to URLs and
 * sizes, with null and -1 for names that don't fit, and checks that a video item with no picture
 * yields no image URL.
 */
package com.elnovik.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elnovik.*;
import com.elnovik.model.RelatedItems;
import com.elnovik.stubserver.StubServer;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.views.CommentAvatarDrawable;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    @Config(qualifiers = "h2000dp")
    public void storyPhotosAndCommentAvatarsLoadThroughTheRegisteredLoaders() throws Exception {
        StubServer server = TestSupport.server();
        // signed in to Twitter, whose users' pictures need a session
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(
                new TwitterAuthToken("standin-token", "standin-secret"), 1000001L, "standin_user"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> !((SummaryViewAdapter) list.getAdapter()).getClusters().isEmpty());
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        ImageView cover = (ImageView) card.findViewById(R.id.cover);
        // the photo fades in over the placeholder
        TestSupport.waitUntil(() -> cover.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) cover.getDrawable()).getDrawable(1) instanceof GlideBitmapDrawable);
        assertEquals("static.elnovik.example", server.requests("/images/harbour.jpg").get(0).get("host"));

        // the article's comments: the avatars of its Facebook, Twitter and Google commenters come from the networks, as
        // the server stand-in answers them
        card.findViewById(R.id.parent).performClick();
        // The article is built from the intent the card click started, so it gets the same extras.
        ItemViewActivity article = Robolectric.buildActivity(ItemViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // every comment avatar shown ends badged: a failed load shows no badge
        TestSupport.waitUntil(() -> {
            List<ImageView> avatars = new ArrayList<>();
            // Walks every descendant of the decor view and collects those with the avatar id.
            ViewUtils.foreachChild((ViewGroup) article.getWindow().getDecorView(), view -> {
                if (((View) view).getId() == R.id.avatar) {
                    avatars.add((ImageView) view);
                }
            });
            // The empty check keeps the wait from passing before any avatar is laid out, since
            // allMatch on an empty stream is true.
            return !avatars.isEmpty() && avatars.stream().allMatch(a -> a.getDrawable() instanceof CommentAvatarDrawable);
        });
        // One path per commenter's picture; the path is the assertion message, so a failure names
        // the missing request.
        for (String picture : new String[]{"/10001/picture", "/avatars/avatar-tom", "/avatars/avatar-ines.png"}) {
            assertFalse(picture, server.requests(picture).isEmpty());
        }
    }

    @Test
    public void imageUrlsAndSizesFromImageNames() {
        // The "_640_360" part is dropped from the name and the rest is placed under /images/ on
        // the static host, whatever the extension.
        assertEquals("http://static.elnovik.example/images/harbour.jpg", ImageLoader.getImageUrl("harbour_640_360.jpg"));
        assertEquals("http://static.elnovik.example/images/chip.png", ImageLoader.getImageUrl("chip_600_400.png"));
        assertNull(ImageLoader.getImageUrl("None"));
        assertNull(ImageLoader.getImageUrl(null));
        // The two numbers before the extension become width and height; names without them, such
        // as "harbour.jpg" or "harbour", give {-1, -1}.
        assertArrayEquals(new int[]{640, 360}, ImageLoader.getImageResolution("harbour_640_360.jpg"));
        assertArrayEquals(new int[]{-1, -1}, ImageLoader.getImageResolution("None"));
        assertArrayEquals(new int[]{-1, -1}, ImageLoader.getImageResolution("harbour.jpg"));
        assertArrayEquals(new int[]{-1, -1}, ImageLoader.getImageResolution("harbour"));
        // a video item without any picture
        RelatedItems video = new RelatedItems();
        video.uri = "https://www.youtube.com/watch?v=harbour";
        video.durationSeconds = 90;
        // getLargestImageFromItem still returns an object for a video without a picture; only its
        // URL is null.
        assertNull(new LargestImageFromCluster().getLargestImageFromItem(video).getImageUrl());
    }
}
