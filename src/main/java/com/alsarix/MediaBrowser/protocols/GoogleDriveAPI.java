/*
 * Calls the Google Drive v3 REST API, sending the access token as a query parameter. buildRequest
 * assembles each call from an endpoint, an optional q filter and a fields selector. The
 * constructor uses it to fetch "about" and keep the user's permissionId and displayName. Reply
 * bodies are read into the GD* classes with tz.i, and GDFile turns its date strings into
 * milliseconds on first use and caches them.
 */
package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.dgh;
import org.parceler.tz;
import org.parceler.ua;

public final class GoogleDriveAPI
{
	private final String tag = this.getClass().getSimpleName();
	public final String permissionId;
	public final String displayName;
	public static int httpForbidden = 403;
	/**
	 * buildRequest reads this on every call and adds it as access_token whenever it is non-null;
	 * setAccessToken is the only writer.
	 */
	private String accessToken;

	public static class GDImageMetaData
	{
		public int rotation;
		public String time;
	}

	public static class GDVideoMetaData
	{
		public long durationMillis;
	}

	public static class GDFile
	{
		/**
		 * Shared by all threads, so parseDateStr2 locks the array. After normalizing,
		 * "2020-01-02T03:04:05.000Z" becomes "2020/01/02T03/04/05/000Z". The first pattern matches
		 * it, and DateFormat.parse leaves the trailing "/000Z" unread. That 'T' form (modifiedTime)
		 * is always UTC, so it is read in UTC; the others (EXIF times) in the device zone.
		 */
		private static final SimpleDateFormat[] msGoogleDriveDateFormats = new SimpleDateFormat[] {
				// google drive date formats, after '-', '.' and ':' were replaced by '/'
				new SimpleDateFormat("yyyy/MM/dd'T'HH/mm/ss", Locale.US),
				new SimpleDateFormat("yyyy/MM/dd HH/mm/ss", Locale.US),
				new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US)
		};
		static
		{
			msGoogleDriveDateFormats[0].setTimeZone(MediaBrowserApp.TIME_ZONE);
		}

		public String description;
		public String mimeType;
		public String id;
		public String name;
		public String originalFilename;
		public String thumbnailLink;
		public GDImageMetaData imageMediaMetadata;
		public String modifiedTime;
		public boolean trashed;
		/**
		 * -1 means not parsed yet. After the first getter call, the parsed value is kept and
		 * reused; a missing or unreadable date is stored as 0.
		 */
		private long mCachedExifDate = -1;
		private long mCachedFileDate = -1;

		/**
		 * Strings of five characters or fewer, and strings that no pattern fits, give 0. For
		 * example, "2020:01:02 03:04:05" becomes "2020/01/02 03/04/05" and matches the second
		 * pattern in the default zone.
		 */
		private static long parseDateStr2(String val)
		{
			if (val != null && val.length() > 5)
			{
				String normalized = val.replaceAll("[\\-.:]", "/");
				// normalize date string
				synchronized (msGoogleDriveDateFormats)
				{
					int debugloops = msGoogleDriveDateFormats.length;
					for (DateFormat i : msGoogleDriveDateFormats)
					{
						debugloops--;
						try
						{
							Date result = i.parse(normalized);
							if (result != null)
								return result.getTime();
						}
						catch (ParseException e)
						{
							if (debugloops == 0)
								MediaBrowserApp.a(new IllegalStateException("Illegal date format: '" + val + "'", e));
						}
					}
				}
			}
			return 0;
		}

		public static void testDateParser()
		{
		}

		public long getExifDate()
		{
			// With no imageMediaMetadata the result is 0 without parsing, and a null time inside
			// it also gives 0 from parseDateStr2.
			if (mCachedExifDate == -1)
				mCachedExifDate = (imageMediaMetadata != null ? GDFile.parseDateStr2(imageMediaMetadata.time) : 0L);
			return mCachedExifDate;
		}

		public long getFileDate()
		{
			if (mCachedFileDate == -1)
				mCachedFileDate = (modifiedTime != null ? GDFile.parseDateStr2(modifiedTime) : 0L);
			return mCachedFileDate;
		}
	}

	public static class GDFileList
	{
		public String nextPageToken;
		public GDFile[] files;
	}

	public static class GDUser
	{
		public String permissionId;
		public String displayName;
	}

	public static class GDPlusUser
	{
		public String id;
		public String displayName;
	}


	public static class GDAbout
	{
		public GDUser user;
	}

	public static class GDAuthResponse
	{
		public String device_code;
		public String user_code;
		public String verification_url;
		public long expires_in;
		public long interval;
	}

	public static class GDAuthFinish
	{
		public String access_token;
		public int expires_in;
		public String refresh_token;
		public String token_type;
	}

	/**
	 * The token is set first because buildRequest reads it for the about call. The constructor
	 * throws unless user, displayName and permissionId are all present, so both final fields are
	 * always filled.
	 */
	public GoogleDriveAPI(String accessToken) throws IOException
	{
		setAccessToken(accessToken);
		dgh r = tz.b(buildRequest("about", null, null).toString(), null);
		ua.a(r);
		GDAbout result = tz.i.a(r.g.f(), GDAbout.class);
		if (result != null
			&& result.user != null
			&& result.user.displayName != null
			&& result.user.permissionId != null)
		{
			this.permissionId = result.user.permissionId;
			this.displayName = result.user.displayName;
		}
		else
			throw new MediaSourceBase.IllegalResponseException();
	}

	/**
	 * Adds neither the access token nor a fields selector, and id goes into the path unescaped.
	 */
	public static String buildDownloadUrl(String id)
	{
		return String.format("%s/files/%s?alt=media", "https://www.googleapis.com/drive/v3", id);
	}

	/**
	 * endpoint is appended as encoded path text, a null fields becomes "*", and criteria is added
	 * as q only when non-null. For example, buildRequest("about", null, null) yields
	 * about?fields=* plus the token.
	 */
	public final Uri.Builder buildRequest(String endpoint, String criteria, String fields)
	{
		Uri.Builder ub = Uri.parse("https://www.googleapis.com/drive/v3").buildUpon();
		ub.appendEncodedPath(endpoint);
		ub.appendQueryParameter("fields", fields != null ? fields : "*");
		if (criteria != null)
			ub.appendQueryParameter("q", criteria);
		if (accessToken != null)
			ub.appendQueryParameter("access_token", accessToken);
		return ub;
	}


	public final synchronized void setAccessToken(String value)
	{
		accessToken = value;
	}
}
