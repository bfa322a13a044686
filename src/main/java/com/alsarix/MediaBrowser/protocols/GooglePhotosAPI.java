/*
 * Calls the Google Photos Library REST API with a bearer token kept in headers. listAlbums and
 * listSharedAlbums fetch pages of 50 through buildUrl and map each body with tz.i. They record
 * every album's title in albumTitles by id and swap a null album array for an empty one.
 * GPMediaItem reads its creation time with a shared, locked date pattern, and hasPhotosScope
 * checks a token's info for the read-only library scope on its own.
 */
package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.parceler.dgh;
import org.parceler.tz;
import org.parceler.ua;
import org.parceler.ye;

public final class GooglePhotosAPI
{
	/**
	 * Keyed by album id. Every listed album is put here, a later listing overwrites the title for
	 * a repeated id, and nothing in this class removes entries.
	 */
	public final HashMap<String, String> albumTitles;
	/**
	 * setAuthToken clears it and calls a with "Authorization" and "Bearer " plus the token; the
	 * list calls pass it to tz.a.
	 */
	public final ye headers;
	public class GPPhotoMediaMetaData
	{
		public String isoEquivalent;
		public String focalLength;
		public String apertureFNumber;
		public String cameraModel;
		public String cameraMake;
		public String exposureTime;
	}

	public class GPMediaMetaData
	{
		public String width;
		public String height;
		public String creationTime;
		public GPPhotoMediaMetaData photo;
	}

	public class GPContributorInfo
	{
		public String displayName;
	}

	public class GPMediaItem
	{
		public String description;
		public String mimeType;
		public String filename;
		public String id;
		public String baseUrl;
		public GPMediaMetaData mediaMetadata;
		/**
		 * Starts at epoch 0 and keeps the last good value when a later parse fails.
		 */
		private Date _creationTime = new Date(0);
		/**
		 * Reparses on every call under the shared dateFormat lock. With no metadata or
		 * creationTime it returns epoch 0, and "2021-05-06T07:08:09Z" parses as that time in
		 * MediaBrowserApp.TIME_ZONE.
		 */
		public Date getCreationTime()
		{
			if (mediaMetadata != null && mediaMetadata.creationTime != null)
			{
				synchronized (dateFormat)
				{
					try
					{
						_creationTime = dateFormat.parse(mediaMetadata.creationTime);
					}
					catch (ParseException e)
					{
						MediaBrowserApp.a(e);
					}
				}
			}
			return _creationTime;
		}
	}

	public class GPAlbum
	{
		public String title;
		public long mediaItemsCount;
		public String id;
		public String coverPhotoBaseUrl;
	}

	public class GPUser
	{
		public String name;
	}

	public class GPAlbumsResponse
	{
		public GPAlbum[] albums;
		public GPAlbum[] sharedAlbums;
		public String nextPageToken;
	}

	public class GPMediaItemsResponse
	{
		public GPMediaItem[] mediaItems;
		public String nextPageToken;
	}

	private final String tag = getClass().getSimpleName();

	public GooglePhotosAPI(String authToken)
	{
		albumTitles = new HashMap<>();
		headers = new ye();
		setAuthToken(authToken);
	}

	/**
	 * pageSize 50 and pageToken are added only when paged, and a null pageToken is left out. For
	 * example, ("albums", f, true, null) gives albums?pageSize=50&fields=f.
	 */
	public static Uri buildUrl(String relPath, String fields, boolean paged, String pageToken)
	{
		Uri.Builder ub = Uri.parse("https://photoslibrary.googleapis.com/v1").buildUpon();
		ub.appendEncodedPath(relPath);
		if (paged)
		{
			ub.appendQueryParameter("pageSize", "50");
			if (pageToken != null)
				ub.appendQueryParameter("pageToken", pageToken);
		}
		ub.appendQueryParameter("fields", fields);
		return ub.build();
	}

	public final GPAlbumsResponse listAlbums(String nextPageToken) throws IOException
	{
		String url = buildUrl("albums", "albums(id,title,coverPhotoBaseUrl,mediaItemsCount),nextPageToken", true, nextPageToken).toString();
		dgh r = tz.a(url, headers, 429);
		ua.a(r);
		GPAlbumsResponse result = tz.i.a(r.g.f(), GPAlbumsResponse.class);
		// A null result from the body mapping is an illegal response. A null albums array becomes
		// empty, so callers can loop without a null check.
		if (result == null)
			throw new MediaSourceBase.IllegalResponseException();
		if (result.albums != null)
		{
			for (GPAlbum a : result.albums)
				albumTitles.put(a.id, a.title);
		}
		else
			result.albums = new GPAlbum[] {};
		return result;
	}

	public final GPAlbumsResponse listSharedAlbums(String nextPageToken) throws IOException
	{
		String url = buildUrl("sharedAlbums", "sharedAlbums(id,title,coverPhotoBaseUrl,mediaItemsCount),nextPageToken",
			true, nextPageToken).toString();
		dgh r = tz.a(url, headers, 429);
		ua.a(r);
		GPAlbumsResponse result = tz.i.a(r.g.f(), GPAlbumsResponse.class);
		// Same handling as listAlbums, but on sharedAlbums, the only array this request's fields
		// name.
		if (result == null)
			throw new MediaSourceBase.IllegalResponseException();
		if (result.sharedAlbums != null)
		{
			for (GPAlbum a : result.sharedAlbums)
				albumTitles.put(a.id, a.title);
		}
		else
			result.sharedAlbums = new GPAlbum[] {};
		return result;
	}

	public final void setAuthToken(String authToken)
	{
		if (authToken.isEmpty()){}
		// Clearing and adding under one lock keeps two concurrent calls from leaving both tokens
		// in headers.
		synchronized (headers)
		{
			headers.clear();
			headers.a("Authorization", "Bearer " + authToken);
		}
	}

	// creationTime is always UTC: the 'Z' is matched as text and the zone set here
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static
	{
		dateFormat.setTimeZone(MediaBrowserApp.TIME_ZONE);
	}

	/**
	 * Sends no auth headers, puts accessToken into the query unescaped, and only checks whether
	 * the text from r.g.g() contains "photoslibrary.readonly".
	 */
	public static boolean hasPhotosScope(String accessToken) throws IOException
	{
		dgh r = tz.a("https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=" + accessToken,
			null, 429);
		ua.a(r);
		return r.g.g().contains("photoslibrary.readonly");
	}

}
