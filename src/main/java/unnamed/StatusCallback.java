/*
 * Fails a task: onIntent and onTokenResult both fail with status code 10. fail turns a status into
 * an exception through StatusExceptions.fromStatus and sets it on the completion source, which
 * trySetException leaves unchanged if the source is already complete.
 */
package unnamed;

import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class StatusCallback extends IntegrityCallback {

  public final TaskCompletionSource completionSource;

  public StatusCallback(TaskCompletionSource completionSource) {
    this.completionSource = completionSource;
  }

  @Override
  public void onIntent(Intent intent) {
    fail(new Status(10));
  }

  @Override
  public void onTokenResult(TokenResultParams params) {
    fail(new Status(10));
  }

  @Override
  public final void fail(Status status) {
    completionSource.trySetException(StatusExceptions.fromStatus(status));
  }
}
