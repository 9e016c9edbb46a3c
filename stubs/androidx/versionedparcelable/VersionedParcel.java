// Stand-in for androidx.versionedparcelable.VersionedParcel, the base class that
// app.parcel.ParcelReader extends: the field store of a versioned parcel. The served class declares
// some thirty more abstract methods that nothing here calls, so it cannot be this base. Only the
// members ParcelReader uses are here.
package androidx.versionedparcelable;

import android.util.ArrayMap;

/**
 * Members are public here; the library declares them protected.
 */
public abstract class VersionedParcel {
    // Caches shared by a reader and the nested readers it opens.
    public final ArrayMap readCache, writeCache, parcelizerCache;

    public VersionedParcel(ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    // Opens a nested part at the current position.
    public abstract VersionedParcel createSubParcel();

    // Moves to the given field; false when it is not there.
    public abstract boolean readField(int field);

    // Starts writing the given field.
    public abstract void setOutputField(int field);
}
