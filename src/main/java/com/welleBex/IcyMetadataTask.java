package com.welleBex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the listener figures of a live stream from its server's status page, 7.html at the
 * stream's scheme, host and port. The page holds one comma list: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title (which may itself hold commas).
 * A page that cannot be read or parsed gives LoadResult.empty().
 */
public class IcyMetadataTask extends MetadataTask<String, LoadResult> {
	private static final int TIMEOUT_MILLIS = 10000;
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final IcyMetadataTaskListener listener;

	/**
	 * Told the figures of a stream, or an error with the page text and a code.
	 */
	public interface PlaylistCallback {
		void onError(String html, int errorCode);

		void onPlaylistItemInfo(LoadResult result);
	}

	public IcyMetadataTask(IcyMetadataTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		try {
			// For example, http://host:8000/stream gives http://host:8000/7.html
			URL streamUrl = new URL(streamUrls[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			// The server gives its status page only to a browser-like User-Agent
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return LoadResult.empty();
			}

			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
			} finally {
				reader.close();
			}
			return parse(page.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return LoadResult.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Parses the text inside <body>...</body>, or the whole page when it has no body tags.
	 */
	private static LoadResult parse(String page) {
		Matcher body = BODY.matcher(page);
		String text = body.find() ? body.group(1) : page;

		// At most 7 fields, so the commas of the song title stay in the last one
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return LoadResult.empty();
		}
		try {
			LoadResult result = new LoadResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6].trim();
			return result;
		} catch (NumberFormatException e) {
			return LoadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		listener.onTaskCompleted(result);
	}
}
