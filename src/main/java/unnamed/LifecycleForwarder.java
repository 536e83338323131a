/*
 * Relays eight lifecycle callbacks to two maps with String keys and Event values. Each callback
 * pairs Clock.currentEvents() with field b and walks both maps. Entries of the first are wrapped
 * with the callback name, key and Event and passed to j on dispatcher c's b. Entries of the second
 * are wrapped in another type and launched through ws3 in scope a on BackgroundDispatcher. The
 * eight methods differ only in the name string and wrapper classes, so any change to this flow
 * must be made in each.
 */
package unnamed;

import dramerex.a1;
import dramerex.b1;
import dramerex.kq0;
import dramerex.m0;
import dramerex.n0;
import dramerex.o0;
import dramerex.p0;
import dramerex.q0;
import dramerex.r0;
import dramerex.s0;
import dramerex.t0;
import dramerex.u0;
import dramerex.ub3;
import dramerex.v0;
import dramerex.w0;
import dramerex.ws3;
import dramerex.x0;
import dramerex.y0;
import dramerex.z0;

import java.util.Map;
import java.util.Set;

public final class LifecycleForwarder extends kq0 implements ActivityLifecycleListener {
    public LifecycleForwarder(CoroutineScope scope, Map sessionIdToEventMap, ub3 eventDispatcher) {
        super(scope, sessionIdToEventMap, eventDispatcher);
    }
    /**
     * onStart sends current events to the dispatcher as w0 objects and launches entries of field b
     * as x0 objects. The dispatch loop finishes before any launch begins.
     */
    @Override
    public final void onStart() {
        // The Pair is built only to be unpacked. map is Clock.currentEvents() and map2 is field b,
        // both read once per call.
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        // This guard skips only the direct-dispatch loop; the launch loop below still runs.
        if (!map.isEmpty()) {
            // Entries are visited in the map's own order. Keys are cast to String and values to
            // Event, so any other type throws ClassCastException.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                w0 startEvent = new w0("onStart", str, event, null);
                // getClass() serves as a null check: a null c throws NullPointerException before j
                // is reached.
                eventDispatcher.getClass();
                eventDispatcher.b.j(startEvent);
            }

        }
        // This loop has no isEmpty guard, so an empty map2 launches nothing.
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            x0 startEventWithCallback = new x0("onStart", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            // Each entry starts its own launch in scope a, and the wrapper is passed inside a ws3
            // together with null.
            Launchers.launch(coroutineScope, dispatcher, null, new ws3(startEventWithCallback, null), 2, null);
        }
    }
    /**
     * onUserLeaveHint follows the same two phases: a1 objects are dispatched directly and b1
     * objects are launched, both tagged onUserLeaveHint.
     */
    @Override
    public final void onUserLeaveHint() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                a1 userLeaveHintEvent = new a1("onUserLeaveHint", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(userLeaveHintEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            b1 userLeaveHintEventWithCallback = new b1("onUserLeaveHint", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(userLeaveHintEventWithCallback, null), 2, null);
        }
    }
    /**
     * onRestart dispatches s0 objects and launches t0 objects, and each carries the name
     * onRestart.
     */
    @Override
    public final void onRestart() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                // Same path as onStart's first loop, with s0 instead of w0.
                s0 restartEvent = new s0("onRestart", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(restartEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            t0 restartEventWithCallback = new t0("onRestart", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(restartEventWithCallback, null), 2, null);
        }
    }
    /**
     * onCreate turns current events into m0 objects dispatched directly, then launches n0 objects
     * for the entries of field b.
     */
    @Override
    public final void onCreate() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                // The dispatcher receives the m0 with the same null check and j call as in the
                // other callbacks.
                m0 createEvent = new m0("onCreate", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(createEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            n0 createEventWithCallback = new n0("onCreate", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(createEventWithCallback, null), 2, null);
        }
    }
    /**
     * onDestroy uses o0 for direct dispatch and p0 for launched entries, and passes the name
     * onDestroy to both.
     */
    @Override
    public final void onDestroy() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                o0 destroyEvent = new o0("onDestroy", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(destroyEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            p0 destroyEventWithCallback = new p0("onDestroy", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(destroyEventWithCallback, null), 2, null);
        }
    }
    /**
     * onPause sends q0 objects to the dispatcher, then launches an r0 for each entry of field b.
     */
    @Override
    public final void onPause() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                q0 pauseEvent = new q0("onPause", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(pauseEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            r0 pauseEventWithCallback = new r0("onPause", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(pauseEventWithCallback, null), 2, null);
        }
    }
    /**
     * onResume dispatches u0 objects directly and launches v0 objects, both named onResume.
     */
    @Override
    public final void onResume() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                u0 resumeEvent = new u0("onResume", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(resumeEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            v0 resumeEventWithCallback = new v0("onResume", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(resumeEventWithCallback, null), 2, null);
        }
    }
    /**
     * onStop dispatches y0 objects directly and launches z0 objects, both named onStop.
     */
    @Override
    public final void onStop() {
        Pair pair = new Pair(Clock.currentEvents(), this.b);
        Map map = (Map) pair.a();
        Map map2 = (Map) pair.b();
        if (!map.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str = (String) entry.getKey();
                Event event = (Event) entry.getValue();
                ub3 eventDispatcher = this.c;
                y0 stopEvent = new y0("onStop", str, event, null);
                eventDispatcher.getClass();
                eventDispatcher.b.j(stopEvent);
            }

        }
        for (Map.Entry entry : (Set<Map.Entry>) map2.entrySet()) {
            String str2 = (String) entry.getKey();
            Event event2 = (Event) entry.getValue();
            CoroutineScope coroutineScope = this.a;
            z0 stopEventWithCallback = new z0("onStop", str2, event2, null);
            BackgroundDispatcher dispatcher = BackgroundDispatcher.INSTANCE;

            Launchers.launch(coroutineScope, dispatcher, null, new ws3(stopEventWithCallback, null), 2, null);
        }
    }
}
