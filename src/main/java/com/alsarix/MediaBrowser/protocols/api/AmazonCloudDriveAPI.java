/*
 * Client for a cloud drive REST service. The constructor puts a bearer token into the headers
 * list, then fetches the account endpoint and the user profile, and rejects replies that lack
 * required fields. listFolder and getFile build URLs on the returned metadataUrl, send them
 * through MediaSourceBase.executeGet with the same headers, and parse the JSON into the @Keep
 * classes using the shared Gson. The headers list is the only token store; setAccessToken replaces
 * its contents under its lock. Node date strings become epoch milliseconds through one
 * SimpleDateFormat guarded by its own lock.
 */
package com.alsarix.MediaBrowser.protocols.api;

import android.net.Uri;

import androidx.annotation.Keep;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.alsarix.MediaBrowser.core.MediaSourceBase.IllegalResponseException;
import com.alsarix.MediaBrowser.core.MediaSourceBase.InvalidTokenException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.gson.Gson;
import okhttp3.Response;
import org.parceler.HeaderList;

public final	class AmazonCloudDriveAPI
{
	/**
	 * The pattern has no time zone, so strings parse in the device's default zone. parse(String)
	 * ignores trailing text, so a value with fractional seconds and a trailing Z still parses,
	 * with those parts dropped. SimpleDateFormat is not thread-safe, so every use locks on it.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);


	/***** AUTHORIZATION *****/
	@Keep
	public static class AuthFinish
	{
		public String access_token;
		public int expires_in;
		public String refresh_token;
		public String token_type;
	}



	/***** cloud drive *****/

	@Keep
	public static class CloudEndpoint
	{
		/**
		 * The constructor rejects an endpoint missing contentUrl or metadataUrl; all node URLs are
		 * built on metadataUrl.
		 */
		public String contentUrl;
		@SuppressWarnings("unused")
		public boolean customerExists;
		public String metadataUrl;
	}


	@Keep
	public static class CloudUser
	{
		public String email;
		public String name;
		public String user_id;
	}


	@Keep
	public static class CloudFileFolder
	{
		@SuppressWarnings("unused")
		public String id;
		@SuppressWarnings("unused")
		public String name;
		@SuppressWarnings("unused")
		public String kind;
		@SuppressWarnings("unused")
		public String status;
		@SuppressWarnings("unused")
		public long version;
		@SuppressWarnings("unused")
		public String tempLink;
		@SuppressWarnings("unused")
		public String description;
		
		@SuppressWarnings("unused")
		public boolean isRoot;
		/**
		 * Parsed by getFileDate with DATE_FORMAT.
		 */
		public String modifiedDate;
		@SuppressWarnings("unused")
		public boolean isShared;
		@SuppressWarnings("unused")
		public String[] labels;
		@SuppressWarnings("unused")
		public boolean restricted;
		@SuppressWarnings("unused")
		public CloudFileFolder[] assets;
		@SuppressWarnings("unused")
		public CloudContentProperties contentProperties;


		/**
		 * Returns 0 unless image.dateTimeOriginal is present and parses. A parse failure goes to
		 * MediaBrowserApp.logException and still yields 0.
		 */
		public long getCaptureDate()
		{
			long		result = 0;
			
			try
			{
				if(contentProperties != null && contentProperties.image != null && contentProperties.image.dateTimeOriginal != null)
				{
					synchronized (DATE_FORMAT)
					{
						Date date = DATE_FORMAT.parse(contentProperties.image.dateTimeOriginal);
						if (date != null)
							result = date.getTime();
					}
				}
			}
			catch(ParseException e)
			{
				MediaBrowserApp.logException(e);
			}
			
			
			return result;
		}
		
		public long getFileDate()
		{
			long		result = 0;
			
			// A null modifiedDate gives 0; a parse failure is logged and also gives 0.
			if(modifiedDate != null)
			{
				try
				{
					synchronized(DATE_FORMAT)
					{
						Date date = DATE_FORMAT.parse(modifiedDate);
						if(date != null)
							result = date.getTime();
					}
				}
				catch(ParseException e)
				{
					MediaBrowserApp.logException(e);
				}
			}
			
			return result;
		}
	}

	@Keep
	public static class CloudContentProperties
	{
		public String contentType;
		public CloudImageAsset image;
		public CloudVideoAsset video;
	}

	@Keep
	public static class CloudImageAsset
	{
		@SuppressWarnings("FieldCanBeLocal")
		public String apertureValue;
		public String dateTimeOriginal;
		@SuppressWarnings("FieldCanBeLocal")
		public String exposureMode;
		@SuppressWarnings("FieldCanBeLocal")
		public String exposureProgram;
		@SuppressWarnings("FieldCanBeLocal")
		public String exposureTime;
		@SuppressWarnings("FieldCanBeLocal")
		public String flash;
		@SuppressWarnings("FieldCanBeLocal")
		public String focalLength;
		@SuppressWarnings("FieldCanBeLocal")
		public int height;
		@SuppressWarnings("FieldCanBeLocal")
		public String iso;
		@SuppressWarnings("FieldCanBeLocal")
		public String make;
		@SuppressWarnings("FieldCanBeLocal")
		public String meteringMode;
		@SuppressWarnings("FieldCanBeLocal")
		public String model;
		@SuppressWarnings("FieldCanBeLocal")
		public int width;
	}

	@Keep
	public static class CloudVideoAsset
	{
		@SuppressWarnings("FieldCanBeLocal")
		public int height;
		@SuppressWarnings("FieldCanBeLocal")
		public String make;
		@SuppressWarnings("FieldCanBeLocal")
		public String model;
		@SuppressWarnings("FieldCanBeLocal")
		public int width;
	}

	@Keep
	public static class CloudFolderEnumerator
	{
		public String nextToken;
		public CloudFileFolder[] data;
		public int count;
	}



	/***** member fields ****/

	public CloudEndpoint	endpoint;
	public CloudUser	user;
	
	/**
	 * Final, so the same object serves as both the lock and the token store; buildRequest copies
	 * its contents into every request.
	 */
	public final HeaderList headers = new HeaderList();




	/***** constructor *****/

	public AmazonCloudDriveAPI(String accessToken) throws IOException
	{
		// An empty token fails at once, without any network call.
		if(accessToken == null || accessToken.isEmpty())
			throw new InvalidTokenException();

		// Must run before the first request, which needs the Authorization header from this list.
		setAccessToken(accessToken);

		// checkResponse throws on a failed status, with 401/403 as InvalidTokenException. A body
		// missing either URL throws IllegalResponseException, so no object is constructed.
		try(Response response = MediaSourceBase.executeGet("https://drive.amazonaws.com/drive/v1/account/endpoint", headers))
		{
			MediaSourceBase.checkResponse(response);

			Gson gson = MediaSourceBase.gson;
			endpoint = gson.fromJson(response.body().charStream(), CloudEndpoint.class);
			if(endpoint == null || endpoint.contentUrl == null || endpoint.metadataUrl == null)
				throw new IllegalResponseException();

			try(Response response2 = MediaSourceBase.executeGet("https://api.amazon.com/user/profile", headers))
			{
				MediaSourceBase.checkResponse(response2);
				user = gson.fromJson(response2.body().charStream(), CloudUser.class);

				// email is not required; name and user_id are.
				if(user == null || user.name == null || user.user_id == null)
					throw new IllegalResponseException();
			}
		}
	}



	public	CloudFolderEnumerator listFolder(String folderId, String serverHandle) throws IOException
	{
		// An empty list means setAccessToken was given null, so this fails before any request is
		// built.
		if(headers.size() == 0)
			throw new InvalidTokenException();

		Uri.Builder builder = Uri.parse(endpoint.metadataUrl).buildUpon();
		builder = builder.appendPath("nodes");
		// No folderId lists the root with filters=isRoot:true, and "photos" lists files with
		// filters=kind:FILE. Any other id becomes a path: id "abc" with handle "t1" gives
		// metadataUrl + "/nodes/abc/children?asset=ALL&startToken=t1".
		if(folderId == null || folderId.isEmpty())
			builder = builder.appendQueryParameter("filters", "isRoot:true");
		else
		{
			if(folderId.equals("photos"))
				builder = builder.appendQueryParameter("filters", "kind:FILE");
			else
				builder = builder.appendPath(folderId).appendPath("children");
		}
		builder = builder.appendQueryParameter("asset", "ALL");
		// A null or empty handle requests the first page.
		if(serverHandle != null && !serverHandle.isEmpty())
			builder = builder.appendQueryParameter("startToken", serverHandle);

		Uri	fullUri = builder.build();
		try(Response response = MediaSourceBase.executeGet(fullUri.toString(), headers))
		{
			MediaSourceBase.checkResponse(response);

			Gson gson = MediaSourceBase.gson;
			// The reply is returned as parsed; none of its fields is checked here.
			return gson.fromJson(response.body().charStream(), CloudFolderEnumerator.class);
		}
	}


	public CloudFileFolder getFile(String id) throws IOException
	{
		if(headers.size() == 0)
			throw new InvalidTokenException();

		Uri uri = Uri.parse(endpoint.metadataUrl).buildUpon()
				.appendPath("nodes").appendPath(id).appendQueryParameter("asset", "ALL")
				.build();

		try(Response response = MediaSourceBase.executeGet(uri.toString(), headers))
		{
			CloudFileFolder result = null;

			// Unlike the constructor, no field is checked after parsing, so callers get whatever
			// Gson produced.
			MediaSourceBase.checkResponse(response);

			Gson gson = MediaSourceBase.gson;
			result = gson.fromJson(response.body().charStream(), CloudFileFolder.class);

			return result;
		}
	}


	public void setAccessToken(String accessToken)
	{
		synchronized(headers)
		{
			// Clear and add happen in one locked step, so a concurrent buildRequest copies either
			// the old token or the new one, never an empty list in between. A null token leaves
			// the list empty, which makes listFolder and getFile throw InvalidTokenException.
			headers.clear();
			if(accessToken != null)
				headers.addHeader("Authorization", "Bearer " + accessToken);
		}
	}

}
