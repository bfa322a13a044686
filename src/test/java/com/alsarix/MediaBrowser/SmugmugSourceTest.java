package com.alsarix.MediaBrowser;

import java.util.Map;

import standin.SmugmugServer;

/** SmugMug: the folders and albums of the user, an album's images titled by their file names */
public class SmugmugSourceTest extends OAuth1SourceJobs {
    public SmugmugSourceTest() {
        super("SmugMug", "", account -> {
            SmugmugServer server = new SmugmugServer(account, 0);
            return Map.entry(server.base(), server::stop);
        });
    }
}
