/*
 * A request image plus a resource map resolve to a DecodeResult or one of three checked
 * exceptions.
 */
package unnamed;

import java.util.Map;

public interface Fetcher {
    DecodeResult fetch(BinaryImage request, Map binary_resources) throws CodeNotFoundException, CodeChecksumException, CodeFormatException;
}
