/*
 * Gson type token for a Zenfolio reply whose result is a Photo, holding the owning API instance.
 */
package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import com.google.gson.reflect.TypeToken;

public final class PhotoResultType extends TypeToken<ZModel.ZenfolioJSonResult<ZModel.Photo>>
{
	final ZenfolioAPI api;
	
	public PhotoResultType(ZenfolioAPI api)
	{
		super();
		this.api = api;
	}
}
