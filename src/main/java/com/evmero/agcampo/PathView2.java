/*
 * Records a field outline from GPS fixes and draws it on a canvas, together with the current
 * position icon, sample points and collected points. Latitude/longitude points are projected to
 * UTM easting/northing, so the outline path is held in metres. `SetLocation` appends fixes only
 * between `StartRecording` and `StopRecording`, while `setContorno` loads an outline that already
 * exists. Each `onDraw` rebuilds one display matrix that fits, flips, centres, optionally rotates
 * and pans that path. Everything drawn is mapped through that matrix, and touch points are mapped
 * back through its inverse.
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

class PathView2 extends View {
	Typeface mFace;

	String TAG = "PathView";
	/**
	 * Canvas size and midpoint are refreshed on every `updateDisplayMatrix`; `zoomFactor`
	 * multiplies the fit-to-screen scale.
	 */
	private float zoomFactor, midCanvasX, midCanvasY, canvasWidth, canvasHeight;
	/**
	 * Scratch copy of `path` that is transformed into screen pixels each frame, so `path` itself
	 * stays in UTM metres.
	 */
	private Path mPath;
	
	/**
	 * Outline in UTM easting/northing, rebuilt whenever the point list changes.
	 */
	private Path path;
	public float currentAzimuth;
	private Bitmap locationIcon;

	public boolean recording;
	private String filenameColetadas;
	private UTMRef prev;
	private LatLng prevLocation;
	ArrayList<AmostraLL> pontosContornoLL;
	ArrayList<Float> contornoX;
	ArrayList<Float> contornoY;
	public TextView tv;
	
	ArrayList<AmostraLL> amostrasLL;
	float[] amostrasX;
	float[] amostrasY;
	ArrayList<AmostraLL> subAmostrasLL;
	ArrayList<AmostraLL> subAmostrasColetadasLL;
	public double gridArea;
	
	/**
	 * Accumulated finger pan in screen pixels, applied after centring so it is not scaled by zoom.
	 */
	private Matrix fingerTranslationMatrix;
	private Matrix displayFullMatrix;
	/**
	 * Inverse of the last display matrix, used on touch-up to turn screen pixels back into UTM
	 * coordinates.
	 */
	private Matrix displayInverseMatrix;
	private Matrix subSampleRotationMatrix;
	/**
	 * Applied only to sample markers after the display matrix, so when `fixarContorno` is set a
	 * drag moves the samples relative to the fixed outline.
	 */
	private Matrix sampleOnlyTranslationMatrix;
	private Matrix sampleOnlyRotationMatrix;
	private Matrix azRotation;
	private boolean contourReady = false;
	private boolean samplesReady = false;
	private boolean locationReady = false;
	private float tX, tY, stX, stY; //Touch translation x,y and last touch x,y
	private boolean paused;
	/**
	 * `currentAzimuth` moves one degree per frame towards this value.
	 */
	private float targetAzimuth;
	ArrayList<UTMRef> pontosContornoUTM;
	public boolean drawSubSamples = true;
	/**
	 * When true, drags move only the sample markers and zoom buttons have no effect.
	 */
	public boolean fixarContorno = false;
	public AmostraLL currentLocation = null;
	private float subRotationAngle = 0.0f;
	private float sampleRotationAngle = 0.0f;
	private Path arrowPath = null;
	private float area;
	private ArrayList<HashMap<String,Double>> contorno;
	public boolean corrigirAzimute = false;

	public PathView2(Context context) {
		super(context);
		init();
	}

	public PathView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PathView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
    @Override
    protected Parcelable onSaveInstanceState() {
       Log.e(TAG, "onSaveInstanceState");
       return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
       Log.e(TAG, "onRestoreInstanceState");
       super.onRestoreInstanceState(state);
    }
    
   

	/**
	 * Shoelace formula over the UTM vertices, starting with `vn` at the last point so the closing
	 * edge is included. For a 100 m square, `area2x` is 20000, which gives 10000 m² and returns
	 * 1.0. The result is in hectares and is always non-negative. A repeated closing point adds a
	 * zero term.
	 */
	public float getSignedArea() {
		double area2x = 0;
		if(pontosContornoUTM == null)
			return 0;
		int n = pontosContornoUTM.size();
		if( n > 0) {
			UTMRef vn = pontosContornoUTM.get(n-1);
			for(int i = 0; i < n; ++i) {
				UTMRef vi = pontosContornoUTM.get(i);
				area2x += vn.getEasting()*vi.getNorthing() -  vi.getEasting() * vn.getNorthing();
				vn = vi;
			}
		}	
		return Math.abs((float)(area2x / 2.0f) / 10000.f);
	}


	/**
	 * Accepts three list shapes: maps with "x" = longitude and "y" = latitude, lists `[lon, lat]`,
	 * or `Double[]` arrays. Any exception while reading one shape makes it retry with the next,
	 * and an exception in the last shape propagates.
	 */
	public void setContorno(ArrayList<HashMap<String,Double>> contorno2) {
		contorno = contorno2;

		pontosContornoLL = new ArrayList<AmostraLL>();
		pontosContornoUTM = new ArrayList<UTMRef>();
		try {
			for (HashMap<String,Double> firstLevel : contorno) {
				double lon = firstLevel.get("x");
				double lat = firstLevel.get("y");
				AmostraLL p = new AmostraLL(lat, lon);
				pontosContornoLL.add(p);
				pontosContornoUTM.add(p.toUTMRef());
			}
		}catch(Exception e) {
			try {
				for (ArrayList<Double> ar : (ArrayList<ArrayList<Double>>)(ArrayList)contorno2) {
					double lon = ar.get(0);
					double lat = ar.get(1);
					AmostraLL p = new AmostraLL(lat, lon);
					pontosContornoLL.add(p);
					pontosContornoUTM.add(p.toUTMRef());				
				}
			}catch(Exception e2) {
				for (Double[] ar : (ArrayList<Double[]>)(ArrayList)contorno2) {
					double lon = ar[0];
					double lat = ar[1];
					AmostraLL p = new AmostraLL(lat, lon);
					pontosContornoLL.add(p);
					pontosContornoUTM.add(p.toUTMRef());				
				}
			}

		}

		// Rebuilt from the lat/lng list so the drawn path matches the stored points.
		path = amostraLLtoPath(pontosContornoLL);
	}

	/**
	 * Builds a GeoJSON-like map holding a polygon with one ring of `[lon, lat]` pairs, the area in
	 * m², and a centre that is the plain average of the vertices. As a side effect it rebuilds
	 * `pontosContornoUTM` from `pontosContornoLL`. It returns null on any conversion exception.
	 */
	public HashMap<String, Object> getContorno() {
		ArrayList<ArrayList<Double[]>> coordinates = null;
		double clat = 0;
		double clon = 0;
		try{
			coordinates = new ArrayList<ArrayList<Double[]>>();
			ArrayList<Double[]> coordinates2 = new ArrayList<Double[]>();
			coordinates.add(coordinates2);

			pontosContornoUTM = new ArrayList<UTMRef>();
			for (AmostraLL amostraLL : pontosContornoLL) {
				Double[] ar = { amostraLL.getLng(), amostraLL.getLat()};

				clat += amostraLL.getLat();
				clon += amostraLL.getLng();

				coordinates2.add(ar);

				UTMRef ut = amostraLL.toUTMRef();
				pontosContornoUTM.add(ut);			
			}
		}catch(Exception e){
			return null;
		}

		HashMap<String,Object> polygon = new HashMap<String,Object>();
		polygon.put("coordinates", coordinates);
		polygon.put("type", "Polygon");

		HashMap<String,Object> jsonOutput = new HashMap<String,Object>();

		jsonOutput.put("polygon", polygon);
		// `getSignedArea` gives hectares, so multiplying by 10000 returns square metres.
		jsonOutput.put("area", Math.abs(getSignedArea()*10000.0f));

		HashMap<String,Object> centerGeom = new HashMap<String,Object>();
		centerGeom.put("coordinates", new Double[] {clon/pontosContornoLL.size(),clat/pontosContornoLL.size()} );
		centerGeom.put("type", "Point");

		jsonOutput.put("center", centerGeom);
		jsonOutput.put("type", "contorno");

		// Checked after building, so an empty list first yields NaN centre values, but null is
		// returned anyway.
		if(pontosContornoLL.size() < 3)
			return null;

		return jsonOutput;
	}

	public void SetLocation(Location location) {
		locationReady = true;
		prevLocation = currentLocation;
		currentLocation = new AmostraLL(location.getLatitude(), location.getLongitude() );

		// Exact coordinate equality, so only a fix identical to the previous one is skipped.
		boolean samePosition = (prevLocation != null) && 
				(prevLocation.getLat() == currentLocation.getLat() && 
				prevLocation.getLng() == currentLocation.getLng() );



		// A point is appended only while recording and not paused; `postInvalidate` lets this be
		// called off the UI thread.
		if(!paused & recording & !samePosition) {
			pontosContornoLL.add(currentLocation);
			pontosContornoUTM.add(currentLocation.toUTMRef());
			path = amostraLLtoPath(pontosContornoLL);
		}
		this.postInvalidate();
	}

	public void setPaused(boolean p) {
		paused = p;
		postInvalidate();
	}
	public void StartRecording() {
		// Starting discards any loaded or previous outline; the empty `path` keeps `onDraw` from
		// reading a null path.
		pontosContornoLL = new ArrayList<AmostraLL>();
		pontosContornoUTM = new ArrayList<UTMRef>();
		recording = true;
		path = new Path();
	}

	public void StopRecording() {
		recording = false;

		if(pontosContornoLL.size() > 0){


			// Closes the ring by repeating the first point; with no points nothing is added.
			pontosContornoLL.add(pontosContornoLL.get(0));
			pontosContornoUTM.add(pontosContornoUTM.get(0));

			path = amostraLLtoPath(pontosContornoLL);
		}
		postInvalidate();
	}

	public void init() {
		locationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.tractor);
		locationIcon = Bitmap.createScaledBitmap(locationIcon, 60, 60, false);

		zoomFactor = 1.0f;
		mPath = new Path();

		fingerTranslationMatrix = new Matrix();
		displayFullMatrix = new Matrix();
		displayInverseMatrix = new Matrix();
		subSampleRotationMatrix = new Matrix();
		sampleOnlyTranslationMatrix = new Matrix();
		sampleOnlyRotationMatrix = new Matrix();
		azRotation  =  new Matrix();


		locationReady = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		if (pontosContornoLL != null) {
			// The display matrix must be computed before the location and sample markers, because
			// they map through `displayFullMatrix`. `drawPath` clears the canvas, so it has to
			// draw first.
			mPath.set(path);
			updateDisplayMatrix(canvas, mPath, displayFullMatrix);
			mPath.transform(displayFullMatrix);
			drawPath(canvas, mPath);
			if(locationReady)
				drawLocation(canvas, currentLocation);

			if(amostrasLL != null) {
				drawAmostraLLs(canvas,amostrasLL);
			}
			
			if(subAmostrasColetadasLL != null) {
				drawColetadas(canvas, subAmostrasColetadasLL);
			}
	
			// While the azimuth is more than one degree from its target, the view redraws every 10
			// ms, and each frame steps it one degree.
			if(Math.abs(targetAzimuth - currentAzimuth) > 1) {
				postInvalidateDelayed(10);
			}
		}else if(locationReady && currentLocation != null){
			drawLocation(canvas, currentLocation);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// `DOWN` stores the start point; `MOVE` applies the delta since the last event to either
		// the outline pan or the sample-only pan. Returning true keeps the following events of the
		// gesture coming to this view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			tX = stX - event.getX();
			stX = event.getX();
			tY = stY - event.getY();
			stY = event.getY();

			if(!fixarContorno)
				fingerTranslationMatrix.postTranslate(-tX,-tY);
			else
				sampleOnlyTranslationMatrix.postTranslate(-tX,-tY);

			tX = 0;
			tY = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			float[] pto = new float[2];
			float[] ptoUtm = new float[2];
			pto[0] = event.getX();
			pto[1] = event.getY();
			// Finger position back into UTM metres, reusing the zone of the first outline point.
			displayInverseMatrix.mapPoints(ptoUtm, pto);
			if(pontosContornoUTM != null) {
				if(pontosContornoUTM.size() > 0){
					UTMRef utm = new UTMRef(ptoUtm[0],ptoUtm[1], 
							pontosContornoUTM.get(0).getLatZone(),
							pontosContornoUTM.get(0).getLngZone());
					LatLng l = utm.toLatLng();
					Log.d("up", "("+pto[1]+","+pto[0]+") --> dst:("+l.getLat()+","+l.getLng()+")");
					prev = utm;
				}
				
				tX = stX - event.getX();
				stX = event.getX();
				tY = stY - event.getY();
				stY = event.getY();
	
				if(!fixarContorno)
					fingerTranslationMatrix.postTranslate(-tX,-tY);
				else
					sampleOnlyTranslationMatrix.postTranslate(-tX,-tY);
	
				tX = 0;
				tY = 0;
				invalidate();
			}
			
			break;
		case MotionEvent.ACTION_DOWN:
			stX = event.getX();
			stY = event.getY();
		}
		
		dumpEvent(event);
		return true;
	}

	/**
	 * The first point starts the path with `moveTo` and each later one adds a segment; an empty
	 * list gives an empty path.
	 */
	public Path amostraLLtoPath(ArrayList<AmostraLL> pontosContornoLL2) {
		Path path = new Path();
		for(int i=0;i<pontosContornoLL2.size();i++) {
			UTMRef ut = pontosContornoLL2.get(i).toUTMRef();
			if(i != 0) 
				path.lineTo((float)ut.getEasting(), (float)ut.getNorthing());
			else path.moveTo((float)ut.getEasting(), (float)ut.getNorthing());
		}
		return path;
	}

	public void drawPath(Canvas canvas, Path p) {
		Paint style = new Paint();
		style.setAntiAlias(true);
		style.setStyle(Paint.Style.STROKE);
		style.setStrokeCap(Paint.Cap.ROUND);
		style.setStrokeWidth(10);

		style.setColor(Color.BLACK);

		// Clears to white, then marks the canvas centre, where the outline centre lands before
		// panning.
		canvas.drawColor(Color.WHITE);
		canvas.drawPoint(canvas.getWidth()/2, canvas.getHeight()/2, style);
		canvas.drawPath(p, style);

	}

	public void drawSubSamples(Canvas canvas, AmostraLL currentLocation) {
		Paint style = new Paint();
		style.setAntiAlias(true);
		style.setStyle(Paint.Style.STROKE);
		style.setStrokeCap(Paint.Cap.ROUND);
		style.setStrokeWidth(5);

		style.setColor(Color.BLACK);

		Paint strokeLocation = new Paint(style);
		strokeLocation.setStrokeWidth(8);

		Path mPath2 = new Path();

		subSampleRotationMatrix.reset();

		canvas.drawPath(mPath2, strokeLocation);
	}

	public void drawLocation(Canvas canvas, LatLng loc) {
		Paint style = new Paint();
		style.setAntiAlias(true);
		style.setStyle(Paint.Style.STROKE);
		style.setStrokeCap(Paint.Cap.ROUND);
		style.setStrokeWidth(5);

		style.setColor(Color.BLACK);

		Paint p = new Paint(style);
		p.setStrokeWidth(1);

		p.setTextSize(20);
		
		float[] dst = { 0, 0};
		if (Math.abs(loc.getLng()) > 180)
			dst[0] = (float) loc.getLng() / 1000000.0f;
		else
			dst[0] = (float) loc.getLng();

		if (Math.abs(loc.getLat()) > 90)
			dst[1] = (float) loc.getLat() / 1000000.0f;
		else
			dst[1] = (float) loc.getLat();
		UTMRef ut = loc.toUTMRef();
		dst[0] = (float)ut.getEasting();
		dst[1] = (float)ut.getNorthing();
		// Uses the same matrix as the outline so the icon lines up with the drawn field.
		displayFullMatrix.mapPoints(dst);
		
		canvas.drawBitmap(locationIcon, dst[0]-32, dst[1]-32, null);    
		canvas.drawPoint(dst[0], dst[1], style);
	}

	public void drawAmostraLLs(Canvas canvas, ArrayList<AmostraLL> amostrasLL) {
		Paint style = new Paint();
		style.setAntiAlias(true);
		style.setStyle(Paint.Style.FILL_AND_STROKE);
		style.setStrokeWidth(3);
		style.setColor(Color.RED);

		Paint p = new Paint(style);
		p.setStrokeWidth(1);
		p.setTextSize(20);
		p.setColor(Color.BLACK);
		
		Paint strokeLocation = new Paint(style);
		strokeLocation.setStrokeWidth(5);
		strokeLocation.setColor(Color.BLUE);
		strokeLocation.setStrokeCap(Paint.Cap.ROUND);
		
		sampleOnlyRotationMatrix.reset();
		// `preRotate` has no pivot, so sample markers rotate about the screen origin after display
		// mapping and before the sample-only pan.
		sampleOnlyRotationMatrix.preRotate(sampleRotationAngle);
		
		float[] dst = { 0, 0 };

		for (AmostraLL amostra : amostrasLL) {
			dst[0] = (float)amostra.toUTMRef().getEasting();
			dst[1] = (float)amostra.toUTMRef().getNorthing();
			
			displayFullMatrix.mapPoints(dst);			
			sampleOnlyRotationMatrix.mapPoints(dst);	
			sampleOnlyTranslationMatrix.mapPoints(dst);
			
			canvas.drawCircle(dst[0], dst[1], 20, style);
			// Each sample shows a 20 px circle with its `descricao` text.
			canvas.drawText( amostra.descricao, dst[0]-5,dst[1]+5, p);
		}
	}	
	
	public void drawColetadas(Canvas canvas, ArrayList<AmostraLL> amostrasLL) {
		Paint style = new Paint();
		style.setAntiAlias(true);
		style.setStyle(Paint.Style.FILL_AND_STROKE);
		style.setStrokeWidth(3);
		style.setColor(Color.RED);

		float[] dst = { 0, 0 };
		if(amostrasLL != null) {
			for (AmostraLL amostra : amostrasLL) {
				UTMRef ut = amostra.toUTMRef();
				dst[0] = (float)ut.getEasting();
				dst[1] = (float)ut.getNorthing();
				// Collected points get only the display matrix, so the sample-only pan and
				// rotation do not move them.
				displayFullMatrix.mapPoints(dst);
				canvas.drawCircle(dst[0], dst[1], 4, style);
			}
		}
	}	
	
	public ArrayList<AmostraLL> createFakePath() {

		currentLocation = new AmostraLL(-26.258695602416992, -50.33606719970703);
		ArrayList<AmostraLL> fakePath = new ArrayList<AmostraLL>();
		for(int i = 0; i < 8; i++) {		
			// Eight points on a circle of one degree radius around `currentLocation`. For i = 2,
			// sin is 1 and cos is 0, giving latitude −25.258696 at the centre longitude.
			AmostraLL a =  new AmostraLL((float)(1.f*Math.sin((i/8.0)*Math.PI*2.0)) - 26.258696f,
			(float)(1.f*Math.cos((i/8.0)*Math.PI*2.0)) - 50.336067f,
			"a");
			fakePath.add(a);  //LL points
		}

		return fakePath;
	}

	public void updateDisplayMatrix(Canvas canvas, Path fixedPath, Matrix displayMatrix) {
		displayMatrix.reset();
		canvasHeight = this.getHeight();
		canvasWidth = this.getWidth(); 
		midCanvasX = canvasWidth/2;
		midCanvasY = canvasHeight/2;

		//Scale full track to fit screen
		RectF bounds2 = new RectF();
		fixedPath.computeBounds(bounds2, false);

		float xCenter = (bounds2.left + bounds2.right)/2;
		float yCenter = (bounds2.bottom + bounds2.top)/2;

		float pathHeight = Math.abs(bounds2.bottom - bounds2.top);
		float pathWidth = Math.abs(bounds2.right - bounds2.left);
		float xRatio = Math.abs(pathWidth/canvas.getWidth());
		float yRatio = Math.abs(pathHeight/canvas.getHeight());

		if (yRatio > xRatio  && yRatio > 0) {
			displayMatrix.preScale(zoomFactor * Math.abs(canvasHeight/pathHeight/1.2f), -zoomFactor * Math.abs(canvasHeight/pathHeight/1.2f), xCenter, yCenter);
		}

		else if (xRatio > 0) {
			displayMatrix.preScale(zoomFactor * Math.abs(canvasWidth/pathWidth/1.2f), -zoomFactor * Math.abs(canvasWidth/pathWidth/1.2f), xCenter, yCenter);
		}	

		fixedPath.computeBounds(bounds2, false);
		xCenter = (bounds2.left + bounds2.right)/2;
		yCenter = (bounds2.bottom + bounds2.top)/2;    	

		//Center Display
		displayMatrix.postTranslate(-xCenter, -yCenter);	

		//Rotate display
		float[] point = {(float)0.0,(float)0.0};
		
		//dampening
		if(currentAzimuth < targetAzimuth)
			currentAzimuth += 1;
		else if(currentAzimuth > targetAzimuth)
			currentAzimuth -= 1;
		// Rotation happens only when `corrigirAzimute` is set, by `currentAzimuth` minus 90
		// degrees.
		if(corrigirAzimute)
		  displayMatrix.postRotate(currentAzimuth-90);
		
		displayMatrix.postTranslate(midCanvasX, midCanvasY);
		displayMatrix.postConcat(fingerTranslationMatrix);	
		displayMatrix.postConcat(azRotation);


		// Kept so touch-up can map screen points back to UTM.
		displayMatrix.invert(displayInverseMatrix);
		
		// Screen positions of the outline vertices, recomputed every frame with the new matrix.
		contornoX = new ArrayList<Float>();
		contornoY =  new ArrayList<Float>();    	
		for (AmostraLL amostraLL : pontosContornoLL) {
			UTMRef ut = amostraLL.toUTMRef();
			point[0] = (float)ut.getEasting();
			point[1] = (float)ut.getNorthing();
			displayMatrix.mapPoints(point);				
			contornoX.add(point[0]); 
			contornoY.add(point[1]); 
		}

	}

	private  void dumpEvent(MotionEvent event) {
		String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
				"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		// Masking leaves the plain action code, which indexes `names`. Pointer actions also log
		// the pointer id from the high bits.
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			sb.append("(pid " ).append(
					action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		}
		sb.append("[" );
		for ( int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(event.getPointerId(i));
			sb.append(")=" ).append(( int) event.getX(i));
			sb.append("," ).append(( int) event.getY(i));
			if (i + 1 < event.getPointerCount())
				sb.append(";" );
		}
		sb.append("]" );
		Log.d("com.benso.campo", sb.toString());
	}

	public void zoomPlus() {
		if(!fixarContorno)
			zoomFactor *= 1.1;
		this.invalidate();
	}

	public void zoomMinus() {
		if(!fixarContorno)
			zoomFactor /= 1.1;
		this.invalidate();
	}

	/**
	 * Even-odd ray casting: each edge crossing the horizontal line through y, to the right of x,
	 * flips the result, and `j` trails `i` so the closing edge is tested. The strict comparison
	 * skips horizontal edges, so the division never has a zero divisor. For a 0–10 square and the
	 * point (5, 5), only the edge at x = 10 counts, giving inside. Empty arrays return false.
	 */
	public boolean isPointInPolygon(float x, float y, float[] vertx, float[] verty)
	{
	   int npoints = vertx.length;
	   boolean isInPolygon = false;

	   for (int i = 0, j = npoints - 1; i < npoints; j = i++)
	   {
	     if ((verty[i] > y) != (verty[j] > y) &&
	         (x < (vertx[j] - vertx[i]) * (y - verty[i]) / (verty[j] - verty[i]) + vertx[i]) )
	        isInPolygon = !isInPolygon;
	   }
	   return isInPolygon;
	}

}
