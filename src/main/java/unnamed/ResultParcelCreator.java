/*
 * Rebuilds a ParcelResult from a parcel written as tagged fields. readObjectHeader gives the end
 * offset, each field header carries the field's id, and fields may come in any order: ids 1 to 4
 * fill the four strings, 5 the flag, 6 the int and 7 a typed list of ResultEntry. Fields absent
 * from the parcel keep null, false or 0.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ResultParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList items = null;
        boolean flag = false;
        String first = null;
        String second = null;
        String third = null;
        String fourth = null;
        int number = 0;

        int end = ParcelFieldReader.readObjectHeader(parcel);
        // Reads fields until the data position reaches the end offset from the object header.
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readFieldHeader(parcel);
            switch (ParcelFieldReader.getFieldId(header)) {
                case 1:
                    first = ParcelFieldReader.readString(parcel, header);
                    break;
                case 2:
                    second = ParcelFieldReader.readString(parcel, header);
                    break;
                case 3:
                    third = ParcelFieldReader.readString(parcel, header);
                    break;
                case 4:
                    fourth = ParcelFieldReader.readString(parcel, header);
                    break;
                case 5:
                    flag = ParcelFieldReader.readBoolean(parcel, header);
                    break;
                case 6:
                    number = ParcelFieldReader.readInt(parcel, header);
                    break;
                case 7:
                    items = ParcelFieldReader.readTypedList(parcel, header, ResultEntry.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped using their header, so a parcel with extra fields
                    // can still be read.
                    ParcelFieldReader.skipField(parcel, header);
                    break;
            }
        }
        // The read position is checked against end before the result is built.
        ParcelFieldReader.checkEnd(parcel, end);
        return new ParcelResult(first, second, third, fourth, flag, number, items);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array that Parcelable needs when reading arrays of this type.
        return new ParcelResult[size];
    }
}
