/*
 * Keeps one static map created at class load; closeAll holds the class lock while it iterates the
 * map's values and clears the map.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public abstract class ResourceRegistry
{
    public static final Map registry;
    
    public static synchronized void closeAll() {
        final Map registry = ResourceRegistry.registry;
        final Iterator iterator = registry.values().iterator();
        while (iterator.hasNext()) {
            CastHelper.cast(iterator.next());
            throw null;
        }
        registry.clear();
    }
    
    static {
        registry = new CompactMap();
    }
}
