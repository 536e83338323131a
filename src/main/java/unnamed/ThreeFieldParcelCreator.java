/*
 * Rebuilds a StringTriple from a parcel of tagged fields read up to the end offset from the object
 * header; ids 1, 2 and 3 fill the three strings in that order, and any other id is skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ThreeFieldParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String first = null;
        String second = null;
        String third = null;

        int end = ParcelFieldReader.readObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readFieldHeader(parcel);
            int fieldId = ParcelFieldReader.getFieldId(header);
            // The nested checks work as a switch on ids 1 to 3; a repeated id overwrites the
            // earlier value.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        ParcelFieldReader.skipField(parcel, header);
                    } else {
                        third = ParcelFieldReader.readString(parcel, header);
                    }
                } else {
                    second = ParcelFieldReader.readString(parcel, header);
                }
            } else {
                first = ParcelFieldReader.readString(parcel, header);
            }
        }
        // The read position is checked against end before the triple is built, and a field that is
        // absent stays null.
        ParcelFieldReader.checkEnd(parcel, end);
        return new StringTriple(first, second, third);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringTriple[size];
    }
}
