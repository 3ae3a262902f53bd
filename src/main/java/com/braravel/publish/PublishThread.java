/*
 * Owns the RTMP connection for one publish session and sends all outgoing media through a single
 * packet queue. The constructor attaches new video and audio encoders to the publisher's captures.
 * doWork connects with retries, enqueues an onMetaData packet, starts the timestamp clock, and
 * sends queued packets until stopped. The encoders call queuePacket and getTimestamp from their
 * own threads. However doWork ends, the finally block stops the captures and encoders, releases
 * the client, and posts stopped and ended notifications.
 */
package com.braravel.publish;

import com.braravel.RTMPClient;
import com.braravel.comm.ClockTimer;
import com.braravel.comm.RtmpException;
import com.braravel.comm.Tracert;
import com.braravel.comm.WorkerThread;
import com.braravel.stream.AmfWriter;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.PacketQueue;

import java.io.IOException;

// 发布线程
public class PublishThread extends WorkerThread {
    final String tag = "RTMPPublish";

    RTMPPublisher publisher;
    String url;

    VideoEncoder videoEncoder;
    AudioEncoder audioEncoder;
    RTMPClient client;

    PacketQueue packetQueue;
    ClockTimer pacingTimer = new ClockTimer(20L);

    boolean connected = false;
    boolean publishing = false;
    final int MAX_RETRIES = 3;

    public PublishThread(RTMPPublisher publisher) {
        this.publisher = publisher;
        // A pool of 256 packets with 4096 bytes each, created in the same way EncoderBase creates
        // its queue.
        this.packetQueue = new PacketQueue(256, 1024 * 4);

        videoEncoder = new VideoEncoder(this.publisher.cameraCapture, this);
        this.publisher.cameraCapture.setDelegate(videoEncoder);

        audioEncoder = new AudioEncoder(this.publisher.audioCapture, this);
        this.publisher.audioCapture.setDelegate(audioEncoder);

    }

    /**
     * The clock is marked before publishing becomes true, so an encoder that sees isPublishing
     * always reads a timestamp measured from this mark.
     */
    private void beginPublishing() {
        pacingTimer.mark();
        publishing = true;
    }

    public synchronized int getTimestamp() {
        return pacingTimer.elapsed();
    }

    /**
     * After each failed attempt the client is released. Up to MAX_RETRIES times, the publisher is
     * then notified of reconnecting and the thread sleeps 2^retry seconds: 2, 4 and then 8 s. The
     * fourth failure is rethrown. The same client object is prepared again on every attempt.
     */
    protected void connectWithRetry() throws RtmpException, IOException, InterruptedException {
        int retry = 0;
        while (this.isRunning()) {

            try {

                client.prepare();
                client.setupURL(this.url);
                client.enableWrite();
                client.connect();
                client.connectStream();

                break;
            } catch (Exception error) {
                error.printStackTrace();
                client.release();
                if(++retry > MAX_RETRIES){
                    throw error;
                }
                publisher.notifyReconnecting();
                Thread.sleep((int)(1000 * Math.pow(2, retry)));

            }
        }
    }

    /**
     * Sends packets in the order they were queued and returns each one to the pool after sending.
     * When the queue is empty, it polls again every 10 ms until the thread stops.
     */
    protected void sendPackets() throws InterruptedException {
        while (this.isRunning()) {

            MediaPacket packet = packetQueue.poll();
            if (packet != null) {
                Tracert.i("Publish", String.format("sendPacket-> packetType:%d,count:%d, timestame:%d", packet.type, packet.size, packet.timestamp));
                client.sendPacket(packet.type, packet.array(), packet.offset, packet.size, packet.timestamp);
                packetQueue.recycle(packet);

            } else {
                Thread.sleep(10);
            }
        }
    }

    @Override
    protected void doWork() {

        Tracert.i("RTMPPublish", "Publish start");
        client = new RTMPClient();
        // A fresh client and an empty queue, so nothing from an earlier session is sent on this
        // connection.
        packetQueue.clear();
        connected = false;
        try {
            Tracert.i("RTMPPublish", "will Connect");
            connectWithRetry();
            Tracert.i("RTMPPublish", "did Connect");

            publisher.onConnected();

            Tracert.i("RTMPPublish", "will sendMetaData");
            sendMetaData();
            Tracert.i("RTMPPublish", "did sendMetaData");

            connected = true;
            // Publishing starts only after sendMetaData has enqueued its packet. Encoders drop
            // their output until then, so metadata is the first packet sent.
            beginPublishing();

            sendPackets();

        } catch (Exception ex) {
            // Any failure, including running out of retries, is reported here. Cleanup still
            // happens in finally.
            publisher.notifyError(ex);
        }finally {
            publishing = false;
            publisher.notifyPublishStopped();


            try {
                if (this.publisher.audioCapture.isStreaming()) {
                    this.publisher.audioCapture.stop();
                }
            } catch (Exception e) {
                Tracert.e(tag, e.getMessage());
                e.printStackTrace();
            }

            try {
                if (this.publisher.cameraCapture.isStreaming()) {
                    this.publisher.cameraCapture.stop();
                }
            } catch (Exception ex1) {
                onError(ex1);
            }

            try {
                this.audioEncoder.stop();
            } catch (Exception ex1) {
                onError(ex1);
            }

            try {
                this.videoEncoder.stop();
            } catch (Exception ex1) {
                onError(ex1);
            }

            try {
                client.release();
            }catch (Exception e){
                onError(e);
            }
            this.packetQueue.clear();

            this.publisher.notifyStreamEnded();    // notify stream end
        }
    }

    @Override
    public void stop() {
        // The flag is cleared before the thread stops, so encoders stop queueing packets right
        // away.
        publishing = false;
        super.stop();
    }

    public boolean isPublishing() {
        return publishing;
    }

    private void sendMetaData() throws IOException {
        MediaPacket packet = this.packetQueue.obtain(MediaPacket.class);

        packet.beginWrite();
        {
            packet.type = 18;

            AmfWriter amfWriter = new AmfWriter(packet.buffer());
            amfWriter.writeString("@setDataFrame");
            amfWriter.writeString("onMetaData");

            // ECMA array marker followed by its element count
            amfWriter.writeMarker((byte) 8);
            amfWriter.writeInt(0);

            amfWriter.writeKey("copyright");
            amfWriter.writeString("acme");

            amfWriter.writeKey("width");
            amfWriter.writeNumber(this.publisher.cameraCapture.videoParam.width);

            amfWriter.writeKey("height");
            amfWriter.writeNumber(this.publisher.cameraCapture.videoParam.height);

            amfWriter.writeKey("framerate");
            amfWriter.writeNumber(this.publisher.cameraCapture.videoParam.framerate);

            amfWriter.writeKey("videocodecid");
            amfWriter.writeString("avc1");

            amfWriter.writeKey("audiocodecid");
            amfWriter.writeString(".mp3");

            amfWriter.writeKey("audiosamplerate");
            amfWriter.writeNumber(this.publisher.audioCapture.audioParam.samplingRate);

            amfWriter.writeKey("audiosamplesize");

            amfWriter.writeNumber(16);

            amfWriter.writeKey("audiochannels");
            amfWriter.writeNumber(this.publisher.audioCapture.audioParam.channelCount);

            // empty key and object end marker close the array
            amfWriter.writeKey("");
            amfWriter.writeMarker((byte) 9);
        }

        packet.timestamp = 0;
        packet.offset = 0;
        // The message size is the buffer's write position after the last AMF write.
        packet.size = packet.buffer().position();

        this.packetQueue.enqueue(packet);//放置元数据
    }

    /**
     * Fills a pooled packet with type, timestamp and length bytes of buffer starting at start,
     * recording offset 0 and size length. Audio and video encoders call it from their own threads.
     */
    public void queuePacket(int type, byte[] buffer, int start, int length, int timestamp) throws IOException {
        MediaPacket packet = this.packetQueue.obtain(MediaPacket.class);
        packet.type = type;
        packet.timestamp = timestamp;
        packet.beginWrite();
        {
            packet.write(buffer, start, length);
        }
        packet.endWrite();

        packet.offset = 0;
        packet.size = length;
        this.packetQueue.enqueue(packet);

    }

    public void setUrl(String uri) {
        this.url = uri;
    }

    public void clearPackets() {
        // The thread is stopped before the queue is emptied.
        stop();
        packetQueue.clear();
    }

}
