/*
 * Shared helpers for media sources: building and sending OkHttp GET and POST requests through the
 * application's client, retrying while a chosen status code comes back, mapping file names and
 * MIME types to integer format codes, and turning failed responses into exceptions. Every execute
 * method goes through buildRequest, so the thread-id tag and the default User-Agent apply to each
 * request. formatOfFileName and formatOfMimeType read two lookup tables that are filled from the
 * FORMAT_* constants when the class initializes. The static Gson instance is also used by the API
 * classes that parse JSON replies.
 */
package com.alsarix.MediaBrowser.core;

import android.net.Uri;
import android.os.Build;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.parceler.HeaderList;

public class MediaSourceBase
{

	/**
	 * The lookups return only the type field. minSdk is checked against Build.VERSION.SDK_INT, so
	 * 0 allows every device and FORMAT_HEIF is reported only when SDK_INT is at least 28.
	 * FORMAT_HEIF shares type 64 with FORMAT_ANIMATED_IMAGE, and the lookups tell them apart by
	 * object identity, so these constants must stay single shared instances.
	 */
	public final static FormatInfo FORMAT_IMAGE = new FormatInfo(1, 0);
	public final static FormatInfo FORMAT_ANIMATED_IMAGE = new FormatInfo(64, 0);
	public final static FormatInfo FORMAT_TIFF = new FormatInfo(128, 0);
	public final static FormatInfo FORMAT_HEIF = new FormatInfo(64, 28);
	public final static FormatInfo FORMAT_VIDEO = new FormatInfo(2, 0);
	public final static FormatInfo FORMAT_MPEG_VIDEO = new FormatInfo(32, 0);
	public final static FormatInfo FORMAT_AUDIO = new FormatInfo(4, 0);
	public final static FormatInfo FORMAT_PLAYLIST = new FormatInfo(10, 0);

	/**
	 * These tables must be built after the FORMAT_* fields above, because static fields initialize
	 * in textual order; moving them higher would fill the maps with null values.
	 */
	public final static ExtensionFormats EXTENSION_FORMATS = new ExtensionFormats();
	public final static MimeFormats MIME_FORMATS = new MimeFormats();
	/**
	 * A single Gson instance serves all parsing; Gson is safe to share between threads.
	 */
	public final static Gson gson = new Gson();


	public	static Request.Builder buildRequest(String url, HeaderList headers)
	{
		boolean		hasUserAgent = false;
		Long threadId = Thread.currentThread().getId();	// request tag: id of the calling thread

		Request.Builder		builder = new Request.Builder();
		builder.url(url);
		builder.tag(threadId);

		if(headers != null)
		{
			// The search and the copy are made under the headers lock. AmazonCloudDriveAPI.setAccessToken
			// clears and refills the same object under this lock.
			synchronized (headers)
			{
				Iterator<HeaderList.Header> itr = headers.iterator();
				// The search ignores case, so a caller header named "user-agent" also suppresses
				// the default below.
				while(itr.hasNext())
					if(itr.next().name.equalsIgnoreCase("User-Agent"))
					{
						hasUserAgent = true;
						break;
					}

				// Each caller header is copied with addHeader, which appends, so duplicate names
				// are all kept.
				Iterator<HeaderList.Header> itr0 = headers.iterator();
				while(itr0.hasNext())
				{
					HeaderList.Header item = itr0.next();
					builder.addHeader(item.name, item.value);
				}
			}
		}
		
		// Added only when the caller supplied none, so a caller value always wins; a null headers
		// list yields just this header.
		if(!hasUserAgent)
			builder.addHeader("User-Agent", MediaBrowserApp.USER_AGENT);
			
		return builder;
	}


	public static Response executeGet(String url, HeaderList headers) throws IOException
	{

		Request.Builder builder = buildRequest(url, headers);
		builder.get();
		Request request = builder.build();		
		// execute() blocks the calling thread. The caller owns the returned Response and must
		// close it, as AmazonCloudDriveAPI does with try-with-resources.
		return MediaBrowserApp.httpClient.newCall(request).execute();
	}
	
	
	/**
	 * Repeats the GET while the response's code equals status, at most MAX_RETRY more times, so 5
	 * requests in all. Base waits are 1 s, 2 s, 4 s and 8 s (15 s in total), plus
	 * MediaBrowserApp.randomInt(0, 1000) each time. A null response or an interrupt stops early and
	 * returns the last response.
	 */
	public static Response executeGetWithRetry(String url, HeaderList headers, int status) throws IOException
	{
		final int MAX_RETRY = 4;
		Response	result = null;
		int count = 0;
		
		result = executeGet(url, headers);
		
		// Re-checked after each attempt. With status 503 and replies 503, 503, 200, there are two
		// waits of about 1–2 s and 2–3 s, and the 200 is returned.
		while(result != null && result.code() == status && count < MAX_RETRY)
		{
			int delay = (1 << count) * 1000;
			++count;
			try
			{
				Thread.sleep(delay + MediaBrowserApp.randomInt(0, 1000));
			}
			catch(InterruptedException e)
			{
				return result;
			}
			
			result = executeGet(url, headers);
		}
		
		return result;
	}


	public static Response executePost(String url, RequestBody body, HeaderList headers) throws IOException
	{

		Request.Builder builder = buildRequest(url, headers);

		builder.post(body);
		
		Request request = builder.build();
		return MediaBrowserApp.httpClient.newCall(request).execute();
	}


	/**
	 * Same schedule as executeGetWithRetry: up to 5 POSTs, base waits of 1, 2, 4 and 8 s plus
	 * random jitter, stopping early on a null response or an interrupt. The same body object is
	 * passed to every attempt.
	 */
	public static Response executePostWithRetry(String url, RequestBody body, HeaderList headers, int status) throws IOException
	{
		final int MAX_RETRY = 4;
		Response	result = null;
		int count = 0;
		
		result = executePost(url, body, headers);
		
		while(result != null && result.code() == status && count < MAX_RETRY)
		{
			int delay = (1 << count) * 1000;
			++count;
			try
			{
				Thread.sleep(delay + MediaBrowserApp.randomInt(0, 1000));
			}
			catch(InterruptedException e)
			{
				return result;
			}
			
			result = executePost(url, body, headers);
		}
		
		return result;
	}


    /**
     * Returns 0 for null, no dot, an unknown extension, a format needing a newer SDK, or HEIF
     * while MediaBrowserApp.heifDisabled is set. The extension runs from the last dot and is lower-cased, so
     * "a.b.JPG" gives ".jpg" and type 1.
     */
    public static int formatOfFileName(String fileName)
    {
		int	result = 0;

		// do/while(false) gives one exit point: each break leaves result at 0.
		do
		{
			if(fileName == null)
				break;
			int		index = fileName.lastIndexOf(".");
			if(index == -1)
				break;

			// substring(index) keeps the dot, matching the table keys; "movie.tar.gz" gives ".gz",
			// which is not listed, so the result is 0.
			String extension = fileName.substring(index).toLowerCase();
			FormatInfo info = EXTENSION_FORMATS.getOrDefault(extension, null);

			if(info == null || Build.VERSION.SDK_INT < info.minSdk)
				break;

			if(info == FORMAT_HEIF && MediaBrowserApp.heifDisabled)
				break;

			result = info.type;
		}
		while(false);

		return result;
    }


    /**
     * Looks up the whole lower-cased string exactly. "IMAGE/HEIC" becomes "image/heic" and maps to
     * FORMAT_HEIF, but a value with parameters such as "video/mp4; codecs=x" matches no key and
     * gives 0. The minSdk and HEIF rules are the same as in formatOfFileName.
     */
    public static int formatOfMimeType(String mimeType)
    {
		int result = 0;

		do
		{
			if(mimeType == null)
				break;

			FormatInfo info = MIME_FORMATS.getOrDefault(mimeType.toLowerCase(), null);
			if(info == null || Build.VERSION.SDK_INT < info.minSdk)
				break;

			if(info == FORMAT_HEIF && MediaBrowserApp.heifDisabled)
				break;

			result = info.type;
		}
		while(false);

		return result;
    }


    /**
     * Strips at most one trailing and one leading slash: "/a/b/" gives "a/b", "/" gives "", and
     * "//x" gives "/x". A null path gives "", but uri itself must not be null.
     */
    public	static String pathOf(Uri uri)
    {
		String result;

		result = uri.getPath();
		if(result == null)
			result = "";
		else
		{
			if(result.endsWith("/"))
				result = result.substring(0, result.length() - 1);

			if(result.startsWith("/"))
				result = result.substring(1);
		}

		return result;
    }


	public static String mimeTypeOfFileName(String name)
	{
		String result = "video/*";

		if(name != null)
		{
			int index = name.lastIndexOf(".");
			if(index != -1)
			{
				String extension = name.substring(index).toLowerCase();

				switch(extension)
				{
					case ".mp4":
					case ".m4v":
						result = "video/mp4";
						break;

					case ".3gp":
						result = "video/3gpp";
						break;

					case ".mov":
						result = "video/quicktime";
						break;

					case ".avi":
						result = "video/x-msvideo";
						break;

					case ".wmv":
						result = "video/x-ms-wmv";
						break;

					case ".mkv":
						result = "video/x-matroska";
						break;

					case ".ogv":
						result = "video/ogg";
						break;

					case ".webm":
						result = "video/webm";
						break;

					case ".m3u8":
						result = "application/x-mpegURL";
						break;

					case ".mpg":
						result = "video/mpeg";
						break;
				}
			}
		}

		return result;
	}


	public static boolean isHiddenName(String folderName)
	{
		// An empty name counts as hidden; a null name throws NullPointerException.
		char	first = folderName.isEmpty()? '.': folderName.charAt(0);

		return (first == '.' || first == '@');
	}

	public static boolean isJpegFileName(String name)
	{
		// The suffix test ignores case: "IMG.JPEG" gives true and null gives false.
		String first = (name == null)? null: name.toLowerCase();
		return (first != null) && (first.endsWith(".jpg") || first.endsWith(".jpeg"));
	}


	/**
	 * Throws HttpException for a null response. When isSuccessful() is false, the body text goes into the
	 * message. 401 and 403 throw InvalidTokenException, a subclass of HttpException, so a catch of
	 * HttpException also takes them.
	 */
	public static void checkResponse(Response response) throws IOException
	{
		if(response == null)
			throw new HttpException("Error: NULL response");

		if(!response.isSuccessful())
		{
			String bodyString = null;
			ResponseBody body = response.body();
			// string() reads and consumes the whole body so that it can go into the exception
			// message.
			if(body != null)
				bodyString = body.string();

			String message = String.format(Locale.ENGLISH, "Request failed. Response code:%d,  body={%s}", response.code(), bodyString);
			if(response.code() == 401 || response.code() == 403)
				throw new InvalidTokenException(response.code(), message);
			else
				throw new HttpException(message);
		}
	}



	/**
	 * An immutable pair of a format code and the lowest SDK_INT allowed to report it.
	 */
	public static final class FormatInfo
	{
		public final int type;
		public final int minSdk;

		public FormatInfo(int cType, int cMinSdk)
		{
			type = cType;
			minSdk = cMinSdk;
		}
	}


	/**
	 * The instance initializer fills the map at construction. Keys keep the leading dot and are
	 * lower case, to match formatOfFileName's lookup. Playlist entries exist only in MimeFormats,
	 * so a file name alone never yields FORMAT_PLAYLIST.
	 */
	public static class ExtensionFormats extends ArrayMap<String, FormatInfo>
	{
		{ 	// jpeg
			FormatInfo formatImage = FORMAT_IMAGE;
			put(".jpg", formatImage);
			put(".jpeg", formatImage);

			put(".png", formatImage);
			put(".bmp", formatImage);

			// TIFF
			put(".tif", FORMAT_TIFF);
			put(".tiff", FORMAT_TIFF);

			// animated image
			put(".gif", FORMAT_ANIMATED_IMAGE);
			put(".webp", FORMAT_ANIMATED_IMAGE);

			// HEIF
			put(".heif", FORMAT_HEIF);
			put(".heic", FORMAT_HEIF);

			// video
			FormatInfo formatVideo = FORMAT_VIDEO;
			put(".mp4", formatVideo);
			put(".m4p", formatVideo);
			put(".m4v", formatVideo);
			put(".m2v", formatVideo);
			put(".3gp", formatVideo);
			put(".3g2", formatVideo);
			put(".mov", formatVideo);
			put(".qt", formatVideo);
			put(".webm", formatVideo);

			put(".mkv", formatVideo);
			put(".divx", formatVideo);

			put(".ts", formatVideo);

			// audio
			put(".mp3", FORMAT_AUDIO);


			// extra format
			FormatInfo formatMpegVideo = FORMAT_MPEG_VIDEO;
			put(".mpg", formatMpegVideo);
			put(".mp2", formatMpegVideo);
			put(".mpeg", formatMpegVideo);
			put(".mpe", formatMpegVideo);
			put(".mpv", formatMpegVideo);

			put(".wmv", formatMpegVideo);
			put(".avi", formatMpegVideo);

			put(".flv", formatMpegVideo);
			put(".f4v", formatMpegVideo);

			put(".f4p", formatMpegVideo);
			put(".f4a", formatMpegVideo);
			put(".f4b", formatMpegVideo);

			put(".vob", formatMpegVideo);
			put(".mts", formatMpegVideo);
			put(".m2ts", formatMpegVideo);
		}
	}


	/**
	 * Keys must be lower case, since formatOfMimeType lower-cases its input before the lookup; a
	 * mixed-case key here could never match.
	 */
	public static class MimeFormats extends ArrayMap<String, FormatInfo>
	{
		{	// jpeg
			FormatInfo formatImage = FORMAT_IMAGE;
			put("image/jpeg", formatImage);

			put("image/png", formatImage);
			put("image/bmp", formatImage);

			// animated image
			FormatInfo formatAnimated = FORMAT_ANIMATED_IMAGE;
			put("image/gif", formatAnimated);
			put("image/webp", formatAnimated);

			// HEIF
			FormatInfo formatHeif = FORMAT_HEIF;
			put("image/heif", formatHeif);
			put("image/heic", formatHeif);

			// TIFF
			put("image/tiff", FORMAT_TIFF);

			// audio
			FormatInfo formatAudio = FORMAT_AUDIO;
			put("audio/mpeg", formatAudio);
			put("audio/mp3", formatAudio);

			// video
			FormatInfo formatVideo = FORMAT_VIDEO;
			put("video/mp4", formatVideo);
			put("video/mpeg4", formatVideo);
			put("video/quicktime", formatVideo);
			put("video/3gpp", formatVideo);
			put("video/3gpp2", formatVideo);
			put("video/x-m4v", formatVideo);
			put("video/webm", formatVideo);
			put("video/x-matroska", formatVideo);
			put("video/divx", formatVideo);

			// extra video format
			FormatInfo formatExtraVideo = FORMAT_MPEG_VIDEO;
			put("video/dvd", formatExtraVideo);
			put("video/mpeg", formatExtraVideo);
			put("video/avi", formatExtraVideo);
			put("video/x-flv", formatExtraVideo);
			put("video/x-ms-wmv", formatExtraVideo);
			put("video/x-ms-asf", formatExtraVideo);

			// playlist
			FormatInfo formatPlaylist = FORMAT_PLAYLIST;
			put("video/mpegurl", formatPlaylist);
			put("video/x-mpegurl", formatPlaylist);
			put("video/vnd.apple.mpegurl", formatPlaylist);
		}
	}


	/* common exceptions */

	public static class HttpException extends IOException
	{
		public HttpException(String message)
		{
			super(message);
		}
	}


	/**
	 * Thrown by AmazonCloudDriveAPI when a parsed reply lacks required fields.
	 */
	public static class IllegalResponseException extends IOException { }


	public static class InvalidTokenException extends HttpException
	{
		/**
		 * Thrown before any request is made when no access token is present.
		 */
		public InvalidTokenException()
		{
			super("Invalid or missing OAuth token");
		}

		public InvalidTokenException(int statusCode, String message)
		{
			super(message);
		}
	}

}
