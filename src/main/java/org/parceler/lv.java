package org.parceler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of copy buffers: a buffer goes back to the pool when it is closed
 */
public class lv {
    public final Queue<b> a = new ConcurrentLinkedQueue<>();

    public class b implements AutoCloseable {
        public final byte[] a = new byte[64 * 1024];

        @Override
        public void close() {
            lv.this.a.add(this);
        }
    }
}
