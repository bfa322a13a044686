package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a Google Drive folder. This build has no Google Drive source yet: wq finds none for the scheme.
 */
public class wj extends SourceAddressSetup {
    public wj() {
        super("gdrive://");
    }
}
