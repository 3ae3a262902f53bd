/*
 * Owns an android.hardware.Camera and passes its preview frames to a StreamDelegate. openCamera
 * picks a preview size from the output size and orientation, and updatePreview decides from
 * previewView and streaming whether the preview runs and whether frames are delivered. start and
 * stop flip streaming, re-run updatePreview and start or stop the delegate; release also closes
 * the camera. Two callback buffers cycle between the camera and the delegate.
 */
package com.braravel.publish;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.braravel.comm.RTMPOrientation;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;

import java.io.IOException;
import java.util.List;

/**
 * Captures camera preview frames and hands each to its delegate while streaming. The camera
 * previews while there is a preview view or a stream.
 */
public class CameraCapture implements StreamSource, Camera.PreviewCallback {

    static final String TAG = CameraCapture.class.getSimpleName();

    Context context;
    Camera camera;
    /**
     * 0 is the back camera, 1 the front.
     */
    int cameraId = 0;
    RTMPOrientation orientation = RTMPOrientation.Portrait;
    int previewFormat = ImageFormat.NV21;
    /**
     * The size, frame rate and bitrate (kbit/s) of the encoded video.
     */
    VideoParam videoParam = new VideoParam();
    SurfaceView previewView;
    StreamDelegate delegate;
    boolean streaming = false;

    public CameraCapture(Context context) {
        this.context = context;
        videoParam.width = 480;
        videoParam.height = 640;
        videoParam.framerate = 15;
        videoParam.bitrate = 500;
    }

    /**
     * The preview size in use, at the output frame rate.
     */
    public VideoParam getInputParam() {
        // Needs an open camera; the size is the camera's, not the requested output.
        Camera.Size size = camera.getParameters().getPreviewSize();
        VideoParam param = new VideoParam();
        param.width = size.width;
        param.height = size.height;
        param.framerate = videoParam.framerate;
        param.bitrate = videoParam.bitrate;
        return param;
    }

    public VideoParam getOutputParam() {
        return videoParam;
    }

    public void setVideoParam(VideoParam videoParam) {
        this.videoParam = videoParam;
    }

    public void setOrientation(RTMPOrientation orientation) {
        this.orientation = orientation;
    }

    public void setPreviewView(SurfaceView view) {
        this.previewView = view;
    }

    public void setDelegate(StreamDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Previews on the view while there is one or while streaming, opening the camera if needed;
     * with neither, the preview stops.
     */
    public void updatePreview() {
        try {
            // With no view and no stream the camera stays open but stops previewing and delivering
            // frames.
            if (previewView == null && !streaming) {
                if (camera != null) {
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.stopPreview();
                }
                return;
            }
            if (camera == null) {
                // openCamera ends by calling back here with the camera set, so returning avoids a
                // second start.
                openCamera(cameraId);
                return;
            }
            camera.setPreviewDisplay(previewView == null ? null : previewView.getHolder());
            // The frame callback is attached only while streaming, so a preview with just a view
            // sends no frames.
            camera.setPreviewCallbackWithBuffer(streaming ? this : null);
            camera.startPreview();
        } catch (IOException e) {
            Tracert.handleException(TAG, e);
        }
    }

    /**
     * Opens the camera with that id in place of the one open, with the supported preview size
     * nearest the output size (portrait output is taken from a landscape preview).
     */
    public void openCamera(int id) throws IOException {
        // The old camera is released first; if the new one then fails to open, none is open.
        closeCamera();
        Camera opened;
        try {
            opened = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("cannot open camera " + id, e);
        }
        // Recorded only after a successful open, so a failed switch keeps the old id.
        cameraId = id;

        boolean portrait = orientation == RTMPOrientation.Portrait
                || orientation == RTMPOrientation.PortraitUpsideDown;
        // Portrait output is matched against a landscape preview: the default 480x640 output looks
        // for a 640x480 preview.
        int width = portrait ? videoParam.height : videoParam.width;
        int height = portrait ? videoParam.width : videoParam.height;
        Camera.Parameters params = opened.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // The distance is the sum of the width and height differences; e.g. for 640x480,
            // 720x480 scores 80 and 640x360 scores 120. Ties keep the earlier size.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        params.setPreviewSize(best.width, best.height);
        params.setPreviewFormat(previewFormat);
        opened.setParameters(params);

        // Two frames in flight: each returns to the camera once the delegate has it.
        int frameSize = best.width * best.height * ImageFormat.getBitsPerPixel(previewFormat) / 8;
        // Each buffer holds one frame: NV21 has 12 bits per pixel, so a 640x480 preview needs
        // 640*480*12/8 = 460800 bytes.
        opened.addCallbackBuffer(new byte[frameSize]);
        opened.addCallbackBuffer(new byte[frameSize]);
        // Assigned only after setup, so updatePreview below finds the camera and starts the
        // preview instead of reopening it.
        camera = opened;
        updatePreview();
    }

    public void switchCamera() {
        try {
            // Toggles between ids 0 and 1; a failed open is logged and leaves no camera open.
            openCamera(cameraId == 0 ? 1 : 0);
        } catch (IOException e) {
            Tracert.handleException(TAG, e);
        }
    }

    /**
     * Sets the torch on or off where the camera supports it.
     */
    public void setFlashlight(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // getSupportedFlashModes returns null where flash modes can't be set; then nothing
        // changes.
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (streaming && delegate != null) {
            // The whole buffer is handed over, which is one frame since the buffers were sized to
            // the preview.
            delegate.onFrame(this, data, 0, data.length);
        }
        // The buffer goes back to the camera right after onFrame returns, so a delegate that keeps
        // the data must copy it.
        camera.addCallbackBuffer(data);
    }

    public void start() {
        if (streaming) {
            return;
        }
        // Set before updatePreview, which reads it to attach the frame callback.
        streaming = true;
        updatePreview();
        if (delegate != null) {
            delegate.start();
        }
    }

    public void stop() {
        if (!streaming) {
            return;
        }
        // Cleared first, so frames arriving during delegate.stop are no longer passed on.
        streaming = false;
        if (delegate != null) {
            delegate.stop();
        }
        // Runs after the delegate has stopped: the callback is removed, and the preview stops
        // unless a view remains.
        updatePreview();
    }

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    public void release() {
        stop();
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
