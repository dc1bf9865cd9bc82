/*
 * Holds an ordered list of AMap LatLng points and lets it travel between Android components as a
 * Parcelable. writeToParcel writes the list as a typed list, and the Parcel constructor, reached
 * through CREATOR, reads it back with LatLng.CREATOR in that same format.
 */
package com.soltafen.user.ui.special_line.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

public class OpenArea implements Parcelable {
    private ArrayList<LatLng> latLngs=new ArrayList<>();

    public OpenArea() {
    }

    protected OpenArea(Parcel in) {
        latLngs = in.createTypedArrayList(LatLng.CREATOR);
    }

    /**
     * Keeps the caller's list itself, so later edits to that list show up here; passing null
     * replaces the default empty list.
     */
    public void setLatLngs(ArrayList<LatLng> latLngs) {
        this.latLngs = latLngs;
    }

    public ArrayList<LatLng> getLatLngs() {
        return latLngs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.latLngs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OpenArea> CREATOR = new Parcelable.Creator<OpenArea>() {
        @Override
        public OpenArea createFromParcel(Parcel source) {
            return new OpenArea(source);
        }

        @Override
        public OpenArea[] newArray(int size) {
            return new OpenArea[size];
        }
    };
}
