package com.alsarix.MediaBrowser;

import java.io.File;
import java.io.IOException;

import standin.FlickrServer;

/** Flickr: the photosets of the user, paged photos (the stand-in sends two a page), group pools */
public class FlickrSourceTest extends OAuth1SourceJobs {
    private FlickrServer server;

    @Override
    String service() {
        return "Flickr";
    }

    @Override
    String start(File account) throws IOException {
        server = new FlickrServer(account, 0);
        return server.base();
    }

    @Override
    void stop() {
        server.stop();
    }

    /** Flickr titles an upload with its file name without the extension */
    @Override
    String title(String file) {
        return file.replace(".jpg", "");
    }
}
