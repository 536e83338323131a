/*
 * Lite message with an untyped value field, an int flags field and a shared default instance
 * registered in the static block. dispatch answers the base class's numbered requests for a new
 * instance, a builder, the default instance and message info that lists the two value option
 * classes.
 */
package unnamed;

public final class InitializedMessage extends LiteProto implements LiteProtoView
{
    private Object value;
    private int flags;
    private static final InitializedMessage DEFAULT_INSTANCE;
    
    @Override
    public final Object dispatch(final int methodId, final Object argument, final Object extra) {
        // The id is reduced by one, so id 1 reaches case 0 and returns the byte 1, and id 4
        // reaches case 3 and returns a fresh message.
        switch (methodId - 1) {
            default: {
                throw null;
            }
            case 5: {
                return InitializedMessage.DEFAULT_INSTANCE;
            }
            case 4: {
                return new InitializedMessageBuilder(null);
            }
            case 3: {
                return new InitializedMessage();
            }
            case 2: {
                final InitializedMessage defaultInstance = InitializedMessage.DEFAULT_INSTANCE;
                final Object[] array = { "", "", FirstValueOption.class, SecondValueOption.class };
                return LiteProto.buildMessageInfo(defaultInstance, "", array);
            }
            case 0: {
                return (byte)1;
            }
        }
    }
    
    static {
        LiteProto.registerDefault(InitializedMessage.class, DEFAULT_INSTANCE = new InitializedMessage());
    }
    
    public InitializedMessage() {
        this.value = null;
    }
    
    public static InitializedMessage getDefaultInstance() {
        return InitializedMessage.DEFAULT_INSTANCE;
    }
}
