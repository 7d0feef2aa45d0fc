package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * Stand-in for the services library's safe-parcel reader, for the format that b writes. Each
 * read takes the field header already read and leaves the parcel after the field.
 */
public final class a {

    /** Thrown when the parcel does not hold what the header says. */
    public static final class a_2 extends RuntimeException {
        public a_2(String message, Parcel parcel) {
            super(message + " (position " + parcel.dataPosition() + " of " + parcel.dataSize() + ")");
        }
    }

    private a() {
    }

    /** Reads an object header; returns the position where the object ends. */
    public static int a(Parcel parcel) {
        int header = parcel.readInt();
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if ((header & 0xFFFF) != b.OBJECT_ID) {
            throw new a_2("Expected object header, got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new a_2("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    /** Skips the field. */
    public static void b(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int d(Parcel parcel, int header) {
        expect(parcel, header, 4);
        return parcel.readInt();
    }

    public static long f(Parcel parcel, int header) {
        expect(parcel, header, 8);
        return parcel.readLong();
    }

    public static float i(Parcel parcel, int header) {
        expect(parcel, header, 4);
        return parcel.readFloat();
    }

    public static String l(Parcel parcel, int header) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static ArrayList<String> r(Parcel parcel, int header) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        ArrayList<String> value = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return value;
    }

    private static int size(Parcel parcel, int header) {
        return ((header & 0xFFFF0000) != 0xFFFF0000) ? (header >>> 16) : parcel.readInt();
    }

    private static void expect(Parcel parcel, int header, int wanted) {
        int size = size(parcel, header);
        if (size != wanted) {
            throw new a_2("Expected size " + wanted + " got " + size, parcel);
        }
    }
}
