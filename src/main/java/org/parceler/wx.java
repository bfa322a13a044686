package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a SmugMug folder. This build has no SmugMug source yet: wq finds none for the scheme.
 */
public class wx extends SourceAddressSetup {
    public wx() {
        super("smugmug://");
    }
}
