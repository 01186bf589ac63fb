/*
 * Shows one vote tag as a checkable chip with the tag's name and a vote count. The view's id picks
 * which of five TagsManager tags it shows. setArticleId binds the chip to an item and reads its
 * count and checked state from TagsManager. A click casts or withdraws the vote and logs it to
 * analytics. In an item view, it then recounts and rechecks every sibling TagView. The checked
 * flag feeds both the drawable state and the colours that updateColors applies.
 */
package com.elnovik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Tag;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ViewUtils;

import java.util.List;

public class TagView extends LinearLayout implements View.OnClickListener,
		Checkable {

	private TextView mCountTextView;
	private TextView mTagTextView;
	private Tag tag;
	private int count;
	/**
	 * Item the chip votes on. It stays 0 until setArticleId runs, and onClick ignores clicks while
	 * it is 0 or negative.
	 */
	private long itemId;
	private long clusterId;
	/**
	 * Item view rather than summary. This turns on the 1dp outline, the sibling refresh after a
	 * click, and the "From" analytics value.
	 */
	private boolean isItemView;
	private List<Long> itemIds;
	private String firstTopic;

	/**
	 * Merged into the drawable state while checked, so state-list backgrounds can style the
	 * checked chip.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mIsChecked;

	public TagView(Context context) {
		super(context);
		init(context, null);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TagView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	/**
	 * All setup sits inside the attrs check: the inflated children, the click listener and the
	 * tag. countColor defaults to opaque white.
	 */
	private void init(Context context, AttributeSet attrs) {

		// Load attributes
		if (attrs != null) {
			final TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.TagView, 0, 0);

			try {
				// Get the count color specified in attrs.xml
				setGravity(Gravity.CENTER_VERTICAL);
				final int countColor = a.getInt(R.styleable.TagView_countColor,
						0xffffffff);
				
				setOrientation(VERTICAL);
				
				TypedValue outValue = new TypedValue();
				// Resolves the theme's selectableItemBackground so the whole chip shows press
				// feedback. resourceId is used because references are resolved.
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				setBackgroundResource(outValue.resourceId);

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// attachToRoot is true, so the tag_count and tag_name children become children of
				// this layout and the findViewById calls below can reach them.
				inflater.inflate(R.layout.custom_tag_layout, this, true);

				mCountTextView = (TextView) findViewById(R.id.tag_count);
				mCountTextView.setTextColor(countColor);
				
				mTagTextView = (TextView) findViewById(R.id.tag_name);
				setOnClickListener(this);
				
				// getId() already holds the XML id here, because the super constructor applies the
				// attributes before init runs.
				initTag();
			} finally {
				a.recycle();
			}
		}
	}
	
	/**
	 * Maps the view id to a TagsManager position: tag1 to 0, tag2 to 1, tag3 to 2, tag4 to 3, and
	 * any other id to 4. For example, an id of tag3 loads getTag(2). When canShowTags is false,
	 * tag stays null.
	 */
	private void initTag() {

		if (!TagsManager.canShowTags()) {
			return;
		}
		
		if (getId() == R.id.tag1) {
			tag = new Tag(TagsManager.getTag(0));
		} else if (getId() == R.id.tag2) {
			tag = new Tag(TagsManager.getTag(1));
		} else if (getId() == R.id.tag3) {
			tag = new Tag(TagsManager.getTag(2));
		} else if (getId() == R.id.tag4) {
			tag = new Tag(TagsManager.getTag(3));
		} else {
			tag = new Tag(TagsManager.getTag(4));
		}
		
		if (tag != null) {
			mTagTextView.setText(tag.getName());
			// count is still 0 on the first call and only changes through setCount.
			mCountTextView.setText(String.valueOf(count));
			updateColors();
		}
	}
	
	/**
	 * Checked gives a white fill with tag-coloured text; unchecked gives a tag-coloured fill with
	 * white text. mutate() keeps the fill change off other views that share the same background.
	 */
	private void updateColors() {
		if (tag != null) {
			GradientDrawable drawable = (GradientDrawable) mTagTextView.getBackground().mutate();
			int textColor = isChecked() ? tag.getColor(): 0xFFFFFFFF;
			drawable.setColor(isChecked() ? 0xFFFFFFFF: tag.getColor());
			mTagTextView.setTextColor(textColor);
			mTagTextView.invalidateDrawable(drawable);
			if (isChecked() && isItemView) {
				drawable.setStroke(CommonUtilities.getSizeInDp(getContext(), 1), tag.getColor());
			}
		}
	}
	
	/**
	 * Reverse of the mapping in initTag: 0 to 3 give tag1 to tag4, and any other position,
	 * negative included, gives tag5.
	 */
	public static int getResIdByPosition(int position) {
		return position == 0 ? R.id.tag1 : position == 1 ? R.id.tag2 : position == 2 ? R.id.tag3 : position == 3 ? R.id.tag4 : R.id.tag5;
	}
	
	public Tag getItemTag() {
		return tag;
	}

	@Override
	public void onClick(View v) {
		
		if (itemId <= 0) {
			return;
		}
		
		boolean cancelVote = false;
		final TagsManager tagsManager = TagsManager.getInstance(getContext());
		
		if (!tagsManager.canVoteTag(tag, itemIds)) {
			return;
		}
		
		final String votedTagName = tagsManager.getVotedTag(itemId);
		Tag votedTag = new Tag(votedTagName);
		
		// Clicking the tag already voted for this item counts as withdrawing the vote.
		if (tag.equals(votedTag)) {
			cancelVote = true;
		}
		
		String event = cancelVote ? "Item untagged": "Item tagged";
		EventParameter p1 = EventParameter.from("Tag", tag.getName());
		EventParameter p2 = EventParameter.from("Existing count", count);
		EventParameter p3 = EventParameter.from("From", isItemView ? "Item": "Summary");
		EventParameter p4 = EventParameter.from("First topic", firstTopic);
		AnalyticsManager.log(event, p1, p2, p3, p4);
		
		// cancelVote only picks the event name; voteTag is called the same way in both cases.
		// allTags is read after the vote, so the counts include it.
		tagsManager.voteTag(tag);
		final List<Tag> allTags = tagsManager.getItemsTags(itemIds);
		toggle();
		updateColors();
		
		if (isItemView) {
			try {
				// Refresh the counts and checked state of all sibling tag views
				Action action = new Action() {
	                public void act(Object view) {
	                	if (view instanceof TagView) {
	                		final TagView tagView = (TagView) view;
	                		tagView.setCount(TagsManager.countOfTag(allTags, tagView.tag));
	                		// Uses the clicked chip's itemId for every sibling, not the sibling's
	                		// own.
	                		tagView.setChecked(tagsManager.isTagVoted(tagView.tag, TagView.this.itemId));
	                		tagView.updateColors();
	                	}
	                }
				};
				// Walks the children of this view's grandparent, this chip included, so its
				// just-toggled state is overwritten by isTagVoted. A null parent or a grandparent
				// that is not a ViewGroup throws a RuntimeException, which is caught here.
				ViewUtils.foreachChild((ViewGroup) getParent().getParent(), action);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: the fields are stored first, and the tag is created on demand before its ids
	 * are stamped. The checked state and colours come last, once the tag exists.
	 */
	public void setArticleId(List<Long> itemIds, long clusterId, long itemId, boolean isItemView, String firstTopic) {
		final TagsManager tagsManager = TagsManager.getInstance(getContext());
		this.firstTopic = firstTopic;
		this.itemIds = itemIds;
		this.itemId = itemId;
		this.clusterId = clusterId;
		this.isItemView = isItemView;
		setCount(tagsManager.countOfTag(itemId, tag));
		if (tag == null) {
			initTag();
		}
		tag.setItemId(itemId);
		tag.setClusterId(clusterId);
		setChecked(tagsManager.isTagVoted(tag, itemId));
		updateColors();
	}
	
	public void setCountTextColor(int color) {
		this.mCountTextView.setTextColor(color);
	}
	
	/**
	 * The stored count is also reported as "Existing count" when the chip is clicked.
	 */
	public void setCount(int count) {
		this.count = count;
		mCountTextView.setText(String.valueOf(count));
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change refreshes the drawable state. Colours are not touched, so callers
		// follow this with updateColors.
		if (checked != mIsChecked) {
			mIsChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mIsChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The extra slot makes room for state_checked, which mergeDrawableStates writes into the
		// reserved space.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {

			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
