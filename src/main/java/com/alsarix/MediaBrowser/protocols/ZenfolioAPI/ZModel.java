/*
 * Plain data classes that Gson fills from Zenfolio JSON replies and, for Challenge, also writes
 * into requests. Each reply is wrapped in ZenfolioJSonResult, with the payload in result and any
 * fault in error. Folders form a tree: a User has a root Group, a Group lists GroupElement
 * children, and a PhotoSet holds Photo entries with their access and EXIF data. Field names reach
 * JSON members through the naming strategy set up in ZenfolioAPI.
 */
package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ZModel
{
	public static class ZenfolioJSonResult<T1>
	{
		public T1 result;
		/**
		 * Kept as a raw element so it can be JSON null or an object with a message; checkResult
		 * tells these apart.
		 */
		JsonElement error;
	}

	public static class PhotoSetResult
	{
		public int				totalCount;
		public PhotoSet[]	photoSets;
	}

	public static class ResolveResult
	{
		public Group			group;
		public PhotoSet		photoSet;
	}

	public static class ExifTag
	{
		public int		id;
		public String	value;
		public String	displayValue;
	}

	public static class Category
	{
		public int		code;
		public String	displayName;
	}

	public static class AccessDescriptor
	{
		public static final String	MASK_ProtectExif				= "ProtectExif";
		public static final String	MASK_ProtectOriginal		= "ProtectOriginals";
		public static final String	MASK_ProtectLarge				= "ProtectLarge";
		public static final String	MASK_ProtectMedium			= "ProtectMedium";
		public static final String	MASK_ProtectXL					= "ProtectExtraLarge";
		public static final String	MASK_ProtectXXL					= "ProtectXXLarge";
		public static final String	MASK_ProtectAll					= "ProtectAll";

		public String								accessType;
		/**
		 * Flags are tested as substrings of this one string, so it must be non-null before either
		 * check runs.
		 */
		private String							accessMask;
		public String								passwordHint;
		public long									realmId;

		public boolean isMaskSet(String flag)
		{
			return accessMask.contains(flag);
		}

		public boolean isMaskNotSet(String flag)
		{
			return !accessMask.contains(flag);
		}
	}

	public static class Photo
	{
		public long									id;
		public String								title;
		public String								caption;
		public String								fileName;
		public String								urlHost;
		public String								urlCore;
		public AccessDescriptor			accessDescriptor;
		public boolean							isVideo;
		public String								originalUrl;
		public ExifTag[]						exifTags;
		public String								copyright;
		public String								shortExif;
	}

	public static class GroupElement
	{
		public long									id;
		/**
		 * The explicit name overrides the capitalizing naming strategy, so this reads the "$type"
		 * member that tells groups from photo sets.
		 */
		@SerializedName("$type")
		private String						type;
		public String								title;
		public String								owner;
		public AccessDescriptor			accessDescriptor;

		public boolean isGroup()
		{
			return type.equals("Group");
		}

		public boolean isPhotoSet()
		{
			return type.equals("PhotoSet");
		}
	}

	public static class Group extends GroupElement
	{
		public String								caption;
		public Photo								titlePhoto;
		/**
		 * Declared as the base type, so Gson builds plain GroupElement objects here; only shared
		 * fields and the type tag are filled.
		 */
		public GroupElement[]				elements;
	}

	public static class PhotoSet extends GroupElement
	{
		public String								caption;
		public Photo								titlePhoto;
		public Photo[]							photos;
	}

	public static class User
	{
		public String								displayName;
		public String								loginName;
		public Group								rootGroup;
	}

	public static class Challenge
	{
		/**
		 * Both arrays travel as JSON arrays of numbers through the byte-array adapter registered
		 * in ZenfolioAPI.
		 */
		public byte[]								passwordSalt;
		public byte[]								challenge;
	}
}
