/*
 * Iterator that returns its single item on the first next call and reports no further items
 * afterwards.
 */
package unnamed;

public final class SingleItemIterator<T> extends dcc {
   /**
    * Set by the first next call, after which hasNext returns false.
    */
   public boolean done;
   public final T item;

   public SingleItemIterator(T item) {
      this.item = item;
   }

   @Override
   public final boolean hasNext() {
      return !this.done;
   }

   @Override
   public final T next() {
      if (!this.done) {
         this.done = true;
         return this.item;
      } else {
         // The single item has already been returned.
         vp8.a();
         return null;
      }
   }
}
