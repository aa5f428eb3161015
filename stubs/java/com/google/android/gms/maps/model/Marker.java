// Stand-in for the Google Maps SDK's Marker: a point kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Receives showInfoWindow calls; set by the map that made the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
        void changed();
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.changed();
    }

    /**
     * Only forwards to the map that made the marker, which decides what to show, whereas the real
     * SDK draws the info window itself.
     */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
