package app.parcel;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

/**
 * Exposes an encoded Parcelable as a store of numbered fields.
 */
public final class ParcelReader extends VersionedParcel {
   /**
    * Offsets are absolute positions in this Parcel; readPosition never moves past endPosition.
    */
   public final Parcel parcel;
   public final SparseIntArray offsets = new SparseIntArray();
   public final int endPosition, startPosition;
   public int openKey = -1, nextValue = -1;
   public int readPosition;
   public final String prefix;

   /**
    * Create a new reader on the specified Parcel.
    * @param parcel Parcel to read from
    */
   public ParcelReader(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
   }

   public ParcelReader(Parcel parcel, int offset, int total, String prefix, ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
      super(readCache, writeCache, parcelizerCache);
      this.parcel = parcel;
      this.startPosition = offset;
      this.endPosition = total;
      this.readPosition = offset;
      this.prefix = prefix;
   }

   // Opens a nested parcel that starts at the current data position.
   @Override
   public final ParcelReader createSubParcel() {
      Parcel p = parcel;
      // The child parcel's end is the parent's read position, or the parent's end if nothing has
      // been read yet.
      int offset = p.dataPosition(), val = readPosition, len = (val == startPosition) ? endPosition : val;
      return new ParcelReader(p, offset, len, prefix + "  ", readCache, writeCache, parcelizerCache);
   }

   // Skips ahead to the given field; returns whether it was found.
   @Override
   public final boolean readField(int field) {
      // Each field is a size int, then a field-number int, then the payload; size counts from the
      // size int itself.
      while (readPosition < endPosition) {
         if (nextValue == field) {
            return true;
         } else if (String.valueOf(nextValue).compareTo(String.valueOf(field)) > 0) {
            return false;
         }
         int p = readPosition;
         Parcel parc = parcel;
         parc.setDataPosition(p);
         int size = parc.readInt();
         nextValue = parc.readInt();
         // Skips the whole field: the next header starts size bytes after this one.
         readPosition += size;
      }
      // Returns true on an exact match only; for an empty range the result depends on the last
      // nextValue seen.
      return nextValue == field;
   }

   // Writes the size of the open field, then starts the header of the given one.
   @Override
   public final void setOutputField(int field) {
      Parcel p = parcel;
      int k = openKey;
      SparseIntArray offsets = this.offsets;
      // Backpatches the open field's size. For example, a header at 100 and a position of 124
      // writes 24 at 100.
      if (k >= 0) {
            int offset = offsets.get(k), val = p.dataPosition(), len = val - offset;
            p.setDataPosition(offset);
            p.writeInt(len);
            p.setDataPosition(val);
      }

      openKey = field;
      offsets.put(field, p.dataPosition());
      // Placeholder size, filled in when the next field opens.
      p.writeInt(0);
      p.writeInt(field);
   }
}
