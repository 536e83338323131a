/*
 * A mutation that carries only a key and a precondition. Both apply methods throw, so it can't
 * change a document locally or remotely, and the message limits its use to transactions. Equality,
 * hashing and text output come only from the base class's key-and-precondition helpers.
 */
package unnamed;

public final class VerifyMutation extends BaseMutation
{
    public VerifyMutation(final MutationKey key, final MutationPrecondition precondition) {
        super(key, precondition);
    }
    
    @Override
    public FieldMaskSet applyToLocalView(final MutableDoc document, final FieldMaskSet mask, final WriteTime time) {
        throw AssertHelper.fail("VerifyMutation should only be used in Transactions.");
    }
    
    @Override
    public void applyToRemoteDocument(final MutableDoc document, final MutationOutcome result) {
        throw AssertHelper.fail("VerifyMutation should only be used in Transactions.");
    }
    
    @Override
    public FieldMaskSet getFieldMask() {
        return null;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Requires the exact VerifyMutation class, so a different BaseMutation type with the same
        // key and precondition is never equal.
        return this == o || (o != null && VerifyMutation.class == o.getClass() && this.hasSameKeyAndPrecondition((VerifyMutation)o));
    }
    
    @Override
    public int hashCode() {
        return this.keyAndPreconditionHashCode();
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("VerifyMutation{");
        sb.append(this.keyAndPreconditionString());
        sb.append("}");
        return sb.toString();
    }
}
