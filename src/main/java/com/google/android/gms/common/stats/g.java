/*
 * Serializes and rebuilds WakeLockEvent objects through a Parcel using numbered fields, so each id
 * written in a() must match the id read back in createFromParcel(). a() writes thirteen tagged
 * values between a header opened and closed by b helpers. createFromParcel() reads tagged entries
 * in any order up to the end position, skipping ids it does not know. Ids 3, 7 and 9 are never
 * written or read.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

import java.util.ArrayList;

public final class g implements Parcelable.Creator {
    /**
     * Id 11 carries event.b() and id 10 carries event.d(), so ids do not follow getter letter
     * order. Changing an id here needs the same change in createFromParcel.
     */
    static void a(WakeLockEvent event, Parcel parcel)
    {
        int headerStart = b.a(parcel);
        b.a(parcel, 1, event.a);
        b.a(parcel, 2, event.a());
        b.a(parcel, 4, event.c());
        b.a(parcel, 5, event.e());
        b.a(parcel, 6, event.f());
        b.a(parcel, 8, event.h());
        b.a(parcel, 10, event.d());
        b.a(parcel, 11, event.b());
        b.a(parcel, 12, event.g());
        b.a(parcel, 13, event.k());
        b.a(parcel, 14, event.j());
        b.a(parcel, 15, event.m());
        b.a(parcel, 16, event.n());
        // Passes back the position returned by the opening call so the header written at the start
        // can be completed after all fields are in place.
        b.a(parcel, headerStart);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int field1 = 0;
        long field2 = 0L;
        int field11 = 0;
        String field4 = null;
        int field5 = 0;
        ArrayList<String> field6 = null;
        String field12 = null;
        long field8 = 0L;
        int field14 = 0;
        String field10 = null;
        String field13 = null;
        float field15 = 0.0F;
        long field16 = 0L;
        // Gives the position where this object's data ends; the loop below must not read past it.
        int end = a.a(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((0xffff & header)) {
                case 1:
                    field1 = a.d(parcel, header);
                    break;
                case 2:
                    field2 = a.f(parcel, header);
                    break;
                case 4:
                    field4 = a.l(parcel, header);
                    break;
                case 5:
                    field5 = a.d(parcel, header);
                    break;
                case 6:
                    field6 = a.r(parcel, header);
                    break;
                case 8:
                    field8 = a.f(parcel, header);
                    break;
                case 10:
                    field10 = a.l(parcel, header);
                    break;
                case 11:
                    field11 = a.d(parcel, header);
                    break;
                case 12:
                    field12 = a.l(parcel, header);
                    break;
                case 13:
                    field13 = a.l(parcel, header);
                    break;
                case 14:
                    field14 = a.d(parcel, header);
                    break;
                case 15:
                    field15 = a.i(parcel, header);
                    break;
                case 16:
                    field16 = a.f(parcel, header);
                    break;
                // Ids with no case are skipped using their header, so data with extra fields still
                // parses.
                default:
                    a.b(parcel, header);
                    break;
            }
        }
        // Reading must stop exactly at the end position; landing past it means a field consumed
        // more bytes than its object held.
        if (parcel.dataPosition() == end) {
            // The constructor argument order differs from id order, so field11 comes third, before
            // field4.
            return new WakeLockEvent(field1, field2, field11, field4, field5, field6, field12, field8, field14, field10, field13, field15, field16);
        } else {
            throw new a.a_2("Overread allowed size end=" + end, parcel);
        }
    }

    /**
     * Gives typed arrays to callers that unparcel a list of WakeLockEvent.
     */
    @Override
    public final Object[] newArray(int size)
    {
        return new WakeLockEvent[size];
    }
}
