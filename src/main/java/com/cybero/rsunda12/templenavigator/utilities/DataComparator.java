/*
 * Compares two temple markers by their great-circle distance in metres from one origin, so sorting
 * with it puts the nearest first; equal distances compare as 0.
 */
package com.cybero.rsunda12.templenavigator.utilities;

import android.location.Location;

import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Comparator;

/**
 * Orders temple markers nearest first from the given location.
 */
public class DataComparator implements Comparator<TempleMarker> {
    private final LatLng origin;

    public DataComparator(Location location) {
        // The coordinates are copied into an immutable LatLng once, so later changes to the
        // Location do not move the origin.
        this.origin = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public int compare(TempleMarker first, TempleMarker second) {
        return Double.compare(SphericalUtil.computeDistanceBetween(origin, first.getPosition()),
                SphericalUtil.computeDistanceBetween(origin, second.getPosition()));
    }
}
