/*
 * Runs an AsyncCallable in three steps: onPreExecute on the calling thread, call on a thread from
 * a cached pool owned by this runner, and onPostExecute on the main thread through a Handler on
 * the main Looper.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import tasks.AsyncCallable;

public class AsyncTaskRunner {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = Executors.newCachedThreadPool();

    public AsyncTaskRunner() {
    }

    public <R> void execute(AsyncCallable<R> task) {
        // If onPreExecute throws, the exception is printed and the task is never submitted.
        try {
            task.onPreExecute();
            executor.execute(new BackgroundTask<>(mainHandler, task));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static class PostResultTask<R> implements Runnable {
        private R result;
        private AsyncCallable<R> task;

        public PostResultTask(AsyncCallable<R> task, R result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            task.onPostExecute(result);
        }
    }

    public static class BackgroundTask<R> implements Runnable {
        private final Handler handler;
        private final AsyncCallable<R> task;

        public BackgroundTask(Handler handler, AsyncCallable<R> task) {
            this.handler = handler;
            this.task = task;
        }

        @Override
        public void run() {
            // When call throws, the stack trace is printed and nothing is posted, so onPostExecute
            // does not run for that task.
            try {
                final R result = task.call();
                handler.post(new PostResultTask<>(task, result));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
