/*
 * Gson type token for a Zenfolio reply whose result is a ResolveResult, holding the owning API
 * instance.
 */
package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import com.google.gson.reflect.TypeToken;

public final class ResolveResultType extends TypeToken<ZModel.ZenfolioJSonResult<ZModel.ResolveResult>>
{
	final ZenfolioAPI api;
	
	public ResolveResultType(ZenfolioAPI api)
	{
		super();
		this.api = api;
	}
}
