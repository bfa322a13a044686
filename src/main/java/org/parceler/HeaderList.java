package org.parceler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * HTTP header list: name/value pairs, changed in place (under its own lock where it is shared).
 */
public class HeaderList extends ArrayList<HeaderList.Header> {

    public static final class Header {
        public final String name;
        public final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** Adds a header */
    public final void addHeader(String name, String value) {
        add(new Header(name, value));
    }

    /** Removes every header with this name, compared ignoring case */
    public final void removeHeader(String name) {
        Iterator<Header> itr = iterator();
        while (itr.hasNext())
            if (itr.next().name.equalsIgnoreCase(name))
                itr.remove();
    }
}
