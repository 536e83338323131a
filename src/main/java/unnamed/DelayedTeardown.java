/*
 * Runnable that, when run, passes its target, false and start time to the owner's s, clears the
 * owner's e, then calls C(null) on j().
 */
package unnamed;

import java.util.Objects;

public final class DelayedTeardown implements Runnable {
   public final b5d target;
   public final long startTime;
   public final n6d owner;

   public DelayedTeardown(n6d owner, b5d target, long startTime) {
      this.target = target;
      this.startTime = startTime;
      // A null owner fails at construction with a NullPointerException instead of when the task
      // runs.
      Objects.requireNonNull(owner);
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.s(this.target, false, this.startTime);
      this.owner.e = null;
      this.owner.j().C(null);
   }
}
