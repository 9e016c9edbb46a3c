package app.sound;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.EnumMap;
import java.util.Map;

import game.GameEvent;

/**
 * A short tone for each game event, made in code and kept in a static-mode AudioTrack that
 * EventHandlerFunction rewinds and plays.
 */
public final class SoundPlayer {
    /**
     * Samples per second; a 0.09 s tone is 1984 samples, 3968 bytes.
     */
    private static final int SAMPLE_RATE = 22050;

    public boolean muted;
    public final Map<GameEvent, AudioTrack> tracks = new EnumMap<>(GameEvent.class);

    public SoundPlayer() {
        // From 220 Hz, CAPSULE (ordinal 3) sounds at 440 Hz and WIN (ordinal 9) at 1760 Hz.
        for (GameEvent event : GameEvent.values()) {
            // Each event a third of an octave above the one before it, from 220 Hz.
            tracks.put(event, tone(220.0 * Math.pow(2.0, event.ordinal() / 3.0), 0.09));
        }
    }

    private static AudioTrack tone(double frequency, double seconds) {
        int count = (int) (SAMPLE_RATE * seconds);
        // 16-bit little-endian samples of a sine that fades out, so the tone ends without a click.
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            double fade = 1.0 - (double) i / count;
            // 12000 of the 32767 a short can hold leaves headroom; fade falls from 1 toward 0 over
            // the tone.
            short sample = (short) (Math.sin(2.0 * Math.PI * frequency * i / SAMPLE_RATE) * fade * 12000);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length)
                .build();
        // The clip is written once here; playing it again only needs a rewind.
        track.write(pcm, 0, pcm.length);
        return track;
    }
}
