/*
 * Draws a translucent heat-map overlay for a map: inside a polygon, each sampled point gets a
 * red-to-green colour from an inverse-distance-squared blend of per-point values. Configuration
 * goes through chained setters. setPolygon, or setCenter, must come before setDataPoints, because
 * the points are projected with the current geoUtil. setMap must come before getTile, because it
 * creates the counter that getTile uses. getTile rejects tiles outside the polygon's box, then
 * tries a disk cache keyed by the tile corners and the data. Otherwise it computes a 64×64 grid,
 * upscales it to 256×256 PNG, saves it, and reports progress through the ready callback.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ISQTileProvider implements TileProvider {
  private static final String TAG = "TileProvider";
  /**
   * Mask shape: a sample point is coloured only when isInside accepts it.
   */
  private GeoFeatureCollection polygon;
  /**
   * Bounding box used to skip tiles without sampling any pixel.
   */
  private LatLngBounds polygon_bounds;
  private Context ctx;
  private GoogleMap map;
  private Projection projection;
  /**
   * dataPoints, dataPointsM and values are index-aligned, one entry per input point.
   */
  private ArrayList<LatLng> dataPoints;
  private ArrayList<float[]> dataPointsM;
  private ArrayList<Float> values;
  private GeoUtil geoUtil = null;
  /**
   * Rolling hash of the projected points, used in the cache filename. It starts at 1 and is never
   * reset, so each setDataPoints call chains onto the previous hash.
   */
  private long dataHash = 1;
  private int nPts;
  /**
   * Grid resolution per tile before upscaling to 256 pixels.
   */
  private final int sampled_size = 64;
  private boolean all_green;
  private boolean all_red;
  /**
   * Number of getTile calls currently past the bounds check; it drives the ready callback.
   */
  private AtomicInteger threadsRunning;
  private OnOverlayReadyCallback readyCallback;

  public ISQTileProvider() {
  }

  public ISQTileProvider setPolygon(GeoFeatureCollection polygon) {
    this.polygon = polygon;
    // Result is ignored
    this.polygon.isInside(new LatLng(0, 0));
    // bbox holds minimum longitude, minimum latitude, maximum longitude, maximum latitude, as the
    // southwest/northeast construction below reads it.
    Float[] bbox = this.polygon.getBBox();
    this.polygon_bounds = new LatLngBounds(new LatLng(bbox[1], bbox[0]),
            new LatLng(bbox[3], bbox[2])
    );
    XY center = this.polygon.getCenter();
    // Replaces geoUtil, so setPolygon alone satisfies the precondition of setDataPoints.
    setCenter(new LatLng(center.y, center.x));
    return this;
  }

  public ISQTileProvider setReadyCallback(OnOverlayReadyCallback callback) {
    this.readyCallback = callback;
    return this;
  }

  public ISQTileProvider setMap(GoogleMap map) {
    this.map = map;
    this.projection = map.getProjection();
    this.threadsRunning = new AtomicInteger();
    this.threadsRunning.set(0);
    return this;
  }

  public ISQTileProvider setCenter(LatLng center) {
    // GeoUtil receives longitude first, then latitude.
    geoUtil = new GeoUtil(center.longitude, center.latitude);
    return this;
  }

  /**
   * values must be at least as long as data_pts_l, since it is read by the same index. Both lists
   * are copied, and each point is projected once here so getTile can measure planar distances.
   */
  public ISQTileProvider setDataPoints(ArrayList<MyLatLng> data_pts_l, ArrayList<Float> values) {
    if (geoUtil == null)
      throw new RuntimeException(".setCenter must be called before setDataPoints");

    this.dataPoints = new ArrayList<>(data_pts_l.size());
    this.dataPointsM = new ArrayList<>(data_pts_l.size());
    this.values = new ArrayList<>(data_pts_l.size());

    // With an empty point list the loop never runs and all_green stays true, so every tile is
    // painted uniform green.
    all_green = true;

    all_red = false;
    for (int i = 0; i < data_pts_l.size(); i++) {
      all_green &= values.get(i).equals(0f);
    }
    // all_red is tested only when not all green. It needs every value above 1.0; a value of
    // exactly 1.0 leaves it false.
    if (!all_green) {
      all_red = true;
      for (int i = 0; i < data_pts_l.size(); i++) {
        all_red &= values.get(i) > 1.0f;
      }
    }
    nPts = data_pts_l.size();
    for (int i = 0; i < data_pts_l.size(); i++) {
      LatLng p = data_pts_l.get(i).getLatLng();
      dataPoints.add(p);
      float[] pm = geoUtil.Latlon2UTM(p);
      dataPointsM.add(pm);
      // Long arithmetic wraps silently on overflow. Order matters: the same points in another
      // order give another hash.
      dataHash = (dataHash + Arrays.hashCode(pm)) * 31L;
      this.values.add(values.get(i));
    }
    return this;
  }

  @Override
  public Tile getTile(int x, int y, int z) {
    Log.e(TAG, String.format("Iniciando - %d %d %d", x, y, z));
    Tile tile = null;
    Bitmap bmp = null;
    try {
      LatLngBounds tileBounds = getTileBounds(x, y, z);
      // Early exit before the counter is incremented, so skipped tiles never trigger callbacks.
      if (!doBoxesIntersect(tileBounds, polygon_bounds)) {
        Log.e(TAG, String.format("Fora do Polígono - %d %d %d", x, y, z));
        tile = NO_TILE;
        Log.e(TAG, String.format("Fechando - %d %d %d", x, y, z));
        return tile;
      }

      // Count after this tile joins. The callback hears how many tiles are in progress.
      int nthr = threadsRunning.incrementAndGet();
      if (nthr > 0) {
        Log.e(TAG, String.format("Trabalhando nthr:%d - %d %d %d", nthr, x, y, z));
        if (readyCallback != null)
          readyCallback.overlayNotReady(nthr);
      }

      File cached_file = null;
      // Southwest and northeast corners in geoUtil's planar coordinates; the grid is laid out
      // between them.
      float[] min = geoUtil.Latlon2UTM(tileBounds.southwest);
      float[] max = geoUtil.Latlon2UTM(tileBounds.northeast);
      // Tile corners, point data, values and grid size all feed the name, so changing any of them
      // misses the old cache entry.
      String filename = String.format(Locale.ENGLISH, "%d%d%d%d-%d.png", Arrays.hashCode(min), Arrays.hashCode(max), dataHash, Arrays.hashCode(values.toArray()), sampled_size);

      if (ctx != null) {
        File dir = ctx.getCacheDir();
        cached_file = new File(dir.getPath() + "/" + filename);
        // decodeFile yields null for a missing file, so a cache miss falls through to computing
        // the tile.
        bmp = BitmapFactory.decodeFile(String.valueOf(cached_file));
      }

      if (bmp == null) {
        Log.i(TAG, "Calculando tile");
        bmp = Bitmap.createBitmap(sampled_size, sampled_size, Bitmap.Config.ARGB_8888);

        // Samples start at the min corner and stop one step short of max. Example: a 640 m span
        // gives a 10 m step, with samples at offsets 0 to 630.
        float step_x = (max[0] - min[0]) / sampled_size;
        float step_y = (max[1] - min[1]) / sampled_size;
        for (int i = 0; i < sampled_size; i++) {
          // Row i runs northward from the south edge, while bitmap rows run downward; hence the
          // row flip in setPixel (i=0 lands in row 63).
          float py = min[1] + i * step_y;
          for (int j = 0; j < sampled_size; j++) {
            float px = min[0] + j * step_x;
            // Each sample is converted back to latitude/longitude only for the polygon test.
            double[] latlon = geoUtil.UTMtoLatLon((double) (px), (double) (py));
            LatLng asked = new LatLng(latlon[0], latlon[1]);

            int cor = 0x00000000;
            if (polygon.isInside(asked)) {
              int corUniforme = 0;
              // HSVToColor returns alpha 0xFF, so subtracting 0x22000000 only lowers alpha to
              // 0xDD, making the colour translucent.
              if (all_red) corUniforme = getTrafficlightColor(0f) - 0x22000000;
              if (all_green) corUniforme = getTrafficlightColor(1.0f) - 0x22000000;
              if (all_green || all_red) {
                bmp.setPixel(j, sampled_size - 1 - i, corUniforme);
              } else {
                ArrayList<Float> weights = new ArrayList<>(nPts);
                float total_weight = 0f;
                for (int k = 0; k < nPts; k++) {
                  float[] p1 = dataPointsM.get(k);
                  // Weight is 1/d². Example: points at 1 m and 2 m with values 0 and 1 give
                  // weights 1 and 0.25, so acum = 0.25/1.25 = 0.2 and hue = (1-0.2)*120 = 96.
                  float dist = (float) Math.sqrt((p1[0] - px) * (p1[0] - px) + (p1[1] - py) * (p1[1] - py));
                  float weight = (float) Math.pow(dist, -2.0f);
                  // The list size equals k here, so this appends.
                  weights.add(k, weight);
                  total_weight += weight;
                }
                float acum = 0f;
                for (int k = 0; k < nPts; k++) {
                  float value = values.get(k);
                  acum += value * weights.get(k);
                }
                acum /= total_weight;
                // Inverted so that value 0 maps to green (hue 120) and value 1 maps to red (hue
                // 0).
                cor = getTrafficlightColor(1.0f - acum) - 0x22000000; //converte a porcentagem em possição na escala HSV
                bmp.setPixel(j, sampled_size - 1 - i, cor);
              }
            } else {
              // Outside the polygon the pixel stays fully transparent.
              bmp.setPixel(j, sampled_size - 1 - i, cor);
            }
          }
        }

      } else {
        Log.e(TAG, String.format("tile veio do cache:%s", cached_file.toString()));
        // Do not bother saving the bitmap in an already cached image
        cached_file = null;
      }
      // Filtered upscale from 64 to 256. Cached files already hold 256×256 images, so this keeps
      // their size.
      Bitmap resized = Bitmap.createScaledBitmap(bmp, 256, 256, true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      resized.compress(Bitmap.CompressFormat.PNG, 100, stream);
      tile = new Tile(resized.getWidth(), resized.getHeight(), stream.toByteArray());

      // Only freshly computed tiles are written, and only when a context supplied a cache
      // directory.
      if (ctx != null && cached_file != null) {
        FileOutputStream out;
        try {
          out = new FileOutputStream(cached_file);
          resized.compress(Bitmap.CompressFormat.PNG, 100, out);
          Log.i(TAG, "Salvando imagem no disco:" + cached_file.toString());
          out.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        Log.e(TAG, "Eita, ctx==null ou cached tile");
      }

      // overlayReady fires when the last in-progress tile finishes.
      nthr = threadsRunning.decrementAndGet();
      Log.e(TAG, String.format("Done nthr:%d", nthr));

      if (nthr == 0 && readyCallback != null)
        readyCallback.overlayReady();
    } catch (Exception err) {
      // Any exception in the work above yields NO_TILE.
      Log.e(TAG, String.format("ERRO - %d %d %d", x, y, z), err);
      tile = NO_TILE;
    }
    Log.e(TAG, String.format("Fechando - %d %d %d", x, y, z));
    return tile;
  }


  /**
   * Inverse Web Mercator on a 256-unit world square: latitude is atan(sinh(n)). Example: x=128
   * gives longitude 0; y=128 gives n=0, so latitude 0.
   */
  private LatLng fromPointToLatLng(float x, float y) {
    float lon = x / 256.0f * 360.0f - 180.0f;
    float n = (float) (Math.PI - 2.0 * Math.PI * y / 256.0);
    float lat = (float) (Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))) * (180.0 / Math.PI));
    return new LatLng(lat, lon);
  }

  /**
   * At zoom z a tile spans 256/2^z world units. World y grows southward, so ymax gives the
   * southwest corner. Example: z=1, x=0, y=0 spans 0–128 on both axes, from (0, -180) to about
   * (85.05, 0).
   */
  private LatLngBounds getTileBounds(int x, int y, int z) {
    float tileSize = (float) (256.0 / Math.pow(2.0, z));
    float xmin = x * tileSize;
    float xmax = (x + 1) * tileSize;
    float ymin = y * tileSize;
    float ymax = (y + 1) * tileSize;
    return new LatLngBounds(fromPointToLatLng(xmin, ymax), fromPointToLatLng(xmax, ymin));
  }

  /**
   * The boxes overlap unless one lies wholly beyond an edge of the other. Shared edges count as
   * overlap, and longitudes are compared without wrapping at ±180.
   */
  private boolean doBoxesIntersect(LatLngBounds a, LatLngBounds b) {
    return !(b.southwest.longitude > a.northeast.longitude
            || b.northeast.longitude < a.southwest.longitude
            || b.northeast.latitude < a.southwest.latitude
            || b.southwest.latitude > a.northeast.latitude
    );
  }

  /**
   * Example: 0.5 gives hue 60, yellow, halfway between red and green.
   */
  int getTrafficlightColor(float x) {
    float[] hsv = new float[3];
    //hsv[0] define o hue (grau). Vai de 0 a 120º na escala de cores HSV, de vermelho ( hsv[0] = 0 ) a verde ( hsv[0] = 120 ).
    hsv[0] = x * 120;
    //s é um float entre 0.0~1.0 indica a saturação
    hsv[1] = 1f;
    //v é um float entre 0.0~1.0 indica a intensidade
    hsv[2] = 1f;
    return Color.HSVToColor(hsv);
  }

  public ISQTileProvider setContext(Context context) {
    this.ctx = context;
    return this;
  }

  /**
   * Fills a 64×64 bitmap with the given colour, then paints a red filled rectangle from (0,0) to
   * (63,63) over it.
   */
  public Bitmap createBitmap(int color) {

    //Criar o pincel para poder desenhar no bitmap
    Paint pincel = new Paint();
    pincel.setStyle(Paint.Style.FILL_AND_STROKE);
    pincel.setAntiAlias(true);
    pincel.setFilterBitmap(true);
    pincel.setDither(true);
    pincel.setColor(Color.RED);


    //referencia para o bitmap que será criado
    Bitmap bitmap = null;

      //criando um bitmap vazio 64x64 para depois fazer o desenho
      bitmap = Bitmap.createBitmap(sampled_size, sampled_size, Bitmap.Config.ARGB_8888);

      //objeto para manipulação do bitmap
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(color);

      //Desenhar o retângulo na variavel canvas ja possuindo o bitmap
      canvas.drawRect(0, 0, sampled_size - 1, sampled_size - 1, pincel);
    return bitmap;
  }

  /**
   * overlayNotReady receives the count of tiles in progress; overlayReady fires when that count
   * drops back to zero.
   */
  public interface OnOverlayReadyCallback {
    void overlayReady();
    void overlayNotReady(int n_threads);
  }
}
