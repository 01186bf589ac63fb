package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.Arrays;
import java.util.List;

/**
 * Article screen: a pager of ItemViewFragment pages over the item ids of bundle_key_id, opened at
 * bundle_index. It owns the comments ad manager (index 0 of getManagers) and the item-view ad
 * manager (index 1) that its pages share, and routes comment replies and their results.
 */
public class ItemViewActivity extends ActionBarFragmentActivity
        implements ItemViewActionListener, NativeAdsManager.INativeAdActivity {

    private ViewPager mPager;
    private ItemViewFragment mCurrentFragment;
    private List<NativeAdsManager> mManagers;

    /**
     * Replies and posts land on the page the user is on; errors ask for login or terms as needed.
     */
    private final CommentsManager.BaseCommentListener mCommentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onReplied(Comment comment, int position, long itemId) {
            mCurrentFragment.onCommentReplied(comment, position);
        }

        @Override
        public void onPosted(Comment comment, int position, long itemId) {
            mCurrentFragment.onCommentPosted(comment, position);
        }

        @Override
        public void onError(int errorCode, Object... obj) {
            if (errorCode == CommentsManager.ERROR_LOGIN_REQUIRED) {
                new CommentLoginDialog().show(getSupportFragmentManager(), CommentLoginDialog.TAG);
            } else if (errorCode == CommentsManager.ERROR_TOS_NOT_ACCEPTED) {
                new CommentTOSDialog().show(getSupportFragmentManager(), "tos");
            } else if (errorCode == CommentsManager.ERROR_BANNED && obj[0] instanceof Long) {
                Toast.makeText(ItemViewActivity.this, getString(R.string.banned, DateTimeUtil.getBanTime((Long) obj[0])),
                        Toast.LENGTH_LONG).show();
            } else if (errorCode == CommentsManager.ERROR_TOO_FREQUENT) {
                Toast.makeText(ItemViewActivity.this, R.string.frequent_login_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);
        setUpActionBarCoverge(getString(R.string.app_name));

        mManagers = Arrays.asList(new NativeAdsManager(this, ConfigFetcher.COMMENTS),
                new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW));

        final long[] ids = getIntent().getLongArrayExtra("bundle_key_id");
        final int index = getIntent().getIntExtra("bundle_index", 0);
        final boolean isShowingCluster = getIntent().getBooleanExtra("bundle_showing_cluster", true);
        final long commentId = getIntent().getLongExtra("bundle_comment_id", -1);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only the page that was opened scrolls to the requested comment.
                return ItemViewFragment.getInstance(ids[position], isShowingCluster, position == index ? commentId : -1);
            }

            @Override
            public int getCount() {
                return ids.length;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                mCurrentFragment = (ItemViewFragment) object;
            }
        });
        if (savedInstanceState == null) {
            mPager.setCurrentItem(index);
        }

        CommentsManager.getInstance(this).addListener(mCommentsListener);
    }

    public RelatedItems getVisibleItem() {
        return mCurrentFragment.getItem();
    }

    @Override
    public int currentPagerIndex() {
        return mPager.getCurrentItem();
    }

    @Override
    public void onCommentReplyPressed(Comment comment) {
        CommentReplyDialog.newInstance(comment.getId(), comment.getClusterId(), comment.getArticleId())
                .show(getSupportFragmentManager(), "reply");
    }

    @Override
    public void readOnWeb() {
        CommonUtilities.readArticle(this, getVisibleItem());
    }

    @Override
    public List<NativeAdsManager> getManagers() {
        return mManagers;
    }

    /**
     * Sign-in results from the comment login dialog go to every social network.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (NativeAdsManager manager : mManagers) {
            manager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (NativeAdsManager manager : mManagers) {
            manager.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SocialManager.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        CommentsManager.getInstance(this).removeListener(mCommentsListener);
        for (NativeAdsManager manager : mManagers) {
            manager.onDestroy();
        }
        super.onDestroy();
    }
}
