/*
 * Reads a StringPair from a Parcel written as a sequence of headed fields, and builds arrays of
 * StringPair for the Parcelable machinery.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        // Returns the parcel position where this object's data ends, which bounds the field loop.
        final int end = ParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readHeader(parcel);
            final int fieldId = ParcelReader.getFieldId(header);
            // Field 1 fills first and field 2 fills second. Any other id is skipped, so a field
            // that never appears leaves its string null.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    ParcelReader.skipUnknownField(parcel, header);
                }
                else {
                    second = ParcelReader.createString(parcel, header);
                }
            }
            else {
                first = ParcelReader.createString(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end before the pair is built.
        ParcelReader.ensureAtEnd(parcel, end);
        return new StringPair(first, second);
    }
    
    @Override
    public final Object[] newArray(final int size) {
        // The array elements start as null.
        return new StringPair[size];
    }
}
