// Stand-in for androidx.versionedparcelable.ParcelImpl: the served library declares the
// constructor that app.parcel.ParcelImplCreator calls as protected, so it cannot serve a caller in
// another package. Only that constructor is here.
package androidx.versionedparcelable;

import android.os.Parcel;

import app.parcel.ParcelReader;

/**
 * Not Parcelable here, unlike the library's class.
 */
public class ParcelImpl {
    // The parcelled fields, read from where the parcel stood.
    public final ParcelReader reader;

    public ParcelImpl(Parcel in) {
        reader = new ParcelReader(in);
    }
}
