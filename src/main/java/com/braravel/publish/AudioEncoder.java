/*
 * Reads PCM from the capture's AudioRecord in blocks of 1152 samples, encodes each block with the
 * native AudioCodec, and queues the result on the publish thread as RTMP message type 8, preceded
 * by one audio tag header byte. It reads the recorder directly in doWork and does not use the
 * EncoderBase packet queue. Samples read while the publish thread is not publishing are discarded.
 * The native encoder handle is closed in finally however the loop ends.
 */
package com.braravel.publish;

import android.media.AudioRecord;

import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AacHeaderUtils;
import com.braravel.comm.Tracert;

public class AudioEncoder extends EncoderBase {

    AudioCapture audioCapture;

    final int SAMPLES_PER_FRAME = 2*576;

    public AudioEncoder(AudioCapture audioCapture, PublishThread publisher) {
        super(audioCapture, publisher);
        this.audioCapture = audioCapture;
        this.bufferSize = 1024 * 4;
    }

    @Override
    protected void doWork() {
        Tracert.i("Audio", "Encoder Start");

        // Values above 1000 are treated as bits per second and converted to kilobits; for example,
        // 64000 becomes 64. Values of 1000 or less are passed unchanged.
        int bitRate = audioCapture.audioParam.bitRate > 1000 ? audioCapture.audioParam.bitRate / 1000 : audioCapture.audioParam.bitRate;

        byte[] mp3Buf = new byte[16 * 144];

        // the first byte holds the audio tag header, the encoded data follows
        byte[] tmp = new byte[mp3Buf.length + 1];
        // The header byte is computed once and reused, because only the bytes from index 1 onward
        // change from block to block.
        tmp[0] = AacHeaderUtils.audioTagHeader(2, audioCapture.audioParam.samplingRate, 16, 1);

        // The capture's sampling rate is passed as both the input and the output rate, with one
        // channel.
        int enc = AudioCodec.encodeInit(audioCapture.audioParam.samplingRate, 1, audioCapture.audioParam.samplingRate, bitRate);

        short[] input = new short[SAMPLES_PER_FRAME];
        try {
            while (this.isRunning()) {
                // Blocks until up to SAMPLES_PER_FRAME samples are read. len is the count actually
                // read and is passed to the encoder.
                int len = audioCapture.audioRecord.read(input, 0, SAMPLES_PER_FRAME);
                if ((len != AudioRecord.ERROR_INVALID_OPERATION) && (len != AudioRecord.ERROR_BAD_VALUE)) {
                    if (!this.isRunning()) {
                        break;
                    }

                    if (!this.publishThread.isPublishing()) {

                        continue;
                    }

                    Tracert.i("Audio", String.format("will encode orgin =%d(int16)", len));

                    int out = AudioCodec.encode(enc, input, input, len, mp3Buf);
                    Tracert.i("Audio", String.format("did encode:%d(int8)", out));

                    // The timestamp comes from the publish thread's clock after encoding, not from
                    // the moment of capture.
                    int timestamp = this.publishThread.getTimestamp();
                    if (out > 0 && this.isRunning()) {
                        // The encoded bytes go after the header byte, so out + 1 bytes are queued.
                        System.arraycopy(mp3Buf, 0, tmp, 1, out);
                        if (!this.isRunning()) {
                            return;
                        }
                        this.publishThread.queuePacket(8, tmp, 0, out + 1, timestamp);
                    }
                } else {
                    Tracert.e("Audio", "An error occured with the AudioRecord API !");
                }
            }
        } catch (Exception ex) {
            this.onError(ex);
        }
        finally {
            AudioCodec.encodeExit(enc);
        }
    }

}
