/*
 * A builder for SettingsProto that starts from its default instance and can set the name field.
 */
package unnamed;

public final class SettingsBuilder extends MessageBuilder implements MessageLiteView
{
    public SettingsBuilder(final BuilderMarker marker) {
        super(SettingsProto.getDefaultInstance());
    }
    
    public final SettingsBuilder setName(final String s) {
        // Copies the shared instance before changing it, so the default instance and earlier built
        // messages are left as they were.
        this.copyOnWrite();
        SettingsProto.setName((SettingsProto)super.instance, s);
        return this;
    }
}
