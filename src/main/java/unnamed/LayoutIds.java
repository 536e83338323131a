/*
 * Holds one mutable static int, layoutId, that any code can reassign.
 */
package unnamed;

public abstract class LayoutIds
{
    public static int layoutId = 2131820544;
}
