package unnamed;

/** Helper class for statically obtaining instance schemas. */
public abstract class SchemaFactory {

  public static final InstanceSchema FULL = createFull();

  public static final InstanceSchema LITE = new LiteInstanceSchema();

  /** Obtains the full runtime message schema. */
  public static InstanceSchema getFull() {
    return FULL;
  }

  /** Obtains the lite runtime message schema. */
  public static InstanceSchema getLite() {
    return LITE;
  }

  /** Loads the full schema reflectively; null when only the lite runtime is available. */
  public static InstanceSchema createFull() {
    if (ProtoRuntime.assumeLite) {
      return null;
    }

    try {
      Class<?> clazz = Class.forName("androidx.datastore.preferences.protobuf.NewInstanceSchemaFull");
      Object instance = clazz.getDeclaredConstructor().newInstance();
      return (InstanceSchema) instance;
    } catch (Exception e) {
      return null;
    }
  }
}
