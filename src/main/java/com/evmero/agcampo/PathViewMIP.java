/*
 * Draws a field contour in a custom view, scaled to fit, with optional sample markers, collected
 * points and a tractor icon at the current location. The contour comes from setContorno, or from
 * SetLocation fixes while recording. Each onDraw copies the stored path, which is kept in UTM
 * metres. It rebuilds displayFullMatrix through updateDisplayMatrix, and every later draw call
 * maps its points through that matrix. Drags build up in fingerTranslationMatrix, which pans the
 * whole scene, or in sampleOnlyTranslationMatrix when fixarContorno is set. The displayed azimuth
 * moves one degree per frame toward targetAzimuth, and onDraw keeps scheduling redraws until the
 * two are within one degree.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

class PathViewMIP extends View {
    public double gridArea;
    ArrayList<AmostraLL> amostrasLL;
    ArrayList<AmostraLL> subAmostrasLL;
    ArrayList<AmostraLL> subAmostrasColetadasLL;
    ArrayList<AmostraLL> pontosContornoLL;
    ArrayList<UTMRef> pontosContornoUTM;
    ArrayList<Float> contornoX, contornoY;
    float [] amostrasX, amostrasY;

    String TAG = "PathViewMIP";
    private Path mPath;
    /**
     * displayFullMatrix is rebuilt on every draw, and displayInverseMatrix is its inverse, used to
     * map touches back to UTM; fingerTranslationMatrix keeps the screen-pixel pan built up from
     * all drags.
     */
    private Matrix fingerTranslationMatrix, displayFullMatrix, displayInverseMatrix, subSampleRotationMatrix;
    private Matrix sampleOnlyTranslationMatrix, sampleOnlyRotationMatrix, azRotation;
    private Path path;
    private UTMRef prev;
    private LatLng prevLocation;
    private Bitmap locationIcon;
    private float area;

    public TextView tv;
    private boolean contourReady = false;
    private boolean samplesReady = false;
    private boolean locationReady = false; // será habilitado quando a localização for recebida

    private String filenameColetadas;
    public boolean drawSubSamples = true;
    public boolean recording;
    private boolean paused;
    /**
     * When true, drags move only the sample markers and the zoom buttons leave zoomFactor
     * unchanged.
     */
    public boolean fixarContorno = false;
    public AmostraLL currentLocation = null;
    private float subRotationAngle = 0;
    private float sampleRotationAngle = 0;
    public float currentAzimuth;
    private float targetAzimuth;
    /**
     * Multiplies the fit-to-view scale that updateDisplayMatrix computes; it starts at 1 in init.
     */
    private float zoomFactor;
    private ArrayList<HashMap<String, Double>> contorno; // talhao
    /**
     * stX and stY hold the last touch position, so each move event applies only the delta since
     * the previous event.
     */
    private float canvasHeight, canvasWidth, midCanvasX, midCanvasY, tX, tY, stX, stY;
    private Path arrowPath=null;
    public TextView accuracyView;
    public boolean corrigirAzimute=false;

    Typeface mFace;

    public PathViewMIP(Context context) {
        super(context);
        init();
    }

    public PathViewMIP(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PathViewMIP(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected Parcelable onSaveInstanceState() {
        Log.e(TAG, "onSaveInstanceState");

        return super.onSaveInstanceState();
    }

    protected void onRestoreInstanceState(Parcelable state) {
        Log.e(TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(state);
    }

    /**
     * Uses the shoelace formula, pairing each point with the one before it; the first point pairs
     * with the last, which closes the ring. Example: a square with corners (0,0), (100,0),
     * (100,100), (0,100) in metres gives a sum of 20000, then 10000 m², then 1 ha. Math.abs makes
     * the result the same whichever way the points wind. An empty list gives 0.
     */
    public float getSignedArea() {
        double area = 0;
        if (pontosContornoUTM!=null) {
            // fórmula shoelace sobre coordenadas UTM (metros), convertida depois para hectares
            int numPoints = pontosContornoUTM.size();
            if (numPoints > 0) {
                int j = numPoints - 1;
                UTMRef p1, p2;
                for (int i = 0; i < numPoints; j = i++) {
                    p1 = pontosContornoUTM.get(i);
                    p2 = pontosContornoUTM.get(j);
                    area += p2.getEasting() * p1.getNorthing() - p1.getEasting() * p2.getNorthing();
                }
            }
            return (float) Math.abs((area / 2.0f) / 10000); // em hectares
        } else {
            return 0.0f;
        }
    }

    /**
     * Replaces both contour lists and tries three input shapes in turn, falling back when an
     * exception is thrown. Each point is built as AmostraLL(y, x), so "y" or index 1 is latitude
     * and "x" or index 0 is longitude. Both lists must be created here before SetLocation can
     * append to them while recording.
     */
    public void setContorno(ArrayList<HashMap<String, Double>> c) {
        this.contorno = c;

        pontosContornoLL = new ArrayList<AmostraLL>();
        pontosContornoUTM = new ArrayList<UTMRef>();
        try {
            // formato ArrayList<HashMap<String, Double>>
            for (HashMap<String, Double> c2 : c) {
                Double x = c2.get("x");
                Double y = c2.get("y");
                AmostraLL sLL = new AmostraLL(y, x);

                pontosContornoLL.add(sLL);
                pontosContornoUTM.add(sLL.toUTMRef());
            }
        } catch (Exception e) {
            // formato ArrayList<ArrayList<Double>>, apenas x,y
            try {
                // The raw double cast lets the same list be read as lists of Doubles; if an
                // element is not a list, the ClassCastException sends control on to the Double[]
                // form.
                for (ArrayList<Double> c2 : (ArrayList<ArrayList>) (ArrayList) c) { // forçamos o cast
                    Double x = c2.get(0);
                    Double y = c2.get(1);
                    AmostraLL sLL = new AmostraLL(y, x);

                    pontosContornoLL.add(sLL);
                    pontosContornoUTM.add(sLL.toUTMRef());
                }
            } catch (Exception e2) {
                // formato ArrayList<Double[]>
                for (Double[] dd : (ArrayList<Double[]>) (ArrayList) c) {
                    double x = dd[0];
                    double y = dd[1];
                    AmostraLL sLL = new AmostraLL(y, x);

                    pontosContornoLL.add(sLL);
                    pontosContornoUTM.add(sLL.toUTMRef());
                }
            }
        }

        // onDraw copies this path every frame, so it must be rebuilt whenever the contour lists
        // change.
        path = amostraLLtoPath(pontosContornoLL);
    }

    /**
     * The first fix counts as a move. After that, only a change in latitude or longitude counts,
     * compared exactly. While recording and not paused, each moved fix is appended to both contour
     * lists and the path is rebuilt. If the contour was never set, pontosContornoLL is still null
     * at that point.
     */
    public void SetLocation(Location location) {
        locationReady = true;
        prevLocation = currentLocation;

        currentLocation = new AmostraLL(location.getLatitude(), location.getLongitude());

        boolean moved = false;
        if (prevLocation!=null) {
            moved = !((prevLocation.getLat() == currentLocation.getLat()) && (prevLocation.getLng() == currentLocation.getLng()));
        } else {
            moved = true;
        }

        if (!paused) {
            if (recording && moved) {
                pontosContornoLL.add( currentLocation );
                pontosContornoUTM.add( currentLocation.toUTMRef() );

                path = amostraLLtoPath(pontosContornoLL);
            }
        }

        // postInvalidate, unlike invalidate, may be called from any thread.
        postInvalidate();
    }

    /**
     * The icon is decoded once and scaled to 60×60 px. All matrices start as identity, so the
     * first drag or frame builds on a clean state.
     */
    public void init() {
        locationIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.tractor);

        locationIcon= Bitmap.createScaledBitmap(locationIcon, 60, 60, false);
        zoomFactor = 1.0f;

        mPath = new Path();


        fingerTranslationMatrix = new Matrix();
        displayFullMatrix = new Matrix();
        displayInverseMatrix = new Matrix();
        subSampleRotationMatrix = new Matrix();

        sampleOnlyTranslationMatrix = new Matrix();
        sampleOnlyRotationMatrix = new Matrix();

        azRotation = new Matrix();


        locationReady = false;
    }

    public void onDraw(Canvas canvas) {
        if (pontosContornoLL != null) {
            // Copying into mPath keeps the stored path in UTM metres; transforming it in place
            // would compound the scale on every frame.
            mPath.set(path);
            // contorno, amostras, coletadas
            updateDisplayMatrix(canvas, mPath, displayFullMatrix); // defines path scale, rotation and translation
            mPath.transform(displayFullMatrix);

            // drawPath fills the background white, so it must run before the other draw calls or
            // it would paint over them.
            drawPath(canvas, mPath);
            if (locationReady) {
                drawLocation(canvas, this.currentLocation);
            }
            if (amostrasLL!=null) {
                drawAmostraLLs(canvas, amostrasLL);
            }
            if (subAmostrasColetadasLL!=null) {
                drawColetadas(canvas, subAmostrasColetadasLL);
            }

            // updateDisplayMatrix moves currentAzimuth one degree per call. Example: going from 0
            // to 30.5 takes 30 frames about 10 ms apart, and stops once the gap is 0.5.
            if (Math.abs(targetAzimuth - currentAzimuth)>1) postInvalidateDelayed(10); // keeps redrawing until the azimuth reaches the target
        } else if (locationReady) {
            if (currentLocation!=null) {
                drawLocation(canvas, currentLocation);
            }
        }
    }

    /**
     * DOWN stores the start point. MOVE and UP each apply the delta since the last event. Example:
     * a drag from x=100 to x=130 gives tX=-30, and postTranslate(30) shifts the scene 30 px right.
     * Returning true keeps the later MOVE and UP events coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) { // on drag
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                stX = event.getX();
                stY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float[] p = {event.getX(), event.getY()};
                float[] inverseTransformed = new float[2];
                // screen position back to world (UTM) coordinates
                displayInverseMatrix.mapPoints(inverseTransformed, p);

                if (pontosContornoUTM!=null) {
                    if (pontosContornoUTM.size() > 0) {
                        // The inverse-mapped point is in UTM metres, but it has no zone of its
                        // own, so it borrows the zone of the first contour point.
                        UTMRef pUTM = new UTMRef( (double) inverseTransformed[0], (double)inverseTransformed[1], pontosContornoUTM.get(0).getLatZone(), pontosContornoUTM.get(0).getLngZone());
                        LatLng pLatLng = pUTM.toLatLng();
                        Log.d("up", "("+p[1]+","+p[0]+") --> dst:("+pLatLng.getLat()+","+pLatLng.getLng()+")");
                        prev = pUTM;
                    }

                    // On UP, the translation is applied only when a contour exists.
                    tX = stX - event.getX();
                    stX = event.getX(); // update last position to new one
                    tY = stY - event.getY();
                    stY = event.getY();

                    if (!fixarContorno) {
                        fingerTranslationMatrix.postTranslate(-tX, -tY);
                    } else {
                        sampleOnlyTranslationMatrix.postTranslate(-tX, -tY);
                    }

                    tX = 0.0f; // clean variable
                    tY = 0.0f;

                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Update the map when the user is draging
                tX = stX - event.getX();
                stX = event.getX(); // update last position to new one
                tY = stY - event.getY();
                stY = event.getY();

                if (!fixarContorno) {
                    fingerTranslationMatrix.postTranslate(-tX, -tY);
                } else {
                    // with the contour fixed only the samples are moved
                    sampleOnlyTranslationMatrix.postTranslate(-tX, -tY);
                }

                tX=0.0f; // clean variable
                tY=0.0f;

                invalidate(); // forces a call to onDraw(Canvas c) later

                break;
            }
            default:
                break;
        }

        dumpEvent(event);
        return true;
    }

    /**
     * The first point starts the path and each later one adds a line to it. The path is not
     * closed, and an empty list gives an empty path. Coordinates are UTM easting/northing cast to
     * float.
     */
    public Path amostraLLtoPath(ArrayList<AmostraLL> pLL) {
        Path p = new Path();

        int i=0;
        UTMRef pUTM;
        for (AmostraLL ll : pLL) {
            pUTM = ll.toUTMRef();
            if (i!=0) {
                p.lineTo((float)pUTM.getEasting(), (float)pUTM.getNorthing());
            } else {
                p.moveTo((float)pUTM.getEasting(), (float)pUTM.getNorthing());
            }
            i++;
        }

        return p;
    }

    public void drawPath(Canvas canvas, Path path) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.BLACK);

        canvas.drawColor(Color.WHITE); // background

        // Marks the view centre, which is where updateDisplayMatrix places the centre of the
        // path's bounds before any panning.
        canvas.drawPoint(canvas.getWidth()/2, canvas.getHeight()/2, mPaint); // origem do plano

        canvas.drawPath(path, mPaint);
    }

    public void drawSubSamples(Canvas canvas, AmostraLL location) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
        mPaint.setColor(Color.BLACK);

        Paint mCurrentSubSamplePaint = new Paint(mPaint);
        mCurrentSubSamplePaint.setStrokeWidth(8);

        Path path = new Path();

        subSampleRotationMatrix.reset();

        canvas.drawPath(path, mCurrentSubSamplePaint);
    }

    /**
     * The point is converted from the location to UTM and mapped through displayFullMatrix only.
     * The icon therefore follows the contour pan but not sample-only drags.
     */
    public void drawLocation(Canvas canvas, LatLng location) {
        Paint mLocationPaint = new Paint();

        mLocationPaint.setAntiAlias(true);
        mLocationPaint.setStyle(Paint.Style.STROKE);
        mLocationPaint.setStrokeCap(Paint.Cap.ROUND);
        mLocationPaint.setStrokeWidth(5);
        mLocationPaint.setColor(Color.BLACK);

        Paint mLocationTextPaint = new Paint(mLocationPaint);
        mLocationTextPaint.setStrokeWidth(1);
        mLocationTextPaint.setTextSize(20);

        // transform the location point
        float[] point = new float[]{0,0};

        if (Math.abs(location.getLng())>180) {
            point[0] = (float) location.getLng() / 1000000f;
        } else {
            point[0] = (float) location.getLng();
        }
        if (Math.abs(location.getLat())>90) {
            point[1] = (float) location.getLat() / 1000000f;
        } else {
            point[1] = (float) location.getLat();
        }

        // convert latlng to utm
        UTMRef pointUTM = location.toUTMRef();
        point[0] = (float)pointUTM.getEasting();
        point[1] = (float)pointUTM.getNorthing();

        // transform the point
        displayFullMatrix.mapPoints(point);

        // The bitmap's top-left corner is placed 32 px up and left of the mapped point, and a dot
        // is drawn on top.
        canvas.drawBitmap(locationIcon, point[0] - 32, point[1] - 32, null);
        canvas.drawPoint(point[0], point[1], mLocationPaint);
    }

    public void drawAmostraLLs(Canvas canvas, ArrayList<AmostraLL> pLL) {
        // draw samples in red
        Paint mSamplePaint = new Paint();

        mSamplePaint.setAntiAlias(true);
        mSamplePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSamplePaint.setStrokeWidth(3);
        mSamplePaint.setColor(Color.RED);

        Paint mSampleTextPaint = new Paint(mSamplePaint);
        mSampleTextPaint.setStrokeWidth(1);
        mSampleTextPaint.setTextSize(20);
        mSampleTextPaint.setColor(Color.BLACK);

        Paint sampleVectorPaint = new Paint(mSamplePaint);
        sampleVectorPaint.setStrokeWidth(5);
        sampleVectorPaint.setColor(Color.BLUE);
        sampleVectorPaint.setStrokeCap(Paint.Cap.ROUND);

        // preRotate without a pivot rotates about the view's top-left corner, after the display
        // mapping.
        sampleOnlyRotationMatrix.reset();
        sampleOnlyRotationMatrix.preRotate(sampleRotationAngle);

        float[] point = new float[]{0,0};

        for(AmostraLL l : pLL) {
            UTMRef p = l.toUTMRef();
            point[0] = (float)p.getEasting();
            point[1] = (float)p.getNorthing();

            // transform the point
            displayFullMatrix.mapPoints(point);
            // Order matters: display mapping first, then the rotation about the view corner, then
            // the sample-only offset, which is in screen pixels. This is why only these markers
            // move when fixarContorno is set.
            sampleOnlyRotationMatrix.mapPoints(point);
            sampleOnlyTranslationMatrix.mapPoints(point);

            canvas.drawCircle(point[0], point[1], 10, mSamplePaint);

            // The label is drawn starting 6 px left of the circle centre, with its baseline 6 px
            // below it.
            canvas.drawText(l.descricao, point[0] - 6, point[1] + 6, mSampleTextPaint);
        }
    }

    /**
     * Collected points get only the display mapping, so sample-only drags leave them in place;
     * they are drawn with radius 4 against 10 for samples.
     */
    public void drawColetadas(Canvas canvas, ArrayList<AmostraLL> pLL) {

        Paint mSamplePaint = new Paint();

        mSamplePaint.setAntiAlias(true);
        mSamplePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSamplePaint.setStrokeWidth(3);
        mSamplePaint.setColor(Color.RED);
        float[] point = new float[]{0,0};
        if(pLL!=null)
        for(AmostraLL l : pLL) {
            UTMRef p = l.toUTMRef();
            point[0] = (float) p.getEasting();
            point[1] = (float) p.getNorthing();

            // transform the point
            displayFullMatrix.mapPoints(point);

            canvas.drawCircle(point[0], point[1], 4, mSamplePaint);
        }
    }

    /**
     * The radius is 1 degree of latitude and longitude, not metres. Example: angle 2 gives theta =
     * π/2, which puts the point 1 degree north of the location. It sets currentLocation but does
     * not change the contour.
     */
    public ArrayList<AmostraLL> createFakePath() {
        currentLocation = new AmostraLL(-26.258695602416992, -50.33606719970703);

        // polygon with points on a circle of radius 1 around the location
        ArrayList<AmostraLL> mlp = new ArrayList<AmostraLL>();
        int corners = 8;
        for (int angle=0;angle<corners;angle++) {
            double theta = ((float) angle / (float) corners) * Math.PI * 2;
            mlp.add(new AmostraLL((float) Math.sin(theta) - 26.258696f, (float) Math.cos(theta) - 50.336067f, "a"));
        }

        return mlp;
    }

    /**
     * Steps in order: scale about the path centre with y negated so north points up, then move
     * that centre to the origin, optionally rotate, then move to the view centre, then apply the
     * finger pan and azRotation. Example: a 500×200 m path in a 1000×800 view gives widthRatio 0.5
     * and heightRatio 0.25, so the scale is 1000/500/1.2 ≈ 1.67 and the path is about 833 px wide.
     * If the path has zero size, both ratios are 0 and no scale is applied.
     */
    public void updateDisplayMatrix(Canvas canvas, Path path, Matrix displayMatrix){

        displayMatrix.reset();

        canvasHeight = getHeight();
        canvasWidth = getWidth();
        midCanvasX = canvasWidth/2;
        midCanvasY = canvasHeight/2;

        RectF bounds = new RectF();
        path.computeBounds(bounds, false); // bounds of region

        float x = (bounds.left+bounds.right)/2;
        float y = (bounds.bottom+bounds.top)/2;

        float multiplier = 1;

        float pathHeight = Math.abs(bounds.bottom - bounds.top);
        float pathWidth = Math.abs(bounds.right - bounds.left);

        float widthRatio = Math.abs(pathWidth/canvas.getWidth());
        float heightRatio = Math.abs(pathHeight/canvas.getHeight());

        // escala pela dimensão que mais ocupa a tela; y é espelhado
        if (heightRatio > widthRatio) {
            if (heightRatio>0) displayMatrix.preScale(zoomFactor*Math.abs(canvasHeight/pathHeight/multiplier),-zoomFactor*Math.abs(canvasHeight/pathHeight/multiplier),x,y);
        } else if (widthRatio>0){
            // com 1.2 a figura não estoura a tela
            displayMatrix.preScale(zoomFactor*Math.abs(canvasWidth/pathWidth/1.2f),-zoomFactor*Math.abs(canvasWidth/pathWidth/1.2f),x,y);
        }

        path.computeBounds(bounds, false);

        x = (bounds.left+bounds.right)/2;
        y = (bounds.bottom+bounds.top)/2;

        // translate the path center to the origin
        displayMatrix.postTranslate(-x, -y);

        float[] point = new float[]{0,0};

        // the azimuth approaches the target one degree per frame
        if (currentAzimuth<targetAzimuth) currentAzimuth++;
        else if (currentAzimuth>targetAzimuth) currentAzimuth--;

        // Will rotate the talhão
        if (corrigirAzimute) {
            // The path centre now sits at the origin, so this rotation turns the contour about its
            // own centre.
            displayMatrix.postRotate(currentAzimuth-90);
        }

        displayMatrix.postTranslate(midCanvasX, midCanvasY); // center of the screen

        // The pan is concatenated after centring and scaling, so drag offsets stay in screen
        // pixels whatever the zoom.
        displayMatrix.postConcat(fingerTranslationMatrix);
        displayMatrix.postConcat(azRotation);
        // onTouchEvent uses this inverse to map a release point back to UTM metres.
        displayMatrix.invert(displayInverseMatrix);

        // Recomputed each frame with the screen positions of the contour points under the current
        // matrix.
        contornoX = new ArrayList<Float>();
        contornoY = new ArrayList<Float>();
        for (AmostraLL ampl : pontosContornoLL) {
            UTMRef putm = ampl.toUTMRef();
            point[0] = (float)putm.getEasting();
            point[1] = (float)putm.getNorthing();
            displayMatrix.mapPoints(point);
            contornoX.add(point[0]);
            contornoY.add(point[1]);
        }
    }

    // logs the touch event for debugging
    private void dumpEvent(MotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // For pointer down/up events, the bits above ACTION_POINTER_ID_SHIFT hold the pointer
            // index.
            sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
        Log.d("com.benso.campo" , sb.toString());
    }

    public void zoomPlus(){
        // Each step multiplies the zoom by 1.1, so two steps give 1.21; the view is redrawn even
        // when the zoom is ignored because the contour is fixed.
        if (!fixarContorno)
            zoomFactor *= 1.1;
        invalidate();
    }

    public void zoomMinus(){
        if (!fixarContorno)
            zoomFactor /= 1.1;
        invalidate();
    }

    /**
     * point-in-polygon algorithm, or ray casting algo, ray trace algo
     * this code will count the number of times an imaginary ray crosses the polygon line
     * odd = isinside, even= outside
     */

    public boolean isPointInPolygon(float tx, float ty, float[] vertx, float[] verty) {
        int i, j;
        boolean c = false;
        // An edge is counted only when ty lies in the half-open range between its end y values, so
        // horizontal edges are skipped and the division never sees a zero. Example: in the square
        // (0,0), (10,0), (10,10), (0,10), the point (5,5) crosses only the edge at x=10, which
        // gives one crossing, so it is inside. Empty arrays give false, and both arrays must have
        // the same length.
        for (i = 0, j = vertx.length - 1; i < vertx.length; j = i++) {
            if ((((verty[i] <= ty) && (ty < verty[j])) ||
                    ((verty[j] <= ty) && (ty < verty[i]))) &&
                    (tx < (vertx[j] - vertx[i]) * (ty - verty[i]) / (verty[j] - verty[i]) + vertx[i]))
                c = !c;
        }
        return c;
    }
}
