package com.alsarix.MediaBrowser;

import java.io.File;
import java.io.IOException;

import standin.SmugmugServer;

/** SmugMug: the folders and albums of the user, an album's images */
public class SmugmugSourceTest extends OAuth1SourceJobs {
    private SmugmugServer server;

    @Override
    String service() {
        return "SmugMug";
    }

    @Override
    String start(File account) throws IOException {
        server = new SmugmugServer(account, 0);
        return server.base();
    }

    @Override
    void stop() {
        server.stop();
    }

    @Override
    String title(String file) {
        return file;
    }
}
