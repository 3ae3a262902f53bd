/*
 * Shared worker for the publish encoders. A StreamSource delivers raw frames through onFrame,
 * which copies each one into a pooled packet stamped with the publish clock and offers it to
 * packetQueue, where the subclass's doWork loop can poll it. The encoder counts as running only
 * while both the worker thread and its source are active. Errors are logged and passed to the
 * publisher's notifyError.
 */
package com.braravel.publish;

import com.braravel.comm.Tracert;
import com.braravel.comm.WorkerThread;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.PacketQueue;

public class EncoderBase extends WorkerThread implements StreamDelegate {

    protected StreamSource source;
    protected PacketQueue packetQueue;
    protected PublishThread publishThread;

    /**
     * These size the pool built in start, so a subclass must set them before start runs.
     */
    public int bufferCount = 16;
    public int bufferSize = 1024 * 8;

    public EncoderBase(StreamSource capture, PublishThread publish) {
        this.source = capture;
        this.publishThread = publish;
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() && this.source.isStreaming();
    }

    @Override
    public void start() {
        // The queue comes first: the work loop polls it as soon as the thread runs.
        this.packetQueue = new PacketQueue(this.bufferCount, this.bufferSize);
        super.start();
    }

    @Override
    public void stop() {
        // The thread is stopped before the queue is cleared.
        super.stop();

        if (this.packetQueue != null) {
            this.packetQueue.clear();
        }
    }

    @Override
    public void onFrame(StreamSource source, byte[] data, int offset, int length) {
        // Frames arriving before start, after stop, or while the publish thread is not yet
        // publishing are dropped without being queued.
        if (!this.isRunning()) {
            return; //i'm not running
        }

        if (!this.publishThread.isPublishing()) {
            return; // not publishing, drop the frame
        }

        try {

            MediaPacket packet = this.packetQueue.obtain(MediaPacket.class);
            packet.beginWrite();
            packet.write(data, offset, length);
            packet.endWrite();

            // The timestamp is the publish clock's elapsed time when the frame arrives in this
            // method.
            packet.timestamp = this.publishThread.getTimestamp();
            packet.offset = 0;
            packet.size = length;

            this.packetQueue.offer(packet);

        } catch (Exception ex) {
            Tracert.handleException("onFrame error", ex);
        }
    }

    @Override
    protected void onError(Exception e) {
        Tracert.handleException("Stream error", e);
        this.publishThread.publisher.notifyError(e);
    }

}
