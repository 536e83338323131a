/*
 * Holds one value. M renders it as text, giving an empty string for null, y clears it, and N and O
 * defer to the superclass.
 */
package unnamed;

public final class ValueFuture<T> extends y0 {
   public T value;

   public ValueFuture(T value, Runnable executor) {
      this.value = value;
   }

   @Override
   public final String M() {
      T value = this.value;
      return value == null ? "" : value.toString();
   }

   @Override
   public final boolean N(Object o) {
      return super.N(o);
   }

   @Override
   public final boolean O(Throwable throwable) {
      return super.O(throwable);
   }

   @Override
   public final void y() {
      this.value = null;
   }
}
