/*
 * Coroutine scope that only holds the coroutine context it was given and returns it on request.
 */
package unnamed;

public final class ContextScope implements CoroutineScope {
    public final CoroutineContext coroutineContext;

    public ContextScope(CoroutineContext coroutineContext) {
        this.coroutineContext = coroutineContext;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }

    @Override
    public String toString() {
        // Gives text such as CoroutineScope(coroutineContext=X), where X is the context's own
        // toString.
        return "CoroutineScope(coroutineContext=" + this.getCoroutineContext() + ')';
    }
}
