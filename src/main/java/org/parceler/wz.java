package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a UPnP/DLNA folder. This build has no UPnP/DLNA source yet: wq finds none for the scheme.
 */
public class wz extends SourceAddressSetup {
    public wz() {
        super("upnp://");
    }
}
