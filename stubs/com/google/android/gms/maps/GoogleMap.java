// Stand-in for Google Maps Android API v2 GoogleMap (Play services, not served by any registry):
// the map of a MapView. It draws no tiles or shapes; it keeps the markers, polygons and tile
// overlays added to it (read back with getMarkers(), getPolygons(), getTileOverlays()) and its
// listeners (getListener(type)), moves its camera, and calls its listeners and callbacks on the
// main thread as the device map would.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private final Map<Class<?>, Object> listeners = new HashMap<Class<?>, Object>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options, polygons);
        polygons.add(p);
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(options, tileOverlays);
        tileOverlays.add(t);
        return t;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay g = new GroundOverlay(groundOverlays);
        groundOverlays.add(g);
        return g;
    }

    /** Removes every marker, shape and overlay. */
    public void clear() {
        markers.clear();
        polygons.clear();
        tileOverlays.clear();
        groundOverlays.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(tileOverlays);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once; once the map has loaded, the camera-change listener hears of it on the main thread. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), density());
        if (loaded) notifyCameraChange();
    }

    public Projection getProjection() {
        return new Projection();
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        listeners.put(OnCameraChangeListener.class, listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        listeners.put(OnMarkerClickListener.class, listener);
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        listeners.put(OnPolygonClickListener.class, listener);
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        listeners.put(OnPolylineClickListener.class, listener);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        listeners.put(OnInfoWindowClickListener.class, listener);
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        listeners.put(OnInfoWindowLongClickListener.class, listener);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        listeners.put(InfoWindowAdapter.class, adapter);
    }

    /** The listener or info-window adapter last set for that type, or null. */
    public <T> T getListener(Class<T> type) {
        return type.cast(listeners.get(type));
    }

    /**
     * Calls back once the map has rendered: after it was handed out and laid out, or, if it
     * already was, after the current changes.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) postMapLoaded();
    }

    /** Delivers a bitmap of the map view, drawn as it is now, on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(b));
                callback.onSnapshotReady(b);
            }
        });
    }

    /** Called by MapView once the map has been handed out and the view has a size. */
    void onLoaded() {
        if (loaded) return;
        loaded = true;
        notifyCameraChange();
        postMapLoaded();
    }

    private void notifyCameraChange() {
        main.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener l = getListener(OnCameraChangeListener.class);
                if (l != null) l.onCameraChange(camera);
            }
        });
    }

    private void postMapLoaded() {
        main.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback cb = loadedCallback;
                loadedCallback = null;
                if (cb != null) cb.onMapLoaded();
            }
        });
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
