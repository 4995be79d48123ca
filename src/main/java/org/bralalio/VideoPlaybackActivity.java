/*
 * Plays back one video file whose path comes from the "VIDEO_FILE_PATH" intent extra, and finishes
 * at once when the intent has no extras. onCreate binds the VideoView and hands the path to
 * setupVideoView, which attaches the media controller and registers this activity as listener.
 * onPrepared then starts playback.
 */
package org.bralalio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import timber.log.Timber;

public class VideoPlaybackActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    @BindView(R.id.video_view) VideoView mVideoView;
    private MediaController mVideoController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_playback);

        Timber.i("Playing back video activity");
        // Binding must follow setContentView, because the bound view is found in the layout just
        // set.
        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            setupVideoView(bundle.getString("VIDEO_FILE_PATH"));
        } else {
            finish();
        }
    }

    private void setupVideoView(String filePath) {
        Timber.i("Prepare to play back video %s", filePath);

        // The controller is created once and reused if setup runs again.
        if (mVideoController == null) {
            mVideoController = new MediaController(this);
        }

        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setVideoPath(filePath);
        mVideoView.setMediaController(mVideoController);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Looping is off, so playback stops after one pass.
        mp.setLooping(false);

        mVideoView.start();
    }
}
