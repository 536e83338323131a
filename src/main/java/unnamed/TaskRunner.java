/*
 * Submits requests to an executor and returns Play services Tasks that are completed through a
 * TaskCompletionSource.
 */
package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public abstract class TaskRunner {

    public TaskBackend backend;
    public Executor executor;

    /**
     * executor must be set before this call. The returned Task stays pending until the source
     * passed to TaskRequestRunnable is completed.
     */
    public final Task submit(TaskRequest request) {
        TaskCompletionSource task_completion_source = new TaskCompletionSource();
        this.executor.execute(new TaskRequestRunnable(this, request, task_completion_source));
        return task_completion_source.getTask();
    }
}
