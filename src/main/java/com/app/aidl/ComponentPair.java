/*
 * Carries two component names and an int mode across a Binder boundary as one Parcelable;
 * writeToParcel and readFromParcel must keep the same field order, and CREATOR rebuilds instances
 * on the receiving side.
 */
package com.app.aidl;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

public final class ComponentPair implements Parcelable {

    public ComponentName primaryComponent;
    public int mode;
    public ComponentName secondaryComponent;

    /**
     * Private, so instances come from CREATOR, which fills every field from the parcel.
     */
    private ComponentPair(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is primary, mode, secondary; readFromParcel reads back in exactly this order, so
        // reordering either side corrupts the fields.
        dest.writeParcelable(primaryComponent, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeInt(mode);
        dest.writeParcelable(secondaryComponent, PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Creator<ComponentPair> CREATOR = new Creator<ComponentPair>() {
        @Override
        public ComponentPair createFromParcel(Parcel source) {
            return new ComponentPair(source);
        }

        @Override
        public ComponentPair[] newArray(int size) {
            return new ComponentPair[size];
        }
    };

    public void readFromParcel(Parcel source) {
        primaryComponent = source.readParcelable(null);
        mode = source.readInt();
        secondaryComponent = source.readParcelable(null);
    }
}
