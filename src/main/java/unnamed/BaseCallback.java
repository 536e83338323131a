/*
 * Abstract subtype of BinderCallback that adds no members of its own.
 */
package unnamed;

public abstract class BaseCallback extends BinderCallback {
}
