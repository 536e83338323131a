package unnamed;

/**
 * A range of characters.
 */
public final class CharRange extends CharSpan implements BoundedRange {
  public CharRange(char start, char endInclusive) {
    super(start, endInclusive, 1);
  }

  @Override
  public boolean isEmpty() {
    return ValueChecks.compare(firstChar(), lastChar()) > 0;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof CharRange) {
      if (isEmpty() && ((CharRange) other).isEmpty()) return true;
      return firstChar() == ((CharRange) other).firstChar() && lastChar() == ((CharRange) other).lastChar();
    }
    return false;
  }

  @Override
  public int hashCode() {
    if (isEmpty()) return -1;
    return lastChar() + (31 * firstChar());
  }

  @Override
  public Character getStart() {
    return firstChar();
  }

  @Override
  public Character getEndInclusive() {
    return lastChar();
  }

  @Override
  public String toString() {
    return firstChar() + ".." + lastChar();
  }

  public static final Companion Companion = new Companion();

  /**
   * An empty character range.
   */
  public static final CharRange EMPTY = new CharRange('\u0001', (char) 0);

  public static final class Companion {
    public Companion() {}
  }
}
