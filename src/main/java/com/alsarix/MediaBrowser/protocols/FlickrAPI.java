/*
 * Calls the Flickr REST API and maps its JSON replies onto the FL* classes. buildSignedUrl builds
 * each method call with json output and the stored tokens, then hands it to yb.a with the consumer
 * key and secrets. Replies come back through tz.b and ua.a and are read with the gson field. The
 * constructor registers deserializers for the wrapped reply types; each returns null once "stat"
 * is not "ok" or a wrapper check fails. The four-argument constructor confirms its tokens with
 * checkToken before the object is usable, and photo and EXIF dates both go through the locked
 * parseDate.
 */
package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.parceler.cxx;
import org.parceler.cxy;
import org.parceler.cya;
import org.parceler.cyb;
import org.parceler.cyc;
import org.parceler.cyd;
import org.parceler.cyf;
import org.parceler.dgh;
import org.parceler.tz;
import org.parceler.ua;
import org.parceler.yb;

public final class FlickrAPI
{
	/**
	 * Filled only by FLPhotoDeserializer. id, owner and title are set only in its photoset branch,
	 * and page and pages stay 0 when the reply does not pass their checks.
	 */
	public static class FLPhotoResult
	{
		public FLPhoto[] photos;
		public String id;
		public String owner;
		public String title;
		public int page;
		public int pages;
	}

	public static class FLPhotoSize
	{
		public String label;
		public int width;
		public int height;
		public String source;
		public String media;
	}

	public static class FLPhotoSizeResult
	{
		public FLPhotoSize[] size;
	}

	public static class FLGroupResult
	{
		public FLGroup[] group;
		public int page;
		public int pages;
	}

	public static class FLGroup
	{
		public String nsid;
		public String name;
	}

	public static class FLGroupResultResult
	{
		public FLGroupResult groups;
	}

	public static class FLGroupInfo
	{
		public FLContent name;
	}

	public static class FLGroupInfoResult
	{
		public FLGroupInfo group;
	}

	public static class FLPhotoset
	{
		public String id;
		public FLContent title;
		public FLContent description;
		public long photos;
		public long videos;
	}

	public static class FLPhotosetResult
	{
		public FLPhotoset[] photosets;
	}

	public static class FLPhoto
	{
		public String id;
		public String media;
		public String title;
		public String description;
		public String secret;
		public String server;
		public String farm;
		public String datetaken;

		/**
		 * The path has no size suffix and no extension. Farm "5", server "123", id "42" and secret
		 * "ab" give a host starting with farm5 and a path ending in "/123/42_ab".
		 */
		public String getPartialUrlPath()
		{
			return String.format("https://farm%s.staticflickr.com/%s/%s_%s", farm, server, id, secret);
		}

		/**
		 * Milliseconds since the epoch parsed from datetaken, or 0 when datetaken is null or fits
		 * neither date pattern, so 0 also means unknown.
		 */
		public long getDateTaken()
		{
			Date ret = parseDate(datetaken);
			if (ret != null)
				return ret.getTime();
			else
				return 0L;
		}
	}

	public static class FLCheckTokenUser
	{
		public String nsid;
		public String username;
		public String fullname;
	}

	public static class FLCheckToken
	{
		public FLCheckTokenUser user;
	}

	public static class FLCheckTokenResult
	{
		public FLCheckToken oauth;
	}

	public static class FLContent
	{
		public java.lang.String _content;
	}


	private final String consumerKey, consumerSecret;
	/**
	 * Set only by the four-argument constructor in this code. While accessToken is null,
	 * buildSignedUrl adds no oauth_token, and accessTokenSecret goes to yb.a as is, even when
	 * null.
	 */
	public String accessToken, accessTokenSecret;
	/**
	 * Built last in the constructor. The deserializers below read this same field for their inner
	 * arrays, which works because they only run after it has been assigned.
	 */
	public final cxx gson;
	public FLCheckTokenUser user;
	private final String tag = this.getClass().getSimpleName();

	/**
	 * Unwraps stat, then photosets, then photoset into FLPhotoset entries; FLPhotoset has no
	 * deserializer of its own registered.
	 */
	class FLPhotosetDeserializer implements cyc<FLPhotosetResult>
	{
		private FLPhotosetDeserializer()
		{
		}

		@Override
		public FLPhotosetResult deserialize(cyd jsonElement, Type type,
											cyb jsonDeserializationContext)
		{
			cyf body = jsonElement.i();
			if (!body.a("stat") || !body.b("stat").c().equals("ok")) {
				return null;}
			if (!body.a("photosets")) {
				return null;}
			cyf body1 = body.b("photosets").i();
			if (!body1.a("photoset")) {
				return null;}
			cya body2 = body1.b("photoset").j();
			FLPhotosetResult ret = new FLPhotosetResult();
			ret.photosets = gson.a(body2, FLPhotoset[].class);
			return ret;
		}
	}

	/**
	 * Builds one entry from "tag" and the nested "raw"._content value. Entries that fail these
	 * checks come back null, and FLExifDataDeserializer skips them.
	 */
	class FLExifTagDeserializer implements cyc<FLExifTag>
	{
		private FLExifTagDeserializer()
		{
		}

		@Override
		public FLExifTag deserialize(cyd jsonElement, Type type, cyb jsonDeserializationContext)
		{
			cyf body = jsonElement.i();
			if (!body.a("tag") || !body.a("raw")) {
				return null;}
			cyf body1 = body.b("raw").i();
			if (!body1.a("_content")) {
				return null;}
			String value = body1.b("_content").c();
			FLExifTag ret = new FLExifTag();
			ret.tag = body.b("tag").c();
			ret.value = value;
			return ret;
		}
	}

	/**
	 * Handles the whole EXIF reply. After stat, photo and exif, each array element goes through
	 * FLExifTagDeserializer because FLExifTag is registered, and known tag names are copied into
	 * FLExifData fields.
	 */
	class FLExifDataDeserializer implements cyc<FLExifData>
	{
		private FLExifDataDeserializer()
		{
		}

		@Override
		public FLExifData deserialize(cyd jsonElement, Type type, cyb jsonDeserializationContext)
		{
			cyf body = jsonElement.i();
			if (!body.a("stat") || !body.b("stat").c().equals("ok")) {
				return null;}
			if (!body.a("photo")) {
				return null;}
			cyf body1 = body.b("photo").i();
			if (!body1.a("exif")) {
				return null;}
			cya body2 = body1.b("exif").j();

			FLExifTag[] exifTags = gson.a(body2, FLExifTag[].class);
			// A null tag array ends with null rather than an empty FLExifData.
			if (exifTags == null) {
				return null;}
			FLExifData ret = new FLExifData();

			// Entries that gave null and tags not listed are ignored. If a tag repeats, the last value wins.
			for (FLExifTag i : exifTags) {
				if (i == null)
					continue;
				switch(i.tag) {
					case "LensModel":
						ret.lensModel = i.value;break;
					case "ISO":
						ret.iso = i.value;break;
					case "Copyright":
						ret.copyright = i.value;break;
					case "Make":
						ret.cameraMake = i.value;break;
					case "Model":
						ret.cameraModel = i.value;break;
					case "Country-PrimaryLocationName":
						ret.locationCountry = i.value;break;
					case "Province-State":
						ret.locationRegion = i.value;break;
					case "Sub-location":
						ret.locationCity = i.value;break;
					case "FNumber":
						ret.aperture = i.value;break;
					case "ExposureTime":
						ret.shutterSpeed = i.value;break;
					case "ExposureCompensation":
						ret.exposureBias = i.value;break;
					case "FocalLength":
						ret.focalLength = i.value;break;
					case "Flash":
						// Only text starting with "On" counts: "On, Fired" sets true, while "Off,
						// Did not fire" or a null value sets false.
						ret.flashUsed = i.value != null && i.value.startsWith("On");break;
					case "DateTimeOriginal":
						ret.captureDate = parseDate(i.value);break;
				}
			}
			return ret;
		}
	}

	// handles both a photoset's photo list and a plain photo list
	class FLPhotoDeserializer implements cyc<FLPhotoResult>
	{
		private FLPhotoDeserializer()
		{
		}

		/**
		 * The "photoset" branch is tried first and returns on its own. Only replies without it
		 * fall through to "photos", and both branches give null once a required check fails.
		 */
		@Override
		public FLPhotoResult deserialize(cyd jsonElement, Type type, cyb jsonDeserializationContext)
		{
			cyf body = jsonElement.i();
			if (!body.a("stat") || !body.b("stat").c().equals("ok")) {
				return null;}
			if (body.a("photoset")) {
				cyf body1 = body.b("photoset").i();
				if (!body1.a("photo")) {
					return null;}
				cya body2 = body1.b("photo").j();
				FLPhotoResult ret = new FLPhotoResult();
				ret.photos = gson.a(body2, FLPhoto[].class);
				if (body1.a("id")) {
					ret.id = body1.b("id").c();}
				if (body1.a("title")) {
					ret.title = body1.b("title").c();}
				if (body1.a("owner")) {
					ret.owner = body1.b("owner").c();}
				if (body1.a("page")) {
					ret.page = body1.b("page").f();}
				if (body1.a("pages")) {
					ret.pages = body1.b("pages").f();}
				return ret;
			}
			if (!body.a("photos")) {
				return null;}
			cyf body1 = body.b("photos").i();
			if (!body1.a("photo")) {
				return null;}
			cya body2 = body1.b("photo").j();
			FLPhotoResult ret = new FLPhotoResult();
			ret.photos = gson.a(body2, FLPhoto[].class);
			if (body1.a("page")) {
				ret.page = body1.b("page").f();}
			if (body1.a("pages")) {
				ret.pages = body1.b("pages").f();}
			return ret;
		}
	}

	class FLPhotoSizesDeserializer implements cyc<FLPhotoSizeResult>
	{
		private FLPhotoSizesDeserializer()
		{
		}

		@Override
		public FLPhotoSizeResult deserialize(cyd jsonElement, Type type, cyb jsonDeserializationContext)
		{
			cyf body = jsonElement.i();
			if (!body.a("stat") || !body.b("stat").c().equals("ok")) {
				return null;}
			if (!body.a("sizes")) {
				return null;}
			cyf body1 = body.b("sizes").i();
			if (!body1.a("size")) {
				return null;}
			cya body2 = body1.b("size").j();
			FLPhotoSizeResult ret = new FLPhotoSizeResult();
			ret.size = gson.a(body2, FLPhotoSize[].class);
			return ret;
		}
	}

	/**
	 * Registers one deserializer per wrapped type on the builder before building gson, so every
	 * later parse in this class uses them, including the nested ones inside the deserializers.
	 */
	public FlickrAPI(String consumerKey, String consumerSecret)
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		cxy gsonBuilder = new cxy();
		gsonBuilder.a((Type) FLExifTag.class, (Object) new FLExifTagDeserializer());
		gsonBuilder.a((Type) FLExifData.class, (Object) new FLExifDataDeserializer());
		gsonBuilder.a((Type) FLPhotosetResult.class, (Object) new FLPhotosetDeserializer());
		gsonBuilder.a((Type) FLPhotoResult.class, (Object) new FLPhotoDeserializer());
		gsonBuilder.a((Type) FLPhotoSizeResult.class, (Object) new FLPhotoSizesDeserializer());
		gson = gsonBuilder.b();
	}

	/**
	 * Empty or null tokens fail before any request is made. The tokens are stored before
	 * checkToken because buildSignedUrl reads them to add oauth_token and to pass the secret on.
	 */
	public FlickrAPI(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) throws IOException
	{
		this(consumerKey, consumerSecret);
		if (accessToken == null || accessToken.isEmpty() || accessTokenSecret == null || accessTokenSecret.isEmpty()) {
			throw new MediaSourceBase.InvalidTokenException();}

		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;

		dgh checkTokenResponse = tz.b(buildSignedUrl("flickr.auth.oauth.checkToken", null), null);
		ua.a(checkTokenResponse);
		FLCheckTokenResult checkTokenRet = gson.a(checkTokenResponse.g.f(), FLCheckTokenResult.class);
		// Any missing level down to nsid counts as an illegal response, so user is only set with a
		// non-null nsid.
		if (checkTokenRet == null
			|| checkTokenRet.oauth == null
			|| checkTokenRet.oauth.user == null
			|| checkTokenRet.oauth.user.nsid == null)
		{
			throw new MediaSourceBase.IllegalResponseException();}
		this.user = checkTokenRet.oauth.user;
	}

	public final FLPhotoSize[] getPhotoSizes(String photoId) throws IOException
	{
		// photoId goes into a query that buildSignedUrl treats as already encoded, so it is not
		// escaped here.
		String theUrl = buildSignedUrl("flickr.photos.getSizes", "photo_id=" + photoId);
		dgh response = tz.b(theUrl, null);
		ua.a(response);
		FLPhotoSizeResult ret = gson.a(response.g.f(), FLPhotoSizeResult.class);
		// Null when the sizes deserializer returns null for the reply.
		return ret != null ? ret.size : null;
	}

	/**
	 * httpQuery is set first with encodedQuery, which replaces the whole query. The appended
	 * oauth_token, format=json, nojsoncallback=1 and method must come after it, or they would be
	 * lost.
	 */
	public final String buildSignedUrl(String method, String httpQuery)
	{
		Uri.Builder ub = Uri.parse("https://api.flickr.com/services/rest").buildUpon();
		if (httpQuery != null)
			ub.encodedQuery(httpQuery);
		if (accessToken != null)
			ub.appendQueryParameter("oauth_token", accessToken);
		ub.appendQueryParameter("format", "json");
		ub.appendQueryParameter("nojsoncallback", "1");
		ub.appendQueryParameter("method", method);
		return yb.a(ub, consumerKey, consumerSecret, accessTokenSecret);
	}

	/**
	 * Tried in order, colon-separated dates first and dash-separated second, both in the zone
	 * MediaBrowserApp.A set by the static block. SimpleDateFormat is not thread-safe, so parseDate
	 * locks the array.
	 */
	private final static SimpleDateFormat[] dateFormats = new SimpleDateFormat[] {
		new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
	};

	static
	{
		for (SimpleDateFormat i : dateFormats)
			i.setTimeZone(MediaBrowserApp.A);
	}

	/**
	 * Returns the first successful parse, or null. "2020:01:02 03:04:05" matches the first
	 * pattern. "2020-01-02 03:04:05" throws there and matches the second. Only when the last
	 * pattern also throws is the exception passed to MediaBrowserApp.a.
	 */
	private static Date parseDate(String date)
	{
		if (date != null)
		{
			synchronized (dateFormats)
			{
				int debugloops = dateFormats.length;
				for (DateFormat i : dateFormats)
				{
					debugloops--;
					try
					{
						Date result = i.parse(date);
						if (result != null)
							return result;
					}
					catch (ParseException e)
					{
						if (debugloops == 0)
							MediaBrowserApp.a(new IllegalStateException("Illegal date format: '" + date + "'", e));
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fields stay null, and flashUsed stays false, for any tag the reply lacks.
	 */
	public static class FLExifData
	{
		public Date captureDate;
		public String iso;
		public String copyright;
		public String cameraMake;
		public String cameraModel;
		public String lensModel;
		public String locationCountry, locationCity, locationRegion;
		public String aperture, exposureBias, shutterSpeed, focalLength;
		public boolean flashUsed;
	}

	public static class FLExifTag
	{
		public String tag;
		public String value;
	}
}
