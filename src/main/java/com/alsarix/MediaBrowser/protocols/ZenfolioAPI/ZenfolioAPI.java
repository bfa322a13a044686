/*
 * Client for the Zenfolio JSON API that sends every call as one POST and parses replies with a
 * Gson instance set up for the service's member names. The constructor builds Gson and, when a
 * password is given, logs in at once through a challenge-response exchange that stores a token in
 * the shared header list. Every later call goes through request, which sends those headers, so the
 * token and any keyring value added by addKeyringKey travel with each call. renewTokenIfExpired
 * repeats the login once the stored expiry has passed, and writers of the headers lock on that
 * list.
 */
package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import android.content.Context;
import android.net.Uri;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import androidx.collection.ArrayMap;
import com.alsarix.MediaBrowser.core.MediaSourceBase;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.parceler.HeaderList;
import org.parceler.LoadRequest;
import org.parceler.MediaSource;

public final class ZenfolioAPI extends ZModel
{
	final static MediaType				MEDIA_TYPE_JSON	= MediaType.parse("application/json; charset=utf-8");

	private final String		logTag					= this.getClass().getSimpleName();
	/**
	 * Sent with every request; holds the session token and keyring header, and code that rewrites
	 * it locks on this object.
	 */
	public final HeaderList	headers;
	public final Gson	gson;
	// Credentials the app was initialized with. Could be null or empty.
	private final String		loginName;
	private final String		password;

	/**
	 * Set outside this class; getDisplayName prefers its display name over the login name.
	 */
	public User							currentUser;
	// When the auth token expires
	private long						tokenExpiry;

	/**
	 * Not-found error that also carries the LoadRequest and the id of the folder it concerns.
	 */
	public static class ProtectedFolderException extends MediaItemNotFoundException
	{
		public final LoadRequest request;
		public final long						folderId;

		public ProtectedFolderException(MediaSource source, Uri uri, String msg, LoadRequest request, long folderId)
		{
			super(source, uri, msg);
			this.folderId = folderId;
			this.request = request;
		}
	}

	public ZenfolioAPI(String loginName, String password) throws IOException
	{
		headers = new HeaderList();

		// Init GSON
		GsonBuilder gsonbuilder = new GsonBuilder()
				.registerTypeAdapter(byte[].class, new ByteArrayAdapter()).registerTypeAdapter((Type) ArrayMap.class, (Object) new ParamMapAdapter());
		// Maps Java field names to capitalized member names, e.g. displayName becomes DisplayName;
		// result and error of the reply wrapper keep their lowercase names.
		gsonbuilder.setFieldNamingStrategy(new FieldNamingStrategy()
		{
			public String translateName(Field f)
			{
				if (f.getName().equals("result") || f.getName().equals("error"))
					return f.getName();

				return f.getName().substring(0, 1).toUpperCase() + f.getName().substring(1);
			}
		});
		gson = gsonbuilder.create();

		// Perform first login
		if (password != null && !password.isEmpty())
		{
			// Runs after gson and headers are set, since login sends through request and parses
			// with gson.
			login(loginName, password);
			// Stored only once login has returned, because a failed login throws out of the
			// constructor; with no password nothing is sent and hasCredentials reports false.
			this.password = password;
		}
		else
			this.password = null;
		this.loginName = loginName;
	}

	/* **************** Auth **************** */
	private Challenge getChallenge(String username) throws IOException
	{
		// Takes the login name and returns the salt and challenge bytes.
		Response response = request("GetChallenge", username);
		TypeToken<ZenfolioJSonResult<Challenge>> type = new TypeToken<ZenfolioJSonResult<Challenge>>()
		{
		};
		ZenfolioJSonResult<Challenge> reply = gson.fromJson(response.body().charStream(), type.getType());
		checkResult(reply);
		return reply.result;
	}

	private String authenticate(byte[] challenge, byte[] hashedPw) throws IOException
	{
		Response response = request("Authenticate", challenge, hashedPw);
		TypeToken<ZenfolioJSonResult<String>> type = new TypeToken<ZenfolioJSonResult<String>>()
		{
		};
		ZenfolioJSonResult<String> reply = gson.fromJson(response.body().charStream(), type.getType());
		checkResult(reply);
		return reply.result;
	}

	/**
	 * A null reply passes. An error of type JsonNull counts as no error. Any other error throws with
	 * its "message" member as the text.
	 */
	public static void checkResult(ZenfolioJSonResult<?> result) throws IOException
	{
		if (result != null && result.error != null)
		{
			if (result.error instanceof JsonNull)
				return;
			JsonElement msg = result.error.getAsJsonObject().get("message");
			throw new IOException(msg.toString());
		}
	}

	private void login(String username, String password) throws IOException
	{
		Context ctx = MediaBrowserApp.getAppContext();
		Challenge c = getChallenge(username);
		if (c != null)
		{
			// First hash: SHA-256 over the salt followed by the password bytes in the app's
			// default charset.
			byte[] salted = sha256(c.passwordSalt, password.getBytes(MediaBrowserApp.DEFAULT_CHARSET));
			if (salted != null)
			{
				// Second hash: SHA-256 over the challenge followed by the first hash; only this
				// proof and the challenge go to Authenticate, never the password.
				byte[] challenge = sha256(c.challenge, salted);
				if (challenge != null)
				{
					String s = authenticate(c.challenge, challenge);
					if (s != null)
					{
						// Removed first so just one token header exists after a re-login.
						synchronized (headers)
						{
							headers.removeHeader("X-Zenfolio-Token");
							headers.addHeader("X-Zenfolio-Token", s);
							// Renew the token 23 hours from now
							tokenExpiry = System.currentTimeMillis() + 23 * 3600 * 1000;
						}
						return;
					}
				}
			}
		}
		// Reached when any step yields null: no challenge, a failed hash or no token.
		throw new IOException(ctx.getString(R.string.error_invalid_username));
	}

	private static byte[] sha256(byte[] data1, byte[] data2)
	{
		// Concatenates both arrays in order; e.g. 16 salt bytes and 8 password bytes fill a
		// 24-byte buffer, which is digested into 32 bytes.
		ByteBuffer bb = ByteBuffer.allocate(data1.length + data2.length);
		bb.put(data1);
		bb.put(data2);
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(bb.array());
		}
		catch (Exception e)
		{
			// A missing algorithm is logged and reported as null, which login turns into its
			// error.
			MediaBrowserApp.logException(e);
			return null;
		}
	}

	/* **************** Public path navigation **************** */
	public final Group loadGroup(long groupId, String path, boolean includeChildren) throws IOException
	{
		// Parameters go in fixed order: group id, path, include-children flag.
		Response response = request("LoadGroup", groupId, path, includeChildren);
		TypeToken<ZenfolioJSonResult<Group>> type = new TypeToken<ZenfolioJSonResult<Group>>()
		{
		};
		ZenfolioJSonResult<Group> reply = gson.fromJson(response.body().charStream(), type.getType());
		checkResult(reply);
		return reply.result;
	}

	public final PhotoSet loadPhotoSet(long photoSetId, String checksum, boolean details) throws IOException
	{
		Response response = request("LoadPhotoSet", photoSetId, checksum, details);
		TypeToken<ZenfolioJSonResult<PhotoSet>> type = new TypeToken<ZenfolioJSonResult<PhotoSet>>()
		{
		};
		ZenfolioJSonResult<PhotoSet> reply = gson.fromJson(response.body().charStream(), type.getType());
		checkResult(reply);
		return reply.result;
	}

	public final String getDisplayName()
	{
		User user = this.currentUser;
		if (user != null)
			return user.displayName;
		return loginName;
	}

	// Logs in again when credentials are known and the token has expired
	public final void renewTokenIfExpired() throws IOException
	{
		// Without a password nothing is renewed; with one, the expiry comes from the last login.
		if (password != null && System.currentTimeMillis() > tokenExpiry)
			login(loginName, password);
	}

	/* **************** Low level web access **************** */
	public final Response request(String method, Object... params) throws IOException
	{
		// Copied into a Vector so Gson writes the parameters as a JSON array in call order.
		Vector<Object> requestParams = new Vector<Object>(Arrays.asList(params));
		ArrayMap data = new ArrayMap(4);
		// e.g. request("LoadGroup", 5L, "/", true) sends an object with id 1, method "LoadGroup"
		// and params [5,"/",true]; map keys bypass the naming strategy.
		data.put("id", 1);
		data.put("method", method);
		data.put("params", requestParams);
		String json = gson.toJson(data);
		Response response = MediaSourceBase.executePost("https://api.zenfolio.com/api/1.8/zfapi.asmx",
				RequestBody.create(MEDIA_TYPE_JSON, json), headers);
		// On failure the response is closed before throwing; on success the caller gets the open
		// response and reads its body.
		if (!response.isSuccessful())
		{
			response.close();
			throw new IOException("Unexpected response code " + response);
		}
		return response;
	}

	public final boolean hasCredentials()
	{
		return password != null;
	}

	/* **************** Keyring management **************** */
	public final boolean addKeyringKey(long groupId, String password) throws IOException
	{
		if (password == null || password.isEmpty())
			return false;
		// Stays null when no keyring header exists yet and is sent that way as the first
		// parameter.
		String keyring = null;
		synchronized (headers)
		{
			for (HeaderList.Header hdr : headers)
			{
				if (hdr.name.equals("X-Zenfolio-Keyring"))
				{
					keyring = hdr.value;
					break;
				}
			}
		}
		Response response = request("KeyringAddKeyPlain", keyring, groupId, password);
		TypeToken<ZenfolioJSonResult<String>> type = new TypeToken<ZenfolioJSonResult<String>>()
		{
		};
		ZenfolioJSonResult<String> reply = gson.fromJson(response.body().charStream(), type.getType());
		checkResult(reply);

		synchronized (headers)
		{
			// A null result leaves the previous keyring header unchanged and returns false.
			if (reply.result != null)
			{
				headers.removeHeader("X-Zenfolio-Keyring");
				headers.addHeader("X-Zenfolio-Keyring", reply.result);
				return true;
			}
		}
		return false;
	}

	/* **************** Utilities **************** */
	static final class ParamMapAdapter implements JsonSerializer<ArrayMap>
	{
		public static final Type MAP_TYPE	= new TypeToken<ArrayMap>()
																				{
																				}.getType();

		@Override
		public JsonElement serialize(ArrayMap src, Type typeOfSrc, JsonSerializationContext context)
		{
			if (src == null)
				return null;
			JsonElement retVal;

			retVal = new JsonObject();

			// Walks entries by index, turning each key into a member name and serializing each
			// value through the context, so the Vector becomes an array and byte arrays use
			// ByteArrayAdapter.
			int childrenLength = src.size();
			for (int i = 0; i < childrenLength; i++)
			{
				Object key = src.keyAt(i);
				Object element = src.valueAt(i);

				JsonElement elementJsonObject = context.serialize(element);
				((JsonObject) retVal).add(String.valueOf(key), elementJsonObject);
			}
			return retVal;
		}
	}

	static final class ByteArrayAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]>
	{
		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context)
		{
			JsonArray ret = new JsonArray();

			// Masking writes unsigned values, e.g. byte -1 becomes 255.
			for (int i = 0; i < src.length; i++)
				ret.add(new JsonPrimitive(src[i] & 0xFF));
			return ret;
		}

		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		{
			JsonArray array = json.getAsJsonArray();
			byte[] ret = new byte[array.size()];
			for (int i = 0; i < array.size(); i++)
				ret[i] = (byte) array.get(i).getAsInt();
			return ret;
		}
	}
}
