/*
 * Holds optional SessionSettings, built through a mutable Builder. DEFAULT comes from an untouched
 * builder, so its settings are null, and toBytes leaves the encoding to SessionConfigSerializer.
 */
package unnamed;

public final class SessionConfig {
  public static final SessionConfig DEFAULT = newBuilder().build();
  public final SessionSettings settings;

  public SessionConfig(SessionSettings settings) {
    this.settings = settings;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public SessionSettings getSettings() {
    return settings;
  }

  public byte[] toBytes() {
    return SessionConfigSerializer.serialize(this);
  }

  public static final class Builder {
    public SessionSettings settings = null;

    /**
     * Each call creates a new config that shares the builder's current settings reference.
     */
    public SessionConfig build() {
      return new SessionConfig(settings);
    }

    public Builder setSettings(SessionSettings settings) {
      this.settings = settings;
      return this;
    }
  }
}
