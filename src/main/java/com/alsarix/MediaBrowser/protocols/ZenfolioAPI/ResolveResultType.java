package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import org.parceler.czw;

/**
 * Type token for a reply envelope whose result is a ResolveResult.
 */
public final class ResolveResultType extends czw<ZModel.ZenfolioJSonResult<ZModel.ResolveResult>>
{
	final ZenfolioAPI api;
	
	public ResolveResultType(ZenfolioAPI api)
	{
		super();
		this.api = api;
	}
}
