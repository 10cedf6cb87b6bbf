// Stand-in for a Play services internal class (obfuscated name agy): Parcel helpers, as used by
// com.google.android.gms.b.c. Written from that caller.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class agy {

    private agy() {
    }

    /**
     * Writes 0 for null, otherwise 1 followed by the value.
     */
    public static void a(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
