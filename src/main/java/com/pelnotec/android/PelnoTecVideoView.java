package com.pelnotec.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import java.util.UUID;

/**
 * Displays a video file. PelnoTecVideoView class can load videos from remote URLs
 * or local paths.
 * 
 * Note that calling any of the setVideoURI() methods will cause video playback
 * to stop, even if Android is in the middle of playing video using the view. If
 * you're changing the video to be played by an existing view.
 * 
 * The playback control can be enabled for this view. Simply set an
 * {@link android.widget.MediaController} with the
 * {@link #setMediaController(android.widget.MediaController)} method. Note that
 * the VideoView needs the focus to react to input, so you have to request it
 * with the {@link #requestFocus()} method.
 */
public class PelnoTecVideoView extends VideoView {

	private static final String TAG = "PelnoTecVideoView";

	private String current;

	public PelnoTecVideoView(Context context) {
		this(context, null);
	}

	public PelnoTecVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PelnoTecVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private String mVideoUrl = null;

	/**
	 * Set the {@link PelnoTecFile} to be used to load the video to display.
	 * 
	 * @param file
	 *            the file to display.
	 */
	public void setVideoUrl(final PelnoTecFile file) {
		// file must not be null.
		mVideoUrl = file.getUrl();
	}

	/**
	 * Set the video url to be used to load the video to display.
	 * 
	 * @param url
	 *            the url or local path of the video to display.
	 */
	public void setVideoUrl(final String url) {
		mVideoUrl = url;
	}

	/**
	 * Starts playback of the video, loading it first if the url has changed.
	 */
	@Override
	public void start() {
		playVideo();
	}

	/**
	 * A random id per view, passed to the download task as the temp-file prefix.
	 */
	private String tempId = String.valueOf(UUID.randomUUID().getMostSignificantBits());

	/**
	 * Invoked from the download task's onPostExecute, so setVideoPath runs on the UI thread.
	 */
	private PelnoTecVideoCallback mCallback = new PelnoTecVideoCallback() {

		@Override
		public void callback(String path) {
			// null when the download failed, which the task has logged
			if (path != null)
				PelnoTecVideoView.this.setVideoPath(path);
		}
	};

	/**
	 * Only a placeholder; playVideo replaces it with a fresh task for each new url.
	 */
	private PelnoTecVideoNetwork mNetwork = new PelnoTecVideoNetwork(mCallback);

	private void playVideo() {
		try {
			String path = mVideoUrl;
			// A null or empty url logs and returns without touching playback.
			if (path == null || path.length() == 0) {
				Log.e(TAG, "Url path is empty");
				return;
			}
			if (!path.equals(current)) {
				current = path;
				// An AsyncTask can only run once, so each new url needs a new task. A download of the
				// previous url still running is cancelled, so its path never reaches the view.
				mNetwork.cancel(true);
				mNetwork = new PelnoTecVideoNetwork(mCallback);
				mNetwork.execute(path, tempId, null);
				// Playback is requested at once; the downloaded path reaches the view later,
				// through mCallback.
				super.start();
				requestFocus();
			}
			else {
				// The same url as last time resumes without downloading again.
				super.start();
				requestFocus();
			}
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
			// Any failure here stops playback.
			stopPlayback();
		}
	}

}
