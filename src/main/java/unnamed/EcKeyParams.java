/*
 * Holds an elliptic-curve key message: the raw key bytes plus numeric codes for a hash type and a
 * curve. The codes are stored as ints and mapped back to enums when read. The static setters write
 * into a given instance. newBuilder derives its builders from the shared default instance that the
 * static block registers with LiteMessage. dispatch answers the base class's numbered requests for
 * a new instance, a builder, the default instance and message info.
 */
package unnamed;

import java.util.Objects;

public final class EcKeyParams extends LiteMessage implements LiteMessageView
{
    /**
     * Shared empty instance, created and registered once in the static initializer;
     * getDefaultInstance, getInstance and newBuilder all go through it.
     */
    private static final EcKeyParams DEFAULT_INSTANCE;
    private ByteBlock key;
    private int hashType;
    private int curve;
    
    @Override
    public final Object dispatch(final int methodId, final Object argument, final Object extra) {
        // The method id is reduced by one before the switch, so case 3 answers id 4; any id
        // without a case yields null.
        switch (methodId - 1) {
            default: {
                return null;
            }
            case 4: {
                return new EcKeyParamsBuilder(null);
            }
            case 5: {
                return EcKeyParams.DEFAULT_INSTANCE;
            }
            case 3: {
                return new EcKeyParams();
            }
            case 2: {
                // Message info is built against the shared default instance, not against this
                // object.
                final EcKeyParams defaultInstance = EcKeyParams.DEFAULT_INSTANCE;
                final Object[] array = new Object[3];
                array[0] = "";
                array[1] = "";
                array[2] = "";
                return LiteMessage.buildMessageInfo(defaultInstance, "", array);
            }
        }
    }
    
    static {
        LiteMessage.registerDefault(EcKeyParams.class, DEFAULT_INSTANCE = new EcKeyParams());
    }
    
    /**
     * A new instance starts with curve code 0, which getCurve maps to UNKNOWN_CURVE, and with the
     * shared empty key block; hashType keeps the int default 0.
     */
    public EcKeyParams() {
        this.curve = 0;
        this.key = ByteBlock.EMPTY;
    }
    
    public static EcKeyParamsBuilder newBuilder() {
        return (EcKeyParamsBuilder)EcKeyParams.DEFAULT_INSTANCE.newBuilderInstance();
    }
    
    public static EcKeyParams getDefaultInstance() {
        return EcKeyParams.DEFAULT_INSTANCE;
    }
    
    public static EcKeyParams getInstance() {
        return EcKeyParams.DEFAULT_INSTANCE;
    }
    
    /**
     * Stores the enum's number rather than the enum, so getCurve has to translate it back.
     */
    public static void setCurve(final EcKeyParams params, final CurveType curveType) {
        params.curve = curveType.toNumber();
    }
    
    public static void setHashType(final EcKeyParams params, final HashType hashType) {
        params.hashType = hashType.toNumber();
    }
    
    public static void setKey(final EcKeyParams params, final ByteBlock key) {
        // A null key is rejected with NullPointerException before the field is touched, so the key
        // never becomes null.
        Objects.requireNonNull(key);
        params.key = key;
    }
    
    public final CurveType getCurve() {
        CurveType curveType = null;
        // Codes 0, 2, 3, 4 and 5 map to named curves; any other code, including 1, falls through
        // with null and is turned into UNRECOGNIZED below.
        switch (this.curve) {
            case 0: {
                curveType = CurveType.UNKNOWN_CURVE;
                break;
            }
            case 2: {
                curveType = CurveType.NIST_P256;
                break;
            }
            case 3: {
                curveType = CurveType.NIST_P384;
                break;
            }
            case 4: {
                curveType = CurveType.NIST_P521;
                break;
            }
            case 5: {
                curveType = CurveType.CURVE25519;
                break;
            }
        }
        if (curveType == null) {
            curveType = CurveType.UNRECOGNIZED;
        }
        return curveType;
    }
    
    public final HashType getHashType() {
        HashType type;
        // Unlike getCurve, the lookup is left to HashType.fromNumber; an unknown number comes back
        // as null and is reported as UNRECOGNIZED.
        if ((type = HashType.fromNumber(this.hashType)) == null) {
            type = HashType.UNRECOGNIZED;
        }
        return type;
    }
    
    public final ByteBlock getKey() {
        return this.key;
    }
}
