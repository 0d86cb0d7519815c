package com.google.android.play.deku;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers shared by the stubs and proxies. A typed object is an int marker, 0 for null or 1,
 * followed by the object itself.
 */
final class ParcelHelper {
    /** Read by callers before they touch a parcel; its value means nothing. */
    static int initMarker;

    private ParcelHelper() {
    }

    static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    static Object readTypedObject(Parcel parcel, Parcelable.Creator<?> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    static void ensureFullyRead(Parcel parcel) {
        int left = parcel.dataAvail();
        if (left > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
        }
    }
}
