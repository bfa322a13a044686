package org.parceler;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A cancellable background task: c() runs on a worker thread, h() hands its result or error to
 * the listener on the main thread. A cancelled task hands on nothing.
 */
public abstract class yf {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Name of the task */
    public String a;
    private final Object listener;
    private Object[] params;
    private final FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
            return c(params);
        }
    }) {
        @Override
        protected void done() {
            if (isCancelled())
                return;
            Object result = null;
            Throwable error = null;
            try {
                result = get();
            } catch (ExecutionException e) {
                error = e.getCause();
            } catch (Exception e) {
                error = e;
            }
            final Object r = result;
            final Throwable t = error;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!yf.this.isCancelled())
                        h(listener, r, t);
                }
            });
        }
    };

    public yf(Object name, Object listener) {
        this.a = name == null ? getClass().getSimpleName() : name.toString();
        this.listener = listener;
    }

    /** Runs the task on the executor; params are handed to c() */
    public final void start(Executor executor, Object... params) {
        this.params = params;
        executor.execute(future);
    }

    /** The work, on a worker thread */
    public abstract Object c(Object[] params) throws IOException;

    /** Hands the result or the error to the listener, on the main thread */
    public void h(Object listener, Object result, Throwable error) {
    }

    /** Cancels the task */
    public void a() {
        future.cancel(true);
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
