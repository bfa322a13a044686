package org.parceler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * HTTP header list: name/value pairs, changed in place (under its own lock where it is shared).
 */
public class ow0 extends ArrayList<ow0.a> {

    public static final class a {
        public final String a;
        public final String b;

        public a(String name, String value) {
            this.a = name;
            this.b = value;
        }
    }

    /** Adds a header */
    public final void b(String name, String value) {
        add(new a(name, value));
    }

    /** Removes every header with this name, compared ignoring case */
    public final void a(String name) {
        Iterator<a> itr = iterator();
        while (itr.hasNext())
            if (itr.next().a.equalsIgnoreCase(name))
                itr.remove();
    }
}
