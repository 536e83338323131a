/*
 * Returns a new, empty Android ConnectionMigrationOptions builder on every call, for the caller to
 * configure.
 */
package unnamed;

import android.net.http.ConnectionMigrationOptions;

public abstract class MigrationOptionsFactory {
    public static ConnectionMigrationOptions.Builder newBuilder() {
        return new ConnectionMigrationOptions.Builder();
    }
}
