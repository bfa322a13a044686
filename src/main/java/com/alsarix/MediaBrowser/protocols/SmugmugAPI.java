/*
 * Builds SmugMug API v2 URLs and parses their JSON into the Smug* classes. Every URL passes
 * through signUrl, which adds oauth_token and hands the builder to yb.a when a token was stored,
 * or else adds APIKey and returns the plain URL. The constructor registers
 * SmugExpansionsDeserializer on a cxy builder and keeps the result in gson, which fetchUser and
 * the deserializer both use. The expansion query strings name the Folders, FolderAlbums and
 * AlbumImages expansions with their args, and SmugResponse exposes the parsed parts through
 * null-safe getters.
 */
package com.alsarix.MediaBrowser.protocols;

import android.net.Uri;

import com.alsarix.MediaBrowser.core.MediaSourceBase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.parceler.cxx;
import org.parceler.cxy;
import org.parceler.cyb;
import org.parceler.cyc;
import org.parceler.cyd;
import org.parceler.cyf;
import org.parceler.cyo;
import org.parceler.dgh;
import org.parceler.ep;
import org.parceler.tz;
import org.parceler.ua;
import org.parceler.yb;
import org.parceler.ye;

public final class SmugmugAPI {

	public final ye httpHeaders = new ye();
	private final String TAG = getClass().getSimpleName();
	private String apiKey;
	private String apiSecret;
	/**
	 * When non-null, signUrl takes the oauth_token branch instead of adding APIKey.
	 */
	public String oauthToken;
	public String oauthTokenSecret;

	public String userName;
	public String userNickName;

	/**
	 * Expands to {"expand": {   "Folders":{"args": {"start": 1,  "count": 10000},"expand":
	 * {"HighlightImage":{}}},   "FolderAlbums":{same}}}, asking for both lists from position 1
	 * with count 10000, each with its HighlightImage.
	 */
	public static final String FOLDER_EXPANSION_QUERY = String.format("{\"expand\": {   \"Folders\":%s,   \"FolderAlbums\":%s   }}",
			"{" + SmugArgs.THE_ARGS + "," + SmugArgs.EXPAND_HIGHLIGHT_IMAGE + "}",
			"{" + SmugArgs.THE_ARGS + "," + SmugArgs.EXPAND_HIGHLIGHT_IMAGE + "}");
	/**
	 * Same shape for AlbumImages, whose nested expand names ImageSizes and LargestVideo.
	 */
	public static final String ALBUM_EXPANSION_QUERY = String.format("{\"expand\": {   \"AlbumImages\":%s   }}",
			"{" + SmugArgs.THE_ARGS + "," + SmugArgs.EXPAND_ALBUMS_IMAGE_INCLUDES + "}");

	public cxx gson;

	public SmugmugAPI(String key, String secret) {
		apiKey = key;
		apiSecret = secret;
		httpHeaders.a("Accept", "application/json");

		// SmugExpansionsDeserializer reads this.gson while parsing, which is already assigned by
		// the time any parse runs.
		cxy builder = new cxy();
		builder.a(SmugExpansions.class, new SmugExpansionsDeserializer());
		gson = builder.b();

	}

	/**
	 * Rejects a null or empty token or secret, so a built instance always takes the oauth_token
	 * branch of signUrl.
	 */
	public SmugmugAPI(String key, String secret, String token, String tokenSecret) throws MediaSourceBase.InvalidTokenException {
		this(key, secret);
		if (token == null || token.isEmpty() || tokenSecret == null || tokenSecret.isEmpty()) {
			throw new MediaSourceBase.InvalidTokenException();
		} else {
			oauthToken = token;
			oauthTokenSecret = tokenSecret;
		}
	}

	public final String buildUrl(String path, String portion, String config) {
		Uri.Builder builder = Uri.parse(SmugVars.ENDPOINT + "?_verbosity=1").buildUpon();
		builder.path(path);
		if (portion != null && !portion.isEmpty()) {
			builder.appendEncodedPath(portion);
		}
		if (config != null) {
			builder.appendQueryParameter("_config", config);
		}
		return signUrl(builder);
	}

	/**
	 * A null username selects the authenticated user; a response without a User throws
	 * InvalidTokenException and leaves userName and userNickName unchanged.
	 */
	public final void fetchUser(String username) throws IOException {
		String url = buildUrl(username != null ? "/api/v2/user/" + username : SmugVars.AUTH_USER_PATH, null, null);
		dgh response = tz.b(url, httpHeaders);
		ua.a(response);
		SmugResponse obj = gson.a(response.g.f(), SmugResponse.class);
		if (obj != null && obj.Response != null && obj.Response.User != null) {
			userName = obj.Response.User.Name;
			userNickName = obj.Response.User.NickName;
		} else {
			throw new MediaSourceBase.InvalidTokenException();
		}
	}

	/**
	 * Adds the same token or key parameters to a URL that already has its own path and query.
	 */
	public final String signExistingUrl(String url) {
		return signUrl(Uri.parse(url).buildUpon());
	}

	private String signUrl(Uri.Builder urlBuilder) {
		if (oauthToken != null) {
			urlBuilder.appendQueryParameter("oauth_token", oauthToken);
			return yb.a(urlBuilder, apiKey, apiSecret, oauthTokenSecret);
		} else {
			urlBuilder.appendQueryParameter("APIKey", apiKey);
			return urlBuilder.build().toString();
		}
	}

	public static final class SmugVars {
		public static final String ENDPOINT = "https://api.smugmug.com";
		public static final String AUTH_USER_PATH = "/api/v2/!authuser";
	}

	private static final class SmugArgs {
		public static final String ARGS_START_FROM_1 = "\"args\": {\"start\": 1";
		public static final String DEFAULT_COUNT = ARGS_START_FROM_1 + ",  \"count\": 10000}";
		public static final String EXPAND_ALBUMS_IMAGE_INCLUDES = "\"expand\": {\"ImageSizes\":{}, \"LargestVideo\":{}}";
		public static final String EXPAND_HIGHLIGHT_IMAGE = "\"expand\": {\"HighlightImage\":{}}";
		private static final String THE_ARGS = DEFAULT_COUNT;
	}

	/**
	 * Non-static so it can reach the enclosing instance's gson for nested objects.
	 */
	class SmugExpansionsDeserializer implements cyc<SmugExpansions> {
		private SmugExpansionsDeserializer() {
		}

		@Override
		public SmugExpansions deserialize(cyd je, Type t, cyb jdc) {
			SmugExpansions expans = new SmugExpansions();
			for (Map.Entry<String, cyd> entry : je.i().a.entrySet()) {
				String key = entry.getKey();
				cyd value = entry.getValue();
				cyf obj = value.i();
				if (obj.a(SmugkeyWords.IMAGE)) {
					cyd image = obj.b(SmugkeyWords.IMAGE);
					// values maps an entry key to a thumbnail URL, a video URL or a SmugImageSizes
					// object, hence its Object value type.
					SmugImage img = gson.a(image, SmugImage.class);
					if (img != null) {
						expans.values.put(key, img.ThumbnailUrl);
					}
				} else if (obj.a(SmugkeyWords.FOLDER)) {
					cyd folder = obj.b(SmugkeyWords.FOLDER);
					// A later Folder, Album or AlbumImage entry replaces the array from an earlier
					// one of the same kind.
					expans.folders = gson.a(folder, SmugFolder[].class);
				} else if (obj.a(SmugkeyWords.ALBUM)) {
					cyd album = obj.b(SmugkeyWords.ALBUM);
					expans.albums = gson.a(album, SmugAlbum[].class);
				} else if (obj.a(SmugkeyWords.ALBUM_IMAGE)) {
					cyd album_image = obj.b(SmugkeyWords.ALBUM_IMAGE);
					expans.images = gson.a(album_image, SmugImage[].class);
				} else if (obj.a(SmugkeyWords.LARGEST_VIDEO)) {
					// walk the dotted path; a missing intermediate key yields no url
					String url = null;
					cyf vidObj = obj;
					String path = SmugkeyWords.LARGEST_VIDEO_URL;
					// With "LargestVideo.Url", tokens is [LargestVideo, Url] and len is 1; the
					// loop steps into LargestVideo, leaving i at 1, and Url is read there.
					String[] tokens = path.split("\\.");
					int len = tokens.length - 1;
					int i = 0;
					while (i < len && vidObj.a(tokens[i])) {
						vidObj = vidObj.b(tokens[i]).i();
						i++;
					}
					if (i >= len) {
						url = vidObj.b(tokens[len]).c();
					}
					if (url != null) {
						expans.values.put(key, url);
					}
				} else if (obj.a(SmugkeyWords.IMAGE_SIZES)) {
					cyd album_image = obj.b(SmugkeyWords.IMAGE_SIZES);
					SmugImageSizes img = gson.a(album_image, SmugImageSizes.class);
					if (img != null) {
						expans.values.put(key, img);
					}
				}
			}
			return expans;
		}
	}

	private static final class SmugkeyWords {
		public static final String IMAGE = "Image";
		public static final String FOLDER = "Folder";
		public static final String ALBUM = "Album";
		public static final String ALBUM_IMAGE = "AlbumImage";
		public static final String IMAGE_SIZES = "ImageSizes";
		public static final String LARGEST_VIDEO = "LargestVideo";
		public static final String LARGEST_VIDEO_URL = "LargestVideo.Url";
	}

	public static class SmugResponse {
		public SmugObjects Response;
		public SmugExpansions Expansions;

		SmugResponse() {
		}

        /**
         * Each getter returns null when its section is missing, so callers need not check Response
         * or Expansions first.
         */
        public final SmugAlbum getAlbum() {
            return Response != null ? Response.Album : null;
        }

        public final SmugAlbum[] getAlbums() {
            return Expansions != null ? Expansions.albums : null;
        }

        public final SmugFolder[] getChildFolders() {
            return Expansions != null ? Expansions.folders : null;
        }

        public final SmugFolder getFolder() {
            return Response != null ? Response.Folder : null;
        }

        public final SmugImage getImage() {
            return Response != null ? Response.Image : null;
        }

        public final SmugImage[] getImages() {
            return Expansions != null ? Expansions.images : null;
        }

        public final ep<String, Object> getValues() {
            return Expansions != null ? Expansions.values : null;
        }
	}

	public static class SmugObjects {
		public SmugAlbum Album;
		public SmugFolder Folder;
		SmugImage Image;
		SmugUser User;

		SmugObjects() {
		}
	}

	public static class SmugExpansions {
		SmugAlbum[] albums;
		SmugFolder[] folders;
		SmugImage[] images;
		/**
		 * Created with every instance, so getValues is non-null whenever Expansions is.
		 */
		final ep<String, Object> values = new ep<>();

		SmugExpansions() {
		}
	}

	public static class SmugAlbum {
		public String AlbumKey;
		public String Title;
		public String Description;
		@cyo(a = "Uris")
		public SmugKeys keys;

		SmugAlbum() {
		}
	}

	public static class SmugFolder {
		public String Name;
		public String Description;
		public String UrlPath;
		@cyo(a = "Uris")
		public SmugKeys keys;

		SmugFolder() {
		}
	}

	public static class SmugImage {
		public String FileName;
		public String ImageKey;
		public String Title;
		public String Caption;
		public String ThumbnailUrl;
		String Uri;
		String Date;
		@cyo(a = "Uris")
		public SmugKeys keys;
		public boolean IsVideo;

		SmugImage() {
		}
	}

	public static class SmugKeys {
		public String HighlightImage;
		public String LargestVideo;
		public String ImageSizes;

		SmugKeys() {
		}
	}

	public static class SmugImageSizes {
		public String OriginalImageUrl;
		public String X3LargeImageUrl;
		public String X2LargeImageUrl;
		public String XLargeImageUrl;
		public String LargestImageUrl;

		SmugImageSizes() {
		}
	}

	/**
	 * Only Name and NickName are read, by fetchUser.
	 */
	static class SmugUser {
		String Name;
		String NickName;
	}
}
