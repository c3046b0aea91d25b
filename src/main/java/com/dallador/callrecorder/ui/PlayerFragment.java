/*
 * Plays one recording in a panel, with play/pause, 5-second skips and a seek bar that tracks
 * progress. setRecording fills the header, disables the controls and calls startPlayer, which
 * first releases any earlier player through destroy and then prepares a new MediaPlayer
 * asynchronously. onPrepared calls play, which raises the music stream to maximum, starts playback
 * and schedules progressUpdater every 100 ms. When playback finishes, the host panel is minimized
 * and the track is marked so that the next play starts from zero. An error closes the panel and
 * releases the player, and destroy restores the volume that the first play saved.
 */
package com.dallador.callrecorder.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallador.callrecorder.util.ColorGenerator;
import com.dallador.callrecorder.util.Recording;
import com.devabdell.callrecorder.automaticrecorder.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    TextView nameView, numberView;
    TextView currentDurationLabel;
    TextView totalDurationLabel;
    ImageView photoView;
    SeekBar progressBar;
    ImageButton backwardButton, playButton, forwardButton;
    private MediaPlayer mediaPlayer;
    /**
     * Both values are in milliseconds. They are kept as doubles and cast to int for seekTo and the
     * seek bar. progressUpdater refreshes currentPosition, and the skip buttons move it.
     */
    private double currentPosition = 0, duration = 0;
    private Handler progressHandler = new Handler();
    /**
     * How far, in milliseconds, one press of forward or back jumps.
     */
    private int forwardStep = 5000, backwardStep = 5000;
    /**
     * -1 means nothing is saved. Otherwise it holds the music stream volume read in the first play()
     * after destroy, before raising it to maximum.
     */
    int savedVolume = -1;
    AudioManager audioManager;

    /**
     * Copies the player position into the label and seek bar, then reposts itself every 100 ms
     * until destroy removes it. For 125000 ms the label reads "2 min, 5 sec": toMinutes gives 2,
     * and 125 - 120 seconds gives 5. If the player has been released, the call throws, the
     * exception is printed and the loop stops because nothing is reposted.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                currentPosition = mediaPlayer.getCurrentPosition();
                currentDurationLabel.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) currentPosition), TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));
                progressBar.setProgress((int) currentPosition);

                progressHandler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Turns off sliding and click-to-maximize/minimize on the host activity's panel while a
     * control is pressed or dragged, and turns them back on at release or cancel, so a drag on the
     * seek bar does not move the panel.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    ((MainActivity) getActivity()).draggablePanel.setEnableSlideToMaximizeMinimizePanel(false);
                    ((MainActivity) getActivity()).draggablePanel.setClickToMaximizeEnabled(false);
                    ((MainActivity) getActivity()).draggablePanel.setClickToMinimizeEnabled(false);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((MainActivity) getActivity()).draggablePanel.setEnableSlideToMaximizeMinimizePanel(true);
                    ((MainActivity) getActivity()).draggablePanel.setClickToMaximizeEnabled(true);
                    ((MainActivity) getActivity()).draggablePanel.setClickToMinimizeEnabled(true);
                    break;
            }

            // Returning false leaves the event unconsumed, so the buttons still get their clicks
            // and the seek bar still drags.
            return false;

        }
    };

    public PlayerFragment() {

    }

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_item_top, container, false);

        bindViews(view);

        return view;
    }


    private void bindViews(View rootView) {
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        numberView = (TextView) rootView.findViewById(R.id.tv_number);
        currentDurationLabel = (TextView) rootView.findViewById(R.id.songCurrentDurationLabel);
        totalDurationLabel = (TextView) rootView.findViewById(R.id.songTotalDurationLabel);
        photoView = (ImageView) rootView.findViewById(R.id.iv_photo);
        progressBar = (SeekBar) rootView.findViewById(R.id.songProgressBar);

        backwardButton = (ImageButton) rootView.findViewById(R.id.btnBackward);
        playButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
        forwardButton = (ImageButton) rootView.findViewById(R.id.btnForward);

        backwardButton.setOnTouchListener(touchListener);
        playButton.setOnTouchListener(touchListener);
        forwardButton.setOnTouchListener(touchListener);
        progressBar.setOnTouchListener(touchListener);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // The selected state means paused: an unselected button pauses and shows the
                    // play icon, and a selected one resumes through play().
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        playButton.setImageResource(android.R.drawable.ic_media_play);
                        mediaPlayer.pause();
                    } else {
                        v.setSelected(false);
                        play();
                    }
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip only happens when the jump stays inside the track: at 58000 of 60000
                // ms, 63000 is past the end, so nothing happens.
                if (mediaPlayer != null && ((int) currentPosition + forwardStep) <= duration) {
                    currentPosition = currentPosition + forwardStep;
                    mediaPlayer.seekTo((int) currentPosition);
                }
            }
        });

        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip needs a position strictly above zero afterwards: at 5000 ms the result
                // would be 0, so the skip is ignored.
                if (mediaPlayer != null && ((int) currentPosition - backwardStep) > 0) {
                    currentPosition = currentPosition - backwardStep;
                    mediaPlayer.seekTo((int) currentPosition);
                }
            }
        });
    }

    /**
     * Set when playback finishes, so the next play() rewinds to the start before starting.
     */
    private boolean completed = false;

    private void play() {
        // A finished player would otherwise start at its end. Any error from seeking is ignored.
        if (completed) {
            try {
                mediaPlayer.seekTo(0);
            } catch (Exception ignored) {
            }
        }
        completed = false;
        if (audioManager == null)
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The volume is captured only once per player, because destroy resets savedVolume to -1.
        // Without this guard, a second play would save the already-raised maximum.
        if (savedVolume == -1)
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Flag 0 changes the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        playButton.setSelected(false);
        playButton.setEnabled(true);

        backwardButton.setEnabled(true);
        forwardButton.setEnabled(true);

        mediaPlayer.start();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        // Duration and position are read after start() so the seek bar range and both labels match
        // the prepared track.
        duration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();

        progressBar.setMax((int) duration);
        totalDurationLabel.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) duration), TimeUnit.MILLISECONDS.toSeconds((long) duration)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));

        currentDurationLabel.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) currentPosition), TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));

        progressBar.setProgress((int) currentPosition);
        progressHandler.postDelayed(progressUpdater, 100);


    }

    /**
     * Must be called after onCreateView has bound the views. Empty name or number fields clear
     * their labels instead of keeping old text.
     */
    public void setRecording(Recording recording) {
        completed = false;
        StringBuilder detail = new StringBuilder();

        if (!TextUtils.isEmpty(recording.name)) {

            detail.append(recording.name);
            nameView.setText(recording.name);
        } else {
            nameView.setText("");
        }

        detail.append("  ");

        if (!TextUtils.isEmpty(recording.number)) {
            detail.append(recording.number);
            numberView.setText(recording.number);
        } else {
            numberView.setText("");
        }

        photoView.setImageDrawable(new ColorDrawable(ColorGenerator.DEFAULT.getColor(detail.toString())));
        photoView.setAlpha(0.97f);

        // The controls stay disabled and the button stays selected until onPrepared reaches
        // play(), which enables them and clears the selection.
        playButton.setEnabled(false);

        backwardButton.setEnabled(false);
        forwardButton.setEnabled(false);
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        playButton.setSelected(true);
        startPlayer(recording);

    }

    private void startPlayer(Recording recording) {
        // Releases any previous player and restores the volume before a new one is created.
        destroy();

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(recording.file.toString());

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Returns at once. onPrepared or onError is called later on this listener.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            onError();
            destroy();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        play();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Info events are not handled, and returning false reports that.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        onError();
        destroy();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
    }


    /**
     * If the fragment is detached, getActivity() returns null and the resulting exception is
     * printed instead of thrown.
     */
    private void onError() {

        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.draggablePanel.closeToRight();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves the button selected with the play icon, so the next click goes through play(), which
     * sees completed and rewinds.
     */
    private void onPlaybackCompleted() {
        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.draggablePanel.minimize();
            completed = true;
            playButton.setSelected(true);
            playButton.setImageResource(android.R.drawable.ic_media_play);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The updater is removed before the player is released, so it cannot read a freed player.
     * Position and duration go back to zero even when there was no player.
     */
    public void destroy() {
        if (mediaPlayer != null) {
            progressHandler.removeCallbacks(progressUpdater);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        currentPosition = 0;
        duration = 0;
        try {
            // Only restores when play() saved a volume, and then clears the marker so the next
            // play saves again.
            if (savedVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                savedVolume = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
