package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import org.parceler.czw;

// Type token for deserializing a user result
public final class UserResultType extends czw<ZModel.ZenfolioJSonResult<ZModel.User>>
{
  /**
   * Keeps the owning API. The parsed type comes from the superclass's generic parameter.
   */
  final ZenfolioAPI api;
  
  public UserResultType(ZenfolioAPI api)
  {
    super();
    this.api = api;
  }
}
