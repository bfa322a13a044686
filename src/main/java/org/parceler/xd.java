package org.parceler;

import com.alsarix.MediaBrowser.sources.SourceAddressSetup;

/**
 * Setup of a WebDAV folder. This build has no WebDAV source yet: wq finds none for the scheme.
 */
public class xd extends SourceAddressSetup {
    public xd() {
        super("webdav://");
    }
}
