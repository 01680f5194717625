/* Stand-in for Google Play services (not the real library): the map's control switches. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean indoorLevelPicker, rotateGestures, tiltGestures, compass;
    private boolean mapToolbar, myLocationButton, zoomControls, zoomGestures;

    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public boolean isRotateGesturesEnabled() { return rotateGestures; }
}
