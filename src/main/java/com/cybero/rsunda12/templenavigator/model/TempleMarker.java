/*
 * Represents one temple as a map cluster item with a position, title, snippet, id and image
 * source. It can be written to a Parcel and rebuilt from one so that markers can pass between
 * Android components.
 */
package com.cybero.rsunda12.templenavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

    public class TempleMarker implements ClusterItem,Parcelable {
    private final LatLng mPosition;
    private float icon;
    private final String title;
    private final String snippet;
    private final String id;
    private final String imgsource;

    public TempleMarker(float icon, Double lat, Double lng, String id, String title, String snippet, String imgsource) {
        mPosition = new LatLng(lat, lng);
        this.icon = icon;
        this.title = title;
        this.id = id;
        this.snippet = snippet;
        this.imgsource = imgsource;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getSnippet() { return snippet; }

    public String getID() { return id; }

    @Override
    public String getTitle() {
        return title;
    }

    public float getIcon() { return icon; }

    public String getImgsource(){return imgsource;}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written in this order: id, title, snippet, latitude, longitude, image
            // source. The Parcel constructor must read them back in the same order.
            out.writeString(id);
            out.writeString(title);
            out.writeString(snippet);
            out.writeDouble(mPosition.latitude);
            out.writeDouble(mPosition.longitude);
            out.writeString(imgsource);
    }

        private TempleMarker(Parcel in) {
            id = in.readString();
            title = in.readString();
            snippet = in.readString();
            // Java evaluates arguments left to right, so latitude is read before longitude,
            // matching the write order.
            mPosition = new LatLng(in.readDouble(), in.readDouble());
            imgsource = in.readString();
        }

        /**
         * Android looks up this static field by the name CREATOR to rebuild markers and marker
         * arrays from a Parcel.
         */
        public static final Parcelable.Creator<TempleMarker> CREATOR
                = new Parcelable.Creator<TempleMarker>() {
            public TempleMarker createFromParcel(Parcel in) {
                return new TempleMarker(in);
            }

            public TempleMarker[] newArray(int size) {
                return new TempleMarker[size];
            }
        };
}
