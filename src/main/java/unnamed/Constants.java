package unnamed;

/**
 * Shared defaults: TextHelper's default instance and a joiner that separates items with a single
 * space.
 */
public interface Constants {
    TextHelper DEFAULT_HELPER = TextHelper.getDefault();
    TextJoiner SPACE_JOINER = new TextJoiner(" ");
}
