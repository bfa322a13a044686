package com.alsarix.MediaBrowser;

import java.util.Map;

import standin.FlickrServer;

/** Flickr: the photosets of the user, their photos paged (the stand-in sends two a page); an upload's title drops the extension */
public class FlickrSourceTest extends OAuth1SourceJobs {
    public FlickrSourceTest() {
        super("Flickr", ".jpg", account -> {
            FlickrServer server = new FlickrServer(account, 0);
            return Map.entry(server.base(), server::stop);
        });
    }
}
