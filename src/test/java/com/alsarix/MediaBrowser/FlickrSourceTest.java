package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;

import com.alsarix.MediaBrowser.protocols.api.FlickrAPI;

import org.junit.Test;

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

    /** An EXIF entry without its raw value is passed over; the others read */
    @Test
    public void anExifEntryWithoutRawIsPassedOver() {
        FlickrAPI.FLExifData exif = new FlickrAPI("key", "secret").gson.fromJson("{\"stat\": \"ok\", \"photo\": {\"exif\": "
                + "[{\"tag\": \"Make\"}, {\"tag\": \"Model\", \"raw\": {\"_content\": \"X100\"}}]}}", FlickrAPI.FLExifData.class);
        assertEquals("X100", exif.cameraModel);
    }
}
