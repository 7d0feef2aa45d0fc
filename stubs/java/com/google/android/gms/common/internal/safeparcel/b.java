/*
 * Writes safe-parcel objects and fields, but every int, long and float field gets the long header
 * form (0xFFFF0000 | id, then a separate size), whereas the library's writer packs a small fixed
 * size into the header word itself.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.List;

/**
 * Stand-in for the services library's safe-parcel writer. An object is a header (0xFFFF0000 |
 * 20293) and its size, then its fields; each field is a header (0xFFFF0000 | id), its size and
 * its value. A null String or list is left out, as an absent field.
 */
public final class b {
    static final int OBJECT_ID = 20293;

    private b() {
    }

    /** Starts an object; returns where its contents begin, for a(Parcel, int). */
    public static int a(Parcel parcel) {
        return begin(parcel, OBJECT_ID);
    }

    /** Ends the object started at start. */
    public static void a(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void a(Parcel parcel, int id, int value) {
        int start = begin(parcel, id);
        parcel.writeInt(value);
        a(parcel, start);
    }

    public static void a(Parcel parcel, int id, long value) {
        int start = begin(parcel, id);
        parcel.writeLong(value);
        a(parcel, start);
    }

    public static void a(Parcel parcel, int id, float value) {
        int start = begin(parcel, id);
        parcel.writeFloat(value);
        a(parcel, start);
    }

    public static void a(Parcel parcel, int id, String value) {
        if (value != null) {
            int start = begin(parcel, id);
            parcel.writeString(value);
            a(parcel, start);
        }
    }

    public static void a(Parcel parcel, int id, List<String> value) {
        if (value != null) {
            int start = begin(parcel, id);
            parcel.writeStringList(value);
            a(parcel, start);
        }
    }

    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }
}
