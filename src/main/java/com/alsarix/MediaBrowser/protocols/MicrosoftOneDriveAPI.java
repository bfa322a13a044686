/*
 * Wraps the OneDrive REST endpoint: each fetch builds a URL under ENDPOINT_URL with buildUrl, runs
 * it through MediaSourceBase.executeGet, checks the response and parses the body into the nested
 * OD* classes with the one mGson. The constructor stores the token via initHttpHeaders before any
 * URL is built, then loads the drive record to fill userID and owner. The URL helpers getImageUrl,
 * getThumbnailUrl and getOriginalItemUrl only compose strings and make no request. Date strings
 * become epoch milliseconds through one static formatter used under a lock.
 */
package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import okhttp3.Response;
import org.parceler.HeaderList;

public class MicrosoftOneDriveAPI {

	private static final String ENDPOINT_URL = "https://api.onedrive.com/v1.0";

	public final HeaderList mHttpHeaders = new HeaderList();
	private final Gson mGson;
	private final String TAG = getClass().getSimpleName();
	/**
	 * When set, buildUrl appends it as access_token to every URL it builds.
	 */
	private String mToken;

	public String userID;
	public String owner;

	// onedrive.com的日期格式 使用yyyy-MM-dd'T'HH:mm:ss格式
	private static final SimpleDateFormat msOneDriveDateFormat;
	static {
		// SimpleDateFormat is not thread-safe, so both parse sites synchronize on this instance;
		// the pattern has no zone field, so the zone comes from MediaBrowserApp.TIME_ZONE.
		msOneDriveDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		msOneDriveDateFormat.setTimeZone(MediaBrowserApp.TIME_ZONE);
	}

	public MicrosoftOneDriveAPI(String token) throws IOException {
		if (token == null || token.isEmpty()) {
			throw new MediaSourceBase.InvalidTokenException();
		}

		// Must precede buildUrl below, which reads mToken to add access_token.
		initHttpHeaders(token);
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(ODThumbnailSet.class, new ODThumbnailSetDeserializer());
		// Every other field keeps its Java name; fields with @SerializedName, as in ODItem, use
		// that name instead.
		builder.setFieldNamingStrategy(new FieldNamingStrategy() {
			@Override
			public String translateName(Field f) {
				if (f.getName().equals("nextPageUrl")) {
					// onedrive.com employs '@odata.nextLink' to hold the nextPageUrl,
					// which is invalid for Java. So correct it to 'nextPageUrl'.
					return "@odata.nextLink";
				}
				return f.getName();
			}
		});

		mGson = builder.create();

		// build the URL to drive
		String url = buildUrl("drive", null);
		Response response = MediaSourceBase.executeGet(url, null);
		MediaSourceBase.checkResponse(response);
		ODDrive drv = mGson.fromJson(response.body().charStream(), ODDrive.class);
		// Each link is checked so a partial drive record fails with IllegalResponseException
		// rather than a NullPointerException; displayName may still be null.
		if (drv == null || drv.owner == null || drv.owner.user == null || drv.id == null) {
			throw new MediaSourceBase.IllegalResponseException();
		} else {
			userID = drv.id;
			owner = drv.owner.user.displayName;
		}
	}

	private String buildUrl(String path, String query) {
		Uri.Builder builder = Uri.parse(ENDPOINT_URL).buildUpon();
		builder.appendEncodedPath(path);
		if (query != null) {
			builder.encodedQuery(query);
		}
		if (mToken != null) {
			builder.appendQueryParameter("access_token", mToken);
		}
		return builder.toString();
	}

	/**
	 * Uses the URL as given, without buildUrl, so a nextPageUrl from an earlier page is fetched
	 * unchanged.
	 */
	public ODItemList getChildren(String url) throws IOException {
		Response response = MediaSourceBase.executeGet(url, null);
		MediaSourceBase.checkResponse(response);
		return mGson.fromJson(response.body().charStream(), ODItemList.class);
	}

	/**
	 * An empty itemId lists the root of the signed-in drive and ignores drvId; itemId must not be
	 * null.
	 */
	public ODItemList getChildren(String drvId, String itemId, String query) throws IOException {
		String url = buildUrl(itemId.isEmpty() ? "drive/root/children" : String.format("drives/%s/items/%s/children", drvId, itemId), query);
		return getChildren(url);
	}

	/**
	 * 1000 gives the c1200x1200 thumbnail through getThumbnailUrl; 1500 gives the item's content
	 * URL.
	 */
	public String getImageUrl(String drvId, String itemId, int size) {
		if (size <= 1200) {
			// as large
			return getThumbnailUrl(drvId, itemId, size);
		} else {
			// original
			return getOriginalItemUrl(drvId, itemId, null);
		}
	}

	public ODItemWithChildren getItem(String drvId, String itemId, String query) throws IOException {
		String url = buildUrl(itemId.isEmpty() ? "drive/root" : String.format("drives/%s/items/%s", drvId, itemId), query);
		Response response = MediaSourceBase.executeGet(url, null);
		MediaSourceBase.checkResponse(response);
		return mGson.fromJson(response.body().charStream(), ODItemWithChildren.class);
	}

	public String getOriginalItemUrl(String drvId, String itemId, String query) {
		return buildUrl(String.format("drives/%s/items/%s/content", drvId, itemId), query);
	}

	public ODItemList getSharedItems(String query) throws IOException {
		String url = buildUrl("drive/view.sharedWithMe", query);
		Response response = MediaSourceBase.executeGet(url, null);
		// Unlike the other fetches, a response failing response.isSuccessful() gives null here, so callers
		// must check for null.
		if (response.isSuccessful()) {
			return mGson.fromJson(response.body().charStream(), ODItemList.class);
		} else {
			return null;
		}
	}

	/**
	 * Picks the band holding maxSize: 50 gives small, 100 medium, 500 large, and 800 or more
	 * c1200x1200; it always uses thumbnail set 0.
	 */
	public String getThumbnailUrl(String drvId, String itemId, int maxSize) {
		String thumbType;
		if (maxSize < 96) {
			thumbType = "small";
		} else if (maxSize < 176) {
			thumbType = "medium";
		} else if (maxSize < 800) {
			thumbType = "large";
		} else {
			thumbType = "c1200x1200";
		}
		return buildUrl(String.format("drives/%s/items/%s/thumbnails/0/%s/content", drvId, itemId, thumbType), null);
	}

	/**
	 * Passing null clears both the header and mToken, so later URLs carry no access_token.
	 */
	public void initHttpHeaders(String token) {
		synchronized (mHttpHeaders) {
			mHttpHeaders.clear();
			mToken = token;
			if (mToken != null) {
				mHttpHeaders.addHeader("Authorization", "Bearer " + mToken);
			}
		}
	}

	public static class ODAuthFinish {
		public String access_token;
		public String token_type;
		public int expires_in;
		public String refresh_token;
	}

	public static class ODDrive {
		public String id;
		public ODIdentitySet owner;
	}

	public static class ODIdentitySet {
		public ODIdentity user;
	}

	public static class ODIdentity {
		public String id;
		public String displayName;
	}

	public static class ODOwner {
		public ODIdentity user;
	}

	public static class ODParentReference {
		public String driveId;
	}

	public static class ODItemList {
		public String nextPageUrl;
		public List<ODItem> value;
	}

	public static class ODItemWithChildren extends ODItem {
		public List<ODItem> children;
	}

	/**
	 * Each facet field stays null unless the JSON carries that facet, so a null check tells the
	 * item's kind.
	 */
	public static class ODItem {
		@SerializedName("name")
		public String fileName;
		public String description;
		public String id;
		@SerializedName("@content.downloadUrl")
		public String url;
		public String lastModifiedDateTime;
		public List<ODThumbnailSet> thumbnails;
		public ODPhoto photo;
		public ODFolder folder;
		public ODAudio audio;
		public ODVideo video;
		public ODRemoteItem remoteItem;
		public ODSpecialFolder specialFolder;
		public ODShared shared;

		public long getCaptureTime() {
			if (photo != null) {
				return photo.getCaptureTime();
			} else {
				return 0;
			}
		}

		/**
		 * parse(String) reads only a matching prefix, so trailing fraction or zone text is
		 * ignored; a missing or malformed value yields 0, and parse failures are logged.
		 */
		public long getFileDate() {
			if (lastModifiedDateTime != null) {
				try {
					synchronized (msOneDriveDateFormat) {
						Date d = msOneDriveDateFormat.parse(lastModifiedDateTime);
						if (d != null) {
							return d.getTime();
						}
					}
				} catch (ParseException e) {
					MediaBrowserApp.logException(e);
				}
			}
			return 0;
		}
	}

	public static class ODRemoteItem {
		public String id;
		public ODParentReference parentReference;
		public ODFolder folder;
		public ODShared shared;
	}

	public static class ODShared {
		public ODOwner owner;
	}

	public static class ODSpecialFolder {
		public String name;
	}

	public static class ODFolder {
		public int childCount;
		public String thumbUrl;
	}

	/**
	 * Carries no fields; only whether the facet is present matters.
	 */
	public static class ODAudio {
	}

	public static class ODVideo {
	}

	public static class ODPhoto {
		public String takenDateTime;
		public double exposureDenominator;
		public double exposureNumerator;
		public String fNumber;
		public String focalLength;
		public String cameraMake;
		public String cameraModel;

		public long getCaptureTime() {
			if (takenDateTime != null) {
				try {
					synchronized (msOneDriveDateFormat) {
						Date d = msOneDriveDateFormat.parse(takenDateTime);
						if (d != null) {
							return d.getTime();
						}
					}
				} catch (ParseException e) {
					MediaBrowserApp.logException(e);
				}
			}
			return 0;
		}
	}

	public static class ODThumbnail {
		public int height;
		public String url;
		public int width;
	}

	/**
	 * Needs the deserializer registered in the constructor because the JSON is an object keyed by
	 * size name, not an array.
	 */
	public static class ODThumbnailSet extends ArrayList<ODThumbnail> {
		public int id;
	}

	class ODThumbnailSetDeserializer implements JsonDeserializer<ODThumbnailSet> {
		private ODThumbnailSetDeserializer() {
		}

		@Override
		public ODThumbnailSet deserialize(JsonElement je, Type t, JsonDeserializationContext jdc) {
			ODThumbnailSet thumbs = new ODThumbnailSet();
			JsonObject obj = je.getAsJsonObject();
			if (obj.has("id")) {
				thumbs.id = obj.get("id").getAsInt();
			}

			for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
				if (!entry.getKey().equals("id"))
				thumbs.add(jdc.deserialize(entry.getValue(), ODThumbnail.class));
			}
			return thumbs;
		}
	}

}
