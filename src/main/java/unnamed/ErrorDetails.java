/*
 * Pairs a name with a list of detail values and renders them as a single line.
 */
package unnamed;

import java.util.List;
import java.util.stream.Collectors;

public final class ErrorDetails {
  public final String name;
  public final List details;

  public ErrorDetails(String name, List details) {
    this.name = name;
    this.details = details;
  }

  public final String getDetails() {
    if (details.isEmpty()) {
      return "";
    }
    // Each item becomes String.valueOf(item), joined by ";" with no spaces, so name "E" with
    // details [a, b] prints "E ; a;b", and empty details print "E " with a trailing space.
    return "; " + ((List<?>) details).stream().map(String::valueOf).collect(Collectors.joining(";"));
  }

  @Override
  public String toString() {
    return name + " " + getDetails();
  }
}
