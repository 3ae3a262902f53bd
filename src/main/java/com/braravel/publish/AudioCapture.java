/*
 * Opens an AudioRecord on the microphone at start, with the channel layout and rate from
 * audioParam, and then starts its delegate; stop undoes both in reverse order. Each start builds a
 * new AudioRecord, so settings changed with setAudioParam apply from the next start.
 */
package com.braravel.publish;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.braravel.comm.AudioParam;

/**
 * Records the microphone as 16-bit PCM while streaming; its delegate reads audioRecord itself.
 */
public class AudioCapture implements StreamSource {

    Context context;
    AudioParam audioParam = new AudioParam(44100, 1);
    AudioRecord audioRecord;
    StreamDelegate delegate;
    boolean streaming = false;

    public AudioCapture(Context context) {
        this.context = context;
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setDelegate(StreamDelegate delegate) {
        this.delegate = delegate;
    }

    public void start() {
        if (streaming) {
            return;
        }
        int channelConfig = audioParam.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int bufferSize = AudioRecord.getMinBufferSize(audioParam.samplingRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 8192 bytes, about 93 ms of 44100 Hz mono 16-bit audio; a negative
        // error code from getMinBufferSize also yields 8192.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioParam.samplingRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 8192));
        // Recording starts before the delegate, so the delegate can read from its first call.
        audioRecord.startRecording();
        streaming = true;
        if (delegate != null) {
            delegate.start();
        }
    }

    /**
     * The record is released after the delegate has stopped reading it.
     */
    public void stop() {
        if (!streaming) {
            return;
        }
        // Cleared first, so a repeated stop returns at once.
        streaming = false;
        if (delegate != null) {
            delegate.stop();
        }
        audioRecord.stop();
        audioRecord.release();
    }

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    public void release() {
        stop();
    }
}
