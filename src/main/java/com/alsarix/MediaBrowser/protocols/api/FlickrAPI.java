/*
 * Wraps Flickr REST calls for group pools, photosets, group search and info, and photo sizes.
 * Every request URL comes from buildApiUrl, which adds the token, the JSON output options and the
 * method name, then hands the builder to OAuth1Signer.sign. The response is then checked by
 * MediaSourceBase.checkResponse and read by the shared gson. The custom deserializers registered
 * in the first constructor unwrap the reply envelopes and return null unless stat is ok; the inner
 * ones call back into gson for their nested arrays. parseDate, used for photo and EXIF dates,
 * tries the two shared formats in order under one lock.
 */
package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import okhttp3.Response;
import org.parceler.OAuth1Signer;

public final class FlickrAPI
{
	/**
	 * parseDate tries these in this order: the colon-separated EXIF style first, then the
	 * dash-separated style. Both are shared, so parseDate locks the array around every use.
	 */
	public static final SimpleDateFormat[] dateFormats = {
			new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
	};
	static
	{
		for (SimpleDateFormat f : dateFormats)
		{
			// Neither pattern carries a zone, so parsed times are read in
			// MediaBrowserApp.TIME_ZONE.
			f.setTimeZone(MediaBrowserApp.TIME_ZONE);
		}
	}

	public final String consumerKey;
	public final String consumerSecret;
	public final Gson gson;
	/**
	 * After the two-argument constructor, accessToken and tokenSecret stay null, so buildApiUrl
	 * adds no oauth_token and signs with a null token secret.
	 */
	public String accessToken;
	public String tokenSecret;
	/**
	 * Set only by the four-argument constructor after the token check succeeds, and then its nsid
	 * is non-null.
	 */
	public FLCheckTokenUser user;

	public FlickrAPI( String consumerKey, String consumerSecret )
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;

		GsonBuilder gb = new GsonBuilder();
		// The inner deserializers read this.gson only when they run. That field is assigned at the
		// end of this constructor, before any of them can be called.
		gb.registerTypeAdapter(FLExifTag.class, new ExifTagDeserializer());
		gb.registerTypeAdapter(FLExifData.class, new ExifDataDeserializer());
		gb.registerTypeAdapter(FLPhotosetResult.class, new PhotosetResultDeserializer());
		gb.registerTypeAdapter(FLPhotoResult.class, new PhotoResultDeserializer());
		gb.registerTypeAdapter(FLPhotoSizeResult.class, new PhotoSizeResultDeserializer());
		gson = gb.create();
	}

	public FlickrAPI( String consumerKey, String consumerSecret, String accessToken, String tokenSecret )
			throws IOException
	{
		this(consumerKey, consumerSecret);
		// Null or empty credentials fail with InvalidTokenException before any network call.
		if ( accessToken == null || accessToken.isEmpty() || tokenSecret == null || tokenSecret.isEmpty() )
		{
			throw new MediaSourceBase.InvalidTokenException();
		}
		// Both tokens must be set before buildApiUrl, so that the check request carries
		// oauth_token and is signed with tokenSecret.
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;

		String url = buildApiUrl("flickr.auth.oauth.checkToken", null);
		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			FLCheckTokenResult checkTokenResult = gson.fromJson(response.body().charStream(), FLCheckTokenResult.class);
			// Any missing link down to oauth.user.nsid, including a null parse result, makes the
			// token check fail with IllegalResponseException.
			if (checkTokenResult == null || checkTokenResult.oauth == null || checkTokenResult.oauth.user == null || checkTokenResult.oauth.user.nsid == null)
			{
				throw new MediaSourceBase.IllegalResponseException();
			}
			user = checkTokenResult.oauth.user;
		}
	}

	/**
	 * queryString is set through encodedQuery, so it must already be URL-encoded; the fixed
	 * parameters are appended after it with normal encoding. For example, flickr.photos.getSizes
	 * with photo_id=123 gives photo_id=123, then oauth_token when a token is set, then
	 * format=json, nojsoncallback=1 and method, before signing.
	 */
	public final String buildApiUrl( String method, String queryString )
	{
		Uri.Builder urlBuilder = Uri.parse("https://api.flickr.com/services/rest").buildUpon();
		if (queryString != null)
			urlBuilder.encodedQuery( queryString );
		if (accessToken != null)
			urlBuilder.appendQueryParameter("oauth_token", accessToken);
		urlBuilder
				.appendQueryParameter("format", "json")
				.appendQueryParameter("nojsoncallback", "1")
				.appendQueryParameter("method", method);
		return OAuth1Signer.sign(urlBuilder, consumerKey, consumerSecret, tokenSecret);
	}

	/**
	 * Retrieve photos from a flickr group pool.
	 *
	 * @param pageIndex   page number
	 * @param pageSize    photos per page
	 * @param flickrGroup group ID
	 * @return {@link FLPhotoResult} object
	 */
	final public FLPhotoResult getGroupPhotos( int pageIndex, int pageSize, String flickrGroup ) throws IOException
	{
		// Locale.ENGLISH keeps the page numbers in ASCII digits whatever the device locale. The
		// reply's photos envelope is unwrapped by PhotoResultDeserializer.
		String url = buildApiUrl("flickr.groups.pools.getPhotos",
				String.format(Locale.ENGLISH, "page=%d&per_page=%d&extras=media,date_taken,owner_name,geo&group_id=%s",
						pageIndex, pageSize, flickrGroup));
		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			return gson.fromJson(response.body().charStream(), FLPhotoResult.class);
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
	final public FLPhotoResult getPhotosetPhotos( String userId, int pageIndex, int pageSize, String photoSet ) throws IOException
	{
		// This reply is wrapped in photoset instead of photos, so PhotoResultDeserializer also
		// fills id, title and owner here.
		String url = buildApiUrl("flickr.photosets.getPhotos",
				String.format(Locale.ENGLISH, "page=%d&per_page=%d&extras=media,description,date_taken,geo&user_id=%s&photoset_id=%s",
				pageIndex, pageSize, userId, photoSet));
		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			return gson.fromJson(response.body().charStream(), FLPhotoResult.class);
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
	final public FLGroupResult searchGroups( int pageIndex, int pageSize, String query ) throws IOException
	{
		// No custom deserializer is registered for FLGroupResultResult, so gson maps the groups
		// object field by field. A null parse gives null.
		String url = buildApiUrl("flickr.groups.search",
				String.format(Locale.ENGLISH, "page=%d&per_page=%d&text=%s",
						pageIndex, pageSize, query));
		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			FLGroupResultResult searchGroupResult = gson.fromJson(response.body().charStream(), FLGroupResultResult.class);
			return searchGroupResult != null ? searchGroupResult.groups : null;
		}
	}

	final public String getGroupName( String flickrGroup ) throws IOException
	{
		// Follows group.name._content; a missing level or a null parse gives null rather than an
		// exception.
		String url = buildApiUrl("flickr.groups.getInfo",
				String.format("group_id=%s", flickrGroup));
		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			FLGroupInfoResult groupInfoResult = gson.fromJson(response.body().charStream(), FLGroupInfoResult.class);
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
	final public FLPhotoSize[] getPhotoSizes( String photoId ) throws IOException
	{
		// PhotoSizeResultDeserializer unwraps sizes.size. A stat other than ok makes sizeResult
		// null, and this method then returns null.
		String url = buildApiUrl("flickr.photos.getSizes", "photo_id=" + photoId);

		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			FLPhotoSizeResult sizeResult = gson.fromJson(response.body().charStream(), FLPhotoSizeResult.class);
			return sizeResult != null ? sizeResult.size : null;
		}
	}

	/**
	 * Returns the photosets belonging to the specified user.
	 *
	 * @param userId the NSID for the photoset owner
	 * @return list of photosets
	 */
	final public FLPhotosetResult getPhotosets( String userId ) throws IOException
	{
		// Returns whatever PhotosetResultDeserializer produced, which is null when stat is not ok
		// or photosets.photoset is absent.
		String url = buildApiUrl("flickr.photosets.getList", "user_id=" + userId);
		try (Response response = MediaSourceBase.executeGet(url, null))
		{
			MediaSourceBase.checkResponse(response);
			return gson.fromJson(response.body().charStream(), FLPhotosetResult.class);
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
		/**
		 * Both coordinates stay 0 when the reply carries no geo values.
		 */
		public float latitude;
		public float longitude;
		public FLPhotoDesc description;

		/**
		 * farm, server, id and secret fill the host and path in that order; the result ends at
		 * id_secret with no extension.
		 */
		public String getPartialUrlPath()
		{
			return String.format("https://farm%s.staticflickr.com/%s/%s_%s", farm, server, id, secret);
		}

		/**
		 * 0 stands for a missing or unparsable datetaken.
		 */
		public long getDateTaken()
		{
			Date date = parseDate(datetaken);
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

	public static final class ExifTagDeserializer implements JsonDeserializer<FLExifTag>
	{

		/**
		 * Produces a tag only when both tag and raw._content exist; otherwise it returns null,
		 * which ExifDataDeserializer skips.
		 */
		@Override
		public final FLExifTag deserialize( JsonElement element, Type type, JsonDeserializationContext context )
		{
			JsonObject object = element.getAsJsonObject();
			if (object.has("tag") && object.has("raw"))
			{
				JsonObject raw = object.get("raw").getAsJsonObject();
				if (raw.has("_content"))
				{
					String value = raw.get("_content").getAsString();
					FLExifTag exifTag = new FLExifTag();
					exifTag.tag = object.get("tag").getAsString();
					exifTag.value = value;
					return exifTag;
				}
			}
			return null;
		}
	}

	/**
	 * Not static because it uses the outer gson to turn the exif array into FLExifTag items, and
	 * gson routes each one through ExifTagDeserializer.
	 */
	public final class ExifDataDeserializer implements JsonDeserializer<FLExifData>
	{

		@Override
		public final FLExifData deserialize( JsonElement element, Type type, JsonDeserializationContext context )
		{
			JsonObject root = element.getAsJsonObject();
			// Anything other than stat ok with a photo.exif array gives null.
			if (root.has("stat") && root.get("stat").getAsString().equals("ok") && root.has("photo"))
			{
				JsonObject photo = root.get("photo").getAsJsonObject();
				if (photo.has("exif"))
				{
					JsonArray exifArray = photo.get("exif").getAsJsonArray();
					FLExifTag[] items = gson.fromJson(exifArray, FLExifTag[].class);
					if (items != null)
					{
						FLExifData item = new FLExifData();
						for (FLExifTag flExifTag : items)
						{
							// Entries that gave null and unknown tags are ignored. When a tag
							// repeats, the last value wins.
							if (flExifTag == null)
								continue;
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
									// Goes through parseDate, so an unparsable value leaves
									// captureDate null instead of failing the whole result.
									item.captureDate = parseDate(flExifTag.value);
									break;
								case "FocalLength":
									item.focalLength = flExifTag.value;
									break;
								case "ISO":
									item.iso = flExifTag.value;
									break;
								case "Flash":
									// Only a value that starts with On counts as fired; any other
									// text, or null, leaves it false.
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

	public final class PhotoSizeResultDeserializer implements JsonDeserializer<FLPhotoSizeResult>
	{

		@Override
		public final FLPhotoSizeResult deserialize( JsonElement element, Type type, JsonDeserializationContext context )
		{
			JsonObject root = element.getAsJsonObject();
			// Requires stat ok and sizes.size. The parsed array is stored without filtering.
			if (root.has("stat") && root.get("stat").getAsString().equals("ok") && root.has("sizes"))
			{
				JsonObject size = root.get("sizes").getAsJsonObject();
				if (size.has("size"))
				{
					JsonArray dataArray = size.get("size").getAsJsonArray();
					FLPhotoSize[] items = gson.fromJson(dataArray, FLPhotoSize[].class);
					FLPhotoSizeResult item = new FLPhotoSizeResult();
					item.size = items;
					return item;
				}
			}
			return null;
		}
	}

	public final class PhotoResultDeserializer implements JsonDeserializer<FLPhotoResult>
	{

		@Override
		public final FLPhotoResult deserialize( JsonElement element, Type type, JsonDeserializationContext context )
		{
			FLPhotoResult item;
			JsonArray dataArray;
			JsonObject root = element.getAsJsonObject();
			// Handles both envelopes: photoset replies from getPhotosetPhotos, which also carry
			// id, title and owner, and photos replies from getGroupPhotos. photoset is checked
			// first, so a photoset without a photo array returns null even if photos is also
			// present.
			if (root.has("stat") && root.get("stat").getAsString().equals("ok"))
			{
				if (root.has("photoset"))
				{
					JsonObject photo = root.get("photoset").getAsJsonObject();
					if (photo.has("photo"))
					{
						dataArray = photo.get("photo").getAsJsonArray();
						item = new FLPhotoResult();
						item.photos = gson.fromJson(dataArray, FLPhoto[].class);
						if (photo.has("id"))
							item.id = photo.get("id").getAsString();
						if (photo.has("title"))
							item.title = photo.get("title").getAsString();
						if (photo.has("owner"))
							item.owner = photo.get("owner").getAsString();
						// page and pages stay 0 when absent.
						if (photo.has("page"))
							item.page = photo.get("page").getAsInt();
						if (photo.has("pages"))
							item.pages = photo.get("pages").getAsInt();
						return item;
					}
				}
				else if (root.has("photos"))
				{
					JsonObject photo = root.get("photos").getAsJsonObject();
					if (photo.has("photo"))
					{
						dataArray = photo.get("photo").getAsJsonArray();
						item = new FLPhotoResult();
						item.photos = gson.fromJson(dataArray, FLPhoto[].class);
						if (photo.has("page"))
							item.page = photo.get("page").getAsInt();
						if (photo.has("pages"))
							item.pages = photo.get("pages").getAsInt();
						return item;
					}
				}
			}
			return null;
		}
	}

	public final class PhotosetResultDeserializer implements JsonDeserializer<FLPhotosetResult>
	{

		@Override
		public final FLPhotosetResult deserialize( JsonElement element, Type type, JsonDeserializationContext context )
		{
			JsonObject root = element.getAsJsonObject();
			// Requires stat ok and photosets.photoset; page and pages stay 0 when missing.
			if (root.has("stat") && root.get("stat").getAsString().equals("ok") && root.has("photosets"))
			{
				JsonObject photosets = root.get("photosets").getAsJsonObject();
				if (photosets.has("photoset"))
				{
					JsonArray dataArray = photosets.get("photoset").getAsJsonArray();
					FLPhotosetResult photosetResult = new FLPhotosetResult();
					FLPhotoset[] items = gson.fromJson(dataArray, FLPhotoset[].class);
					photosetResult.photosets = items;
					if (photosets.has("page"))
						photosetResult.page = photosets.get("page").getAsInt();
					if (photosets.has("pages"))
						photosetResult.pages = photosets.get("pages").getAsInt();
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
	 * Returns the first successful parse in array order, or null when the input is null or every
	 * format fails.
	 */
	public static Date parseDate( String dateString )
	{
		if (dateString == null)
			return null;

		SimpleDateFormat[] dateFormats = FlickrAPI.dateFormats;
		// SimpleDateFormat is not thread-safe, so one lock on the shared array covers every format
		// tried in a call.
		synchronized (dateFormats)
		{
			// only the last failing format is reported
			int exceptionCount = dateFormats.length;
			int length = dateFormats.length;
			for (int i = 0; i < length; i++)
			{
				SimpleDateFormat dateFormat = dateFormats[i];
				// With two formats the counter goes 1 and then 0. A failure on the colon pattern
				// is therefore silent, and only a failure on the dash pattern reaches
				// MediaBrowserApp.logException.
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
						MediaBrowserApp.logException(new IllegalStateException("Illegal date format: '" + dateString + "'", e));
				}
			}
		}
		return null;
	}
}
