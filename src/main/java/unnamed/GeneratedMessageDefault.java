/*
 * Message type with one shared default instance, which is registered with LiteMessage when the
 * class loads. dynamicMethod dispatches on an operation index and returns a byte flag, message
 * info, a new instance, a builder or the default instance. The shown code never reads or writes
 * flags_, primaryConfig_ or secondaryConfig_.
 */
package unnamed;

public final class GeneratedMessageDefault extends LiteMessage implements LiteMessageOrBuilder {
    private static final GeneratedMessageDefault DEFAULT_INSTANCE;
    private int flags_;
    private PrimaryConfig primaryConfig_;
    private SecondaryConfig secondaryConfig_;

    static {
        // The instance is created before registration so that registerDefaultInstance never
        // receives null.
        GeneratedMessageDefault defaultInstance = new GeneratedMessageDefault();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(GeneratedMessageDefault.class, defaultInstance);
    }

    public GeneratedMessageDefault() {
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // the requested operation arrives as a 1-based index
        int method = i - 1;
        if (method != 0) {
            if (method != 2) {
                if (method != 3) {
                    if (method != 4) {
                        if (method != 5) {
                            throw null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new GeneratedMessageDefaultBuilder(null);
                }
                return new GeneratedMessageDefault();
            }
            Object[] objArr = new Object[3];
            objArr[0] = "";
            objArr[1] = "";
            objArr[2] = "";
            return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
        }
        return (byte) 1;
    }

    public static GeneratedMessageDefault getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
