package com.renrezo.qeepo;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Records the microphone as AAC into <external storage>/qeepo/voice/record.aac, the fixed file the
 * posting screens upload. Stop ends the recording and returns RESULT_OK; leaving otherwise returns
 * RESULT_CANCELED.
 */
public class AudioRecordActivity extends Activity {
    private MediaRecorder recorder;
    private View btnRecord;
    private View btnStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        btnRecord = findViewById(R.id.audioRecord_btnRecord);
        btnStop = findViewById(R.id.audioRecord_btnStop);
        btnStop.setEnabled(false);

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File folder = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/voice");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                recorder = new MediaRecorder();
                try {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(new File(folder, "record.aac").getAbsolutePath());
                    recorder.prepare();
                    recorder.start();
                } catch (Exception e) {
                    recorder.release();
                    recorder = null;
                    Toast.makeText(AudioRecordActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                btnRecord.setEnabled(false);
                btnStop.setEnabled(true);
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    recorder.stop();
                    setResult(RESULT_OK);
                } catch (Exception e) {
                    // stop() throws when nothing was recorded; the result stays cancelled.
                }
                recorder.release();
                recorder = null;
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }
}
