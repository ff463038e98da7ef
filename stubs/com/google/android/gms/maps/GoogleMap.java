// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
// A plain renderer: it keeps what was added and its view draws the polylines in their colours and
// the markers as dots, fitted to the camera, with no tiles (a darker ground for satellite). A tap
// on the view calls the map click listener with the point under it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    final List<Marker> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private LatLngBounds cameraBounds;
    private int cameraPadding;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private boolean loaded;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (callback != null && loaded) {
            view.post(callback::onMapLoaded);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The listener is dropped, so marker taps are never reported to it, unlike Google Maps.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /**
     * Jumps at once, with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Draws the map: an equirectangular projection of the camera's bounds into the padded view. */
    class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Counts as loaded at the first layout, as no tiles are fetched, rather than when
            // Google Maps finishes rendering.
            if (!loaded) {
                loaded = true;
                if (loadedCallback != null) {
                    post(() -> {
                        if (loadedCallback != null) {
                            loadedCallback.onMapLoaded();
                        }
                    });
                }
            }
        }

        /** The shown area: the camera's bounds, else the whole world. */
        private double[] area() {
            if (cameraBounds == null) {
                return new double[] {-85, -180, 85, 180};
            }
            double south = cameraBounds.southwest.latitude, west = cameraBounds.southwest.longitude;
            double north = cameraBounds.northeast.latitude, east = cameraBounds.northeast.longitude;
            double latSpan = Math.max(north - south, 1e-6), lngSpan = Math.max(east - west, 1e-6);
            return new double[] {south - latSpan * 0.05, west - lngSpan * 0.05, north + latSpan * 0.05, east + lngSpan * 0.05};
        }

        private float[] frame() {
            int pad = cameraBounds == null ? 0 : cameraPadding;
            return new float[] {paddingLeft + pad, paddingTop + pad,
                    Math.max(getWidth() - paddingRight - pad, paddingLeft + pad + 1),
                    Math.max(getHeight() - paddingBottom - pad, paddingTop + pad + 1)};
        }

        private float[] toScreen(LatLng point) {
            double[] a = area();
            float[] f = frame();
            // Both axes are linear and stretched to the frame separately, so unlike Google Maps,
            // which uses Mercator with one scale for both axes, shapes can distort.
            float x = (float) (f[0] + (point.longitude - a[1]) / (a[3] - a[1]) * (f[2] - f[0]));
            float y = (float) (f[3] - (point.latitude - a[0]) / (a[2] - a[0]) * (f[3] - f[1]));
            return new float[] {x, y};
        }

        LatLng fromScreen(float x, float y) {
            double[] a = area();
            float[] f = frame();
            double lng = a[1] + (x - f[0]) / (f[2] - f[0]) * (a[3] - a[1]);
            double lat = a[0] + (f[3] - y) / (f[3] - f[1]) * (a[2] - a[0]);
            return new LatLng(lat, lng);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(40, 52, 40) : Color.rgb(238, 234, 224));
            paint.setStyle(Paint.Style.STROKE);
            for (PolylineOptions line : polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                List<LatLng> points = line.getPoints();
                for (int i = 1; i < points.size(); i++) {
                    float[] from = toScreen(points.get(i - 1));
                    float[] to = toScreen(points.get(i));
                    canvas.drawLine(from[0], from[1], to[0], to[1], paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : markers) {
                paint.setColor(Color.HSVToColor(new float[] {marker.options.getIcon().hue, 1f, 0.9f}));
                float[] p = toScreen(marker.options.getPosition());
                canvas.drawCircle(p[0], p[1], 8, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every lifted touch is a click, even after a drag or on a marker; Google Maps reports
            // neither to the map click listener, and it pans on drags.
            if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                clickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }
    }
}
