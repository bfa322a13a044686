package com.alsarix.MediaBrowser.protocols.ZenfolioAPI;

import com.google.gson.reflect.TypeToken;

// Type token for deserializing a user result
public final class UserResultType extends TypeToken<ZModel.ZenfolioJSonResult<ZModel.User>>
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
