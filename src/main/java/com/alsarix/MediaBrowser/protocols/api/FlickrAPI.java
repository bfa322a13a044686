package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.bh0;
import org.parceler.ks0;
import org.parceler.l90;
import org.parceler.m31;
import org.parceler.m90;
import org.parceler.rk1;
import org.parceler.sg0;
import org.parceler.yg0;
import org.parceler.zg0;

public final class FlickrAPI
{
	/**
	 * Tried in this order by parseDate. The colon-separated date form is first, then the dash
	 * form. Both are read in the time zone set below.
	 */
	public static final SimpleDateFormat[] dateFormats = {
			new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
	};
	static
	{
		for (SimpleDateFormat f : dateFormats)
		{
			f.setTimeZone(MediaBrowserApp.F);
		}
	}

	public final String consumerKey;
	public final String consumerSecret;
	public final l90 gson;
	public String accessToken;
	public String tokenSecret;
	public FLCheckTokenUser user;

	/**
	 * This constructor leaves accessToken and tokenSecret null, so buildApiUrl adds no
	 * oauth_token.
	 */
	public FlickrAPI( String consumerKey, String consumerSecret )
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;

		m90 gb = new m90();
		gb.b(new ExifTagDeserializer(), FLExifTag.class);
		gb.b(new ExifDataDeserializer(), FLExifData.class);
		gb.b(new PhotosetResultDeserializer(), FLPhotosetResult.class);
		gb.b(new PhotoResultDeserializer(), FLPhotoResult.class);
		gb.b(new PhotoSizeResultDeserializer(), FLPhotoSizeResult.class);
		gson = gb.a();
	}

	public FlickrAPI( String consumerKey, String consumerSecret, String accessToken, String tokenSecret )
			throws MediaSourceBase.IllegalResponseException, MediaSourceBase.InvalidTokenException
	{
		this(consumerKey, consumerSecret);
		// Empty strings are rejected the same way as null.
		if ( accessToken == null || accessToken.isEmpty() || tokenSecret == null || tokenSecret.isEmpty() )
		{
			throw new MediaSourceBase.InvalidTokenException();
		}
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;

		// The token is stored before this call because buildApiUrl reads accessToken and
		// tokenSecret. user is set only if checkToken answers with a user nsid.
		String url = buildApiUrl("flickr.auth.oauth.checkToken", null);
		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			FLCheckTokenResult checkTokenResult = gson.d(response.g.q(), FLCheckTokenResult.class);
			if (checkTokenResult == null || checkTokenResult.oauth == null || checkTokenResult.oauth.user == null || checkTokenResult.oauth.user.nsid == null)
			{
				throw new MediaSourceBase.IllegalResponseException();
			}
			user = checkTokenResult.oauth.user;
		}
	}

	public final String buildApiUrl( String method, String queryString )
	{
		Uri.Builder urlBuilder = Uri.parse("https://api.flickr.com/services/rest").buildUpon();
		// queryString is taken as already encoded. format, nojsoncallback and method are appended
		// after it.
		if (queryString != null)
			urlBuilder.encodedQuery( queryString );
		if (accessToken != null)
			urlBuilder.appendQueryParameter("oauth_token", accessToken);
		urlBuilder
				.appendQueryParameter("format", "json")
				.appendQueryParameter("nojsoncallback", "1")
				.appendQueryParameter("method", method);
		// Every parameter must be on the builder before this call, because the finished builder is
		// handed over here together with the secrets.
		return ks0.a(urlBuilder, consumerKey, consumerSecret, tokenSecret);
	}

	/**
	 * Retrieve photos from a flickr group pool.
	 *
	 * @param pageIndex   page number
	 * @param pageSize    photos per page
	 * @param flickrGroup group ID
	 * @return {@link FLPhotoResult} object
	 */
	final public FLPhotoResult getGroupPhotos( int pageIndex, int pageSize, String flickrGroup )
	{
		// Locale.ENGLISH keeps the %d numbers in ASCII digits.
		String url = buildApiUrl("flickr.groups.pools.getPhotos",
				String.format(Locale.ENGLISH, "page=%d&per_page=%d&extras=media,date_taken,owner_name,geo&group_id=%s",
						pageIndex, pageSize, flickrGroup));
		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			return gson.d(response.g.q(), FLPhotoResult.class);
		}
	}

	/**
	 * Retrieve photos from flickr photoset.
	 *
	 * @param userId    the NSID for the photo owner
	 * @param pageIndex page number
	 * @param pageSize  photos per page
	 * @param photoSet  photoset ID
	 * @return object
	 */
	final public FLPhotoResult getPhotosetPhotos( String userId, int pageIndex, int pageSize, String photoSet )
	{
		String url = buildApiUrl("flickr.photosets.getPhotos",
				String.format(Locale.ENGLISH, "page=%d&per_page=%d&extras=media,description,date_taken,geo&user_id=%s&photoset_id=%s",
				pageIndex, pageSize, userId, photoSet));
		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			return gson.d(response.g.q(), FLPhotoResult.class);
		}
	}

	/**
	 * Search flickr groups and outputs a list of groups and their details.
	 *
	 * @param pageIndex page number
	 * @param pageSize  groups per page
	 * @param query     search query
	 * @return list of results
	 */
	final public FLGroupResult searchGroups( int pageIndex, int pageSize, String query )
	{
		String url = buildApiUrl("flickr.groups.search",
				String.format(Locale.ENGLISH, "page=%d&per_page=%d&text=%s",
						pageIndex, pageSize, query));
		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			FLGroupResultResult searchGroupResult = gson.d(response.g.q(), FLGroupResultResult.class);
			// Null when the response could not be read into a result.
			return searchGroupResult != null ? searchGroupResult.groups : null;
		}
	}

	final public String getGroupName( String flickrGroup )
	{
		String url = buildApiUrl("flickr.groups.getInfo",
				String.format("group_id=%s", flickrGroup));
		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			FLGroupInfoResult groupInfoResult = gson.d(response.g.q(), FLGroupInfoResult.class);
			// Null if the group, its name or the response is missing.
			return groupInfoResult != null && groupInfoResult.group != null && groupInfoResult.group.name != null
					? groupInfoResult.group.name._content : null;
		}
	}

	/**
	 * Retrieve the list of sizes for a photo.
	 *
	 * @param photoId photo ID
	 * @return list of {@link FLPhotoSize} objects
	 */
	final public FLPhotoSize[] getPhotoSizes( String photoId )
	{
		String url = buildApiUrl("flickr.photos.getSizes", "photo_id=" + photoId);

		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			FLPhotoSizeResult sizeResult = gson.d(response.g.q(), FLPhotoSizeResult.class);
			return sizeResult != null ? sizeResult.size : null;
		}
	}

	/**
	 * Returns the photosets belonging to the specified user.
	 *
	 * @param userId the NSID for the photoset owner
	 * @return list of photosets
	 */
	final public FLPhotosetResult getPhotosets( String userId )
	{
		String url = buildApiUrl("flickr.photosets.getList", "user_id=" + userId);
		try (m31 response = MediaSourceBase.b(url, null))
		{
			MediaSourceBase.l(response);
			return gson.d(response.g.q(), FLPhotosetResult.class);
		}
	}

	@Keep
	public static class FLPhotoResult
	{
		public String id;
		public String title;
		public String owner;
		public FLPhoto[] photos;
		public int page;
		public int pages;
	}

	@Keep
	public static class FLGroupInfoResult
	{
		public FLGroupInfo group;
	}

	@Keep
	public static class FLGroupInfo
	{
		public FLContent name;
	}

	@Keep
	public static class FLGroupResultResult
	{
		public FLGroupResult groups;
	}

	@Keep
	public static class FLGroupResult
	{
		public FLGroup[] group;
		public int page;
		public int pages;
	}

	@Keep
	public static class FLGroup
	{
		public String nsid;
		public String name;
	}

	@Keep
	public static class FLPhoto
	{
		public String id;
		public String secret;
		public String server;
		public String farm;
		public String media;
		public String title;
		public String ownername;
		public String datetaken;
		public float latitude;
		public float longitude;
		public FLPhotoDesc description;

		public String getPartialUrlPath()
		{
			// Joins farm, server, id and secret with no size suffix or file extension.
			return String.format("https://farm%s.staticflickr.com/%s/%s_%s", farm, server, id, secret);
		}

		public long getDateTaken()
		{
			Date date = parseDate(datetaken);
			// 0 when datetaken is missing or matches neither format.
			return date != null ? date.getTime() : 0;
		}
	}

	@Keep
	public static class FLPhotoDesc
	{
		public String _content;
	}

	@Keep
	public static class FLPhotoset
	{
		public String id;
		public long videos;
		public long photos;
		public FLContent title;
		public FLContent description;
	}

	@Keep
	public static class FLPhotosetResult
	{
		public FLPhotoset[] photosets;
		public int page;
		public int pages;
	}

	@Keep
	public static class FLContent
	{
		public String _content;
	}

	@Keep
	public static class FLCheckTokenUser
	{
		public String nsid;
		public String fullname;
		public String username;
	}

	@Keep
	public static class FLCheckToken
	{
		public FLCheckTokenUser user;
	}

	@Keep
	public static class FLCheckTokenResult
	{
		public FLCheckToken oauth;
	}

	@Keep
	public static class FLPhotoSizeResult
	{
		public FLPhotoSize[] size;
	}

	@Keep
	public static class FLPhotoSize
	{
		public String label;
		public int width;
		public int height;
		public String source;
		public String media;
	}

	@Keep
	public static class FLExifData
	{
		public String cameraMake;
		public String cameraModel;
		public String aperture;
		public String shutterSpeed;
		public String iso;
		public boolean flashUsed;
		public String lensModel;
		public String focalLength;
		public String exposureBias;
		public String copyright;
		public String locationCountry;
		public String locationRegion;
		public String locationCity;
		public Date captureDate;
	}

	/**
	 * This class is static because it needs no outer state. The deserializers below are inner
	 * classes because they call the outer gson.
	 */
	public static final class ExifTagDeserializer implements yg0<FLExifTag>
	{

		@Override
		public final FLExifTag b( zg0 element, rk1.a context )
		{
			bh0 object = element.e();
			// Tags without both "tag" and raw._content give null.
			if (object.q("tag") && object.q("raw"))
			{
				bh0 raw = object.o("raw").e();
				if (raw.q("_content"))
				{
					String value = raw.o("_content").i();
					FLExifTag exifTag = new FLExifTag();
					exifTag.tag = object.o("tag").i();
					exifTag.value = value;
					return exifTag;
				}
			}
			return null;
		}
	}

	public final class ExifDataDeserializer implements yg0<FLExifData>
	{

		@Override
		public final FLExifData b( zg0 element, rk1.a context )
		{
			bh0 root = element.e();
			// Any stat other than "ok", or a missing photo.exif, gives null.
			if (root.q("stat") && root.o("stat").i().equals("ok") && root.q("photo"))
			{
				bh0 photo = root.o("photo").e();
				if (photo.q("exif"))
				{
					sg0 exifArray = photo.o("exif").d();
					FLExifTag[] items = gson.g(exifArray, FLExifTag[].class);
					if (items != null)
					{
						FLExifData item = new FLExifData();
						for (FLExifTag flExifTag : items)
						{
							// Unknown tags are ignored. When a tag repeats, the last value wins.
							switch (flExifTag.tag)
							{
								case "Model":
									item.cameraModel = flExifTag.value;
									break;
								case "Make":
									item.cameraMake = flExifTag.value;
									break;
								case "ExposureTime":
									item.shutterSpeed = flExifTag.value;
									break;
								case "FNumber":
									item.aperture = flExifTag.value;
									break;
								case "DateTimeOriginal":
									item.captureDate = parseDate(flExifTag.value);
									break;
								case "FocalLength":
									item.focalLength = flExifTag.value;
									break;
								case "ISO":
									item.iso = flExifTag.value;
									break;
								case "Flash":
									// Counts as used only when the value starts with "On". A null
									// value gives false.
									item.flashUsed = flExifTag.value != null && flExifTag.value.startsWith("On");
									break;
								case "LensModel":
									item.lensModel = flExifTag.value;
									break;
								case "ExposureCompensation":
									item.exposureBias = flExifTag.value;
									break;
								case "Copyright":
									item.copyright = flExifTag.value;
									break;
								case "Country-PrimaryLocationName":
									item.locationCountry = flExifTag.value;
									break;
								case "Province-State":
									item.locationRegion = flExifTag.value;
									break;
								case "Sub-location":
									item.locationCity = flExifTag.value;
									break;
							}
						}
						return item;
					}
				}
			}
			return null;
		}
	}

	public final class PhotoSizeResultDeserializer implements yg0<FLPhotoSizeResult>
	{

		@Override
		public final FLPhotoSizeResult b( zg0 element, rk1.a context )
		{
			bh0 root = element.e();
			if (root.q("stat") && root.o("stat").i().equals("ok") && root.q("sizes"))
			{
				bh0 size = root.o("sizes").e();
				if (size.q("size"))
				{
					sg0 dataArray = size.o("size").d();
					FLPhotoSize[] items = gson.g(dataArray, FLPhotoSize[].class);
					// Returned even when the size array deserialises to null.
					FLPhotoSizeResult item = new FLPhotoSizeResult();
					item.size = items;
					return item;
				}
			}
			return null;
		}
	}

	public final class PhotoResultDeserializer implements yg0<FLPhotoResult>
	{

		@Override
		public final FLPhotoResult b( zg0 element, rk1.a context )
		{
			FLPhotoResult item;
			sg0 dataArray;
			bh0 root = element.e();
			if (root.q("stat") && root.o("stat").i().equals("ok"))
			{
				// A photoset response is checked before a pool response. Only the photoset form
				// carries id, title and owner. Both forms carry page and pages when present.
				if (root.q("photoset"))
				{
					bh0 photo = root.o("photoset").e();
					if (photo.q("photo"))
					{
						dataArray = photo.o("photo").d();
						item = new FLPhotoResult();
						item.photos = gson.g(dataArray, FLPhoto[].class);
						if (photo.q("id"))
							item.id = photo.o("id").i();
						if (photo.q("title"))
							item.title = photo.o("title").i();
						if (photo.q("owner"))
							item.owner = photo.o("owner").i();
						if (photo.q("page"))
							item.page = photo.o("page").c();
						if (photo.q("pages"))
							item.pages = photo.o("pages").c();
						return item;
					}
				}
				else if (root.q("photos"))
				{
					bh0 photo = root.o("photos").e();
					if (photo.q("photo"))
					{
						dataArray = photo.o("photo").d();
						item = new FLPhotoResult();
						item.photos = gson.g(dataArray, FLPhoto[].class);
						if (photo.q("page"))
							item.page = photo.o("page").c();
						if (photo.q("pages"))
							item.pages = photo.o("pages").c();
						return item;
					}
				}
			}
			return null;
		}
	}

	public final class PhotosetResultDeserializer implements yg0<FLPhotosetResult>
	{

		@Override
		public final FLPhotosetResult b( zg0 element, rk1.a context )
		{
			bh0 root = element.e();
			if (root.q("stat") && root.o("stat").i().equals("ok") && root.q("photosets"))
			{
				bh0 photosets = root.o("photosets").e();
				if (photosets.q("photoset"))
				{
					sg0 dataArray = photosets.o("photoset").d();
					FLPhotosetResult photosetResult = new FLPhotosetResult();
					FLPhotoset[] items = gson.g(dataArray, FLPhotoset[].class);
					photosetResult.photosets = items;
					// page and pages stay 0 when absent.
					if (photosets.q("page"))
						photosetResult.page = photosets.o("page").c();
					if (photosets.q("pages"))
						photosetResult.pages = photosets.o("pages").c();
					return photosetResult;
				}
			}
			return null;
		}
	}

	@Keep
	public static class FLExifTag
	{
		public String tag;
		public String value;
	}

	/**
	 * Returns the first non-null result in format order. Null input, or failure of every format,
	 * gives null.
	 */
	public static Date parseDate( String dateString )
	{
		if (dateString == null)
			return null;

		SimpleDateFormat[] dateFormats = FlickrAPI.dateFormats;
		// Locks the shared array because the SimpleDateFormat instances are not thread-safe.
		synchronized (dateFormats)
		{
			// only the last failing format is reported
			int exceptionCount = dateFormats.length;
			int length = dateFormats.length;
			for (int i = 0; i < length; i++)
			{
				SimpleDateFormat dateFormat = dateFormats[i];
				// The count is decremented before parsing, so it reaches 0 exactly on the last
				// format. Only that format's failure is reported.
				--exceptionCount;
				try
				{
					Date result = dateFormat.parse(dateString);
					if (result != null)
						return result;
				}
				catch (ParseException e)
				{
					if (exceptionCount == 0)
						MediaBrowserApp.o(new IllegalStateException("Illegal date format: '" + dateString + "'", e));
				}
			}
		}
		return null;
	}
}
