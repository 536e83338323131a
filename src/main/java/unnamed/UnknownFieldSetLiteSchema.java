/*
 * Adapts UnknownFieldStore to the UnknownFieldHandler contract and keeps the fields in a
 * LiteMessage's unknownFields. The Object-typed overrides cast their arguments and delegate to
 * typed helpers. Those helpers pair each value with a wire type in a tag and hand sizing, writing
 * and freezing to the store. getBuilderFromMessage replaces the shared default store before
 * handing it out, so callers write into a store the message owns.
 */
package unnamed;

public class UnknownFieldSetLiteSchema extends UnknownFieldHandler {
    @Override
    public UnknownFieldStore newBuilder() {
        return UnknownFieldStore.newInstance();
    }

    /**
     * The overrides cast to UnknownFieldStore, so passing any other object throws
     * ClassCastException.
     */
    @Override
    public void putFixed32(Object message, int key, int value) {
        addFixed32((UnknownFieldStore) message, key, value);
    }

    @Override
    public void putFixed64(Object message, int key, long value) {
        addFixed64((UnknownFieldStore) message, key, value);
    }

    @Override
    public void putGroup(Object message, int key, Object value) {
        addGroup((UnknownFieldStore) message, key, (UnknownFieldStore) value);
    }

    @Override
    public void putLengthDelimited(Object message, int key, ByteSequence value) {
        addLengthDelimited((UnknownFieldStore) message, key, value);
    }

    @Override
    public void putVarint(Object message, int key, long value) {
        addVarint((UnknownFieldStore) message, key, value);
    }

    @Override
    public UnknownFieldStore getBuilderFromMessage(Object message) {
        UnknownFieldStore unknownFields = getFromMessage(message);
        // This is an identity check. A message still holding the shared default gets a new store
        // installed, which keeps later additions off the default.
        if (unknownFields == UnknownFieldStore.getDefaultInstance()) {
            unknownFields = UnknownFieldStore.newInstance();
            setUnknownFields(message, unknownFields);
        }
        return unknownFields;
    }

    @Override
    public UnknownFieldStore getFromMessage(Object message) {
        // A message that is not a LiteMessage throws ClassCastException.
        return ((LiteMessage) message).unknownFields;
    }

    @Override
    public int serializedSizeOf(Object message) {
        return getSerializedSize((UnknownFieldStore) message);
    }

    @Override
    public int serializedSizeAsMessageSetOf(Object message) {
        return getSerializedSizeAsMessageSet((UnknownFieldStore) message);
    }

    @Override
    public void makeImmutableIn(Object message) {
        // Freezes whatever store the message currently holds.
        getFromMessage(message).makeImmutable();
    }

    @Override
    public Object mergeUntyped(Object data1, Object data2) {
        return merge((UnknownFieldStore) data1, (UnknownFieldStore) data2);
    }

    /**
     * Like setFieldsToMessage, this ends in setUnknownFields and replaces the message's store.
     */
    @Override
    public void setBuilderToMessage(Object message, Object message2) {
        setToMessage(message, (UnknownFieldStore) message2);
    }

    @Override
    public void setFieldsToMessage(Object message, Object fields) {
        setUnknownFields(message, (UnknownFieldStore) fields);
    }

    @Override
    public boolean shouldDiscardFields(FieldReader message) {
        // Unknown fields are kept for every reader.
        return false;
    }

    @Override
    public Object toImmutable(Object message) {
        // Returns the same store after freezing it, not a copy.
        return makeImmutable((UnknownFieldStore) message);
    }

    @Override
    public void writeFieldsTo(Object message, FieldWriter writer) {
        writeTo((UnknownFieldStore) message, writer);
    }

    @Override
    public void writeFieldsAsMessageSetTo(Object message, FieldWriter writer) {
        writeAsMessageSetTo((UnknownFieldStore) message, writer);
    }

    public void addFixed32(UnknownFieldStore fieldSet, int fieldNumber, int value) {
        // Wire type 5 is the protocol buffer fixed32 type, combined with the field number into the
        // tag.
        fieldSet.storeField(WireTags.makeTag(fieldNumber, 5), value);
    }

    public void addFixed64(UnknownFieldStore fieldSet, int fieldNumber, long value) {
        // Wire type 1 is the fixed64 type.
        fieldSet.storeField(WireTags.makeTag(fieldNumber, 1), value);
    }

    public void addGroup(UnknownFieldStore fieldSet, int fieldNumber, UnknownFieldStore subFieldSet) {
        // Wire type 3 is the start-group type, and the nested store is the value.
        fieldSet.storeField(WireTags.makeTag(fieldNumber, 3), subFieldSet);
    }

    public void addLengthDelimited(UnknownFieldStore fieldSet, int fieldNumber, ByteSequence value) {
        // Wire type 2 is the length-delimited type.
        fieldSet.storeField(WireTags.makeTag(fieldNumber, 2), value);
    }

    public void addVarint(UnknownFieldStore fieldSet, int fieldNumber, long value) {
        // Wire type 0 is the varint type.
        fieldSet.storeField(WireTags.makeTag(fieldNumber, 0), value);
    }

    public void setToMessage(Object message, UnknownFieldStore fieldSet) {
        setUnknownFields(message, fieldSet);
    }

    public void setUnknownFields(Object message, UnknownFieldStore fieldSet) {
        ((LiteMessage) message).unknownFields = fieldSet;
    }

    public UnknownFieldStore makeImmutable(UnknownFieldStore fieldSet) {
        fieldSet.makeImmutable();
        return fieldSet;
    }

    public int getSerializedSize(UnknownFieldStore unknowns) {
        return unknowns.getSerializedSize();
    }

    public int getSerializedSizeAsMessageSet(UnknownFieldStore unknowns) {
        return unknowns.getSerializedSizeAsMessageSet();
    }

    public void writeTo(UnknownFieldStore unknowns, FieldWriter writer) {
        unknowns.writeTo(writer);
    }

    public void writeAsMessageSetTo(UnknownFieldStore unknowns, FieldWriter writer) {
        unknowns.writeAsMessageSetTo(writer);
    }

    /**
     * When the second store equals the default, the first is returned unchanged. When only the
     * first equals it, mutableCopyOf builds a new store from both, so the default is left as it
     * is. Otherwise the result is the first store's mergeFrom with the second. These checks use
     * equals, unlike the identity check in getBuilderFromMessage.
     */
    public UnknownFieldStore merge(UnknownFieldStore fieldSetFirst, UnknownFieldStore fieldSetSecond) {
        if (UnknownFieldStore.getDefaultInstance().equals(fieldSetSecond)) {
            return fieldSetFirst;
        }
        if (UnknownFieldStore.getDefaultInstance().equals(fieldSetFirst)) {
            return UnknownFieldStore.mutableCopyOf(fieldSetFirst, fieldSetSecond);
        }
        return fieldSetFirst.mergeFrom(fieldSetSecond);
    }
}
