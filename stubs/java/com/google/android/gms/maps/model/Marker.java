// Stand-in for Google Maps' Marker: a marker on the plain map, with its id, position, title and
// whether its info window is shown. Showing the window asks the map to build it.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Consumer<Marker> infoWindowBuilder;
    private boolean infoWindowShown = false;

    public Marker(String id, MarkerOptions options, Consumer<Marker> infoWindowBuilder) {
        this.id = id;
        this.options = options;
        this.infoWindowBuilder = infoWindowBuilder;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        // Read from the options object each time, so changing that object after addMarker moves
        // this marker; the real marker keeps its own copy.
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        infoWindowBuilder.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
