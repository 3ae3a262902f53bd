/*
 * Encodes camera preview frames to H.264 with the native VideoCodec and packs the output as FLV
 * video tags for the publish thread. Frames reach doWork through the EncoderBase queue and are
 * encoded one at a time. Each output unit comes back through VideoEncodeCallback into handleNalu.
 * handleNalu keeps the SPS and PPS, sends one sequence header once both have arrived, and wraps
 * IDR and non-IDR slices before queueing them as message type 9. The three header flags are reset
 * at the start of each doWork, so every session sends its own sequence header.
 */
package com.braravel.publish;

import android.graphics.ImageFormat;
import android.os.SystemClock;

import com.braravel.codecs.VideoCodec;
import com.braravel.comm.AvcDecoderConfig;
import com.braravel.comm.NaluUtils;
import com.braravel.comm.PpsEntry;
import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.SpsEntry;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.stream.AmfWriter;
import com.braravel.stream.MediaPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoEncoder extends EncoderBase {
    static String tag = VideoEncoder.class.getSimpleName();

    /*----------H264---------*/
    private byte[] startCode = new byte[]{0, 0, 0, 1, 0x11};
    private byte[] sps;
    private byte[] pps;

    /**
     * First tag bytes as laid out in FLV: 0x17 is key frame plus AVC and 0x27 is inter frame plus
     * AVC; the second byte is 0 for a sequence header and 1 for a NAL unit, and three zero bytes
     * of composition time follow.
     */
    private static byte[] avcSequenceHeaderTag = new byte[]{0x17, 0x00, 0x00, 0x00, 0x00};
    private static byte[] keyFrameTag = new byte[]{0x17, 0x01, 0x00, 0x00, 0x00};
    private static byte[] interFrameTag = new byte[]{0x27, 0x01, 0x00, 0x00, 0x00};

    private CameraCapture cameraSource;
    ByteBuffer outputBuffer;

    public VideoEncoder(CameraCapture source, PublishThread publisher) {
        super(source, publisher);
        this.cameraSource = source;
        this.bufferSize = 1024 * 40;
    }


    @Override
    public void start() {
        // The pool is set to a single packet before super.start builds the queue.
        this.bufferCount = 1;
        super.start();
    }

    /**
     * Set from each packet just before it is encoded and read by VideoEncodeCallback, so every
     * output unit carries its input frame's timestamp.
     */
    int lastTimestamp = 0;

    final void handleNalu(byte[] frame, int length, int timestamp) throws IOException {
        int diff = publishThread.getTimestamp() - lastTimestamp;
        Tracert.i(tag, String.format("handleNalu diff=%d", diff));

        int type = 0;
        int offset = 0;

        NaluUtils.dump(frame, 0, length);

        // Fewer than 5 bytes cannot hold a 4-byte start code plus a NAL header byte, so the chunk
        // is ignored.
        if (length < 5) {
            return;
        }

        // Find the start code and the NAL unit type; SPS and PPS are kept
        // to be sent as the AVC sequence header.
        if (frame[0] == 0 && frame[1] == 0) {
            if (frame[2] == 1) {
                offset = 3;
            } else if (frame[2] == 0 && frame[3] == 1) {
                offset = 4;
            } else {
                return;
            }
        } else {
            return;
        }

        // The low five bits of the NAL header are the unit type: 5 is an IDR slice, 7 an SPS, 8 a
        // PPS and 1 a non-IDR slice. Every other type is dropped.
        type = frame[offset] & 0x1F;

        switch (type) {
            case 5:
                sendNalu(5, frame, offset, length - offset, timestamp);
                break;

            case 7:
                // Stored without the start code, so sps[1] to sps[3] are the bytes after the NAL
                // header that sendSpsPps copies into the profile, compatibility and level fields.
                sps = new byte[length - offset];
                System.arraycopy(frame, offset, sps, 0, sps.length);
                spsReceived = true;
                break;

            case 8:
                pps = new byte[length - offset];
                System.arraycopy(frame, offset, pps, 0, pps.length);
                ppsReceived = true;
                break;

            case 1:
                sendNalu(1, frame, offset, length - offset, timestamp);
                break;

            default:
                return;
        }

        // Checked after every handled unit, so the header is queued once, as soon as the second of
        // SPS and PPS has arrived.
        if (!headersSent && spsReceived && ppsReceived) {
            sendSpsPps();
            headersSent = true;
        }

    }

    boolean spsReceived = false, ppsReceived = false, headersSent = false;

    @Override
    protected void doWork() {
        spsReceived = ppsReceived = headersSent = false;

        Tracert.i("Video", "Encoder Start");
        VideoCodec videoCodec = new VideoCodec();
        try {
            Thread.currentThread().setPriority(8);

            int orientation = cameraSource.orientation.ordinal();
            if (cameraSource.cameraId == 1) {
                // mirror the orientation for the front-facing camera
                switch (cameraSource.orientation) {
                    case Portrait:
                        orientation = RTMPOrientation.PortraitUpsideDown.ordinal();
                        break;
                    case PortraitUpsideDown:
                        orientation = RTMPOrientation.Portrait.ordinal();
                        break;
                    case LandscapeLeft:
                        orientation = RTMPOrientation.LandscapeRight.ordinal();
                        break;
                    case LandscapeRight:
                        orientation = RTMPOrientation.LandscapeLeft.ordinal();
                        break;
                }
            }

            int fmt = cameraSource.camera.getParameters().getPreviewFormat();
            Tracert.i(tag, String.format("Video preview fromat %d", fmt));
            VideoParam inputVideoParam = cameraSource.getInputParam();
            VideoParam outVideoParam = cameraSource.getOutputParam();
            // Input size comes from the camera and output size, rate and bitrate from the output
            // parameters. The last argument is 0 for a YV12 preview and 1 for any other preview
            // format.
            videoCodec.init(inputVideoParam.width, inputVideoParam.height, outVideoParam.width, outVideoParam.height, outVideoParam.framerate, outVideoParam.bitrate, outVideoParam.framerate * 2, orientation, cameraSource.previewFormat == ImageFormat.YV12 ? 0 : 1);

            // Three bytes per output pixel; for example, 640x480 gives 921600 bytes. outputBuffer
            // gets the same size.
            byte[] nv12 = new byte[outVideoParam.width * outVideoParam.height * 3];

            outputBuffer = ByteBuffer.allocate(nv12.length);
            outputBuffer.order(ByteOrder.BIG_ENDIAN);

            VideoCodec.setCallback(new VideoEncodeCallback(this, nv12));

            // encode loop
            while (isRunning()) {

                MediaPacket packet = packetQueue.poll();

                if (packet == null) {
                    Thread.sleep(5);
                } else {
                    Tracert.i("Video", "will encode");
                    long begin = SystemClock.currentThreadTimeMillis();
                    // Set before encode because the callback reads it for the units produced from
                    // this frame.
                    lastTimestamp = packet.timestamp;
                    int diff = publishThread.getTimestamp() - lastTimestamp;
                    Tracert.i(tag, String.format("will_encode_delay diff=%d", diff));
                    videoCodec.encode(packet.array(), packet.arrayOffset(), packet.size, nv12);

                    long end = SystemClock.currentThreadTimeMillis();
                    Tracert.updateLastH264EncodeDuration((int) (end - begin));
                    // The single pooled packet is returned after encoding so onFrame can obtain it
                    // for the next frame.
                    packetQueue.recycle(packet);

                }

            }

        } catch (Exception e) {
            onError(e);
        } finally {
            NaluUtils.closeDump();
            // The dump and the native codec are closed however the loop ends.
            videoCodec.close();
        }

    }

    /**
     * Builds an FLV video tag body in the reused outputBuffer: the 5-byte header (key or inter),
     * the NAL length from intToBytes, then the NAL unit without its start code. The body is queued
     * as type 9 with the given timestamp.
     */
    private void sendNalu(int nalType, byte[] frame, int startIndex, int length, int timestamp) throws IOException {
        outputBuffer.clear();

        if (nalType == 5) {
            outputBuffer.put(keyFrameTag, 0, keyFrameTag.length);
        } else {
            outputBuffer.put(interFrameTag, 0, interFrameTag.length);
        }

        byte[] size = AmfWriter.intToBytes(length);//这里是包的大小
        outputBuffer.put(size);

        outputBuffer.put(frame, startIndex, length);
        outputBuffer.flip();

        publishThread.queuePacket(9, outputBuffer.array(), outputBuffer.arrayOffset(), outputBuffer.limit(), timestamp);

        int diff = publishThread.getTimestamp() - timestamp;
        Tracert.i(tag, String.format("sendNalu diff=%d", diff));
    }

    /**
     * Builds the sequence header: the 5-byte sequence-header tag followed by the decoder
     * configuration written by AvcDecoderConfig, carrying the one stored SPS and PPS. It is queued
     * as type 9 at timestamp 0.
     */
    public void sendSpsPps() throws IOException {
        Tracert.i(tag, "will send sps_pps");

        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bb);
        bb.write(avcSequenceHeaderTag, 0, avcSequenceHeaderTag.length);

        AvcDecoderConfig ac = new AvcDecoderConfig();
        ac.version = 1;
        ac.profile = sps[1];
        ac.profileCompatibility = sps[2];
        ac.level = sps[3];
        // Declares 4-byte NAL length prefixes, which matches the prefix sendNalu writes and the
        // getInt read in the renderer.
        ac.lengthSizeMinusOne = 3;

        SpsEntry spsEntry = new SpsEntry();
        spsEntry.data = sps;

        PpsEntry ppsEntry = new PpsEntry();
        ppsEntry.data = pps;

        ac.spsEntries = new SpsEntry[]{spsEntry};
        ac.ppsEntries = new PpsEntry[]{ppsEntry};

        ac.write(dataOutputStream);

        byte[] data = bb.toByteArray();
        this.publishThread.queuePacket(9, data, 0, data.length, 0);
    }

}
