package com.elnovik.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnovik.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsManagerTest {

    /** Item ids no story has, in one made-up story. */
    private static final long ITEM_A = 990001, ITEM_B = 990002, STORY = 9900;

    @Test
    public void voteRules() {
        TagsManager tags = TagsManager.getInstance(RuntimeEnvironment.getApplication());
        tags.setTags(STORY, ITEM_A, Arrays.asList(tag("Funny", 3), tag("Sad", 1)));
        tags.setTags(STORY, ITEM_B, Arrays.asList(tag("Sad", 4)));
        List<Long> story = Arrays.asList(ITEM_A, ITEM_B);

        // counts of the story's articles add up; the most voted wins, a tie goes to the user's vote
        assertEquals(5, TagsManager.countOfTag(tags.getItemsTags(story), new Tag("Sad")));
        assertEquals(1, tags.countOfTag(ITEM_A, new Tag("Sad")));
        assertEquals("Sad", tags.getMostVotedTag(tags.getItemsTags(story), ITEM_A).getName());

        Tag funny = onItem("Funny", ITEM_A);
        tags.voteTag(funny);
        assertEquals("Funny", tags.getVotedTag(ITEM_A));
        assertEquals(4, tags.countOfTag(ITEM_A, funny));
        List<Tag> tied = Arrays.asList(tag("Sad", 4), tag("Funny", 4));
        assertEquals("Funny", tags.getMostVotedTag(tied, ITEM_A).getName());
        assertNull(tags.getMostVotedTag(Arrays.asList(tag("Sad", 0)), ITEM_A));

        // one vote per story: the other article cannot be tagged, this one can change its vote
        assertFalse(tags.canVoteTag(onItem("Sad", ITEM_B), story));
        assertTrue(tags.canVoteTag(onItem("Sad", ITEM_A), story));
        Tag sad = onItem("Sad", ITEM_A);
        tags.voteTag(sad);
        assertTrue(tags.isTagVoted(sad, ITEM_A));
        assertFalse(tags.isTagVoted(funny, ITEM_A));
        assertEquals(3, tags.countOfTag(ITEM_A, funny));
        assertEquals(2, tags.countOfTag(ITEM_A, sad));

        // the same tag again withdraws the vote
        tags.voteTag(sad);
        assertNull(tags.getVotedTag(ITEM_A));
        assertEquals(1, tags.countOfTag(ITEM_A, sad));
        assertTrue(tags.canVoteTag(onItem("Sad", ITEM_B), story));
    }

    private static Tag tag(String name, int count) {
        Tag tag = new Tag(name);
        tag.count = count;
        return tag;
    }

    private static Tag onItem(String name, long itemId) {
        Tag tag = new Tag(name);
        tag.setItemId(itemId);
        tag.setClusterId(STORY);
        return tag;
    }
}
