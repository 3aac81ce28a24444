/*
 * Draws map overlay tiles that shade the inside of a polygon by blending sampled values with
 * inverse-distance-squared weights, leaving the outside transparent. Setup order matters:
 * setPolygon (which calls setCenter to build the GeoUtil projection), setMap and then
 * setDataPoints, since getTile reads polygon_bounds, gu, threadsRunning and the data lists.
 * getTile turns tile x/y/zoom into a lat/lng box, returns NO_TILE when that box misses the
 * polygon's bounding box, and otherwise samples a 64x64 grid in gu's planar coordinates, colors
 * each inside sample, scales it to 256 and encodes it as PNG. A shared atomic count of tiles in
 * progress drives the ready callback.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.XY;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ISQLabeledTileProvider implements TileProvider {

    // constants
    private final int     sampled_size = 64;

    private static final String TAG = "labeledTileProvider";
    /**
     * Rolling hash of the projected point coordinates; it is never reset, so repeated
     * setDataPoints calls keep folding into it.
     */
    private long          dataHash  = 1l;
    /**
     * Shortcut flags set by setDataPoints; when either is true every inside sample gets one flat
     * color and no interpolation runs.
     */
    private boolean       all_green, all_red;
    private Projection    projection;
    private GoogleMap     map;
    private Context       ctx;
    private OnOverlayReadyCallback readyCallback;

    private int           nPts;                   // number of data points
    /**
     * Created by setMap; if getTile runs before it, the null access is caught and the tile becomes
     * NO_TILE.
     */
    private AtomicInteger threadsRunning;

    // area of interest
    private GeoFeatureCollection polygon;
    private LatLngBounds         polygon_bounds;

    private GeoUtil gu=null;
    // data
    private ArrayList<LatLng> dataPoints;
    /**
     * Planar coordinates from gu, kept in the same order as dataPoints and values so index k
     * refers to one point in all three lists.
     */
    private ArrayList<float[]>dataPointsM;
    private ArrayList<Float>  values;

    public ISQLabeledTileProvider setPolygon(GeoFeatureCollection poly){
        polygon = poly;
        // update polygon stuff and center
        polygon.isInside(new LatLng(0, 0));

        // set the polygon bounding box
        Float bbox[] = polygon.getBBox();
        // getBBox is read as {x-min, y-min, x-max, y-max} with x as longitude, so indexes 1,0 form
        // the southwest corner and 3,2 the northeast.
        polygon_bounds = new LatLngBounds(new LatLng(bbox[1],bbox[0]),
                                          new LatLng(bbox[3],bbox[2]));

        // set the center of the map
        XY center = polygon.getCenter();
        // Replaces any earlier GeoUtil, so data points set before this call were projected around
        // a different center.
        setCenter(new LatLng(center.y,center.x));

        return this;
    }
    public ISQLabeledTileProvider setReadyCallback(OnOverlayReadyCallback cb){
        readyCallback = cb;
        return this;
    }
    public ISQLabeledTileProvider setMap(GoogleMap map){
        this.map = map;
        this.projection = map.getProjection();
        this.threadsRunning = new AtomicInteger();
        this.threadsRunning.set(0);
        return this;
    }

    public ISQLabeledTileProvider setCenter(LatLng cnt){
        gu = new GeoUtil(cnt.longitude, cnt.latitude);
        return this;
    }
    /**
     * lev needs at least pts.size() entries. Example: {0,0} sets all_green; {1.5,2} sets all_red;
     * {0,1.5} sets neither. An empty list leaves all_green true and nPts 0, so inside pixels are
     * painted flat green.
     */
    public ISQLabeledTileProvider setDataPoints(ArrayList<MyLatLng> pts,ArrayList<Float> lev){
        if (gu==null) throw new RuntimeException(".setCenter must be called before setDataPoints");

        dataPoints  = new ArrayList<LatLng>(pts.size());
        dataPointsM = new ArrayList<float[]>(pts.size());
        values      = new ArrayList<Float>(pts.size());

        all_green = true;
        all_red   = false;

        for (int i=0;i<pts.size(); i++){
            all_green &= lev.get(i).equals(0.0f);
        }
        if (!all_green){
            all_red = true;
            for (int i=0;i<pts.size(); i++){
                all_red &= lev.get(i) > 1.f;
            }
        }

        this.nPts = pts.size();

        for (int i=0; i<pts.size(); i++){
            LatLng ll = pts.get(i).getLatLng();
            dataPoints.add(ll);
            float llm[] = gu.Latlon2UTM(ll);
            dataPointsM.add(llm);
            dataHash = (dataHash + Arrays.hashCode(llm)) * 31L;
            values.add(lev.get(i));
        }

        return this;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Log.i(TAG,String.format("Iniciando - %d %d %d",x,y,zoom));

        Tile result;
        int   nt;
        try {

            // if polygon does not intersect the tile area, return NO_TILE
            LatLngBounds visibleBounds = getTileBounds(x, y, zoom);

            if (!doBoxesIntersect(visibleBounds, polygon_bounds)){
                Log.i(TAG,String.format("Fora do Polígono - %d %d %d",x,y,zoom));
                result = TileProvider.NO_TILE;
            } else {
                // The count starts at zero, so after the increment it is positive and
                // overlayNotReady is called with the number of tiles now in progress.
                if ((nt = threadsRunning.incrementAndGet()) > 0) {
                    Log.i(TAG,String.format("Trabalhando nthr:%d - %d %d %d",nt,x,y,zoom));
                    if (readyCallback != null) readyCallback.overlayNotReady(nt);
                }
                // calculates tile boundaries and hash
                float comSW[] = gu.Latlon2UTM(visibleBounds.southwest);
                float comNE[] = gu.Latlon2UTM(visibleBounds.northeast);
                // tile cache name (not used further)
                String auxln = String.format(Locale.ENGLISH,
                        "%d%d%d%d-%d.png",
                        Arrays.hashCode(comSW), Arrays.hashCode(comNE),
                        dataHash, Arrays.hashCode(values.toArray()), sampled_size);

                Log.i(TAG,"Calculando tile");
                // start calculation
                Bitmap bmp = Bitmap.createBitmap(sampled_size, sampled_size, Bitmap.Config.ARGB_8888);
                // Step between samples in projected units; a tile 6400 units wide gives a step of
                // 100.
                float pWidthS_M = (comNE[0] - comSW[0]) / sampled_size;
                float pHeightS_M= (comNE[1] - comSW[1]) / sampled_size;
                int sampleW = sampled_size;
                // j walks north from the southwest corner, while bitmap row 0 is the top, hence
                // the row is written as (63-j).
                for (int j=0; j<sampled_size; j++){
                    float w_y = comSW[1] + j*pHeightS_M;
                    for (int i=0; i<sampleW; i++){
                        float w_x = comSW[0] + i*pWidthS_M;
                        double latlng[] = gu.UTMtoLatLon(w_x,w_y);
                        LatLng p = new LatLng(latlng[0], latlng[1]);

                        // if inside polygon, set some pixels
                        if (polygon.isInside(p)){
                            int color = 0;
                            // HSVToColor returns opaque colors, so subtracting 0x22000000 lowers
                            // alpha from 0xFF to 0xDD. Value 1.2 maps to hue 0 (red), 1.0 to hue
                            // 120 (green).
                            if (all_red) color = getTrafficlightColor(1.2f)-0x22000000;
                            if (all_green) color = getTrafficlightColor(1.f)-0x22000000;
                            if (all_green || all_red)
                                bmp.setPixel(i, ((sampleW-1)-j), color);
                            else {
                                float sw = 0, vt = 0;
                                ArrayList<Float> pesos = new ArrayList<Float>(nPts);
                                // calculate relative weight from each point (inverse squared distance)
                                for (int k = 0; k < nPts; k++) {
                                    // Weight is 1/d², so near points dominate. Example: values 1.0
                                    // at distance 1 and 0.8 at distance 2 give weights 1 and 0.25;
                                    // fval = (1.0+0.2)/1.25 = 0.96, which maps to hue 144.
                                    float d = (float) Math.sqrt((dataPointsM.get(k)[0] - w_x) * (dataPointsM.get(k)[0] - w_x) + (dataPointsM.get(k)[1] - w_y) * (dataPointsM.get(k)[1] - w_y));
                                    float w = (float) Math.pow(d, -2);
                                    pesos.add(k, w);
                                    sw += w;
                                }
                                for (int k = 0; k < nPts; k++)
                                    vt += values.get(k) * pesos.get(k);

                                float fval = vt / sw;
                                color = getTrafficlightColor(fval);
                                bmp.setPixel(i, ((sampleW-1)-j), color - 0x22000000);
                            }
                        } else {
                            // Fully transparent outside the polygon, so the base map shows
                            // through.
                            bmp.setPixel(i, ((sampleW-1)-j), 0x00000000);
                        }
                    }
                }
                // scale to required size
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, 256, 256, true);
                // get bmp as bytes
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
                byte[] imagedata = stream.toByteArray();

                result = new Tile(scaledBitmap.getWidth(), scaledBitmap.getHeight(), imagedata);
                Log.i(TAG,"Eita, ctx==null ou cached tile");
                // When the last tile in progress finishes, the count returns to zero and
                // overlayReady fires.
                nt = threadsRunning.decrementAndGet();
                Log.i(TAG,String.format("Done nthr:%d",nt));
                if (nt==0 && readyCallback != null) {
                    readyCallback.overlayReady();
                }
            }
        } catch (Exception e){
            Log.e("labeledTileProvider",String.format("ERRO - %d %d %d",x,y,zoom),e);
            result = TileProvider.NO_TILE;
        }
        Log.i(TAG,String.format("Fechando - %d %d %d",x,y,zoom));
        return result;
    }

    /**
     * Converts a point in world coordinates (0..256) to latitude/longitude.
     * @param x world x coordinate
     * @param y world y coordinate
     * @return corresponding position
     */
    private LatLng fromPointToLatLng(float x, float y){
        // Inverse Mercator over a 256-unit world: latitude is atan(sinh(u)) converted to degrees.
        // Example: y=128 gives u=0 and latitude 0; x=128 gives longitude 0.
        float u = (float)(Math.PI - (y * 2.0 * Math.PI) / 256.0);
        float lat = (float)(Math.atan(0.5 * (Math.exp( u) - Math.exp( -u))) * 57.29577951308232);
        float lng = (x/256.0f)*360.0f - 180.0f;
        return new LatLng(lat,lng);
    }
    private LatLngBounds getTileBounds(int x, int y, int zoom){
        // Calculate the size of each tile based on zoom
        float tileSize = (float) (256 / Math.pow(2, zoom));

        // World y grows southward, so (y+1) gives the southern edge and y the northern edge.
        return new LatLngBounds(fromPointToLatLng(x * tileSize, (y+1) * tileSize), fromPointToLatLng((x+1) * tileSize, y * tileSize));
    }
    /**
     * Boxes that only touch along an edge still count as intersecting, because only strict
     * comparisons reject.
     */
    private boolean doBoxesIntersect(LatLngBounds a, LatLngBounds b){
        // returns true if polygon rectangular bounding box overlaps the provided rectangle
        // if 'b' lies totally outside 'a', they do not intersect
        if (b.southwest.longitude > a.northeast.longitude) return false;
        if (b.northeast.longitude < a.southwest.longitude) return false;
        if (b.northeast.latitude  < a.southwest.latitude ) return false;
        if (b.southwest.latitude  > a.northeast.latitude ) return false;
        return true;
    }

    /**
     * Values are clamped to 0.8..1.2 and mapped linearly from hue 240 (blue) at 0.8 or below to
     * hue 0 (red) at 1.2 or above, at full saturation and brightness.
     */
    int getTrafficlightColor(float vl){
        float minVal = 0.8f;
        float maxVal = minVal + 0.4f;
        float bounded = Math.min(Math.max(vl,minVal)-minVal, maxVal-minVal);
        float scaled  = bounded / (maxVal-minVal);
        float hue = 240.f*(1.f-scaled);
        return Color.HSVToColor(new float[]{hue, 1.f, 1.f});
    }

    public ISQLabeledTileProvider setContext(Context ctx){
        this.ctx = ctx;
        return this;
    }
    /**
     * Fills the 64x64 canvas with colorFill, then paints a red rectangle from the corner to
     * (63,63) on top of it.
     */
    public Bitmap createBitmap(int colorFill){
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.RED);

        Bitmap bmp = Bitmap.createBitmap(sampled_size,sampled_size,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(colorFill);
        canvas.drawRect(0, 0, sampled_size-1, sampled_size-1, paint);

        return bmp;
    }

    /**
     * overlayNotReady receives the number of tiles currently being drawn; overlayReady follows
     * when that number drops back to zero.
     */
    public interface OnOverlayReadyCallback {
        void overlayReady();
        void overlayNotReady(int threadsRunning);
    }
}
