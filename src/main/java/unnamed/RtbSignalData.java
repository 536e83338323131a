/*
 * Holds a context, a configuration list, network extras and an optional ad size in final fields,
 * and compares them by value. equals first checks identity, then type, then compares all four
 * fields in turn through ValueChecks.areEqual, stopping at the first difference. hashCode folds
 * the fields together with multiplier 31. toString prints each field through String.valueOf, so a
 * null field appears as null.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public final class RtbSignalData {
    public final List configurations;
    public final Context context;
    public final Bundle networkExtras;
    public final SignalAdSize adSize;

    public RtbSignalData(Context context, List configurations, Bundle networkExtras, SignalAdSize adSize) {
        this.context = context;
        this.configurations = configurations;
        this.networkExtras = networkExtras;
        this.adSize = adSize;
    }

    public final List getConfigurations() {
        return this.configurations;
    }

    public final Context getContext() {
        return this.context;
    }

    public final Bundle getNetworkExtras() {
        return this.networkExtras;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RtbSignalData)) return false;
        RtbSignalData that = (RtbSignalData) other;

        if (!ValueChecks.areEqual(this.context, that.context)) return false;
        if (!ValueChecks.areEqual(this.configurations, that.configurations)) return false;
        if (!ValueChecks.areEqual(this.networkExtras, that.networkExtras)) return false;
        if (!ValueChecks.areEqual(this.adSize, that.adSize)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // context and networkExtras are hashed directly, so both must be non-null here or a
        // NullPointerException follows; only adSize is null-checked.
        int contextHash = this.context.hashCode() * 31;
        // The context part, already multiplied by 31, goes into HashCodes.combine with the list
        // and 31.
        int configurationsHash = HashCodes.combine(this.configurations, contextHash, 31);
        int extrasHash = (this.networkExtras.hashCode() + configurationsHash) * 31;
        int adSizeHash;
        if (this.adSize == null) {
            adSizeHash = 0;
        } else {
            adSizeHash = this.adSize.hashCode();
        }

        // With combined value h, extras hash e and ad size hash a, the result is (e + h) * 31 + a,
        // and a is 0 when adSize is null.
        return extrasHash + adSizeHash;
    }

    @Override
    public String toString() {
        String contextText = String.valueOf(this.context);
        String configurationsText = String.valueOf(this.configurations);
        String extrasText = String.valueOf(this.networkExtras);
        String adSizeText = String.valueOf(this.adSize);
        return "RtbSignalData(context=" + contextText + ", configurations=" + configurationsText + ", networkExtras=" + extrasText + ", adSize=" + adSizeText + ")";
    }
}
