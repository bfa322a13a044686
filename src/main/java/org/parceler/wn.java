package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a OneDrive folder. This build has no OneDrive source yet: wq finds none for the scheme.
 */
public class wn extends SourceAddressSetup {
    public wn() {
        super("onedrive://");
    }
}
