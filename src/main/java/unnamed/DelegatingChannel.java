/*
 * Presents another ChannelScope under a separate object: each method shown passes straight through
 * to _delegate, so the context, offset, reader, writer, block execution and waiting all come from
 * it. The scope handle is kept alongside it.
 */
package unnamed;

public final class DelegatingChannel implements ChannelScope {
    public final ScopeHandle scope;
    public final ChannelScope _delegate;

    public DelegatingChannel(ScopeHandle scope, ChannelScope delegate) {
        this.scope = scope;
        this._delegate = delegate;
    }

    @Override
    public ExecutionContext getCoroutineContext() {
        return _delegate.getCoroutineContext();
    }

    @Override
    public long getOffset() {
        return _delegate.getOffset();
    }

    @Override
    public void setOffset(long offset) {
        // Sets the delegate's offset, so both objects see the same value.
        _delegate.setOffset(offset);
    }

    @Override
    public ChannelReader getReader() {
        return _delegate.getReader();
    }

    @Override
    public ChannelWriter getWriter() {
        return _delegate.getWriter();
    }

    @Override
    public Object runBlock(ChannelBlock block, ResumeCallback continuation) {
        return _delegate.runBlock(block, continuation);
    }

    @Override
    public Object await(ResumeCallback continuation) {
        return _delegate.await(continuation);
    }
}
