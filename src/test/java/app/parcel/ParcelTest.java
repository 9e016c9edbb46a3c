/*
 * ParcelReader writes and reads numbered fields in an android Parcel. written() builds a parcel
 * with a nested part, and the tests read it back by field number. They open nested parts where the
 * reader stands, show that lookups move forward only, and have ParcelImplCreator rebuild a
 * ParcelImpl and typed arrays. A separate test shows FetchScoresTask passing its code and value to
 * the holder's receiver.
 */
package app.parcel;

import static org.junit.Assert.*;

import android.os.Parcel;

import androidx.versionedparcelable.ParcelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.leaderboard.FetchScoresTask;
import app.leaderboard.ResultHolder;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    @Test
    public void aDeferredTaskHandsItsValueToTheHolder() {
        ResultHolder holder = new ResultHolder();
        // run is called on the test thread, so the receiver is filled when it returns.
        new FetchScoresTask(holder, 7, "payload").run();
        assertEquals(7, holder.receiver.code);
        assertEquals("payload", holder.receiver.value);
    }

    // Fields 1 and 5 hold ints, 3 a nested part with fields 1 and 2; each writer ends on a field
    // with nothing in it, which sizes the one before.
    static Parcel written() {
        Parcel parcel = Parcel.obtain();
        ParcelReader writer = new ParcelReader(parcel);
        writer.setOutputField(1);
        parcel.writeInt(11);
        writer.setOutputField(3);
        ParcelReader nested = writer.createSubParcel();
        nested.setOutputField(1);
        parcel.writeInt(31);
        nested.setOutputField(2);
        parcel.writeString("inner");
        nested.setOutputField(9);
        writer.setOutputField(5);
        parcel.writeInt(55);
        writer.setOutputField(7);
        // Rewinds to the start so readers begin at field 1.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void fieldsAreFoundByNumberAndNestedPartsOpenWhereTheReaderStands() {
        ParcelReader reader = new ParcelReader(written());
        assertTrue(reader.readField(1));
        assertEquals(11, reader.parcel.readInt());
        // A missing field returns false without losing the reader's place, since field 3 is still
        // found after it.
        assertFalse(reader.readField(2));
        assertTrue(reader.readField(3));
        // The nested reader opens right after field 3 is found and finds its own field 2.
        ParcelReader nested = reader.createSubParcel();
        assertTrue(nested.readField(2));
        assertEquals("inner", nested.parcel.readString());
        assertFalse(nested.readField(4));
        // After the nested read the outer reader still finds field 5, so it skips the nested part
        // by its size.
        assertTrue(reader.readField(5));
        assertEquals(55, reader.parcel.readInt());
    }

    @Test
    public void aFieldIsLookedForOnlyAheadOfTheLastOneRead() {
        ParcelReader reader = new ParcelReader(written());
        // After field 5 is read, field 3 lies behind and is not found, and field 6 does not exist.
        assertTrue(reader.readField(5));
        assertFalse(reader.readField(3));
        assertFalse(reader.readField(6));
    }

    @Test
    public void theCreatorRebuildsParcelImplsAndTheirArrays() {
        ParcelImplCreator creator = new ParcelImplCreator();
        ParcelImpl impl = (ParcelImpl) creator.createFromParcel(written());
        assertTrue(impl.reader.readField(5));
        assertEquals(55, impl.reader.parcel.readInt());
        // newArray returns a ParcelImpl[] of the requested length, not a plain Object[].
        Object[] array = creator.newArray(3);
        assertEquals(ParcelImpl[].class, array.getClass());
        assertEquals(3, array.length);
    }
}
