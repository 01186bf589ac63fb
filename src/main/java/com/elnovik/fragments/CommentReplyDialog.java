/*
 * Shows a reply dialog for one comment: the parent's body and avatar appear above an input field,
 * and sending posts the reply through CommentsManager. The comment, cluster and item ids travel in
 * the arguments bundle from newInstance, and onCreateDialog uses them to fetch the parent comment
 * before building the view.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment {

	CommentsManager commentsMgr;	
	private ItemViewActivity activity;
	private ImageView sendComment;
	private EditText editComment;
	private Comment parent;

	public static DialogFragment newInstance(long commentId, long clusterId, long itemId) {
		Bundle bundle = new Bundle();
		bundle.putLong("bundle_comment_id", commentId);
		bundle.putLong("bundle_comment_cluster_id", clusterId);
		bundle.putLong("bundle_comment_item_id", itemId);

		CommentReplyDialog dialog = new CommentReplyDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// The host must be an ItemViewActivity or this cast throws; the reference is used on send
		// to read the visible item's id.
		this.activity = (ItemViewActivity) act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.commentsMgr = CommentsManager.getInstance(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_reply_comment, null);
		String title;

		View actions = v.findViewById(R.id.actions);
		View metaData = v.findViewById(R.id.metadata);
		// The layout's action and metadata areas are hidden so only the parent's text and avatar
		// show.
		actions.setVisibility(View.GONE);
		metaData.setVisibility(View.GONE);

		// Extract the values from the arguments
		Bundle args = getArguments();
		final long commentId = args.getLong("bundle_comment_id");
		final long clusterId = args.getLong("bundle_comment_cluster_id");
		final long itemId = args.getLong("bundle_comment_item_id");

		// The parent is looked up by cluster and comment id; its display name fills the title and
		// the same object is passed to reply later.
		parent = this.commentsMgr.getComment(clusterId, commentId);
		title = this.getString(R.string.reply_to, parent.getDisplayName());
		
		TextView commentText = (TextView) v.findViewById(R.id.comment);
		ImageView commentAvatar = (ImageView) v.findViewById(R.id.avatar);

		commentText.setText(parent.getBody());
		commentText.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));
		ImageLoader imgLoader = new ImageLoader(getActivity());
		imgLoader.loadAvatar(commentAvatar, parent);

		builder.setView(v).setTitle(title);
		editComment = (EditText) v.findViewById(R.id.enter_comment);
		sendComment = (ImageView) v.findViewById(R.id.send_comment);
		// Send starts disabled and the watcher enables it once the field holds at least one
		// character.
		sendComment.setEnabled(false);

		editComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				sendComment.setEnabled(s.length() > 0);
			}
		});

		editComment.setHint(R.string.enter_reply);
		ImageView userAvatar = (ImageView) v.findViewById(R.id.enter_comment_avatar);
		imgLoader.loadUserAvatar(userAvatar);

		sendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String reply = editComment.getText().toString();
				// The reply is checked against the currently visible item's id; if the check fails
				// nothing is sent and the dialog stays open with the text intact. On success the
				// reply is posted under the parent, logged as a reply event and the dialog closes.
				if (commentsMgr.isValidComment(reply, activity.getVisibleItem().getItemID())) {
					commentsMgr.reply(reply, parent, itemId, clusterId);
					AnalyticsManager.log("User posted a new comment", new EventParameter[]{EventParameter.from("reply", true)});
					dismiss();
				}
			}
		});
		return builder.create();
	}
}
