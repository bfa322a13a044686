package com.alsarix.MediaBrowser.core;

import android.net.Uri;
import android.os.Build;

import com.alsarix.MediaBrowser.MediaBrowserApp;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.parceler.hf0;
import org.parceler.l90;
import org.parceler.m31;
import org.parceler.n11;
import org.parceler.n31;
import org.parceler.ow0;
import org.parceler.t91;
import org.parceler.v21;
import org.parceler.x21;

public class MediaSourceBase
{

	/**
	 * Types 1, 2, 4, 32, 64 and 128 are single bits. FORMAT_PLAYLIST's 10 is 8 + 2, so it shares
	 * the 2 bit with FORMAT_VIDEO.
	 */
	public final static FormatInfo FORMAT_IMAGE = new FormatInfo(1, 0);
	public final static FormatInfo FORMAT_ANIMATED_IMAGE = new FormatInfo(64, 0);
	public final static FormatInfo FORMAT_TIFF = new FormatInfo(128, 0);
	/**
	 * HEIF has the same type 64 as animated images. The format lookups tell it apart with ==, so
	 * both tables must hold this very instance, not an equal new FormatInfo. A minSdk of 28 hides
	 * it on devices below API 28.
	 */
	public final static FormatInfo FORMAT_HEIF = new FormatInfo(64, 28);
	public final static FormatInfo FORMAT_VIDEO = new FormatInfo(2, 0);
	public final static FormatInfo FORMAT_MPEG_VIDEO = new FormatInfo(32, 0);
	public final static FormatInfo FORMAT_AUDIO = new FormatInfo(4, 0);
	public final static FormatInfo FORMAT_PLAYLIST = new FormatInfo(10, 0);

	public final static ExtensionFormats EXTENSION_FORMATS = new ExtensionFormats();
	public final static MimeFormats MIME_FORMATS = new MimeFormats();
	public final static l90 gson = new l90();


	/**
	 * A default User-Agent is added only when no header of that name exists, compared ignoring
	 * case, so a caller's own value wins and is not doubled.
	 */
	public	static v21.a buildRequest(String url, ow0 headers)
	{
		boolean		hasUserAgent = false;
		Long threadId = Thread.currentThread().getId();	// request tag: id of the calling thread

		v21.a		builder = new v21.a();
		builder.f(url);
		builder.e(threadId);

		if(headers != null)
		{
			Iterator<ow0.a> itr = headers.iterator();
			while(itr.hasNext())
				if(itr.next().a.equalsIgnoreCase("User-Agent"))
				{
					hasUserAgent = true;
					break;
				}
		
			// The copy is made under the headers lock. AmazonCloudDriveAPI.setAccessToken clears
			// and refills the same object under this lock.
			synchronized (headers)
			{
				Iterator<ow0.a> itr0 = headers.iterator();
				while(itr0.hasNext())
				{
					ow0.a item = itr0.next();
					builder.a(item.a, item.b);
				}
			}
		}
		
		if(!hasUserAgent)
			builder.a("User-Agent", MediaBrowserApp.E);
			
		return builder;
	}


	public static m31 executeGet(String url, ow0 headers)
	{

		v21.a builder = buildRequest(url, headers);
		builder.d("GET", null);
		v21 request = builder.b();		
		return new n11(MediaBrowserApp.j, request, false).c();
	}
	
	
	/**
	 * Repeats the GET while the response's d equals status, at most MAX_RETRY more times, so 5
	 * requests in all. Base waits are 1 s, 2 s, 4 s and 8 s (15 s in total), plus
	 * MediaBrowserApp.l(0, 1000) each time. A null response or an interrupt stops early and
	 * returns the last response.
	 */
	public static m31 executeGetWithRetry(String url, ow0 headers, int status)
	{
		final int MAX_RETRY = 4;
		m31	result = null;
		int count = 0;
		
		result = executeGet(url, headers);
		
		while(result != null && result.d == status && count < MAX_RETRY)
		{
			int delay = (1 << count) * 1000;
			++count;
			try
			{
				Thread.sleep(delay + MediaBrowserApp.l(0, 1000));
			}
			catch(InterruptedException e)
			{
				return result;
			}
			
			result = executeGet(url, headers);
		}
		
		return result;
	}


	public static m31 executePost(String url, x21 body, ow0 headers)
	{

		v21.a builder = buildRequest(url, headers);

		hf0.e(body, "body");
		builder.d("POST", body);
		
		v21 request = builder.b();
		return new n11(MediaBrowserApp.j, request, false).c();
	}


	/**
	 * Same retry rule as executeGetWithRetry. The same body object is passed to every attempt.
	 */
	public static m31 executePostWithRetry(String url, x21 body, ow0 headers, int status)
	{
		final int MAX_RETRY = 4;
		m31	result = null;
		int count = 0;
		
		result = executePost(url, body, headers);
		
		while(result != null && result.d == status && count < MAX_RETRY)
		{
			int delay = (1 << count) * 1000;
			++count;
			try
			{
				Thread.sleep(delay + MediaBrowserApp.l(0, 1000));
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
     * while MediaBrowserApp.m is set. The extension runs from the last dot and is lower-cased, so
     * "a.b.JPG" gives ".jpg" and type 1.
     */
    public static int formatOfFileName(String fileName)
    {
		int	result = 0;

		do
		{
			if(fileName == null)
				break;
			int		index = fileName.lastIndexOf(".");
			if(index == -1)
				break;

			String extension = fileName.substring(index).toLowerCase();
			FormatInfo info = EXTENSION_FORMATS.getOrDefault(extension, null);

			if(info == null || Build.VERSION.SDK_INT < info.minSdk)
				break;

			if(info == FORMAT_HEIF && MediaBrowserApp.m)
				break;

			result = info.type;
		}
		while(false);

		return result;
    }


    /**
     * Same rules as formatOfFileName, with the whole lower-cased MIME type as the key.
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

			if(info == FORMAT_HEIF && MediaBrowserApp.m)
				break;

			result = info.type;
		}
		while(false);

		return result;
    }


    /**
     * Strips at most one trailing and one leading slash. "/a/b/" gives "a/b", "/" gives "" and
     * "//a" gives "/a". A null path gives "".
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


	/**
	 * folderName must not be null. An empty name counts as hidden, like names starting with '.' or
	 * '@'.
	 */
	public static boolean isHiddenName(String folderName)
	{
		char	first = folderName.isEmpty()? '.': folderName.charAt(0);

		return (first == '.' || first == '@');
	}

	public static boolean isJpegFileName(String name)
	{
		String first = (name == null)? null: name.toLowerCase();
		return (first != null) && (first.endsWith(".jpg") || first.endsWith(".jpeg"));
	}


	/**
	 * Throws HttpException for a null response. When q() is false, the body text goes into the
	 * message. 401 and 403 throw InvalidTokenException, a subclass of HttpException, so a catch of
	 * HttpException also takes them.
	 */
	public static void checkResponse(m31 response) throws IOException
	{
		if(response == null)
			throw new HttpException("Error: NULL response");

		if(!response.q())
		{
			String bodyString = null;
			n31 body = response.g;
			if(body != null)
				bodyString = body.D();

			String message = String.format(Locale.ENGLISH, "Request failed. Response code:%d,  body={%s}", response.d, bodyString);
			if(response.d == 401 || response.d == 403)
				throw new InvalidTokenException(response.d, message);
			else
				throw new HttpException(message);
		}
	}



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
	 * Keys must be lower case and include the leading dot, since formatOfFileName looks up the
	 * lower-cased text from the last dot.
	 */
	public static class ExtensionFormats extends t91<String, FormatInfo>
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
	 * Keys must be lower case, because formatOfMimeType lower-cases before the lookup.
	 */
	public static class MimeFormats extends t91<String, FormatInfo>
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


	public static class IllegalResponseException extends IOException { }


	public static class InvalidTokenException extends HttpException
	{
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
