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
 * A cancellable background task: doInBackground() runs on a worker thread, onFinished() hands
 * its result or error to the listener on the main thread. A cancelled task hands on nothing.
 */
public abstract class BackgroundTask {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Name of the task */
    public String name;
    private final Object listener;
    private Object[] params;
    private final FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
            return doInBackground(params);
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
                    if (!BackgroundTask.this.isCancelled())
                        onFinished(listener, r, t);
                }
            });
        }
    };

    public BackgroundTask(Object name, Object listener) {
        this.name = name == null ? getClass().getSimpleName() : name.toString();
        this.listener = listener;
    }

    /** Runs the task on the executor; params are handed to doInBackground() */
    public final void start(Executor executor, Object... params) {
        this.params = params;
        executor.execute(future);
    }

    /** The work, on a worker thread */
    public abstract Object doInBackground(Object[] params) throws IOException;

    /** Hands the result or the error to the listener, on the main thread */
    public void onFinished(Object listener, Object result, Throwable error) {
    }

    /** Cancels the task */
    public void cancel() {
        future.cancel(true);
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
