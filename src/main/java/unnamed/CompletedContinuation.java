/*
 * Holds the final state of a resumed continuation: a result, an optional cancellation handler and
 * callback, an idempotent-resume token and, once cancelled, a cause. Instances never change after
 * construction, so edits go through copy or copy$default, which build a fresh object.
 * invokeHandlers hands the stored handler and callback to a CancellableTask along with a cause
 * supplied by the caller. equals, hashCode and toString all cover the same five fields, so
 * instances with matching fields compare equal and hash alike.
 */
package unnamed;

public final class CompletedContinuation {
    public final CancellationHandler cancelHandler;
    public final Throwable cancelCause;
    public final CancellationCallback onCancellation;
    public final Object result;
    public final Object idempotentResume;

    // bits of mask mark the arguments that fall back to null
    public CompletedContinuation(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultArgsMarker marker) {
        // Bit 1 is never tested here, so result is always passed through. Bits 2, 4, 8 and 0x10
        // null out cancelHandler, onCancellation, idempotentResume and cancelCause; for example,
        // mask 0x12 keeps result, onCancellation and idempotentResume. The marker argument is not
        // read.
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation,
                (mask & 8) != 0 ? null : idempotentResume, (mask & 0x10) != 0 ? null : cancelCause);
    }

    public CompletedContinuation(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    // bits of mask mark the arguments taken over from the given instance
    public static CompletedContinuation copy$default(CompletedContinuation continuation, Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object unused) {
        // Unlike the masked constructor, bit 1 here does select result. Mask 0x1F yields a
        // field-for-field copy of continuation, and mask 0 uses only the given arguments.
        return continuation.copy((mask & 1) != 0 ? continuation.result : result,
                (mask & 2) != 0 ? continuation.cancelHandler : cancelHandler,
                (mask & 4) != 0 ? continuation.onCancellation : onCancellation,
                (mask & 8) != 0 ? continuation.idempotentResume : idempotentResume,
                (mask & 0x10) != 0 ? continuation.cancelCause : cancelCause);
    }

    public final CompletedContinuation copy(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final boolean getCancelled() {
        // Only a non-null cause marks the continuation as cancelled; the other fields play no
        // part.
        return this.cancelCause != null;
    }

    /**
     * The handler runs before the callback, and either one is skipped when null. The cause passed
     * in is forwarded rather than cancelCause, and the callback also receives the stored result.
     */
    public final void invokeHandlers(CancellableTask task, Throwable cause) {
        CancellationHandler handler = this.cancelHandler;
        if (handler != null) {
            task.callCancelHandler(handler, cause);
        }
        CancellationCallback callback = this.onCancellation;
        if (callback != null) {
            task.callOnCancellation(callback, cause, this.result);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation that = (CompletedContinuation) other;
        if (!EqualityChecks.areEqual(this.result, that.result)) {
            return false;
        }
        if (!EqualityChecks.areEqual(this.cancelHandler, that.cancelHandler)) {
            return false;
        }
        if (!EqualityChecks.areEqual(this.onCancellation, that.onCancellation)) {
            return false;
        }
        if (!EqualityChecks.areEqual(this.idempotentResume, that.idempotentResume)) {
            return false;
        }
        if (!EqualityChecks.areEqual(this.cancelCause, that.cancelCause)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        Object result = this.result;
        // Folds the fields with multiplier 31 in the same order equals compares them, counting
        // null fields as 0, so an instance with every field null hashes to 0.
        int h1 = (result == null ? 0 : result.hashCode()) * 31;
        CancellationHandler handler = this.cancelHandler;
        int h2 = (h1 + (handler == null ? 0 : handler.hashCode())) * 31;
        CancellationCallback callback = this.onCancellation;
        int h3 = (h2 + (callback == null ? 0 : callback.hashCode())) * 31;
        Object resume = this.idempotentResume;
        int h4 = (h3 + (resume == null ? 0 : resume.hashCode())) * 31;
        Throwable throwable = this.cancelCause;
        int h5 = h4 + (throwable != null ? throwable.hashCode() : 0);
        return h5;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CompletedContinuation(result=");
        sb.append(this.result);
        sb.append(", cancelHandler=");
        sb.append(this.cancelHandler);
        sb.append(", onCancellation=");
        sb.append(this.onCancellation);
        sb.append(", idempotentResume=");
        sb.append(this.idempotentResume);
        sb.append(", cancelCause=");
        sb.append(this.cancelCause);
        sb.append(")");
        return sb.toString();
    }
}
