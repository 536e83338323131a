/*
 * Builds pending results that are complete as soon as they are returned. immediateResult accepts
 * only a non-success result and wraps it in FailedPendingResult, while immediateStatusResult
 * accepts any non-null Status. Both call setResult before returning.
 */
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public abstract class PendingResultFactory {
    public static PendingOutcome immediateResult(StatusResult result, ApiClient client) {
        Checks.checkNotNull(result, "Result must not be null");
        // A successful status is rejected here, so this path only ever carries failures.
        Checks.checkArgument(!result.getStatus().isSuccess(), "Status code must not be SUCCESS");
        BasePendingResult basePendingResult = new FailedPendingResult(client, result);
        basePendingResult.setResult(result);
        return basePendingResult;
    }

    public static PendingOutcome immediateStatusResult(Status status, ApiClient client) {
        Checks.checkNotNull(status, "Result must not be null");
        BasePendingResult basePendingResult = new ImmediateStatusResult(client);
        basePendingResult.setResult(status);
        return basePendingResult;
    }
}
