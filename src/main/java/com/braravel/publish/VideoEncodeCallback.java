/*
 * Connects the native VideoCodec callback to VideoEncoder. Each encoded chunk goes to handleNalu
 * with the encoder's lastTimestamp, the timestamp of the frame being encoded. An IOException is
 * logged and reported through the encoder's onError.
 */
package com.braravel.publish;

import com.braravel.codecs.VideoCodec;
import com.braravel.comm.Tracert;

import java.io.IOException;

class VideoEncodeCallback implements VideoCodec.VideoCodecCallback
{
    final VideoEncoder encoder;
    final byte[] buffer;

    VideoEncodeCallback(VideoEncoder encoder, byte[] buffer)
    {
        this.encoder = encoder;
        this.buffer = buffer;
    }

    @Override
    public void callback(byte[] data, int length)
    {
        try
        {
            this.encoder.handleNalu(data, length, this.encoder.lastTimestamp);
            // buffer is the encoder's output array. A chunk longer than the array is logged after
            // it has been handled.
            if (length > buffer.length)
                Tracert.e(VideoEncoder.tag, "Memory error");
        } catch (IOException ex)
        {
            Tracert.handleException("video decode error", ex);
            this.encoder.onError(ex);
        }
    }

}
