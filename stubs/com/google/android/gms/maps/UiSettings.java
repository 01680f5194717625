/* Stand-in for Google Play services (not the real library): the map's control switches. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGestures, myLocationButton;

    /**
     * Empty setters drop their value; Play services keeps each for its matching getter.
     */
    public void setIndoorLevelPickerEnabled(boolean enabled) { }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { }

    public void setCompassEnabled(boolean enabled) { }

    public void setMapToolbarEnabled(boolean enabled) { }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setZoomGesturesEnabled(boolean enabled) { }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public boolean isRotateGesturesEnabled() { return rotateGestures; }
}
