/*
 * Implements both DelegatingScope and ScopedChannel by forwarding each ScopedChannel call,
 * unchanged, to a wrapped delegate. Delay, channel, read, push, await, context, owner and snapshot
 * calls all reach the delegate, so the two objects share one state. A ScopeJob is kept alongside
 * the delegate and exposed as a public field.
 */
package unnamed;

import java.util.List;

public final class ForwardingCoroutineScope implements DelegatingScope, ScopedChannel
{
    /**
     * Receives every overridden call, so reads such as getDelay reflect whatever the delegate
     * holds, including changes made through other references to it.
     */
    public final ScopedChannel delegate;
    public final ScopeJob context;
    
    /**
     * The ScopeJob comes first in the argument list and the delegate second, the reverse of the
     * field order.
     */
    public ForwardingCoroutineScope(final ScopeJob context, final ScopedChannel delegate) {
        this.delegate = delegate;
        this.context = context;
    }
    
    @Override
    public void setDelay(final long delay) {
        this.delegate.setDelay(delay);
    }
    
    @Override
    public long getDelay() {
        return this.delegate.getDelay();
    }
    
    @Override
    public ChannelHandle getChannel() {
        return this.delegate.getChannel();
    }
    
    @Override
    public Object readSuspend(final ReadBlock block, final ContinuationHandle continuation) {
        return this.delegate.readSuspend(block, continuation);
    }
    
    @Override
    public void pushAll(final List list) {
        this.delegate.pushAll(list);
    }
    
    @Override
    public Object awaitOnce(final ContinuationHandle continuation) {
        return this.delegate.awaitOnce(continuation);
    }
    
    @Override
    public CoroutineContextHandle getCoroutineContext() {
        return this.delegate.getCoroutineContext();
    }
    
    @Override
    public ChannelOwner getOwner() {
        return this.delegate.getOwner();
    }
    
    @Override
    public ChannelSnapshot getSnapshot() {
        return this.delegate.getSnapshot();
    }
}
