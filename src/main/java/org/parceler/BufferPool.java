package org.parceler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of copy buffers: a buffer goes back to the pool when it is closed
 */
public class BufferPool {
    public final Queue<Buffer> free = new ConcurrentLinkedQueue<>();

    public class Buffer implements AutoCloseable {
        public final byte[] bytes = new byte[64 * 1024];

        @Override
        public void close() {
            BufferPool.this.free.add(this);
        }
    }
}
