/*
 * When rt3 holds a handler, posts rt3.j at once and rt3.k after 200 milliseconds.
 */
package unnamed;

import android.os.Handler;

import dramerex.rt3;

public final class HandlerPoster implements Runnable {

    @Override
    public final void run() {
        final Handler handler = rt3.i;
        if (null != handler) {
            handler.post(rt3.j);
            rt3.i.postDelayed(rt3.k, 200L);
        }
    }
}
