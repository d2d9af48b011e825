/*
 * Helps audio visualisation on devices that decode in tunnel mode. One method reads the platform
 * property that tells whether tunnel decoding is on; the other starts a looping player of a silent
 * WAV file, written once to the app's cache folder, so a non-tunnel player is running. The caller
 * owns the returned player and must release it when visualisation ends.
 */
package com.renrezo.qeepo.utils.visualizer;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Devices that decode audio in tunnel mode give a visualizer no data unless another, non-tunnel
 * player runs; a looping silent player is that player.
 */
public class TunnelPlayerWorkaround {

    private static final String SYSTEM_PROP_TUNNEL_DECODE_ENABLED = "tunnel.decode";

    /**
     * Whether the system property "tunnel.decode" is set; false when it cannot be read.
     */
    public static boolean isTunnelDecodeEnabled(Context context) {
        try {
            // SystemProperties is reached by reflection because apps cannot call it directly; any
            // failure, including a missing class or method, lands in the catch and gives false.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (Boolean) properties.getMethod("getBoolean", String.class, boolean.class)
                    .invoke(null, SYSTEM_PROP_TUNNEL_DECODE_ENABLED, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A started player looping one second of silence (a WAV file written to the cache folder),
     * or null when it cannot be made.
     */
    public static MediaPlayer createSilentMediaPlayer(Context context) {
        MediaPlayer player = new MediaPlayer();
        try {
            File file = new File(context.getCacheDir(), "silence.wav");
            // The file is written only once and reused by later calls; a file that already exists
            // is played as it is.
            if (!file.exists())
                writeSilence(file);
            player.setDataSource(file.getAbsolutePath());
            player.setLooping(true);
            // prepare runs synchronously, so a file that cannot be decoded throws here and ends in
            // the catch.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            // Releasing on failure frees the native player, since the caller gets null and cannot
            // do it.
            player.release();
            return null;
        }
    }

    /**
     * 8 kHz, 8-bit mono PCM; 0x80 is the silent level.
     */
    private static void writeSilence(File file) throws Exception {
        int samples = 8000;
        // The 44-byte header followed by one byte per sample; 8000 samples at 8000 Hz last one
        // second.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples.
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples).put("WAVE".getBytes("US-ASCII"));
        wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes("US-ASCII")).putInt(samples);
        // After the 44 header bytes exactly the sample bytes are left, so this fills the data
        // chunk only.
        while (wav.hasRemaining())
            wav.put((byte) 0x80);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(wav.array());
        } finally {
            out.close();
        }
    }
}
