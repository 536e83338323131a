/*
 * Finds LoadableService implementations once, during class initialisation, and keeps them as a
 * collection. It also passes a throwable to the current thread's uncaught-exception handler.
 */
package unnamed;

import java.util.Collection;
import java.util.ServiceLoader;

public abstract class ServiceRegistry {
    public static final Collection SERVICES;

    public static final Collection getServices() {
        return SERVICES;
    }

    public static final void dispatchUncaught(Throwable throwable) {
        Thread thread = Thread.currentThread();
        // When the thread has no handler of its own, getUncaughtExceptionHandler returns its
        // thread group, which then handles the throwable.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
    }

    static {
        // Loading uses the service type's own class loader, not the thread's context loader.
        ServiceLoader service_loader = ServiceLoader.load(LoadableService.class, LoadableService.class.getClassLoader());
        SERVICES = (Collection) SequenceCollector.collect(IteratorSequences.asSequence(service_loader.iterator()));
    }
}
