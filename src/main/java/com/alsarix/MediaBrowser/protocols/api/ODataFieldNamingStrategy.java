/*
 * Keeps each Java field's own name as its JSON name, except nextPageUrl, which maps to
 * "@odata.nextLink".
 */
package com.alsarix.MediaBrowser.protocols.api;

import java.lang.reflect.Field;

import org.parceler.k20;

public final class ODataFieldNamingStrategy implements k20 {
    @Override
    public final String a(Field field) {
        return field.getName().equals("nextPageUrl") ? "@odata.nextLink" : field.getName();
    }
}
