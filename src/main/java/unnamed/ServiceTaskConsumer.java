/*
 * Handles a remote call by casting its first argument to a ServiceClient and its second to a
 * TaskCompletionSource. It registers the stored listener on the client's service, then completes
 * the task with a null result. Any throwable, checked ones included, is rethrown unchanged, so a
 * failed registration leaves the task unset.
 */
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ServiceTaskConsumer implements ClientCall
{
    public final ClientListener listener;
    
    public ServiceTaskConsumer(final ClientListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void accept(final Object o, final Object o2) {
        try {
            final TaskCompletionSource taskCompletionSource = (TaskCompletionSource)o2;
            final ServiceClient client = (ServiceClient)o;
            ((ServiceInterface)client.getService()).registerListener(this.listener);
            // Completes the task only after registerListener returns, so anyone waiting on the
            // task knows the listener is in place.
            taskCompletionSource.setResult((Object)null);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    
    // lets checked exceptions from the remote call pass through unchanged
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
