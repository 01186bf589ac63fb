package com.elnovik.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elnovik.R;

/**
 * Plays the video of a video item (extra "VIDEO_URL") full screen in a VideoView and closes when
 * playback ends.
 */
public class VideoPlayerActivity extends Activity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // A missing extra gives null, and Uri.parse(null) throws.
        String videoUrl = getIntent().getStringExtra("VIDEO_URL");

        mVideoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        // Also reached when the user dismisses VideoView's "can't play" dialog.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setVideoURI(Uri.parse(videoUrl));
        // Calling start before the video is prepared is allowed; playback begins once preparation
        // finishes.
        mVideoView.start();
    }
}
