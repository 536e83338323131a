/*
 * Keeps a lazily created listener set and a countdown, both changed through an AtomicHelper that
 * is chosen once at class load. That helper uses field updaters when they can be built and
 * otherwise locks on the holder. In getOrCreateListeners, racing callers may each build a set, one
 * set is installed by compare-and-set from null, and every caller returns whatever ended up in the
 * field. decrementRemaining counts down from the value given to the constructor. Subclasses
 * receive each freshly built set through setListeners before it is installed.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;

public abstract class LazySetHolder extends BaseFuture.Trusted
{
    /**
     * Volatile so the unlocked reads in getOrCreateListeners see a set installed by another
     * thread.
     */
    public volatile Set listeners;
    public static final AtomicHelper SAFE_HELPER;
    public static final DeferredLogger LOGGER;
    /**
     * Changed only through SAFE_HELPER, which makes each decrement a single atomic step.
     */
    public volatile int remaining;
    
    public abstract void setListeners(final Set set);
    
    static {
        LOGGER = new DeferredLogger(LazySetHolder.class);
        final Throwable t = null;
        AtomicHelper atomicHelper;
        Throwable cause;
        try {
            atomicHelper = new UpdaterAtomicHelper();
            cause = t;
        }
        catch (Throwable failure) {
            // Fall back to locking when the field updaters cannot be created
            atomicHelper = new SynchronizedAtomicHelper();
            // The failure is kept so it can be logged after SAFE_HELPER has been assigned.
            cause = failure;
        }
        SAFE_HELPER = atomicHelper;
        // A log entry is written only when the updater-based helper could not be created.
        if (cause != null) {
            LazySetHolder.LOGGER.get().log(Level.SEVERE, "SafeAtomicHelper is broken!", cause);
        }
    }
    
    public final int decrementRemaining() {
        return LazySetHolder.SAFE_HELPER.decrementCount(this);
    }
    
    /**
     * After clearing, the next getOrCreateListeners call builds and installs a fresh set.
     */
    public final void clearListeners() {
        this.listeners = null;
    }
    
    public final Set getOrCreateListeners() {
        Set set;
        // Fast path: an existing set is returned without any atomic operation.
        if ((set = this.listeners) == null) {
            final Set created = SetUtils.newSet();
            // The subclass sees the new set even if the compare-and-set below loses to another
            // thread.
            this.setListeners(created);
            // Succeeds only if the field is still null; a losing thread's set is simply dropped.
            LazySetHolder.SAFE_HELPER.casListeners(this, null, created);
            // Re-reads the field so the caller gets the winning set, which may not be the one
            // built here.
            set = this.listeners;
            Objects.requireNonNull(set);
        }
        return set;
    }
    
    public LazySetHolder(final int remaining) {
        this.listeners = null;
        this.remaining = remaining;
    }
    
    public abstract static class AtomicHelper
    {
        public abstract void casListeners(final LazySetHolder holder, final Set expected, final Set update);
        
        public abstract int decrementCount(final LazySetHolder holder);
    }
    
    public static final class UpdaterAtomicHelper extends AtomicHelper
    {
        public static final AtomicReferenceFieldUpdater SET_UPDATER;
        public static final AtomicIntegerFieldUpdater COUNT_UPDATER;
        
        @Override
        public final int decrementCount(final LazySetHolder lazySetHolder) {
            return UpdaterAtomicHelper.COUNT_UPDATER.decrementAndGet(lazySetHolder);
        }
        
        @Override
        public final void casListeners(final LazySetHolder lazySetHolder, final Set set, final Set set2) {
            UpdaterAtomicHelper.SET_UPDATER.compareAndSet(lazySetHolder, set, set2);
        }
        
        static {
            SET_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LazySetHolder.class, Set.class, "");
            COUNT_UPDATER = AtomicIntegerFieldUpdater.newUpdater(LazySetHolder.class, "");
        }
    }
    
    public static final class SynchronizedAtomicHelper extends AtomicHelper
    {
        @Override
        public final int decrementCount(final LazySetHolder lazySetHolder) {
            synchronized (lazySetHolder) {
                // Locking the holder makes the decrement and the read one step; the returned value
                // is the count after decrementing.
                return --lazySetHolder.remaining;
            }
        }
        
        @Override
        public final void casListeners(final LazySetHolder lazySetHolder, final Set set, final Set listeners) {
            synchronized (lazySetHolder) {
                // Compares by identity, matching the compare-and-set semantics of the
                // updater-based helper.
                if (lazySetHolder.listeners == set) {
                    lazySetHolder.listeners = listeners;
                }
            }
        }
    }
}
