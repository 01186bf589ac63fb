package com.elnovik.extras;

import static org.junit.Assert.*;

import com.elnovik.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsManagerTest {

    /** Item ids of no story, in one made-up story. */
    private static final long ITEM_A = 990001, ITEM_B = 990002, STORY = 9900;

    @Test
    public void voteRules() {
        // getInstance gives a shared instance, so the test uses item and story ids of its own.
        TagsManager tags = TagsManager.getInstance(RuntimeEnvironment.getApplication());
        tags.setTags(STORY, ITEM_A, Arrays.asList(tag("Funny", 3, 0), tag("Sad", 1, 0)));
        tags.setTags(STORY, ITEM_B, Arrays.asList(tag("Sad", 4, 0)));
        List<Long> story = Arrays.asList(ITEM_A, ITEM_B);

        // the story's articles add up; the most voted wins, a tie goes to the user's vote
        assertEquals(5, TagsManager.countOfTag(tags.getItemsTags(story), new Tag("Sad")));
        assertEquals("Sad", tags.getMostVotedTag(tags.getItemsTags(story), ITEM_A).getName());
        // A vote adds one to the tag's count on the item: Funny goes from 3 to 4.
        tags.voteTag(tag("Funny", 0, ITEM_A));
        assertEquals(4, tags.countOfTag(ITEM_A, new Tag("Funny")));
        // Sad 4 and Funny 4 tie, and Funny wins as the user's vote.
        assertEquals("Funny", tags.getMostVotedTag(Arrays.asList(tag("Sad", 4, 0), tag("Funny", 4, 0)), ITEM_A).getName());
        // A tag with no votes is no winner.
        assertNull(tags.getMostVotedTag(Arrays.asList(tag("Sad", 0, 0)), ITEM_A));

        // one vote per story: not on its other article; on this one it moves
        assertFalse(tags.canVoteTag(tag("Sad", 0, ITEM_B), story));
        assertTrue(tags.canVoteTag(tag("Sad", 0, ITEM_A), story));
        // Moving the vote takes Funny from 4 to 3 and Sad from 1 to 2.
        tags.voteTag(tag("Sad", 0, ITEM_A));
        assertTrue(tags.isTagVoted(new Tag("Sad"), ITEM_A));
        assertEquals(3, tags.countOfTag(ITEM_A, new Tag("Funny")));
        assertEquals(2, tags.countOfTag(ITEM_A, new Tag("Sad")));

        // the same tag again withdraws the vote
        tags.voteTag(tag("Sad", 0, ITEM_A));
        assertNull(tags.getVotedTag(ITEM_A));
        assertEquals(1, tags.countOfTag(ITEM_A, new Tag("Sad")));
        // With no vote left in the story, its other article may be voted on again.
        assertTrue(tags.canVoteTag(tag("Sad", 0, ITEM_B), story));
    }

    private static Tag tag(String name, int count, long itemId) {
        Tag tag = new Tag(name);
        tag.count = count;
        tag.setItemId(itemId);
        tag.setClusterId(STORY);
        return tag;
    }
}
