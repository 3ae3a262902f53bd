/*
 * Plays an RTMP stream carrying FLV. startPlay sets playing and starts a thread that runs
 * playSession, which connects with retries and then runs playLoop. playLoop finds the FLV
 * signature, reads the header and then reads tags in a loop: audio tags go to the AudioRenderer,
 * video tags to the VideoRenderer, and script tags update the video dimensions. Events reach the
 * listener through a Handler created on the thread that constructed the player. stopPlay clears
 * playing and closes the client; both the read loop and the renderers check isPlaying.
 */
package com.braravel.play;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.braravel.RTMPClient;
import com.braravel.comm.AacHeaderUtils;
import com.braravel.comm.FlvFile;
import com.braravel.comm.RtmpException;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.Tag;
import com.braravel.comm.TagHeader;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.StreamInput;

import java.io.IOException;
import java.util.HashMap;

public class RTMPPlayer {

	final String TAG = RTMPPlayer.class.getSimpleName();

	RTMPClient client;
	Context context;
	Thread playThread;

	String url;
	PlayerListener listener;
	VideoRenderer videoRenderer;
	AudioRenderer audioRenderer;
	Handler handler = new Handler();
	SurfaceHolder surface;
	boolean keepScreenOn = true;
	/**
	 * This is in milliseconds with a floor of 2000. Renderers size their queues from it when they
	 * start and read it on every pass of their loops.
	 */
	int bufferTime = 2000;
	/**
	 * This is volatile because startPlay and stopPlay write it on the caller's thread, while the
	 * play and render threads read it.
	 */
	volatile boolean playing = false;
	/**
	 * With 3 retries, a session makes up to four connection attempts.
	 */
	final int MAX_RETRIES = 3;
	final int MAX_BUFFER_MS = 180000;
	PlayStats stats = new PlayStats();
	
	public RTMPPlayer(Context context) {
		this.context = context;

		Tracert.init();

		videoRenderer = new VideoRenderer(this);
		audioRenderer = new AudioRenderer(this);
	}

	public void setSurface(SurfaceHolder surface) {
		this.surface = surface;
	}

	public SurfaceHolder getSurface() {
		return this.surface;
	}

	public void setVolume(float volume) {
		audioRenderer.setVolume(volume);
	}
	
	public void setBufferTime(int time){
		if(time < 2000)
			time = 2000;
		this.bufferTime = time;
	}

	private Tag readTag(StreamInput input) throws IOException {
		Tag tag = null;
		// Each tag is preceded by a 4-byte previous-tag size. After that come 1 byte of type, 3 of
		// data size, 3 of timestamp, 1 of extended timestamp and 3 of stream id, 15 bytes in all
		// before the body.
		int prevSize = input.readInt32();
		// If nothing is left after the size field, an IOException is thrown, and playLoop turns it
		// into the end of the session.
		if (input.available == 0) {
			throw new IOException("没有可读数据");
		}
		byte type = input.readByte();

		// Unknown types still get a plain Tag, so their body is read and the stream stays aligned
		// on tag boundaries.
		switch (type) {
		case 8:
			tag = new AacHeaderUtils();
			break;
		case 9:
			tag = new VideoTag();
			break;
		case 18:
			tag = new ScriptTag();
			break;
		default:
			tag = new Tag();
			break;
		}

		tag.previousTagSize = prevSize;
		tag.tagType = type;

		// read tag data
		tag.dataSize = input.readInt24();
		if (tag.dataSize < 0) {
			throw new IOException("invalid tag size: " + tag.dataSize);
		}
		// The extended timestamp byte is stored separately and is not merged into timestamp.
		tag.timestamp = input.readInt24();
		tag.timestampExtended = input.readByte();
		tag.streamId = input.readInt24();

		// The body is read into the tag's own buffer at the tag's offset, and then parse
		// interprets it by type.
		tag.allocate(tag.dataSize);
		input.read(tag.bytes(), tag.offset(), tag.dataSize);

		tag.parse();

		Tracert.i(TAG, String.format("recv tag type:%d,size:%d, timestamp:%d",
				tag.tagType, tag.dataSize, tag.timestamp));
		return tag;
	}	

	private void playLoop() throws IOException {
		stats.onStreamStart();
		client.handle();

		StreamInput input = new StreamInput(client);
		postPlaying();
		// skip input until the FLV signature
		while (isPlaying()) {
			// Each pass reads up to three bytes and stops at the first mismatch, so bytes are
			// consumed until three reads in one pass match FlvFile.SIGNATURE.
			if (input.readByte() == FlvFile.SIGNATURE[0] && input.readByte() == FlvFile.SIGNATURE[1]
					&& input.readByte() == FlvFile.SIGNATURE[2]) {
				break;
			}

		}

		FlvFile streamInfo = new FlvFile();
		// If a stop came during the scan, the method returns here, and playSession's finally stops
		// the renderers.
		if (!isPlaying())
			return;

		streamInfo.header = new TagHeader();
		streamInfo.header.version = input.readByte();
		streamInfo.header.flags = input.readByte();
		streamInfo.header.flagBit5 = (streamInfo.header.flags & 0x20) != 0;
		streamInfo.header.flagBit7 = (streamInfo.header.flags & 0x80) != 0;
		streamInfo.header.headerSize = input.readInt32();

		audioRenderer.streamInfo = streamInfo;
		videoRenderer.streamInfo = streamInfo;
		// A metadata first tag is applied before the renderers start, so the video dimensions are
		// known early. Otherwise the renderers start and the tag is fed: audio to the
		// AudioRenderer and any other type to the VideoRenderer.
		Tag firstTag = readTag(input);
		if (firstTag.tagType == 18) {
			onMetaData((ScriptTag) firstTag);
			videoRenderer.start();
			audioRenderer.start();
		} else {
			videoRenderer.start();
			audioRenderer.start();
			// enqueue first frame packet
			if (firstTag.tagType == 8)
				audioRenderer.feed(streamInfo, firstTag);
			else
				videoRenderer.feed(streamInfo, firstTag);
		}

		try {
			
			while (isPlaying()) {
				try {
					Tag tag = readTag(input);

					switch (tag.tagType) {
					case 8:
						audioRenderer.feed(streamInfo, tag);
						break;
					case 9:
						videoRenderer.feed(streamInfo, tag);
						break;
					case 18:
						onMetaData( (ScriptTag)tag );
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (client.connected() == false) {
						throw new IOException("连线已经断开");
					} else
						throw e;
				} catch (Exception e) {
					e.printStackTrace();
					this.postError(e);
				}
			}
		} finally {
			// The renderers are stopped here and again in playSession's finally.
			audioRenderer.stop();
			videoRenderer.stop();
		}
	}

	protected void onMetaData(ScriptTag tag) {
		HashMap<String, Object> data = tag.getProperties();
		if (data == null)
			return;
		boolean changed = false;
		// A value that is not a Double throws ClassCastException. In the tag loop this is posted
		// as an error and reading goes on; for the first tag it ends the session.
		Double height = (Double) data.get("height");
		if (height != null && height > 0 && videoRenderer.height != height) {
			videoRenderer.height = height.intValue();
			changed = true;
		}

		Double width = (Double) data.get("width");
		if (width != null && width > 0 && videoRenderer.width != width) {
			videoRenderer.width = width.intValue();
			changed = true;
		}

	}

	private void postStarting() {
		handler.post(new StartingTask(this));
	}

	private void postConnecting() {
		handler.post(new ConnectingTask(this));
	}

	private void postConnected() {
		handler.post(new ConnectedTask(this));
	}

	protected void postVideoStart(VideoParam params) {
		handler.post(new VideoStartTask(this, params));
	}

	private void postPlaying() {
		handler.post(new PlayingTask(this));
	}

	private void postStopped() {
		handler.post(new StoppedTask(this));
	}

	private void postError(Exception error) {
		handler.post(new ErrorTask(this, error));
	}

	/**
	 * The loop exits quietly if playing is cleared. Each failure releases the client and backs off
	 * 2, 4 and then 8 seconds; the fourth failure is rethrown.
	 */
	private void connectWithRetry() throws RtmpException, IOException,
			InterruptedException {
		int retries = 0;
		while (this.isPlaying()) {
			try {
				client.prepare();
				client.setupURL(url);
				client.setLinkFlag(2);
				client.setLinkTimeoutS(30);
				client.SetBufferMS(MAX_BUFFER_MS);
				client.connect();
				client.connectStream();
				break;

			} catch (Exception e) {
				e.printStackTrace();
				client.release();
				retries++;
				if (retries > MAX_RETRIES) {
					throw e;
				} else {
					// exponential back-off before the next attempt
					Thread.sleep((int) Math.pow(2, retries) * 1000);
				}
			}
		}
	}

	/**
	 * playSession's finally has already posted the stopped event, so the listener sees onStopped
	 * before onError.
	 */
	final void runSafely() {
		try {
			playSession();
		} catch (Exception error) {
		
			Tracert.handleException("palyer error", error);
			this.postError(error);
		}
	}

	private void playSession() throws RtmpException, IOException,
			InterruptedException {
		// Each session gets a new client. The client is set back to null in finally, so stopPlay
		// only closes a live one.
		client = new RTMPClient();

		try {
			stats.onSessionStart();
			postConnecting();
			connectWithRetry();
			postConnected();
			playLoop();
		} finally {
			audioRenderer.stop();
			videoRenderer.stop();
			client.release();
			client = null;
			postStopped();
		}
	}

	public boolean isPlaying() {
		// Thread.interrupted clears the interrupt flag of the calling thread, so an interrupt
		// reads as not playing only once.
		return this.playing && !Thread.interrupted();
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets playing before the play thread starts, so a stopPlay right after this stops the session.
	 */
	public void startPlay(String url) {
		this.url = url;
		playing = true;
		// posted first, so that onStarting comes before the play thread's onConnecting
		postStarting();
		playThread = new Thread(new PlaybackTask(this));
		playThread.start();
	}

	void setKeepScreenOn(boolean screenOn) {
		if (surface != null) {
			// The screen stays on only when both the player setting and the request allow it.
			// Without a surface this does nothing.
			surface.setKeepScreenOn(keepScreenOn && screenOn);
		}
	}

	public void stopPlay() {
		// Closing the client ends the read loop. The join waits at most 3000 ms and then returns
		// even if the thread is still running.
		if (playing) {
			playing = false;
			try {
				if (this.client != null)
					this.client.close();
				if (playThread != null)
					playThread.join(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		// This takes effect at the next starting or stopped event, which is when setKeepScreenOn
		// is called.
		this.keepScreenOn = screenOn;
	}

}
