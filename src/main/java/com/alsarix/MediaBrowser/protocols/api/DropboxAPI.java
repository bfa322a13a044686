/*
 * Wraps calls to the Dropbox HTTP API. The constructor fills headers with the Authorization value
 * through setAuthToken and builds the converter with two custom adapters. It then fetches the
 * current account, which both tests the token and supplies displayName. getMediaUrl turns a path
 * and a wanted pixel size into a thumbnail or download URL, with the JSON argument carried in the
 * arg query parameter. The nested Db classes hold parsed replies, and DbEntry parses its date
 * strings with the shared dateFormat, locking it for each parse.
 */
package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.bh0;
import org.parceler.eh0;
import org.parceler.g81;
import org.parceler.l90;
import org.parceler.m31;
import org.parceler.m90;
import org.parceler.ow0;
import org.parceler.rk1;
import org.parceler.t91;
import org.parceler.tl1;
import org.parceler.x21;
import org.parceler.yg0;
import org.parceler.zg0;

public final class DropboxAPI
{
	/**
	 * All DbEntry instances share this one SimpleDateFormat, which keeps parse state inside it, so
	 * every use below locks on it. The trailing Z is matched as literal text, so the zone comes
	 * from the one set in the static block.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static
	{
		dateFormat.setTimeZone(MediaBrowserApp.F);
	}

	public final ow0 headers = new ow0();
	public final l90 gson;
	public final String displayName;

	public DropboxAPI( String authToken )
			throws MediaSourceBase.IllegalResponseException, MediaSourceBase.InvalidTokenException
	{
		setAuthToken(authToken);

		// create gson converter
		m90 gb = new m90();
		gb.b(new MediaInfoDeserializer(), DbMediaInfo.class);
		gb.b(new ArgMapSerializer(), t91.class);
		gson = gb.a();

		// Get the user display name from account info
		if (authToken == null)
			throw new MediaSourceBase.InvalidTokenException();
		try (m31 response = MediaSourceBase.e("https://api.dropboxapi.com/2/users/get_current_account",
				x21.a.a("null", MediaBrowserApp.G), headers, 429))
		{
			// A value of 400 in response.d becomes InvalidTokenException before MediaSourceBase.l
			// sees the response.
			if (response.d == 400)
				throw new MediaSourceBase.InvalidTokenException();
			MediaSourceBase.l(response);
			DbAccountInfo accountInfo = gson.d(response.g.q(), DbAccountInfo.class);
			// The account is accepted only when both account_id and name.display_name are present;
			// otherwise the constructor throws and no instance exists.
			if (accountInfo == null || accountInfo.name.display_name == null || accountInfo.account_id == null)
			{
				throw new MediaSourceBase.IllegalResponseException();
			}
			displayName = accountInfo.name.display_name;
		}
	}

	/**
	 * Picks the smallest listed thumbnail whose first dimension is at least targetSize: 100 gives
	 * w128h128, 640 gives w640h480 and 700 gives w1024h768. -1 or anything above 1024 asks for the
	 * full file, and 32 or less gives w32h32.
	 */
	public final String getMediaUrl( int targetSize, String path )
	{
		// Available sizes: [w32h32, w64h64, w128h128, w640h480 and w1024h768].
		String dbSize;
		if (targetSize == -1 || targetSize > 1024)
		{
			dbSize = null;
		}
		else if (targetSize > 640)
		{
			dbSize = "w1024h768";
		}
		else if (targetSize > 128)
		{
			dbSize = "w640h480";
		}
		else if (targetSize > 64)
		{
			dbSize = "w128h128";
		}
		else if (targetSize > 32)
		{
			dbSize = "w64h64";
		}
		else
		{
			dbSize = "w32h32";
		}

		// path is always present; format and size are added only for thumbnails.
		t91<String, Object> arg = new t91<>(4);
		arg.put("path", path);
		String baseUrl;
		if (dbSize != null)
		{
			// Get thumbnail
			arg.put("format", "jpeg");
			arg.put("size", dbSize);
			String argStr = gson.k(arg);
			baseUrl = Uri.parse("https://content.dropboxapi.com/2/files/get_thumbnail").buildUpon()
					.appendQueryParameter("arg", argStr).build().toString();
		}
		else
		{
			// Get full file
			String argStr = gson.k(arg);
			baseUrl = Uri.parse("https://content.dropboxapi.com/2/files/download").buildUpon()
					.appendQueryParameter("arg", argStr).build().toString();
		}

		return baseUrl;
	}

	/**
	 * Clearing and re-adding happen under the headers lock, and a null token leaves no
	 * Authorization entry at all.
	 */
	public final void setAuthToken( String authToken )
	{
		synchronized (headers)
		{
			headers.clear();
			if (authToken != null)
				headers.b("Authorization", "Bearer " + authToken);
		}
	}

	public static final class ArgMapSerializer implements eh0<t91<String, Object>>
	{
		static
		{
			new tl1<t91<String, Object>>() {};
		}

		/**
		 * Writes each of the map.c entries into a new bh0 under String.valueOf(key), which turns a
		 * null key into the text "null"; a null map yields null.
		 */
		@Override
		public final zg0 a( t91<String, Object> map, rk1.a context )
		{
			if (map == null)
				return null;
			else
			{
				bh0 x = new bh0();
				for (int i = 0, cnt = map.c; i < cnt; ++i)
				{
					String key = map.h(i);
					Object value = map.j(i);
					x.l(String.valueOf(key), context.a(value));
				}
				return x;
			}
		}
	}

	public static final class MediaInfoDeserializer implements yg0<DbMediaInfo>
	{

		/**
		 * Yields a DbMediaInfo only when the element has metadata.time_taken; any other shape, or
		 * a JsonParseException handed to MediaBrowserApp.o, yields null.
		 */
		@Override
		public final DbMediaInfo b( zg0 element, rk1.a context )
		{
			try
			{
				element.toString();
				bh0 object = element.e();
				if (object.q("metadata"))
				{
					bh0 metadata = (bh0) object.a.get("metadata");
					if (metadata.q("time_taken"))
					{
						DbMediaInfo mediaInfo = new DbMediaInfo();
						mediaInfo.time_taken = metadata.o("time_taken").i();
						return mediaInfo;
					}
				}
			}
			catch (JsonParseException e)
			{
				MediaBrowserApp.o(e);
			}
			return null;
		}
	}

	@Keep
	public static class DbEntryResult
	{
		public DbEntry[] entries;
		public String cursor;
		public boolean has_more;
	}

	@Keep
	public static class DbEntry
	{
		@g81(".tag")
		private String tag;
		public String name;
		public String path_lower;
		public String client_modified;
		public long size;
		public DbMediaInfo media_info;
		private Date mCachedExifDate;

		public boolean isValid()
		{
			return "folder".equals(tag) || "file".equals(tag);
		}

		public boolean isFolder()
		{
			return "folder".equals(tag);
		}

		public boolean isFile()
		{
			return "file".equals(tag);
		}

		/**
		 * Parses media_info.time_taken once and caches the Date. A missing or unparsable value
		 * returns null, and because nothing is cached then, it is parsed again on the next call.
		 */
		public Date getCaptureDate()
		{
			if (mCachedExifDate != null)
				return mCachedExifDate;
			try
			{
				if (media_info != null && media_info.time_taken != null)
				{
					synchronized (dateFormat)
					{
						return mCachedExifDate = dateFormat.parse(media_info.time_taken);
					}
				}
			}
			catch (ParseException e)
			{
				MediaBrowserApp.o(e);
			}
			return null;
		}

		public long getCaptureDateAsLong()
		{
			Date time = getCaptureDate();
			return time != null ? time.getTime() : 0;
		}

		/**
		 * Uses the same lock as getCaptureDate but caches nothing: client_modified is parsed on
		 * every call, and 0 is returned when it is missing or unparsable.
		 */
		public long getFileDate()
		{
			if (client_modified == null)
				return 0;
			try
			{
				synchronized (dateFormat)
				{
					Date date = dateFormat.parse(client_modified);
					if (date != null)
						return date.getTime();
				}
			}
			catch (ParseException e)
			{
				MediaBrowserApp.o(e);
			}
			return 0;
		}
	}

	@Keep
	public static class DbMediaInfo
	{
		public String time_taken;
	}

	@Keep
	public static class DbAccountInfo
	{
		public String account_id;
		public DbUser name;
	}

	@Keep
	public static class DbUser
	{
		public String display_name;
	}

	@Keep
	public static class DbAuthFinish
	{
		public String access_token;
		public String refresh_token;
		public int expires_in;
	}
}
