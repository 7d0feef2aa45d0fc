/*
 * Checks that a WakeLockEvent written into an Android Parcel reads back with every field intact,
 * and that a parcel whose one field is cut short is refused with a.a_2 instead of being read. Both
 * tests go through roundTrip, which uses one Parcel for a single write and read and then recycles
 * it.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The wake-lock event parcel: g writes an event and reads the same event back. */
@RunWith(RobolectricTestRunner.class)
public class WakeLockEventParcelTest {

    /**
     * The steps must run in this order. Rewinding has to come between the write and the read, and
     * recycle must come after the read, because the parcel goes back to the pool and must not be
     * touched again.
     */
    private static WakeLockEvent roundTrip(WakeLockEvent event) {
        Parcel parcel = Parcel.obtain();
        g.a(event, parcel);
        // Writing leaves the position at the end of the data, so without the rewind the read would
        // start past everything written.
        parcel.setDataPosition(0);
        WakeLockEvent read = (WakeLockEvent) new g().createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void anEventComesBackEqual() {
        WakeLockEvent event = new WakeLockEvent(2, 1700000000000L, 7, "sync", 1,
                Arrays.asList("com.example.a", "com.example.b"), "secondary", 123456L, 3, "key", "host", 0.5f, 60000L);
        WakeLockEvent read = roundTrip(event);
        // The getters do not follow the constructor's order. The 10th argument, "key", comes back
        // through d(), while the 5th, 1, comes back through e(), so a change to the argument order
        // must be matched in these asserts.
        assertEquals(2, read.a);
        assertEquals(1700000000000L, read.a());
        assertEquals(7, read.b());
        assertEquals("sync", read.c());
        assertEquals("key", read.d());
        assertEquals(1, read.e());
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), read.f());
        assertEquals("secondary", read.g());
        assertEquals(123456L, read.h());
        assertEquals(3, read.j());
        assertEquals("host", read.k());
        // A delta of 0 demands that the float comes back exactly equal.
        assertEquals(0.5f, read.m(), 0f);
        assertEquals(60000L, read.n());
        assertEquals(4, new g().newArray(4).length);
    }

    @Test
    public void absentFieldsStayEmptyAndACutParcelIsRefused() {
        // The null string and null list must come back as null, not as empty values.
        WakeLockEvent read = roundTrip(new WakeLockEvent(1, 5L, 2, null, 0, null, null, 0L, 0, null, null, 0f, 0L));
        assertNull(read.c());
        assertNull(read.f());

        // A field that claims more bytes than its object holds.
        Parcel cut = Parcel.obtain();
        int start = b.a(cut);
        cut.writeInt(0xFFFF0000 | 99);
        cut.writeInt(8);
        cut.writeInt(1);
        b.a(cut, start);
        cut.writeInt(0);
        cut.setDataPosition(0);
        // fail() runs only if createFromParcel returns normally. An a.a_2 thrown from it is
        // caught, and the test passes.
        try {
            new g().createFromParcel(cut);
            fail();
        } catch (a.a_2 expected) {
        }
    }
}
