/*
 * Rebuilds ParcelImpl objects from a Parcel and allocates typed ParcelImpl arrays for Android's
 * Parcelable mechanism.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ParcelImpl(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
