package tasks;

/**
 * A background task in three steps: onPreExecute before it starts, call on a worker thread, and
 * onPostExecute with call's result on the main thread.
 */
public interface AsyncCallable<R> {
    void onPreExecute();

    R call() throws Exception;

    void onPostExecute(R result);
}
