/*
 * Runs one job per instance away from the calling thread and reports back through a Handler.
 * executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute on the calling
 * thread, stores the arguments in the worker and submits the FutureTask. By default, tasks go
 * through a SerialExecutor that feeds a shared pool one task at a time. The worker posts the
 * result message itself once it starts, and the future's done hook posts one only when the worker
 * never ran. The main-looper handler routes that message to finish, which chooses onPostExecute or
 * the cancelled callback and then marks the task FINISHED.
 */
package com.dralevan.griddlersplus;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BackgroundErrors;
import unnamed.StateErrors;

/**
 * Runs doInBackground once on a pool thread. The result and progress go to a handler as messages:
 * what 1 for the result and what 2 for progress.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    /**
     * Kept in declaration order because executeOnExecutor switches on ordinal: 1 is RUNNING and 2
     * is FINISHED.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Payload of a handler message: data carries the result for what 1, and arguments carries the
     * progress values for what 2.
     */
    public static class TaskMessage {
        public final BackgroundTask task;
        public final Object data;
        public final Object[] arguments;

        public TaskMessage(BackgroundTask task, Object data, Object... arguments) {
            this.task = task;
            this.data = data;
            this.arguments = arguments;
        }
    }

    /**
     * Queues runnables and hands them to threadPoolExecutor one at a time, so a task starts only
     * after the previous one has finished.
     */
    public static class SerialExecutor implements Executor {
        public final ArrayDeque tasks = new ArrayDeque();
        public Runnable active;

        public SerialExecutor() {
        }

        /**
         * Takes the next queued wrapper or null; a null active lets the next execute call restart
         * the chain.
         */
        public synchronized void scheduleNext() {
            Runnable r = (Runnable)this.tasks.poll();
            this.active = r;
            if(r != null) {
                threadPoolExecutor.execute(this.active);
            }
        }

        @Override
        public synchronized void execute(Runnable r) {
            SerialExecutor self = this;
            // The wrapper calls scheduleNext in finally, so the queue keeps moving even when a
            // runnable throws.
            this.tasks.offer((Runnable) () -> {
                try {
                    r.run();
                } finally {
                    self.scheduleNext();
                }
            });
            // Starts work at once only when nothing is running; otherwise the finishing runnable
            // will pick this one up.
            if(this.active == null) {
                scheduleNext();
            }

        }
    }
    /**
     * Names threads "AsyncTask #1", "#2" and so on, with one counter shared by the main pool and
     * the fallback pool.
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + this.threadNumber.getAndIncrement());
        }
    };
    // fallback pool, only created once the main pool rejects a task
    public static ThreadPoolExecutor threadPool;
    public static final RejectedExecutionHandler rejectionHandler;
    public static Handler mainHandler;
    public static final Executor threadPoolExecutor;
    public static final Executor serialExecutor;
    public static volatile Executor defaultExecutor;
    /**
     * Volatile because the calling thread writes RUNNING and the handler thread writes FINISHED.
     */
    public volatile Status status;
    /**
     * Set by cancel or by a throwing doInBackground; publishProgress and finish read it.
     */
    public final AtomicBoolean cancelled;
    /**
     * Set to true as soon as the worker starts, which tells done that a result message has already
     * been or will be posted.
     */
    public final AtomicBoolean progressSuppressed;
    public final WorkerCallable worker;
    public final FutureTask future;
    public final Handler handler;
    /**
     * Holds the start timestamp until doInBackground returns, then the duration in milliseconds.
     */
    public long elapsedMillis;  // debugging

    public abstract static class WorkerCallable implements Callable {
        public Object[] arguments;

        public WorkerCallable() {
        }


    }

    public BackgroundTask() {
        this((Looper)null);
    }

    public BackgroundTask(Looper callbackLooper) {
        status = Status.PENDING;
        cancelled = new AtomicBoolean();
        progressSuppressed = new AtomicBoolean();
        // A non-null, non-main looper gets a plain new Handler, while null or the main looper
        // shares the lazily created InternalHandler.
        handler = callbackLooper != null && callbackLooper != Looper.getMainLooper()?new Handler(callbackLooper): getMainHandler();
        worker = new WorkerCallable() {
            public Object call() {
                progressSuppressed.set(true);
                Object result = null;

                try {
                    // Positive values lower the thread's priority; 10 is the value of
                    // Process.THREAD_PRIORITY_BACKGROUND.
                    Process.setThreadPriority(10);
                    elapsedMillis = System.currentTimeMillis();
                    result = doInBackground(arguments);
                    elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                    Binder.flushPendingCommands();
                    return result;
                } catch (Throwable error) {
                    // Marking the task cancelled makes finish call onCancelledWithResult(null)
                    // instead of onPostExecute.
                    cancelled.set(true);
                    throw error;
                } finally {
                    // Runs on success and on failure, so once call starts exactly one result
                    // message is posted, holding null if doInBackground threw.
                    sendResult(result);
                }
            }
        };
        future = new FutureTask(worker) {
            public void done() {
                try {
                    // Skipped after a normal run because progressSuppressed is already true, which
                    // avoids a second result message.
                    sendResultIfAllowed(get());
                } catch (InterruptedException e) {
                    Log.w("AsyncTask", e);
                } catch (ExecutionException e) {
                    // A rethrown doInBackground error arrives here wrapped; its result message was
                    // already posted by the worker's finally block.
                    BackgroundErrors.report("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancellation before the worker started still produces a null result, so
                    // finish runs and reaches onCancelledWithResult.
                    sendResultIfAllowed((Object)null);
                }

            }
        };
    }

    public static Handler getMainHandler() {
        class InternalHandler extends Handler {
            InternalHandler() {
                super(Looper.getMainLooper());
            }
            @Override
            public void handleMessage(Message msg) {
                TaskMessage result = (TaskMessage)msg.obj;
                // Any other what value is ignored.
                switch(msg.what) {
                    case 1:
                        result.task.finish(result.data);
                        break;
                    case 2:
                        result.task.onProgressUpdate(result.arguments);
                }
            }
        }

        // Lazily creates a single shared main-looper handler under the class lock.
        synchronized (BackgroundTask.class) {
            if(mainHandler == null) {
                mainHandler = new InternalHandler();
            }

            return mainHandler;
        }
    }

    public void onPreExecute() {
    }

    public abstract Object doInBackground(Object[] args);

    public void onProgressUpdate(Object[] values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public void onCancelledWithResult(Result result) {
        this.onCancelled();
    }

    /**
     * Progress is dropped once the task is cancelled, and values are delivered as
     * TaskMessage.arguments.
     */
    public final void publishProgress(Object... values) {
        if(!this.isCancelled()) {
            this.getHandler().obtainMessage(2, new TaskMessage(this, (Object) null, values)).sendToTarget();
        }

    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before cancelling the future, so a result message still waiting in the
        // queue is handled as cancelled even if future.cancel returns false.
        this.cancelled.set(true);
        return this.future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    public final BackgroundTask execute(Object... args) {
        return this.executeOnExecutor(defaultExecutor, args);
    }

    public final BackgroundTask executeOnExecutor(Executor exec, Object... args) {
        // A second call reports a state error and, if the report returns, yields null instead of
        // this.
        if(this.status != Status.PENDING) {
            switch(this.status.ordinal()) {
                case 1:
                    StateErrors.report("Cannot execute task: the task is already running.");
                    return null;
                case 2:
                    StateErrors.report("Cannot execute task: the task has already been executed (a task can be executed only once)");
                    return null;
            }
        }

        this.status = Status.RUNNING;
        this.onPreExecute();
        // Arguments are stored before the future is handed to the executor so that the worker sees
        // them.
        this.worker.arguments = args;
        exec.execute(this.future);
        return this;
    }

    public final Object sendResult(Object result) {
        Handler handler = this.getHandler();
        handler.obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
        return result;
    }

    public final void sendResultIfAllowed(Object result) {
        if(!this.progressSuppressed.get()) {
            this.sendResult(result);
        }

    }

    /**
     * Runs on the handler's thread, and status becomes FINISHED only after the chosen callback
     * returns.
     */
    public final void finish(Object result) {
        if(this.isCancelled()) {
            this.onCancelledWithResult((Result) result);
        } else {
            Log.e("AsyncTask", "ASyncTask runtime ms: " + this.elapsedMillis);
            this.onPostExecute((Result) result);
        }

        this.status = Status.FINISHED;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final Status getStatus() {
        return this.status;
    }

    static {
        SynchronousQueue poolWorkQueue = new SynchronousQueue();
        // A SynchronousQueue holds nothing, so each task needs an idle thread or a new one up to
        // 20; a 21st concurrent task goes to rejectionHandler.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 20, 3L, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
        rejectionHandler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                Log.w("AsyncTask", "Exceeded ThreadPoolExecutor pool size");
                // Locks the handler object so that only one fallback pool is ever created.
                synchronized (this) {
                    if(BackgroundTask.threadPool == null) {
                        // Five threads with an unbounded queue, so tasks handed to this pool queue
                        // up here; allowCoreThreadTimeOut lets idle threads end after 3 seconds.
                        BackgroundTask.threadPool = new ThreadPoolExecutor(5, 5, 3L,
                                TimeUnit.SECONDS, new LinkedBlockingQueue(), BackgroundTask.threadFactory);
                        BackgroundTask.threadPool.allowCoreThreadTimeOut(true);
                    }
                }
                BackgroundTask.threadPool.execute(r);
            }
        };
        pool.setRejectedExecutionHandler(rejectionHandler);
        threadPoolExecutor = pool;
        serialExecutor = new SerialExecutor();
        // By default execute runs tasks serially, one after another.
        defaultExecutor = serialExecutor;
    }
}
