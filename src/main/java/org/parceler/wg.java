package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a Flickr folder. This build has no Flickr source yet: wq finds none for the scheme.
 */
public class wg extends SourceAddressSetup {
    public wg() {
        super("flickr://");
    }
}
