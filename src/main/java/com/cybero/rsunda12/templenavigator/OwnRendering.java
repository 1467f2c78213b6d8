/*
 * Customises how single temple markers look inside a cluster. Before each item is drawn, it uses
 * the item's `getIcon` value as the hue of the standard pin. It also copies the item's title and
 * snippet onto the marker, then hands over to the default renderer.
 */
package com.cybero.rsunda12.templenavigator;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;

class OwnRendering extends DefaultClusterRenderer<TempleMarker> {

    public OwnRendering(Context context, GoogleMap gMap, ClusterManager<TempleMarker> clusterManager) {
        super(context, gMap, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(TempleMarker marker, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(marker.getIcon()));
        markerOptions.snippet(marker.getSnippet());
        markerOptions.title(marker.getTitle());
        super.onBeforeClusterItemRendered(marker, markerOptions);
    }
}
