/* Stand-in for Google Play services (not the real library): a circle drawn on a map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final boolean clickable;
    private final List<Circle> map;

    /** A copy of the options as they are now; map is the list the circle removes itself from. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.center = options.center;
        this.radius = options.radius;
        this.clickable = options.clickable;
        this.map = map;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
