/*
 * Public entry point for publishing. The constructor creates the camera and audio captures, the
 * PublishThread that connects them to encoders, a NetworkMonitor and a BackgroundReceiver. Callers
 * set audio and video parameters and a preview surface, then call startPublish to start the
 * publish thread and the enabled captures; stopPublish stops them again. Events raised on worker
 * threads come in through the notify methods and are posted as task objects to a Handler.
 */
package com.braravel.publish;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;

import com.braravel.comm.AudioParam;
import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;

import java.io.IOException;

// 主体类：设置音频参数，视频参数，控制推流
public class RTMPPublisher {


    public static String TAG = RTMPPublisher.class.getSimpleName();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this publisher, so
     * the notify tasks run on that thread.
     */
    Handler handler = new Handler();

    AudioCapture audioCapture;
    CameraCapture cameraCapture;
    PublishThread publishThread;

    Context context;
    NetworkMonitor networkMonitor;
    BackgroundReceiver backgroundReceiver;
    PublisherListener listener;

    boolean publishing = false;

    boolean cameraEnabled = true, micEnabled = true;

    public RTMPPublisher(Context ctx) {
        context = ctx;

        Tracert.init();

        cameraCapture = new CameraCapture(this.context);
        cameraCapture.setOrientation(RTMPOrientation.Portrait);

        audioCapture = new AudioCapture(this.context);

        publishThread = new PublishThread(this);

        networkMonitor = new NetworkMonitor(this, context);
        backgroundReceiver = new BackgroundReceiver(this);

    }

    public void setListener(PublisherListener l) {
        listener = l;
    }


    public void setAudioParam(int sampleRate, int channelCount) {
        AudioParam audioParam = new AudioParam(sampleRate, channelCount);
        audioCapture.setAudioParam(audioParam);
    }

    public void setVideoParam(int width, int height, int fps, int videoBitrate) {
        VideoParam videoParam = new VideoParam();
        videoParam.width = width;
        videoParam.height = height;
        videoParam.framerate = fps;
        videoParam.bitrate = videoBitrate;

        cameraCapture.setVideoParam(videoParam);

    }

    public void setVideoOrientation(RTMPOrientation orientation) {
        cameraCapture.setOrientation(orientation);
    }

    public void setCameraParam(int bitratePercent) {
    }

    public void stopPreview() {
        cameraCapture.setPreviewView(null);
        cameraCapture.updatePreview();
    }

    public void startPreview(SurfaceView surfaceView) {
        cameraCapture.setPreviewView(surfaceView);
        cameraCapture.updatePreview();
    }


    public void startPublish(String rtmpUrl) {
        Tracert.reset();
        // Only one session runs at a time. A second call while publishing is ignored, although
        // Tracert.reset above still runs.
        if(!publishing) {
            publishThread.setUrl(rtmpUrl);

            // The captures start immediately. Their frames are dropped by the encoders until
            // PublishThread finishes connecting and sets publishing.
            publishThread.start();
            if (cameraEnabled) {
                cameraCapture.start();
            }
            if (micEnabled) {
                audioCapture.start();
            }

            publishing = true;
            notifyPublishStarted();
        }
    }

    public void stopPublish() {
        publishing = false;

        if (audioCapture.isStreaming()) {
            audioCapture.stop();
        }

        if (cameraCapture.isStreaming()) {
            cameraCapture.stop();
        }

        publishThread.stop();

    }

    public boolean isStarting() {
        return publishing;
    }

    /**
     * The flag is read by the next startPublish. While the publish thread is running, the capture
     * is also started or stopped right away.
     */
    public void setCameraEnable(boolean enable) {
        cameraEnabled = enable;
        if (publishThread.isRunning()) {
            if (enable) {
                cameraCapture.start();
            } else {
                cameraCapture.stop();
            }
        }
    }

    public void setMicEnable(boolean enable) {
        micEnabled = enable;
        if (publishThread.isRunning()) {
            if (enable) {
                audioCapture.start();
            } else {
                audioCapture.stop();
            }

        }
    }

    public void setCamera(boolean useBackCamera) {
        try {
            // Camera id 0 is the back camera and 1 the front; VideoEncoder mirrors the orientation
            // when the id is 1.
            cameraCapture.openCamera(useBackCamera ? 0 : 1);
        } catch (IOException e) {
            e.printStackTrace();
            Tracert.e(TAG, e.getMessage());
        }

    }

    public void setFlashlightOn(boolean isOn) {
        cameraCapture.setFlashlight(isOn);
    }

    public void switchCamera() {
        cameraCapture.switchCamera();
    }

    protected void notifyPublishStarted() {
        handler.post(new PublishStartedTask(this));
    }

    protected void notifyPublishStopped() {
        handler.post(new PublishStoppedTask(this));
    }

    public void onConnected() {
        handler.post(new ConnectedTask(this));
    }


    protected void notifyStreamEnded() {
        handler.post(new StreamEndedTask(this));

    }

    protected void notifyReconnecting() {
        handler.post(new ReconnectingTask(this));
    }

    protected void notifyError(final Exception ex) {
        // Logged immediately on the calling thread, then posted to the handler.
        Tracert.e(TAG, ex.getMessage());

        handler.post(new ErrorTask(this, ex));
    }

    public void release() {
        // Stops the publish thread and empties its queue before the captures are released.
        publishThread.clearPackets();
        cameraCapture.release();
        audioCapture.release();
    }
}
