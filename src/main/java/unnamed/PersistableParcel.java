/*
 * Parcelable value carrying a name, a PersistableBundle and two nullable Boolean flags, with
 * CREATOR used to rebuild instances. writeToParcel writes the four fields under ids 1 to 4 inside
 * a header, so the reader must use the same ids.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;

public final class PersistableParcel extends SafeParcelBase {
    public static final Parcelable.Creator<PersistableParcel> CREATOR = new PersistableParcelCreator();
    public final Boolean banThemeSwitcher;
    public final Boolean forceBanThemeSwitcher;
    public final PersistableBundle extras;
    public final String name;

    public PersistableParcel(String str, PersistableBundle persistableBundle, Boolean bool, Boolean bool2) {
        this.name = str;
        this.extras = persistableBundle;
        this.banThemeSwitcher = bool;
        this.forceBanThemeSwitcher = bool2;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // finishHeader needs the position that beginHeader returns, so every field write has to
        // sit between those two calls.
        int headerStart = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 1, this.name, false);
        ParcelWriter.writeParcelable(parcel, 2, this.extras, i, false);
        ParcelWriter.writeBoolean(parcel, 3, this.banThemeSwitcher, false);
        ParcelWriter.writeBoolean(parcel, 4, this.forceBanThemeSwitcher, false);
        ParcelWriter.finishHeader(parcel, headerStart);
    }

    public final String getName() {
        return this.name;
    }
}
