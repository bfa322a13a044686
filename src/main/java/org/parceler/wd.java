package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a Dropbox folder. This build has no Dropbox source yet: wq finds none for the scheme.
 */
public class wd extends SourceAddressSetup {
    public wd() {
        super("dropbox://");
    }
}
