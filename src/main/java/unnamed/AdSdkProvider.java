/*
 * Supplies a newly constructed dramerex.pv2 object on every get call.
 */
package unnamed;

public final class AdSdkProvider implements InstanceProvider
{
    @Override
    public final Object get() {
        return new dramerex.pv2();
    }
}
