/*
 * A FunctionMarker that takes no arguments and returns an Object.
 */
package unnamed;

public interface NullaryFunction extends FunctionMarker
{
    Object invoke();
}
