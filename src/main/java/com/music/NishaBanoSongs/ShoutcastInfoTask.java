package com.music.NishaBanoSongs;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page "7.html" at the root of the
 * stream's server: the stream http://host:8000/live has its page at http://host:8000/7.html.
 * The page is one line, possibly wrapped in &lt;html&gt;&lt;body&gt;…&lt;/body&gt;&lt;/html&gt;:
 * <pre>currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</pre>
 * for example "12,1,40,100,9,128,Artist - Song". The status is 1 while a source feeds the
 * stream and 0 while it is down. The song title is the rest of the line, so it may hold commas;
 * HTML entities in it are decoded. The task runs a MetadataTask's request, which hears how it
 * went.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
	/**
	 * For connecting and for each read.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * A longer answer is not a status page (a server may send its stream instead).
	 */
	private static final int MAX_PAGE_LENGTH = 4096;

	private final MetadataTask request;

	ShoutcastInfoTask(MetadataTask request) {
		super(request);
		this.request = request;
	}

	/**
	 * Fetches and parses the status page of the stream. When the page fails the result is null
	 * and the request holds the cause.
	 */
	@Override
	protected DownloadResult doInBackground(String... urls) {
		String streamUrl = urls[0];
		request.streamUrl = streamUrl;

		URL pageUrl;
		try {
			pageUrl = new URL(new URL(streamUrl), "/7.html");
		} catch (MalformedURLException e) {
			pageUrl = null;
		}
		if (pageUrl == null || !pageUrl.getProtocol().startsWith("http")) {
			request.cause = MetadataTask.NO_PAGE;
			return null;
		}

		String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast v1 server sends the page only to browsers, and its stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				request.cause = MetadataTask.NO_PAGE;
				return null;
			}
			page = readPage(connection.getInputStream());
		} catch (IOException e) {
			request.cause = MetadataTask.NOT_REACHED;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		DownloadResult result = page != null ? parse(page) : null;
		if (result == null) {
			request.cause = MetadataTask.BAD_PAGE;
		}
		return result;
	}

	/**
	 * The page as text (UTF-8), or null when it is too long to be a status page.
	 */
	private static String readPage(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
				if (page.length() > MAX_PAGE_LENGTH) {
					return null;
				}
			}
			return page.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * The status in the page, or null when it is not a status line.
	 */
	private static DownloadResult parse(String page) {
		// fromHtml drops the tags around the line and decodes entities such as &amp;.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}

		DownloadResult result = new DownloadResult(fields[6].trim());
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}
}
