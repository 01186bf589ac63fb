/*
 * Presents a dialog where the user picks how to sign in for commenting: through Facebook, Twitter
 * or Google, or anonymously with a nickname. The fragment registers with the shared
 * CommentsManager and SocialManager in onCreate and unregisters in onDestroy, and their callbacks
 * re-check the OK button or close the dialog. mState selects which input is shown and which
 * credentials are sent, and toggleState flips it while swapping the nickname field and the network
 * list. Pressing OK gathers a network name, token and secret, then either migrates a silent
 * session or performs a full login, and the dialog closes when CommentsManager reports onLogin or
 * onError.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;

public class CommentLoginDialog extends DialogFragment implements SocialManager.SocialListener, CommentsManager.CommentsListener {
	public static int STATE_SOCIAL_NETWORK = 0;
	public static int STATE_ANONYMOUS = 1;
	
	/**
	 * Starts at 0, which equals STATE_SOCIAL_NETWORK, so a fresh dialog shows the network list
	 * until toggleState changes it.
	 */
	private int mState;
	EditText mNicknameEdit;
	RadioGroup mRadioGroup;
    SocialManager mSocialMgr;
    
    CommentsManager commentsMgr;
    public static final String TAG = "CommentLogin"; 
	
    /**
     * The initial state travels in the arguments bundle under "state" so onCreateDialog can read
     * it; pass STATE_SOCIAL_NETWORK or STATE_ANONYMOUS.
     */
    public static DialogFragment newInstance(int initialState) {
    	Bundle bundle = new Bundle();
    	bundle.putInt("state", initialState);
    	CommentLoginDialog dialog = new CommentLoginDialog();
    	dialog.setArguments(bundle);
    	return dialog;
    }
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Both managers come from getInstance and outlive the fragment, so the listeners added
        // here must be removed in onDestroy or the managers keep calling back into a destroyed
        // fragment.
        this.commentsMgr = CommentsManager.getInstance(getActivity());
        this.commentsMgr.addListener(this);
        mSocialMgr =  SocialManager.getInstance();
        mSocialMgr.addSocialListener(this);
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_comment_choose_network, null);
        String title = getString(R.string.choose_network);
        builder.setView(v)
                .setTitle(title);
        // Buttons get null listeners here and the real handlers are attached in onShow, because a
        // listener set on the button itself stops AlertDialog from dismissing on click, keeping
        // the dialog open until login succeeds or fails.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        mNicknameEdit = (EditText)v.findViewById(R.id.change_nickname);
        mNicknameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Re-checks the nickname length on every edit so OK tracks validity as the user
				// types.
				updatePositiveButton();
			}
		});
        
        mRadioGroup = (RadioGroup)v.findViewById(R.id.radio_networks);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Picking a network that is not yet logged in starts that network's login with
				// this fragment as listener; onLoggedIn later refreshes the OK button.
				if (checkedId == R.id.radio_facebook) {
					if (!mSocialMgr.isFacebookLoggedIn()) {
						mSocialMgr.getFacebookSocial().login(CommentLoginDialog.this);
					} 
				}
				if (checkedId == R.id.radio_twitter) {
					if (!mSocialMgr.isTwitterLoggedIn()) {
						mSocialMgr.getTwitterSocial().login(CommentLoginDialog.this);
					}
				}
				if (checkedId == R.id.radio_google) {
					if (!mSocialMgr.isGoogleLoggedIn()) {
						mSocialMgr.getGoogleSocial().login(CommentLoginDialog.this);
					}
				}
				// Selecting the anonymous option flips mState through toggleState rather than
				// setting it directly.
				if (checkedId == R.id.radio_anonymous) {
					toggleState();
				}
				updatePositiveButton();
			}
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// The buttons only exist once the dialog is shown, so their enabled state, the
				// cancel text and the title matching mState are set here.
				updatePositiveButton();
	        	setNegativeText(R.string.cancel);
	        	if(mState == STATE_ANONYMOUS)
	        	{
		        	getDialog().setTitle(R.string.choose_nickname);
	        	}
	        	else
	        	{
		        	getDialog().setTitle(R.string.choose_network);
	        	}
				
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dismiss();
							}
						});

				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String network = "";
						String token = "";
						String secret = "";
						
						// All three checks are read up front; the first checked one in Facebook,
						// Twitter, Google order decides the network, and Facebook sends no secret.
						boolean isFB = ((RadioButton)mRadioGroup.findViewById(R.id.radio_facebook)).isChecked();
						boolean isTW = ((RadioButton)mRadioGroup.findViewById(R.id.radio_twitter)).isChecked();
						boolean isGO = ((RadioButton)mRadioGroup.findViewById(R.id.radio_google)).isChecked();
						
 	    				if(mState == STATE_ANONYMOUS)
 	    				{
 	    					// Anonymous login sends the nickname as the token and the device's
 	    					// unique id as the secret.
 	    					network = "AndroidDevice";
 	    					token = mNicknameEdit.getText().toString();
 	    					secret = CommonUtilities.getAndroidUniqueID(getActivity());
 	    				}
 	    				else if (mState == STATE_SOCIAL_NETWORK)
 	    				{
 							if (isFB) {
 								network = "Facebook";
 								token = mSocialMgr.getFacebookSocial().getAccessToken();
 							}
 							else if (isTW) {
 								network = "Twitter";
 								token = mSocialMgr.getTwitterSocial().getAccessToken();
 								secret = mSocialMgr.getTwitterSocial().getAccessSecret();
 							}
	    					else if(isGO) {
 								network = "Google";
 								token = mSocialMgr.getGoogleSocial().getAccessToken();
 								secret = mSocialMgr.getGoogleSocial().getAccessSecret();
 							}
 	    				}

						showProgress();
						
						// A user already logged in silently who now picks a social network has
						// that session migrated instead of starting a new login; the anonymous
						// choice always goes through login.
						if (CommentsManager.isLoggedInSilently() && !network.equals("AndroidDevice"))
						{
							SocialNetwork socialNetwork = commentsMgr.getSocialNetwork(network);
							commentsMgr.migrate(socialNetwork);
						}
						else
						{
							commentsMgr.login(network, token, secret);
						}
					}
				});
			}
		}); 
        
        // mState begins as social network, so a requested state that differs is reached by a
        // single toggle.
        if(getArguments() != null)
        {
        	int state = getArguments().getInt("state");
        	if(state != mState)
        	{
        		toggleState();
        	}
        }
        
        if(mState == STATE_ANONYMOUS)
    	{
    		mRadioGroup.check(R.id.radio_anonymous);
    	}
		
		return dialog;
    }
	
	private void showProgress() {
		
	}


	/**
	 * Flips between the two states and shows only the matching input: the nickname field for
	 * anonymous, the radio group for networks.
	 */
	private void toggleState() {
		if(mState == STATE_SOCIAL_NETWORK)
		{
			mState = STATE_ANONYMOUS;
			mNicknameEdit.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.GONE);
		}
		else
		{
			mState = STATE_SOCIAL_NETWORK;
			mNicknameEdit.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
		}
		
		updatePositiveButton();
		
	}
	
	/**
	 * Works only after the dialog is shown, since it needs getDialog and the negative button to
	 * exist.
	 */
	private void setNegativeText(int resId) {
		AlertDialog alert = (AlertDialog)getDialog();
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(resId));
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocialMgr.removeSocialListener(this);
        this.commentsMgr.removeListener(this);
    }
	
	@Override
	public void onLoggedIn(SocialNetwork network) {
		updatePositiveButton();		
	}
	@Override
	public void onLoggedOut(SocialNetwork network) {
		updatePositiveButton();			
	}

    /**
     * Forwards activity results to the Facebook and Twitter helpers so their login flows can
     * complete and report back through onLoggedIn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSocialMgr.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        mSocialMgr.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * OK is enabled only when the chosen path is ready: a valid nickname in anonymous mode, or the
     * checked network being logged in. Either state also needs some radio button checked, so a
     * nickname "abc" with nothing checked gives id -1 and OK stays disabled.
     */
    private void updatePositiveButton() {
    	boolean enableLogin = false;
		if (mState == STATE_ANONYMOUS) {
			enableLogin = isValidNickname();
		} else if (mState == STATE_SOCIAL_NETWORK) {
			boolean isFB = ((RadioButton) mRadioGroup.findViewById(R.id.radio_facebook)).isChecked();
			boolean isTW = ((RadioButton) mRadioGroup.findViewById(R.id.radio_twitter)).isChecked();
			boolean isGO = ((RadioButton) mRadioGroup.findViewById(R.id.radio_google)).isChecked();

			if (isFB) {
				enableLogin = mSocialMgr.isFacebookLoggedIn();
			} else if (isTW) {
				enableLogin = mSocialMgr.isTwitterLoggedIn();
			} else if (isGO) {
				enableLogin = mSocialMgr.isGoogleLoggedIn();
			}
		}
		
		if (!(enableLogin && mRadioGroup.getCheckedRadioButtonId() != -1)) {
			enableLogin = false;
		}
    	
    	// getDialog is null when this runs during onCreateDialog through toggleState, so the
    	// update is skipped then and onShow applies it.
    	if(getDialog() != null) {
    		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableLogin);
    	}	
	}
    
    /**
     * Requires more than two characters: "ab" has length 2 and fails, "abc" has length 3 and
     * passes.
     */
    public boolean isValidNickname() {
		int MIN_NICKNAME_LENGTH = 2;
    	String nickname = mNicknameEdit.getText().toString();
    	return nickname.length() > MIN_NICKNAME_LENGTH;
	}


	/**
	 * Closing on login and on error is what ends the dialog after OK, since the OK click itself
	 * does not dismiss.
	 */
	@Override
	public void onLogin(boolean isSilentLogin) {
		dismiss();
	}


	@Override
	public void onLogout() {
		
	}


	@Override
	public void onReplied(Comment comment, int position, long itemId) {
		
	}


	@Override
	public void onPosted(Comment comment, int position, long itemId) {
		
	}


	@Override
	public void onError(int errorCode, Object... obj) {
		dismiss();
		
	}


	@Override
	public void onMigrate(SocialNetwork migratedNetwork) {
		
	}


	@Override
	public void onDisplayNameChanged(String name) {
		
	}
	
}
