// Stand-in for the Google Maps SDK's GoogleMap (a device map renderer is not available here):
// it keeps the markers, polylines and camera, and draws them as dots and lines on a plain view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final FrameLayout frame;
    private final MapCanvas canvas;
    private View infoWindow;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean myLocationEnabled;
    private boolean indoorEnabled;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(Context context) {
        frame = new FrameLayout(context);
        canvas = new MapCanvas(context);
        frame.addView(canvas, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    View getView() {
        return frame;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        if (update.target != null) {
            // Jumps to the new camera at once; the Maps SDK animates the move.
            cameraTarget = update.target;
        }
        zoom = update.zoom;
        changed();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag, with no permission check and no location dot; the Maps SDK throws
        // SecurityException without location permission and draws the user's position.
        myLocationEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    @Override
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // Without an adapter view only the title is shown, unlike the Maps SDK, which also shows
        // the snippet inside a framed bubble.
        if (view == null) {
            android.widget.TextView text = new android.widget.TextView(frame.getContext());
            text.setText(marker.getTitle());
            text.setBackgroundColor(Color.WHITE);
            view = text;
        }
        view.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindow = view;
        // Pinned at the frame's top-left corner, not above the marker as in the Maps SDK.
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            frame.removeView(infoWindow);
            infoWindow = null;
        }
    }

    @Override
    public void changed() {
        canvas.invalidate();
    }

    /** Equirectangular projection around the camera target; 256 px span 360 degrees at zoom 0. */
    private float[] project(LatLng point) {
        double scale = 256 * Math.pow(2, zoom) / 360.0;
        return new float[] {
                (float) (canvas.getWidth() / 2.0 + (point.longitude - cameraTarget.longitude) * scale),
                (float) (canvas.getHeight() / 2.0 - (point.latitude - cameraTarget.latitude) * scale)};
    }

    private final class MapCanvas extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCanvas(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
            setContentDescription("map");
        }

        @Override
        protected void onDraw(Canvas c) {
            for (Polyline line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                for (int i = 1; i < line.getPoints().size(); i++) {
                    float[] a = project(line.getPoints().get(i - 1));
                    float[] b = project(line.getPoints().get(i));
                    c.drawLine(a[0], a[1], b[0], b[1], paint);
                }
            }
            for (Marker marker : markers) {
                if (!marker.isVisible() || marker.getPosition() == null) continue;
                float[] p = project(marker.getPosition());
                paint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 1f, 0.8f}));
                c.drawCircle(p[0], p[1], 12f, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps are handled, so the map cannot be panned or zoomed by touch.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            for (Marker marker : markers) {
                if (!marker.isVisible() || marker.getPosition() == null) continue;
                float[] p = project(marker.getPosition());
                if (Math.hypot(p[0] - event.getX(), p[1] - event.getY()) < 48) {
                    // When the listener returns false only the info window opens; the Maps SDK
                    // also moves the camera to the marker.
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                        showInfoWindow(marker);
                    }
                    return true;
                }
            }
            hideInfoWindow();
            return true;
        }
    }
}
