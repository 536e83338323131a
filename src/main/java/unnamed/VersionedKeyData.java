/*
 * Lite protobuf message holding a version number, key bytes and nested params, written in the
 * generated-message pattern. A shared default instance is registered in the static block. It backs
 * getDefaultInstance, newBuilder, parser and parseFrom. dynamicMethod answers the runtime's
 * requests for new instances, builders, field info, the default instance and the parser. Builder
 * setters call copyOnWrite and then route through the static apply helpers to the instance
 * setters. Bit 0 of bitField0_ records that params was set, and getParams falls back to the
 * default when it is absent.
 */
package unnamed;

public final class VersionedKeyData extends ProtoMessage implements MessageAccessor {
  private static volatile ProtoParser PARSER;
  private static final VersionedKeyData DEFAULT_INSTANCE = new VersionedKeyData();
  /**
   * Only setParams sets a bit here, bit 0, which marks params_ as present.
   */
  private int bitField0_;
  public static final int VERSION_FIELD_NUMBER = 1;
  private int version_;
  public static final int KEY_VALUE_FIELD_NUMBER = 2;
  private ByteData keyValue_;
  public static final int PARAMS_FIELD_NUMBER = 3;
  private KeyParams params_;

  public VersionedKeyData() {
    // Key bytes start as ByteData.EMPTY rather than null, so a fresh message returns a non-null
    // value from getKeyValue.
    keyValue_ = ByteData.EMPTY;
  }

  public static VersionedKeyData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static void applyKeyValue(VersionedKeyData data, ByteData keyValue) {
    data.setKeyValue(keyValue);
  }

  public static void applyParams(VersionedKeyData data, KeyParams params) {
    data.setParams(params);
  }

  public int getVersion() {
    return this.version_;
  }

  public ByteData getKeyValue() {
    return this.keyValue_;
  }

  public final void setKeyValue(ByteData keyValue) {
    // getClass throws NullPointerException for a null argument, rejecting it before the field
    // changes.
    keyValue.getClass();
    this.keyValue_ = keyValue;
  }

  public KeyParams getParams() {
    KeyParams params = this.params_;
    // Unset params read as the KeyParams default instance instead of null.
    return params == null ? KeyParams.getDefaultInstance() : params;
  }

  public final void setParams(KeyParams params) {
    params.getClass();
    this.params_ = params;
    this.bitField0_ |= 1;
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }

  public static VersionedKeyData parseFrom(ByteData data, ExtensionSet extensionRegistry) throws ProtoParseException {
    return (VersionedKeyData) ProtoMessage.parseMessage(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static ProtoParser parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public MessageBase getDefaultInstanceForType() {
    return super.defaultInstanceForType();
  }

  @Override
  public MessageBase.Builder newBuilderForType() {
    return super.builderForType();
  }

  @Override
  public final Object dynamicMethod(ProtoMessage.Method methodToInvoke, Object arg0, Object arg1) {
    switch (methodToInvoke) {
      case NEW_MUTABLE_INSTANCE:
        return new VersionedKeyData();
      case NEW_BUILDER:
        return new Builder();
      case BUILD_MESSAGE_INFO: {
        // The runtime looks these field names up reflectively, so renaming a field without
        // updating this array breaks parsing and serialization.
        Object[] fields = new Object[]{"bitField0_", "version_", "keyValue_", "params_"};
        return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", fields);
      }
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER: {
        // Double-checked locking on the volatile PARSER creates one shared parser lazily, and the
        // second read inside the lock stops two threads from each installing one.
        ProtoParser parser = PARSER;
        if (parser == null) {
          synchronized (VersionedKeyData.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new ProtoMessage.DefaultParser(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }

        return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED:
        // Reports the message as already initialized.
        return (byte) 1;
      default:
        // Throwing null raises a NullPointerException for any other method request.
        throw null;
    }
  }

  static {
    // Registering at class load lets the runtime find the default instance by class.
    ProtoMessage.registerDefaultInstance(VersionedKeyData.class, DEFAULT_INSTANCE);
  }

  /**
   * Starts from the default instance and changes its held instance only through the outer class's
   * static apply helpers.
   */
  public static final class Builder extends ProtoMessage.BaseBuilder implements MessageAccessor {
    public Builder() {
      super(VersionedKeyData.getDefaultInstance());
    }

    @Override
    public MessageBase buildPartial() {
      return super.buildPartialMessage();
    }

    @Override
    public Object clone() {
      return super.cloneBuilder();
    }

    @Override
    public MessageBase getDefaultInstanceForType() {
      return super.builderDefaultInstance();
    }

    public Builder setKeyValue(ByteData keyValue) {
      this.copyOnWrite();
      VersionedKeyData.applyKeyValue((VersionedKeyData) this.instance, keyValue);
      return this;
    }

    public Builder setParams(KeyParams params) {
      this.copyOnWrite();
      VersionedKeyData.applyParams((VersionedKeyData) this.instance, params);
      return this;
    }
  }
}
