/*
 * Decodes an incoming H.264 video stream with an Android MediaCodec and paces each frame against
 * the audio renderer's clock. Packets arrive through the packetQueue inherited from RendererBase.
 * renderLoop holds each one until its timestamp is close to the audio renderer's lastTimestamp,
 * then hands it to handleFrame. renderFrame forwards it to handleVideoMessage, which rewrites the
 * FLV/AVC payload into start-code form in the shared dataBuffer, and queueInput copies that into a
 * codec input buffer. A second thread, started in onStart, runs drainOutput to release decoded
 * buffers to the player's surface. initDecoder must have built codec before either thread uses it.
 */
package com.braravel.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.braravel.RTMPClient;
import com.braravel.comm.FlvFile;
import com.braravel.comm.RtmpHeaders;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.StreamBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

public class VideoRenderer extends RendererBase {

    MediaCodec codec;
    public int width = 640, height = 480;
    int frameRate;

    final int MODE_NORMAL = 0;
    final int MODE_DROP_FRAMES = 1;

    Thread renderThread;
    /**
     * Scratch buffer reused for every decoder input unit. It starts at 40 KiB and is grown by
     * ensureCapacity in handleVideoMessage when a NAL unit plus its start code would not fit.
     */
    StreamBuffer dataBuffer = new StreamBuffer(1024 * 40);

    public VideoRenderer(RTMPPlayer player) {
        super(player);
        frameRate = 30;
    }

    /**
     * Stops and releases any earlier decoder, then builds an AVC decoder sized from width and
     * height (640x480 unless changed) and binds it to the player's surface. When the player has no
     * surface, the codec is configured with a null output surface.
     */
    @SneakyThrows
    private void initDecoder() {
        if (codec != null) {
            codec.stop();
            codec.release();
        }

        String mime = "video/avc";
        Tracert.i("VidoeRender", String.format("create codec: windth=%d, height=%d", width, height));
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);

        codec = MediaCodec.createDecoderByType(mime);


        Surface surface = player.getSurface() == null ? null : player.getSurface().getSurface();
        codec.configure(format, surface, null, 0);
        codec.start();


    }

    @Override
    protected void onStart() {
        initDecoder();

        // Output is drained on its own thread because dequeueOutputBuffer blocks for up to 500 ms,
        // and the render loop has to keep feeding input during that time.
        renderThread = new Thread(new DrainOutputTask(this));
        renderThread.start();
    }

    @Override
    protected void onStop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    @Override
    protected void renderFrame(MediaPacket packet) {
        handleVideoMessage(this.streamInfo, (VideoTag) packet);
    }

    /**
     * Loops while running, waiting up to TIMEOUT_USEC (microseconds, so 0.5 s) for an output
     * buffer. A format change reports the decoder's actual width and height to the player through
     * postVideoStart. Any other negative index, such as a timeout, is only logged. A valid index
     * is released with render set to true, so the frame is drawn to the configured surface.
     */
    final void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final long TIMEOUT_USEC = 500000;

        while (isRunning()) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            // Checked again after the blocking dequeue, so a stop that happens during the wait
            // ends the loop without acting on the result.
            if (!isRunning()) {
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                MediaFormat newFormat = codec.getOutputFormat();
                VideoParam videoParam = new VideoParam();
                videoParam.width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                videoParam.height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                player.postVideoStart(videoParam);

            } else if (index < 0) {

                Tracert.i(tag, String.format("out buffer error:%d", index));

            } else {

                codec.releaseOutputBuffer(index, true);

            }
        }

    }

    /**
     * Waits without a timeout (-1) for a free input buffer. It then copies length bytes of data's
     * backing array, starting at data.offset() plus offset, and queues them with presentation time
     * 0 and no flags. Timing is therefore handled by renderLoop, not by the codec.
     */
    private void queueInput(StreamBuffer data, int offset, int length) {

        Tracert.i(tag, String.format("processVideo timestamp:%d", RTMPClient.RTMPGetTime()));
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        int index = codec.dequeueInputBuffer(-1);
        // Rechecked after the unbounded wait so nothing is queued once the renderer has stopped.
        if (!isRunning()) {
            return;
        }

        if (index >= 0) {
            ByteBuffer inputBuffer = inputBuffers[index];
            inputBuffer.clear();
            inputBuffer.put(data.array(), data.offset() + offset, length);


            codec.queueInputBuffer(index, 0, length, 0, 0);

        } else {

            Tracert.i(tag, String.format("inputBufferIndex=%d", index));

        }
    }

    /**
     * Converts one FLV video tag into decoder input. A sequence header becomes a start code, the
     * first SPS, a second start code and the first PPS, all in one input buffer. Any other AVC
     * packet is split into its length-prefixed NAL units, and each unit is queued separately. Tags
     * with other codec ids are ignored.
     */
    private void handleVideoMessage(FlvFile file, VideoTag videoTag) {
        // codec id 7 is AVC
        if (videoTag.codecId == 7) {

            // packet type 0 is the AVC sequence header
            if (videoTag.avcPacketType == 0) {

                dataBuffer.reset();
                dataBuffer.append(RtmpHeaders.START_CODE);
                dataBuffer.append(videoTag.avcConfig.spsEntries[0].data);

                dataBuffer.append(RtmpHeaders.START_CODE);
                dataBuffer.append(videoTag.avcConfig.ppsEntries[0].data);

                dataBuffer.flip();

                queueInput(dataBuffer, 0, dataBuffer.size());

            } else {

                int size = 0;
                int totalSize = 0;
                // count is the payload length, and the loop below consumes exactly this many bytes
                // of prefixes and units.
                int count =  videoTag.dataLength;

                ByteBuffer byteBuffer = videoTag.buffer();
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                byteBuffer.position(videoTag.dataOffset);
                // each NAL unit is prefixed with its 4-byte length, replaced here by a start code
                while (totalSize < count && isRunning()) {
                    size = byteBuffer.getInt();
                    // Rejects a negative length or one that would run past the tag's remaining
                    // data or the buffer. For example, with count 100, totalSize 0 and size 97, it
                    // fails because only 96 bytes follow the 4-byte prefix. The rest of the tag is
                    // then dropped.
                    if (size < 0 || size > count - totalSize - 4 || size > byteBuffer.remaining()) {
                        Tracert.e(tag, String.format("invalid NAL unit size:%d", size));
                        break;
                    }

                    // Capacity is ensured before reset so the start code and the whole unit fit.
                    // The unit's bytes are read straight into the backing array at index 4, where
                    // the appended start code is expected to end.
                    dataBuffer.ensureCapacity(size + 4);
                    dataBuffer.reset();
                    dataBuffer.append(RtmpHeaders.START_CODE);

                    byte[] dst = dataBuffer.array();
                    byteBuffer.get(dst, 4, size);

                    queueInput(dataBuffer, 0, size + 4);

                    // Skips past the prefix and the payload. For example, units of 10 and 20 bytes
                    // take totalSize to 14 and then 38, which ends the loop when count is 38.
                    totalSize += 4 + size;

                }

            }

        }

    }

    @Override
    @SneakyThrows
    protected void renderLoop() {
        // Video does not start until the audio renderer has counted a frame and set a nonzero
        // lastTimestamp, because every wait below is measured against that timestamp.
        while (isRunning() && (player.audioRenderer.frameCount < 1 || player.audioRenderer.lastTimestamp == 0)) {
            Thread.sleep(5);
        }

        boolean dropFrameMode = false;

        MediaPacket packet = null;
        while (isRunning()) {
            packet = packetQueue.poll();
            if (packet == null) {
                SystemClock.sleep(5);
                continue;
            }

            // After a resync, every non-key frame is recycled unused until the next key frame
            // arrives. That key frame clears drop mode and is processed normally.
            if (dropFrameMode) {
                if (packet.isKeyFrame()) {
                    dropFrameMode = false;
                } else {
                    packetQueue.recycle(packet);
                    continue;
                }
            }

            try {
                if (!dropFrameMode) {
                    boolean timeoutResync = false;
                    long startWait = Clock.now();
                    while (isRunning()) {
                        // interval is how far this frame is ahead of audio, minus 26 ms. For
                        // example, video at 1000 and audio at 950 gives 24, which is above 15, so
                        // the loop sleeps 5 ms and checks again as audio advances.
                        long interval = packet.timestamp - player.audioRenderer.lastTimestamp - 26;
                        // A frame more than bufferTime + 3000 ms ahead is not shown. If it is a
                        // key frame, drop mode starts, so frames are discarded until the next key
                        // frame.
                        if (interval > player.bufferTime + 3000) {
                            timeoutResync = true;
                            break;
                        }
                        if (interval > 15) {
                            Thread.sleep(5);
                        } else {
                            break;
                        }

                        // once frames are flowing, stop waiting when the frame is due or after 300 ms
                        if (frameCount > 0) {
                            long waitMax = 300; // wait for max time

                            long waited = Clock.now() - startWait;
                            if (packet.timestamp < waited + previousTimestamp || waited > waitMax) {
                                break;
                            }
                        }
                    }

                    long waited = Clock.now() - startWait;
                    // Only logged; a long wait does not change how the frame is handled.
                    if (waited > 300) {
                        Tracert.i(tag, "video delay too long");
                    }

                    if (timeoutResync) {
                        if (packet.isKeyFrame()) {
                            dropFrameMode = true;
                        }
                    } else {
                        handleFrame(packet);
                    }
                }
            } catch (Exception ex) {
                Tracert.e(tag, "begin render error:" + ex.getMessage());
            } finally {
                // Every packet taken in this branch goes back to the queue's pool, whether it was
                // rendered, skipped or failed.
                if (packet != null) {
                    packetQueue.recycle(packet);
                }
            }
        }
    }

}
