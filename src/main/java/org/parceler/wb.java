package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a Amazon Cloud Drive folder. This build has no Amazon Cloud Drive source yet: wq finds none for the scheme.
 */
public class wb extends SourceAddressSetup {
    public wb() {
        super("amazon://");
    }
}
