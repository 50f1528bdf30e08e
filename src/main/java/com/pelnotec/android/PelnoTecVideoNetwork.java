/*
 * Downloads a video from a network URL into a temporary file off the UI thread, then passes a path
 * to the callback on the UI thread. A local path is passed back unchanged, a completed download
 * gives the temp file's path, and an IO failure gives null.
 */
package com.pelnotec.android;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PelnoTecVideoNetwork extends AsyncTask<String, String, String> {
	PelnoTecVideoCallback mCallback;

	public PelnoTecVideoNetwork(PelnoTecVideoCallback callback) {
		super();
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		InputStream stream = null;
		FileOutputStream out = null;
		try {
			// Local paths are played directly
			if (!URLUtil.isNetworkUrl(sUrl[0]))
				return sUrl[0];

			URL url = new URL(sUrl[0]);
			URLConnection connection = url.openConnection();
			connection.connect();

			// download the file
			stream = connection.getInputStream();

			if (stream == null) {
				throw new RuntimeException("stream is null");
			}

			// The second argument is the temp file name prefix, and "dat" is appended with no dot.
			File temp = File.createTempFile(sUrl[1], "dat");
			temp.deleteOnExit();

			String tempPath = temp.getAbsolutePath();
			out = new FileOutputStream(temp);

			byte buf[] = new byte[128];
			// Copies in chunks of up to 128 bytes until read reports end of stream.
			do {
				int numread = stream.read(buf);
				if (numread <= 0)
					break;

				out.write(buf, 0, numread);

			} while (true);

			return tempPath;
		} catch (IOException e) {
			Log.e("PelnoTecVideoNetwork", "download failed: " + e.getMessage(), e);
		} finally {
			try {
				if (stream != null)
					stream.close();
				if (out != null)
					out.close();
			} catch (IOException ex) {
				Log.e("PelnoTecVideoNetwork", "error: " + ex.getMessage(), ex);
			}
		}

		// Reached only after an IOException, so the callback gets null.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		mCallback.callback(result);
	}

}
