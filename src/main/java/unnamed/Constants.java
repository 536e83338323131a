package unnamed;

/**
 * Shared defaults: TextHelper's default instance, a joiner that separates items with a single
 * space, and the shared default values.
 */
public interface Constants {
    TextHelper DEFAULT_HELPER = TextHelper.getDefault();
    TextJoiner SPACE_JOINER = new TextJoiner(" ");
    SharedDefaults DEFAULT = new SharedDefaults();
}
