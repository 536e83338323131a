/*
 * Message builder that always starts from PayloadMessage's default instance.
 */
package unnamed;

public final class BinaryPayload extends MessageBuilder implements MessageBuilderContract {
    public BinaryPayload(byte[] byte_array) {
        super(PayloadMessage.defaultInstance());
    }
}
