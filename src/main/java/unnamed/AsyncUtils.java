/*
 * Runs work off the calling thread. newThreadPool builds a single-worker executor whose thread
 * sets an Android process priority before running tasks. executeWithCallback runs a Callable on
 * any Executor and posts its result through a Handler. submitWithTimeout blocks until a result
 * arrives or the limit passes, rethrowing every failure unchecked.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncUtils {

    public static ThreadPoolExecutor newThreadPool(String threadName, int priority, int
        timeoutMillis) {
        NamedThreadFactory factory = new NamedThreadFactory(threadName, priority);
        // Core size 0 with an unbounded queue means the queue never fills, so the maximum of 1 is
        // never passed: tasks run one at a time, in submission order, on a single worker started
        // when a task is queued and none is alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            1,
            timeoutMillis,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(),
            factory
        );
        // Needs timeoutMillis above zero, since ThreadPoolExecutor rejects core timeout with a
        // zero keep-alive; an idle worker exits after timeoutMillis and a later task starts a new
        // one.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static <T> void executeWithCallback(
        final Executor executor,
        final Callable<T> call,
        final ResultCallback<T> callback) {
        // The Handler is fetched at submission time, so the callback runs on that Handler's
        // thread, not on the executor's.
        executor.execute(new CallbackRunnable<T>(MainThread.getHandler(), call, callback));
    }

    public static <T> T submitWithTimeout(
        ExecutorService executor,
        Callable<T> call,
        int timeoutMillis
    ) {
        try {
            // A rejected submission throws here and the outer catch passes it through unchanged.
            Future<T> result = executor.submit(call);
            try {
                return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // A failure inside the Callable reaches the caller as a RuntimeException whose
                // cause is the ExecutionException.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw e;
            } catch (TimeoutException e) {
                // An expired wait is reported as an InterruptedException with message "timeout",
                // the same type as an interrupted wait.
                throw new InterruptedException("timeout");
            }
        } catch (Throwable thrown) {
            // Every throwable, including the checked InterruptedException above, leaves unchanged
            // although the method declares none; writing throw tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // E is inferred at the call site, so this unchecked cast never fails at run time and the
        // original object propagates.
        throw (E) thrown;
    }

    /**
     * Fields are public and read only when run executes, so changes made before then take effect.
     */
    public static class CallbackRunnable<T> implements Runnable {
        public Callable<T> callable;
        public ResultCallback<T> callback;
        public Handler handler;

        public CallbackRunnable(
            Handler handler,
            Callable<T> callable,
            ResultCallback<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {

            T result = null;
            try {
                // Any Exception is dropped, so the callback gets null and cannot tell a failure
                // from a null result; Errors still propagate out of run.
                result = callable.call();
            } catch (Exception ex) {
                // do nothing. result will be null.
            }
            final T finalResult = result;
            final ResultCallback<T> finalCallback = callback;

            // Dispatch the result to the callback on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the Handler's thread, after the Callable has finished.
                    finalCallback.onResult(finalResult);
                }
            });

        }
    }

    /**
     * Gives every thread it creates the same name and priority, so all workers of one pool share
     * them.
     */
    public static class NamedThreadFactory implements ThreadFactory {

        public String threadName;
        public int priority;

        public NamedThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new PriorityThread(r, threadName, priority);
        }

        public static class PriorityThread extends Thread {

            /**
             * An android.os.Process priority such as THREAD_PRIORITY_BACKGROUND, not a
             * java.lang.Thread priority from 1 to 10.
             */
            public final int priority;

            public PriorityThread(Runnable runnable, String name, int priority) {
                super(runnable, name);
                this.priority = priority;
            }

            @Override
            public void run() {
                // Set here, not in the constructor, because setThreadPriority changes the calling
                // thread, which is this one only once it runs.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }

        }
    }

}
