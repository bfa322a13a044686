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

import org.parceler.cxw;
import org.parceler.cxx;
import org.parceler.cxy;
import org.parceler.cya;
import org.parceler.cyb;
import org.parceler.cyc;
import org.parceler.cyd;
import org.parceler.cye;
import org.parceler.cyf;
import org.parceler.cyg;
import org.parceler.cyh;
import org.parceler.cyi;
import org.parceler.czw;
import org.parceler.dgb;
import org.parceler.dgg;
import org.parceler.dgh;
import org.parceler.ep;
import org.parceler.ts;
import org.parceler.tz;
import org.parceler.ye;

public final class ZenfolioAPI extends ZModel
{
	final static dgb				MEDIA_TYPE_JSON	= dgb.b("application/json; charset=utf-8");

	private final String		logTag					= this.getClass().getSimpleName();
	public final ye	headers;
	public final cxx	gson;
	// Credentials the app was initialized with. Could be null or empty.
	private final String		loginName;
	private final String		password;

	public User							currentUser;
	// When the auth token expires
	private long						tokenExpiry;

	public static class ProtectedFolderException extends MediaItemNotFoundException
	{
		public final ts protectedFolder;
		public final long						folderId;

		public ProtectedFolderException(tz source, Uri uri, String msg, ts protectedFolder, long folderId)
		{
			super(source, uri, msg);
			this.folderId = folderId;
			this.protectedFolder = protectedFolder;
		}
	}

	public ZenfolioAPI(String loginName, String password) throws IOException
	{
		headers = new ye();

		// Init GSON
		cxy gsonbuilder = new cxy()
				.a(byte[].class, new ByteArrayAdapter()).a((Type) ep.class, (Object) new ParamMapAdapter());
		// Keys are the field name with its first letter uppercased, so passwordSalt is written as
		// "PasswordSalt". result and error keep their names to match the lower-case reply
		// envelope.
		gsonbuilder.a = new cxw()
		{
			public String translateName(Field f)
			{
				if (f.getName().equals("result") || f.getName().equals("error"))
					return f.getName();

				return f.getName().substring(0, 1).toUpperCase() + f.getName().substring(1);
			}
		};
		gson = gsonbuilder.b();

		// Perform first login
		if (password != null && !password.isEmpty())
		{
			login(loginName, password);
			this.password = password;
		}
		else
			this.password = null;
		this.loginName = loginName;
	}

	/* **************** Auth **************** */
	private Challenge getChallenge(String username) throws IOException
	{
		dgh response = request("GetChallenge", username);
		czw<ZenfolioJSonResult<Challenge>> type = new czw<ZenfolioJSonResult<Challenge>>()
		{
		};
		ZenfolioJSonResult<Challenge> reply = gson.a(response.g.f(), type.getType());
		checkResult(reply);
		return reply.result;
	}

	private String authenticate(byte[] challenge, byte[] hashedPw) throws IOException
	{
		dgh response = request("Authenticate", challenge, hashedPw);
		czw<ZenfolioJSonResult<String>> type = new czw<ZenfolioJSonResult<String>>()
		{
		};
		ZenfolioJSonResult<String> reply = gson.a(response.g.f(), type.getType());
		checkResult(reply);
		return reply.result;
	}

	/**
	 * A null reply passes. An error of type cye counts as no error. Any other error throws with
	 * its "message" member as the text.
	 */
	public static void checkResult(ZenfolioJSonResult<?> result) throws IOException
	{
		if (result != null && result.error != null)
		{
			if (result.error instanceof cye)
				return;
			cyd msg = result.error.i().b("message");
			throw new IOException(msg.toString());
		}
	}

	/**
	 * Proof is SHA-256(challenge + SHA-256(salt + password bytes)), sent together with the plain
	 * challenge. Any null step ends in the invalid-username error.
	 */
	private void login(String username, String password) throws IOException
	{
		Context ctx = MediaBrowserApp.getAppContext();
		Challenge c = getChallenge(username);
		if (c != null)
		{
			byte[] salted = sha256(c.passwordSalt, password.getBytes(MediaBrowserApp.DEFAULT_CHARSET));
			if (salted != null)
			{
				byte[] challenge = sha256(c.challenge, salted);
				if (challenge != null)
				{
					String s = authenticate(c.challenge, challenge);
					if (s != null)
					{
						synchronized (headers)
						{
							// Remove before adding so exactly one token header exists. The expiry
							// is 23 * 3600 * 1000 = 82,800,000 ms, which fits in int arithmetic.
							headers.a("X-Zenfolio-Token");
							headers.a("X-Zenfolio-Token", s);
							// Renew the token 23 hours from now
							tokenExpiry = System.currentTimeMillis() + 23 * 3600 * 1000;
						}
						return;
					}
				}
			}
		}
		throw new IOException(ctx.getString(R.string.error_invalid_username));
	}

	/**
	 * data1 is hashed first, then data2, so swapping the arguments changes the digest. Returns
	 * null after reporting if no digest is available.
	 */
	private static byte[] sha256(byte[] data1, byte[] data2)
	{
		ByteBuffer bb = ByteBuffer.allocate(data1.length + data2.length);
		bb.put(data1);
		bb.put(data2);
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(bb.array());
		}
		catch (Exception e)
		{
			MediaBrowserApp.reportException(e);
			return null;
		}
	}

	/* **************** Public path navigation **************** */
	public final Group loadGroup(long groupId, String path, boolean includeChildren) throws IOException
	{
		dgh response = request("LoadGroup", groupId, path, includeChildren);
		czw<ZenfolioJSonResult<Group>> type = new czw<ZenfolioJSonResult<Group>>()
		{
		};
		ZenfolioJSonResult<Group> reply = gson.a(response.g.f(), type.getType());
		return reply.result;
	}

	public final PhotoSet loadPhotoSet(long photoSetId, String checksum, boolean details) throws IOException
	{
		dgh response = request("LoadPhotoSet", photoSetId, checksum, details);
		czw<ZenfolioJSonResult<PhotoSet>> type = new czw<ZenfolioJSonResult<PhotoSet>>()
		{
		};
		ZenfolioJSonResult<PhotoSet> reply = gson.a(response.g.f(), type.getType());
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
		// tokenExpiry starts at 0, so the first call with a password logs in unless the
		// constructor already did.
		if (password != null && System.currentTimeMillis() > tokenExpiry)
			login(loginName, password);
	}

	/* **************** Low level web access **************** */
	public final dgh request(String method, Object... params) throws IOException
	{
		// Parameters are positional and must follow the server method's order.
		// request("LoadGroup", 42, "/x", true) sends
		// {"id":1,"method":"LoadGroup","params":[42,"/x",true]}. The id is always 1.
		Vector<Object> requestParams = new Vector<Object>(Arrays.asList(params));
		ep data = new ep(4);
		data.put("id", 1);
		data.put("method", method);
		data.put("params", requestParams);
		String json = gson.a(data);
		dgh response = tz.a("https://api.zenfolio.com/api/1.8/zfapi.asmx",
				dgg.a(MEDIA_TYPE_JSON, json), headers);
		// Only the transport status is checked here. Callers detect error replies in the body.
		if (!response.a())
			throw new IOException("Unexpected response code " + response);
		return response;
	}

	public final boolean hasCredentials()
	{
		return password != null;
	}

	/* **************** Keyring management **************** */
	public final boolean addKeyringKey(long groupId, String password) throws IOException
	{
		// A blank password returns false without contacting the server.
		if (password == null || password.isEmpty())
			return false;
		// The current keyring, or null for the first key, is sent along. The returned value then
		// replaces the header.
		String keyring = null;
		synchronized (headers)
		{
			for (ye.a hdr : headers)
			{
				if (hdr.a.equals("X-Zenfolio-Keyring"))
				{
					keyring = hdr.b;
					break;
				}
			}
		}
		dgh response = request("KeyringAddKeyPlain", keyring, groupId, password);
		czw<ZenfolioJSonResult<String>> type = new czw<ZenfolioJSonResult<String>>()
		{
		};
		ZenfolioJSonResult<String> reply = gson.a(response.g.f(), type.getType());
		checkResult(reply);

		synchronized (headers)
		{
			if (reply.result != null)
			{
				// Remove first so only one keyring header is ever present.
				headers.a("X-Zenfolio-Keyring");
				headers.a("X-Zenfolio-Keyring", reply.result);
				return true;
			}
		}
		return false;
	}

	/* **************** Utilities **************** */
	static final class ParamMapAdapter implements cyi<ep>
	{
		public static final Type MAP_TYPE	= new czw<ep>()
																				{
																				}.getType();

		/**
		 * Entries are written in index order. Each key becomes String.valueOf(key), so a null key
		 * becomes "null".
		 */
		@Override
		public cyd serialize(ep src, Type typeOfSrc, cyh context)
		{
			if (src == null)
				return null;
			cyd retVal;

			retVal = new cyf();

			int childrenLength = src.size();
			for (int i = 0; i < childrenLength; i++)
			{
				Object key = src.b(i);
				Object element = src.c(i);

				cyd elementJsonObject = context.a(element);
				((cyf) retVal).a(String.valueOf(key), elementJsonObject);
			}
			return retVal;
		}
	}

	/**
	 * Bytes are written unsigned: byte -1 becomes 255. Reading casts back, so 255 becomes -1
	 * again.
	 */
	static final class ByteArrayAdapter implements cyc<byte[]>, cyi<byte[]>
	{
		@Override
		public cyd serialize(byte[] src, Type typeOfSrc, cyh context)
		{
			cya ret = new cya();

			for (int i = 0; i < src.length; i++)
				ret.a(new cyg(src[i] & 0xFF));
			return ret;
		}

		@Override
		public byte[] deserialize(cyd json, Type typeOfT, cyb context)
		{
			cya array = json.j();
			byte[] ret = new byte[array.a()];
			for (int i = 0; i < array.a(); i++)
				ret[i] = (byte) array.a.get(i).g();
			return ret;
		}
	}
}
