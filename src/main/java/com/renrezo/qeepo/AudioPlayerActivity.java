package com.renrezo.qeepo;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Streams the "link" extra (an absolute audio URL) with play/pause and a progress bar; the player
 * is released when the screen closes.
 */
public class AudioPlayerActivity extends Activity {
    private MediaPlayer mediaPlayer;
    private Button btnPlay;
    private ProgressBar progressBar;
    private Handler handler = new Handler();

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            progressBar.setProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        btnPlay = (Button) findViewById(R.id.audioPlayer_btnPlay);
        progressBar = (ProgressBar) findViewById(R.id.audioPlayer_progress);
        btnPlay.setEnabled(false);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setMax(mp.getDuration());
                btnPlay.setEnabled(true);
                play();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(updateProgress);
                progressBar.setProgress(progressBar.getMax());
                btnPlay.setText("Play");
            }
        });
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("link"));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    handler.removeCallbacks(updateProgress);
                    btnPlay.setText("Play");
                } else {
                    play();
                }
            }
        });
    }

    private void play() {
        mediaPlayer.start();
        handler.post(updateProgress);
        btnPlay.setText("Pause");
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(updateProgress);
        mediaPlayer.release();
        super.onDestroy();
    }
}
