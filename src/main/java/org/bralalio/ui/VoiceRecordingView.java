/*
 * A compound Android view that records microphone audio to a 3GP file, plays it back, and passes
 * the file path to a listener on send. The state in mCurrentStatus (STANDBY, RECORDING, RECORDED,
 * PLAYBACK) decides what the single action button does and which icon it shows. One countdown
 * timer serves both recording and playback: it ticks each second to move the time labels and
 * progress bar, and on finish stops whichever activity is running. Stopping a recording releases
 * the recorder half a second later and then prepares a player, which supplies the duration.
 * setVoiceRecordingListeners must be called before cancel or send is clicked, because both call
 * mListeners directly.
 */
package org.bralalio.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.bralalio.R;

import timber.log.Timber;

public class VoiceRecordingView extends LinearLayout
    implements View.OnClickListener {

  TextView mTimelineStart;
  TextView mTimelineEnd;
  TextView mCancleRecord;
  TextView mSendRecord;
  ImageView mRecordMultiAction;
  ProgressBar mTimelineProgressBar;
  RecordingCountdownTimer mRecordingCountdownTimer;
  /**
   * Recording cap in milliseconds: 3 × 60 × 1000 = 180000, which also gives 180 steps for the
   * progress bar while recording.
   */
  long mRecordingCountdownTimespan = 3 * 60 * 1000;
  private MediaRecorder mRecorder;
  private MediaPlayer mPlayer;
  private File mVoiceOutputFile = null;
  /**
   * Length of the finished recording in milliseconds, as reported by the player; it stays 0 if the
   * player could not be prepared.
   */
  private int mRecordDuration = 0;
  RecordStatus mCurrentStatus;
  Handler mHandler;
  VoiceRecordingListeners mListeners;

  public VoiceRecordingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
    setupViews();
    mCurrentStatus = RecordStatus.STANDBY;
    mHandler = new Handler();
  }

  public void setVoiceRecordingListeners(VoiceRecordingListeners listeners) {
    mListeners = listeners;
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.xmpp_voice_recording_view, this);

    mTimelineStart = (TextView) findViewById(R.id.record_timeline_start);
    mTimelineEnd = (TextView) findViewById(R.id.record_timeline_end);
    mCancleRecord = (TextView) findViewById(R.id.btn_cancel_voice_record);
    mSendRecord = (TextView) findViewById(R.id.btn_send_voice_record);
    mRecordMultiAction = (ImageView) findViewById(R.id.btn_voice_record_action);
    mTimelineProgressBar = (ProgressBar) findViewById(R.id.record_timeline_progressbar);
  }

  private void setupViews() {
    mCancleRecord.setOnClickListener(this);
    mSendRecord.setEnabled(false);
    mSendRecord.setOnClickListener(this);
    mRecordMultiAction.setOnClickListener(this);

    // The cast binds before the division, so (int)180000 / 1000 = 180 and the bar gets one step
    // per second of the cap.
    mTimelineProgressBar.setMax((int)mRecordingCountdownTimespan / 1000);
    resetTimelineText(0, (int)mRecordingCountdownTimespan / 1000);
  }

  private void switchRecordMultiActionButton() {
    switch (mCurrentStatus) {
      case STANDBY:
        mRecordMultiAction.setImageResource(R.drawable.ic_record_action);
        break;
      case RECORDING:
        mRecordMultiAction.setImageResource(R.drawable.ic_record_stop);
        break;
      case RECORDED:
        mRecordMultiAction.setImageResource(R.drawable.ic_record_play);
        break;
      case PLAYBACK:
        mRecordMultiAction.setImageResource(R.drawable.ic_record_stop);
        break;
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_cancel_voice_record) {
      cancelRecording();

    } else if (id == R.id.btn_send_voice_record) {
      // Sending also runs cancelRecording, so the listener receives onSendButtonClick followed by
      // onCancelButtonClick, and the view returns to standby.
      sendRecord();
      cancelRecording();

    } else if (id == R.id.btn_voice_record_action) {
      // The same button starts, stops, plays or halts playback depending on the current state.
      switch (mCurrentStatus) {

        case STANDBY:
          startRecording();
          break;

        case RECORDING:
          stopRecording();
          break;

        case RECORDED:
          playbackRecord();
          break;

        case PLAYBACK:
          stopPlayingRecord();
          break;
      }
    }
  }

  private void resetTimelineText(int startSeconds, int endSeconds) {
    mTimelineStart.setText(convertTimeToString(startSeconds));
    mTimelineEnd.setText(convertTimeToString(endSeconds));
  }

  /**
   * Finish the voice recording and go back to xmpp message view
   */
  private void cancelRecording() {
    // The listener is told before any cleanup runs, so it still observes the view in its old
    // state.
    mListeners.onCancelButtonClick();
    // Drops the delayed stop of stopRecording, which would prepare a player after this
    mHandler.removeCallbacksAndMessages(null);
    // Return to standby state
    mCurrentStatus = RecordStatus.STANDBY;
    switchRecordMultiActionButton();
    stopCountdownTimer();
    stopMediaRecord();
    stopPlayingRecordedFile();
    mTimelineProgressBar.setProgress(0);
    resetTimelineText(0, (int)mRecordingCountdownTimespan / 1000);
    mSendRecord.setEnabled(false);
  }

  /**
   * Each call builds a fresh timer with a one-second tick, used both for the recording cap and for
   * the playback length.
   */
  private void initializeCountdownTimer(long countdownTimespan) {
    mRecordingCountdownTimer = new RecordingCountdownTimer(countdownTimespan, 1000);
    mRecordingCountdownTimer.start();
  }

  private void stopCountdownTimer() {
    if (mRecordingCountdownTimer != null) {
      mRecordingCountdownTimer.stopTimer();
      mRecordingCountdownTimer = null;
    }
  }

  /**
   * Start a new voice recording
   */
  private void startRecording() {
    mCurrentStatus = RecordStatus.RECORDING;
    switchRecordMultiActionButton();
    Toast.makeText(getContext(), "Stat Recording...", Toast.LENGTH_SHORT).show();
    // Set countdown timer with specified timespan
    initializeCountdownTimer(mRecordingCountdownTimespan);

    // startMediaRecorder runs from the finally block whether or not initialization threw; it
    // checks mRecorder itself and only logs when there is none.
    try {
      initializeMediaRecorder();
    } catch (IOException ioE) {
      Timber.e("Cannot initialize Media Record");
      ioE.printStackTrace();
    } finally {
      startMediaRecorder();
    }
  }

  private void stopRecording() {
    // Send becomes available as soon as any recording stops, including one ended by the timer.
    mSendRecord.setEnabled(true);
    stopCountdownTimer();
    mCurrentStatus = RecordStatus.RECORDED;
    switchRecordMultiActionButton();
    // Post a delayed Runnable to stop recording and prepare media playing resources
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        stopMediaRecord();
        // The duration is in milliseconds, so 42500 gives an end label of " 0:42" and a bar
        // maximum of 42.
        mRecordDuration = prepareMediaPlayer();
        resetTimelineText(0, mRecordDuration / 1000);
        mTimelineProgressBar.setProgress(0);
        mTimelineProgressBar.setMax(mRecordDuration / 1000);
      }
    }, 500);
  }

  /**
   * When the currently status is [Record Finished], this method will start play recording file
   */
  private void playbackRecord() {
    resetTimelineText(0, mRecordDuration / 1000);
    mTimelineProgressBar.setProgress(0);

    mCurrentStatus = RecordStatus.PLAYBACK;
    switchRecordMultiActionButton();
    // The timer runs for the recording's length, so its ticks move the bar from 0 toward the
    // maximum set after recording.
    initializeCountdownTimer(mRecordDuration);

    playRecordedFile();
  }

  private void stopPlayingRecord() {
    // The player is released here, so the next playback creates a new one through
    // playRecordedFile.
    mCurrentStatus = RecordStatus.RECORDED;
    stopPlayingRecordedFile();
    switchRecordMultiActionButton();
    stopCountdownTimer();
  }

  private void sendRecord() {
    // The file is null until a recording has been started, so sending from standby only logs a
    // warning.
    if (mVoiceOutputFile != null) {
      mListeners.onSendButtonClick(mVoiceOutputFile.getAbsolutePath());
    } else {
      Timber.w("Voice record file is empty!");
    }
  }

  private File accessAudioExternalStorage() {
    File audioStorge = null;
    // Returns null when storage is not mounted or the folder cannot be made; File.createTempFile
    // then falls back to the default temporary directory.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File externalDir = Environment.getExternalStorageDirectory();
      String audioDir = "/bralalio-mediafiles/";
      audioStorge = new File(externalDir, audioDir);
      // mkdirs returns false when the folder already exists, so exists() is what separates success
      // from a real failure.
      if (!audioStorge.mkdirs()) {
        if (!audioStorge.exists()) {
          Timber.e("Failed to created bralalio-mediafires dir at %s", audioStorge.getAbsolutePath());
          audioStorge = null;
        }
      }
    } else {
      Timber.w("Can not recording audio when external storage is not mounted!");
    }

    return audioStorge;
  }

  /**
   * To initialize the MediaRecorder, following steps need to be done; <br>
   * -> create audio recording file; <br>
   * -> initialize recorder object; <br>
   * -> set media audio source;<br>
   * -> output format;<br>
   * -> audio encoding format;<br>
   * -> record audio output file<br>
   */
  private void initializeMediaRecorder() throws IOException {
    // Create media file for recording audio
    mVoiceOutputFile = createTemporaryRecordingFile();

    // Initialize audio recorder
    mRecorder = new MediaRecorder();
    // Set audio recording source
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    // Recording output format
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    // Audio encoding format
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    // MediaRecorder expects this order (source, format, encoder, output file) before prepare is
    // called.
    mRecorder.setOutputFile(mVoiceOutputFile.getAbsolutePath());
  }

  /**
   * Start recording audio:<br>
   * -> prepare MediaRecorder; <br>
   * -> start recording audio;<br>
   */
  private void startMediaRecorder() {
    // mRecorder is null when initialization threw before the recorder was built, or after an
    // earlier prepare failure released it.
    if (mRecorder == null) {
      Timber.e("MediaRecorder has not initialized yet!");
    } else {
      try {
        mRecorder.prepare();
        mRecorder.start();
      } catch (IOException ioEx) {
        Timber.e("Cannot perform voice record via MediaRecorder.");
        ioEx.printStackTrace();
        // Released, so that stopping later finds no recorder to stop.
        mRecorder.release();
        mRecorder = null;
      }
    }
  }

  private void stopMediaRecord() {
    if (mRecorder != null) {
      try {
        mRecorder.stop();
      } catch (RuntimeException runtimeEx) {
        // Thrown when no audio was recorded yet; the file then holds nothing.
        Timber.e("Error when stop recording %s", runtimeEx.getMessage());
      }
      // Release runs even when stop threw, so the native recorder is always freed and the field
      // cleared.
      mRecorder.release();
      mRecorder = null;
    }
  }

  /**
   * Count down timer will be stopped when recording timelong is elapse.<br>
   * If CountdownTimer is used for recording, stop recording<br>
   * If CountdownTimer is used for replaying recorded file, stop playback recorded file.
   */
  private void countdownTimerFinishied() {
    // The timer only runs in RECORDING and PLAYBACK, so the other states need no action.
    switch (mCurrentStatus) {
      case RECORDING:
        stopRecording();
        break;
      case PLAYBACK:
        stopPlayingRecord();
        break;
    }
  }

  /**
   * @return media duration
   */
  private int prepareMediaPlayer() {
    int duration = 0;
    try {
      // MediaPlayer.create returns null when the file cannot be opened; the next call then throws,
      // the catch logs it, and 0 is returned.
      mPlayer = MediaPlayer.create(getContext(), Uri.fromFile(mVoiceOutputFile));
      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      Timber.i("Voice Recoding Duration: %d", mPlayer.getDuration() / 1000);
      duration = mPlayer.getDuration();
    } catch (Exception e) {
      Timber.e("Cannot prepare media player");
      e.printStackTrace();
    }

    return duration;
  }

  private void playRecordedFile() {
    try {

      // Playback after a stop needs a new player; if creation fails again, start throws and is
      // caught below.
      if (mPlayer == null) {
        prepareMediaPlayer();
      }
      mPlayer.start();

    } catch (Exception e) {
      Timber.e("Cannot play back audio file, please check the audio file path.");
      e.printStackTrace();
    }
  }

  private void stopPlayingRecordedFile() {
    if (mPlayer != null) {
      // The player is stopped and then released, and the field is cleared so later checks see no
      // player.
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
    }
  }

  private File createTemporaryRecordingFile() throws IOException {
    // The name has the form AUDIO_yyyyMMdd_HHmmss, and createTempFile adds random characters, so
    // two recordings made in the same second still get distinct files.
    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    String audioFile = "AUDIO_" + timestamp;

    return File.createTempFile(audioFile, ".3gp", accessAudioExternalStorage());
  }

  private String convertTimeToString(int timeInSeconds) {
    // Example: 125 seconds gives minutes 2 and seconds 5, which format as " 2:05", since %2d pads
    // with a space.
    int minutes = timeInSeconds / 60;
    int seconds = timeInSeconds % 60;

    return String.format(Locale.ENGLISH, "%2d:%02d", minutes, seconds);
  }

  enum RecordStatus {
    STANDBY,    // Recorder is idle before recording or after recording
    RECORDING,     // audio is being recorded
    RECORDED,   // audio has been generated and is available for playback
    PLAYBACK     // recorded audio is being played back
  }

  public interface VoiceRecordingListeners {
    void onCancelButtonClick();

    void onSendButtonClick(String voiceRecordFilePath);
  }

  /**
   * Runs on a one-second interval and drives the labels and progress bar through callbacks on the
   * outer view.
   */
  class RecordingCountdownTimer extends CountDownTimer {
    long mCountdownTimespan = 0;
    Handler mUpdateTimelineHandler;

    RecordingCountdownTimer(long countdownTimespan, long countdownInterval) {
      super(countdownTimespan, countdownInterval);
      mCountdownTimespan = countdownTimespan;
      // The handler is bound to the thread that builds the timer, which is the UI thread for calls
      // from click handlers.
      mUpdateTimelineHandler = new Handler();
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Example with a 180000 ms span: a tick at 179000 ms remaining sets the start label to 180 −
      // 179 = " 0:01" and the end label to " 2:59".
      mUpdateTimelineHandler.post(new Runnable() {
        @Override
        public void run() {
          mTimelineStart.setText(convertTimeToString((int)(mCountdownTimespan / 1000 - millisUntilFinished / 1000)));
          mTimelineEnd.setText(convertTimeToString((int)(millisUntilFinished / 1000)));

          // Only increase 1 second progress each time
          mTimelineProgressBar.incrementProgressBy(1);
        }
      });
    }

    @Override
    public void onFinish() {
      mUpdateTimelineHandler.post(new Runnable() {
        @Override
        public void run() {
          // The last step fills the final second before the timer reports completion through
          // countdownTimerFinishied.
          mTimelineProgressBar.incrementProgressBy(1);
          // The cast applies before the division, so a 42500 ms span shows " 0:42".
          mTimelineStart.setText(convertTimeToString((int)mCountdownTimespan / 1000));
          mTimelineEnd.setText(convertTimeToString(0));

          countdownTimerFinishied();
        }
      });
    }

    void stopTimer() {
      // After cancel, neither onTick nor onFinish fires again, so a stopped timer cannot trigger
      // countdownTimerFinishied.
      cancel();
    }
  }
}
