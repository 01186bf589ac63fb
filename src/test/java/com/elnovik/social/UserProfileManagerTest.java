/*
 * Fetches user profiles through the UserProfileManager singleton and checks the badges that come
 * back. Badges are sorted with owned levels first, and missing types are padded at level 0. Each
 * has points left and progress, only some may show points, and the next-badge feed card picks one
 * of them. The profile helper blocks on the asynchronous listener by polling a shared list, so it
 * returns only once onSuccess has delivered a profile. A profile parsed straight from a response
 * string with no badges list still gets one badge per type.
 */
package com.elnovik.social;

import static com.elnovik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A profile's badges from the server: their order, the points each still needs, its progress, and the next badge card. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileManagerTest {

    /**
     * Resets the comments manager state first, then requests the profile with a null second
     * argument. onError adds nothing, so a failed request leaves the wait below unsatisfied.
     */
    private static UserProfile profile(String network, String userName) throws Exception {
        CommentsManagerTest.reset();
        // The list is the only channel from the listener back to the test, and its first element
        // is the result.
        List<UserProfile> result = new ArrayList<>();
        UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).getUserProfile(network, null, userName,
                new TaskListener<UserProfile>() {
                    @Override
                    public void onSuccess(UserProfile profile) {
                        result.add(profile);
                    }

                    @Override
                    public void onError() {
                    }
                });
        waitUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void badgeLevelsAndProgress() throws Exception {
        UserProfile maya = profile("Facebook", "10001");
        List<String> order = new ArrayList<>();
        // Each entry joins type and owned level, so a reader badge at level 2 gives "reader2".
        for (Badge b : maya.badges) {
            order.add(b.badgeType + b.ownedLevel);
        }
        // best first; the types she lacks are added at level 0
        assertEquals(List.of("reader2", "commenter1", "editor0", "superfan0"), order);
        Badge reader = maya.badges.get(0), commenter = maya.badges.get(1), editor = maya.badges.get(2);
        assertEquals(180, reader.getTotalPointsLeft(maya));
        assertEquals(0.4f, reader.getProgress(maya), 1e-6);
        assertEquals(120, commenter.getTotalPointsLeft(maya));
        assertEquals(0.2f, commenter.getProgress(maya), 1e-6);
        assertEquals(25, editor.getTotalPointsLeft(maya));
        assertTrue(reader.canShowPoints() && commenter.canShowPoints() && editor.canShowPoints());
        // The fourth badge, superfan at level 0, belongs to the "world" subsystem and is the one
        // of the four that may not show points.
        assertFalse(maya.badges.get(3).canShowPoints());
        assertEquals("world", maya.badges.get(3).subsystem);
        // the next-badge card offers the badge furthest from its next level
        assertEquals(commenter, InFeedItem.getNextUpdateBadge(maya));

        // gold, dusty and other apps' reader badges show no points
        UserProfile ines = profile("Google", "100000000000000000001");
        for (Badge b : ines.badges) {
            // The type name is the assertion message, so a failure names the badge; for this
            // profile only the commenter badge may show points. The loop also keeps the last badge
            // of type reader in the reader variable.
            assertEquals(b.badgeType, b.badgeType.equals("commenter"), b.canShowPoints());
            reader = b.badgeType.equals("reader") ? b : reader;
        }
        // Even with level 1, 1000 points still needed and a "sports" subsystem, the reader badge
        // must keep hiding its points, and the next-badge card still picks the commenter badge.
        reader.ownedLevel = 1;
        reader.totalPointsForNextLevel = 1000;
        reader.subsystem = "sports";
        assertFalse(reader.canShowPoints());
        assertEquals("commenter", InFeedItem.getNextUpdateBadge(ines).badgeType);

        // details without a badges list: every type, at level 0
        UserProfile none = UserProfileManager.getInstance(RuntimeEnvironment.getApplication())
                .parseUserProfileResponse("{\"success\":true,\"details\":{\"readingPoints\":5}}");
        assertEquals(4, none.badges.size());
    }
}
