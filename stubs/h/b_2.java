// Stand-in for the base class that app.parcel.ParcelReader extends: the field store of a versioned
// parcel. The served androidx VersionedParcel holds these under other names beside some thirty
// abstract methods that nothing here calls, so it cannot be this base. Only the members
// ParcelReader uses are here.
package h;

import android.util.ArrayMap;

public abstract class b_2 {
    // Caches shared by a reader and the nested readers it opens.
    public final ArrayMap a, b, c;

    public b_2(ArrayMap a, ArrayMap b, ArrayMap c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    // Opens a nested part at the current position.
    public abstract b_2 a();

    // Moves to the given field; false when it is not there.
    public abstract boolean e(int field);

    // Starts writing the given field.
    public abstract void h(int field);
}
