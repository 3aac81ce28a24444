/*
 * Shows a field boundary on a Google map inside a dialog and overlays a square grid of sample
 * points that the user can shift and rotate before saving it. A GPS mode can also record a new
 * boundary. The caller sets the boundary, names and ids through the setters before the dialog is
 * created. onCreateDialog restores saved state and builds the base grid in UTM metres around the
 * boundary. A posted task then starts GPS updates and requests the map. onMapReady draws the
 * polygon and then the grid; drawPts offsets and rotates each base point and collects the ones
 * inside the polygon, which getDocument turns into the saved places.
 */
package com.evmero.agcampo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.XY;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.jstott.jcoord.UTMRef;

public class GridDialogFragment extends DialogFragment implements OnMapReadyCallback, LocationListener {

	private static final String TAG = "CDialog_v2";
	ImageButton down;
	ImageButton up;
	ImageButton left;
	ImageButton right;
	/**
	 * Set through setCanRecord; when true, onCreateDialog shows the start, pause and stop controls
	 * for tracing a boundary by GPS.
	 */
	private boolean canRecord;
	private boolean recording = false;
	private boolean paused = false;
	private TextView areaView;
	private TextView precisionText;
	/**
	 * Every grid marker from the last drawPts pass, kept so the next pass can remove them before
	 * drawing again.
	 */
	private ArrayList<Marker> oldMarkers;
	private Marker centerMarker = null;
	private GoogleMap mMap;
	private double lat;
	private double lon;
	/**
	 * Parallel to pontosContornoUTM: each recorded position goes into both lists at the same step.
	 * This list feeds the saved polygon and the instance state, and the UTM list feeds
	 * getSignedArea.
	 */
	private ArrayList<LatLng> contorno_gmap;
	private ArrayList<UTMRef> pontosContornoUTM;
	private LatLng currentLocation;
	/**
	 * Read by the camera listener, by drawLocation and by createPointGrid as the extent to cover
	 * with grid points.
	 */
	private LatLngBounds contorno_bounds;
	private HashMap<String, Object> produtor;
	private boolean showingSaveDialog;
	private boolean readyToSave;
	private String name;
	private String mTalhaoId;
	private String mClienteId;
	private double centerLat;
	private double centerLng;
	private LatLng prevLocation;
	private Contorno contorno;
	/**
	 * Reset to ±1E32 sentinels in setPolygon; SetLocation reads them only when it must build
	 * bounds from nothing.
	 */
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	private Marker marker;
	/**
	 * Below 100 the value is read as hectares, otherwise as square metres per cell. Example: the
	 * default 1 gives sqrt(1 × 10000) = 100 m spacing, the same as 10000.
	 */
	private int grid_size = 1;
	private int tolerance = 5;
	/**
	 * Base grid in UTM metres, before the user's offset and rotation; drawPts applies those on
	 * each redraw and leaves this list unchanged.
	 */
	private ArrayList<MyUTMRef> oldPts;
	/**
	 * Offsets in UTM metres and rotation in degrees. The buttons change each one in steps of 5,
	 * and both the redraw and the saved document read them.
	 */
	private float gridCenterOffsetX;
	private float gridCenterOffsetY;
	private float gridRotationAngleDeg;
	private HashMap<String, Object> polygon;
	/**
	 * Boundary centre in UTM, set by setPolygon; drawPts shifts it by the offsets and uses it as
	 * the pivot for rotation.
	 */
	private MyUTMRef centerU;
	/**
	 * Markers that drawPts found inside the polygon, in drawing order; getDocument numbers them
	 * from 1 as the saved places.
	 */
	private ArrayList<Marker> insideMarkers;
	private TextView counterView;

	private LocationManager getLocationManager() {
		return (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks the GPS provider for a fix every 2000 ms with no minimum distance; fixes arrive in
	 * onLocationChanged.
	 */
	public void StartLocationRequests() {
		getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		Application app = (Application) getActivity().getApplication();
		app.getDatabase();
		View view = inflater.inflate(R.layout.grid_dialog_fragment, null);
		// Posting defers the GPS requests and the map lookup until after this method has built and
		// returned the dialog.
		view.post(new Runnable() {
			@Override
			public void run() {
				initializeViews();
			}
		});

		android.app.Dialog dialog = new android.app.Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		
		TextView title = (TextView) view.findViewById(R.id.title);

		
		// The four arrow buttons move the grid 5 m along UTM easting or northing. They redraw only
		// once onMapReady has set mMap, and drawPts picks up the new offsets later.
		left = (ImageButton) view.findViewById(R.id.buttonLeft);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridCenterOffsetX -= 5;
				if (mMap != null)
					drawPts(mMap);
			}
		});
		
		right = (ImageButton) view.findViewById(R.id.buttonRight);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridCenterOffsetX += 5;
				if (mMap != null)
					drawPts(mMap);

			}
		});
		up = (ImageButton) view.findViewById(R.id.buttonUp);
		up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridCenterOffsetY += 5;
				if (mMap != null)
					drawPts(mMap);
			}
		});
		
		down = (ImageButton) view.findViewById(R.id.buttonDown);
		down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridCenterOffsetY -= 5;
				if (mMap != null)
					drawPts(mMap);
			}
		});
		
		// A positive angle turns points counterclockwise in applyRotation, so the clockwise button
		// subtracts 5 degrees.
		rotateCW = (ImageButton) view.findViewById(R.id.buttonCW);
		rotateCW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridRotationAngleDeg -= 5;
				if (mMap != null)
					drawPts(mMap);
			}
		});
		rotateCCW = (ImageButton) view.findViewById(R.id.buttonCCW);
		rotateCCW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridRotationAngleDeg += 5;
				if (mMap != null)
					drawPts(mMap);
			}
		});
		// The recording controls stay hidden unless EnableRecording runs for canRecord.
		stop = (Button) view.findViewById(R.id.buttonStop);
		stop.setVisibility(View.GONE);
		start = (Button) view.findViewById(R.id.buttonStart);
		start.setVisibility(View.GONE);
		pause = (ToggleButton) view.findViewById(R.id.buttonPause);
		pause.setVisibility(View.GONE);
		
		areaView = (TextView) view.findViewById(R.id.textView12);
		counterView = (TextView) view.findViewById(R.id.textView13);

		precisionText = (TextView) view.findViewById(R.id.textView10);
		
		// Starting a trace discards any finished boundary, so the save button is hidden and
		// readyToSave is cleared.
		start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recording = true;
				start.setEnabled(false);
				pause.setEnabled(true);
				stop.setEnabled(true);
				save.setVisibility(View.GONE);
				StartRecording();
				readyToSave  = false;
			}
		});

		pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPaused(pause.isChecked());
			}
		});
				
		// StopRecording appends the first point again to close the ring. A size over 3 therefore
		// needs at least three recorded points; for example three fixes plus the closing copy give
		// 4, and then a GeoJSON polygon is built.
		stop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				recording = false;
				StopRecording();
				start.setEnabled(true);
				pause.setEnabled(false);
				pause.setChecked(false);
				stop.setEnabled(false);
				if (contorno_gmap.size() > 3) {
					save.setVisibility(View.VISIBLE);
					polygon = contorno_to_polygon(contorno_gmap);
					readyToSave = true;
				}

			}
		});

		back = (Button) view.findViewById(R.id.buttonBack);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dismissAllowingStateLoss();

			}
		});

		save = (Button) view.findViewById(R.id.buttonSave);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSavingDialog();
			}
		});

		// A restore reads the same keys that onSaveInstanceState writes. contorno must be non-null
		// in both branches because setPolygon(contorno.polygon) dereferences it; on first creation
		// it comes from setContorno.
		if (savedInstanceState != null) {
			contorno = 		(Contorno) savedInstanceState.getSerializable("contorno");
			canRecord = 	savedInstanceState.getBoolean("canRecord", false);
			recording = 	savedInstanceState.getBoolean("recording", false);
			paused =     	savedInstanceState.getBoolean("paused", false);
			grid_size = 	savedInstanceState.getInt("grid_size", 1);
			gridCenterOffsetX = savedInstanceState.getFloat("gridCenterOffsetX", 0);
			gridCenterOffsetY = savedInstanceState.getFloat("gridCenterOffsetY", 0);
			gridRotationAngleDeg = savedInstanceState.getFloat("gridRotationAngleDeg", 0);
			
			MyLatLng mll 		= (MyLatLng) savedInstanceState.getSerializable("currentLocation");
			if (mll != null) {
				currentLocation = mll.getLatLng();
			}
			// Only the LatLng trace is saved, so the UTM list is rebuilt from it point by point.
			contorno_gmap = savedInstanceState.getParcelableArrayList("contorno_gmap");
			if (contorno_gmap != null) {
				pontosContornoUTM = new ArrayList<>();
				for (LatLng ll : contorno_gmap)
					pontosContornoUTM.add((new AmostraLL(ll.latitude, ll.longitude)).toUTMRef());
			}
			setPolygon(contorno.polygon);
			produtor = 				(HashMap<String, Object>) savedInstanceState.getSerializable("produtor");
			showingSaveDialog = 	savedInstanceState.getBoolean("showingSaveDialog", false);
			readyToSave = 			savedInstanceState.getBoolean("readyToSave", false);
			name = 					savedInstanceState.getString("name", "");
			mTalhaoId = 			savedInstanceState.getString("mTalhaoId");
			mClienteId = 			savedInstanceState.getString("mClienteId");
			oldPts = 				savedInstanceState.getParcelableArrayList("oldPts");
			
		} 	else {
			setPolygon(contorno.polygon);
		}

		// On restore, the button states are rebuilt from recording and paused, so a trace that was
		// running before recreation continues.
		if (canRecord) {
			title.setText("Adicionar talhão");
			EnableRecording();

			if (recording) {
				start.setEnabled(false);
				pause.setEnabled(true);
				if (paused)
					pause.setChecked(true);
				stop.setEnabled(true);
			}

		} else {
			title.setText(Html.fromHtml("Talhão:<b>" + name + "</b>"));
		}

		if (readyToSave)
			save.setVisibility(View.VISIBLE);

		RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup1);
		

		
			// The grid-size choice and the initial grid exist only when a field id has been set.
			if (mTalhaoId != null) {
		rg.setVisibility(View.VISIBLE);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				
				switch (checkedId) {
					// Each option is a cell area in square metres. For example 20000 gives a
					// spacing of sqrt(20000) ≈ 141.4 m, and 100000 gives ≈ 316.2 m. The grid is
					// rebuilt from scratch, so the offsets and rotation apply to the new points.
					case R.id.radio0:
						grid_size = 5000;
						break;
					case R.id.radio1:
						grid_size = 10000;
						break;
					case R.id.radio2:
						grid_size = 20000;
						break;
					case R.id.radio3:
						grid_size = 30000;
						break;
					case R.id.radio5:
						grid_size = 50000;
						break;
					case R.id.radioOther:
						grid_size = 100000;
						break;
				}
				
				
				oldPts = createPointGrid(grid_size);
				if (mMap != null)
						 		drawPts(mMap);
			}
		});
			// Hectare values 1, 2, 3 and 5 select the same buttons as 10000 to 50000, which give
			// equal spacing. When check changes the selection, the listener above rewrites
			// grid_size in square metres and rebuilds oldPts.
			switch (grid_size) {
				case 1:
					rg.check(R.id.radio1);
					break;
				case 2:
					rg.check(R.id.radio2);
					break;
				case 3:
					rg.check(R.id.radio3);
					break;
				case 5:
					rg.check(R.id.radio5);
					break;
				case 5000:
					rg.check(R.id.radio0);
					break;
				case 10000:
					rg.check(R.id.radio1);
					break;
				case 20000:
					rg.check(R.id.radio2);
					break;
				case 30000:
					rg.check(R.id.radio3);
					break;
				case 50000:
					rg.check(R.id.radio5);
					break;
				default:
					rg.check(R.id.radioOther);
					break;
					
			}
	

		
		// A grid restored from the bundle, or one built by the listener during preselection, is
		// kept; otherwise a fresh grid is built only on first creation.
		if (mTalhaoId != null)
			if (oldPts == null) {
				if (savedInstanceState == null) {
					oldPts = createPointGrid(grid_size);
					Log.v(TAG, "TAG TAG TAG");
				}
			}
		}
		return dialog;
	}

	/**
	 * Converts the southwest and northeast corners of contorno_bounds to UTM, pads them by 200 m
	 * on each side and walks a lattice at gridInterval. It needs setPolygon to have run first.
	 * Every point takes the zone of the polygon centre so the later conversion is consistent. It
	 * also stores the result in oldPts. Example: 1000 × 600 m bounds at 100 m spacing span 1400 ×
	 * 1000 m, giving 15 × 11 = 165 points.
	 */
	ArrayList<MyUTMRef> createPointGrid(float _grid_interval) {
	
			
		UTMRef centerOfPolygon = new uk.me.jstott.jcoord.LatLng(centerLat, centerLng).toUTMRef();
		
		double westernLongitude = contorno_bounds.southwest.longitude;
		double easternLongitude =contorno_bounds.northeast.longitude;
		double southernLatitude =contorno_bounds.southwest.latitude;
		double northernLatitude =contorno_bounds.northeast.latitude;
		
		UTMRef W = new uk.me.jstott.jcoord.LatLng(southernLatitude, westernLongitude).toUTMRef();
		UTMRef E = new uk.me.jstott.jcoord.LatLng(northernLatitude, easternLongitude).toUTMRef();
		// Values below 100 are taken as hectares; the spacing is the side of a square cell of that area
		float gridInterval = (float) Math.sqrt((_grid_interval < 100 ? 10000f : 1f) * _grid_interval);
		
		double x1 =   (W.getEasting()) - 200 ;
		double x2 =   (E.getEasting()) + 200 ;
		double y1 =   (W.getNorthing()) - 200;
		double y2 =   (E.getNorthing()) + 200;
		oldPts = new ArrayList<>();
		for (double x = x1; x<=x2; x+=gridInterval) {
			for (double y = y1; y<=y2;y+=gridInterval) {
					oldPts.add(new MyUTMRef(x,y, centerOfPolygon.getLatZone(), centerOfPolygon.getLngZone()));
					
			}
		}
	
		return oldPts;
		
	}

	@Override
	public void onPause() {
		// GPS updates stop while paused, and onResume requests them again.
		getLocationManager().removeUpdates(this);
		super.onPause();
	}

	/**
	 * showingSaveDialog is saved with the instance state, so onMapReady reopens this prompt after
	 * recreation. Cancel calls dialog.cancel(), which runs the cancel listener that clears the
	 * flag.
	 */
	private void showSavingDialog() {
		showingSaveDialog = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Descrição do GRID");

		final EditText input = new EditText(getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The typed description, the producer map and the grid document go to
				// ColetasAdapter_v2.createGrid, and then this dialog closes.
				ColetasAdapter_v2.createGrid(input.getText().toString(), produtor, getDocument(), getContext());
				dismissAllowingStateLoss();

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showingSaveDialog = false;
			}
		});

		builder.show();

	}
	/**
	 * Builds the grid record from the markers drawPts marked as inside, each as a GeoJSON-style
	 * Point in [lng, lat] order with a 1-based label. insideMarkers is set only by drawPts; any
	 * exception while building makes the method return null.
	 */
	public HashMap<String, Object> getDocument() {
		HashMap<String, Object> doc = new HashMap<>();

		try {

			ArrayList<HashMap<String, Object>> listaMeds = new ArrayList<>();
			for (int j = 0; j < insideMarkers.size(); j++) {
				Marker mk = insideMarkers.get(j);
				HashMap<String, Object> meas = new HashMap<>();


				Double lat = mk.getPosition().latitude;
				Double lng = mk.getPosition().longitude;
				meas.put("coordinates", new Double[] {lng, lat});
				meas.put("type", "Point");
				meas.put("label", j + 1);
				
				listaMeds.add(meas);

			}
			// Offsets are widened from float to double alongside the rotation, so the saved grid
			// can be placed again from the same base lattice.
			doc.put("offset_xy", new Double[] {Float.valueOf(gridCenterOffsetX).doubleValue(), Float.valueOf(gridCenterOffsetY).doubleValue()});
			doc.put("rotationAngleDeg", gridRotationAngleDeg);
			doc.put("places", listaMeds);
			doc.put("contorno_id", mTalhaoId);
			doc.put("cliente_id", mClienteId);
			// Creation time in epoch milliseconds.
			doc.put("data", java.util.Calendar.getInstance().getTimeInMillis());
			doc.put("grid_size", grid_size);
			doc.put("type", "grid");

			
		} catch (Exception e) {
			return null;
		}

		return doc;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("contorno", contorno);
		savedInstanceState.putBoolean("readyToSave", readyToSave);
		savedInstanceState.putBoolean("canRecord", canRecord);
		savedInstanceState.putBoolean("recording", recording);
		savedInstanceState.putBoolean("paused", paused);
		if (currentLocation != null) {
			savedInstanceState.putSerializable("currentLocation", new MyLatLng(currentLocation));
		}
		savedInstanceState.putSerializable("produtor", produtor);
		savedInstanceState.putBoolean("showingSaveDialog", showingSaveDialog);
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("mTalhaoId", mTalhaoId);
		savedInstanceState.putString("mClienteId", mClienteId);
		savedInstanceState.putParcelableArrayList("oldPts", oldPts);
		savedInstanceState.putParcelableArrayList("contorno_gmap", contorno_gmap);
		savedInstanceState.putFloat("gridCenterOffsetX", gridCenterOffsetX);
		savedInstanceState.putFloat("gridCenterOffsetY", gridCenterOffsetY);
		savedInstanceState.putFloat("gridRotationAngleDeg", gridRotationAngleDeg);
		savedInstanceState.putInt("grid_size", grid_size);

	}

	/**
	 * Wraps the trace as a GeoJSON Polygon with one ring of [lng, lat] pairs. Example: [(-10,
	 * -50), (-10, -49.9), …] becomes {type: Polygon, coordinates: [[[-50, -10], [-49.9, -10],
	 * …]]}.
	 */
	private HashMap<String, Object> contorno_to_polygon(ArrayList<LatLng> _mpolygon) {

		HashMap<String, Object> polygon = new HashMap<>();
		polygon.put("type", "Polygon");

		ArrayList<ArrayList<Double>> coords2 = new ArrayList<>();
		for (LatLng ll : _mpolygon) {

			ArrayList<Double> ll_ = new ArrayList<>();
			ll_.add(ll.longitude);
			ll_.add(ll.latitude);
			coords2.add(ll_);
		}

		ArrayList<ArrayList<ArrayList<Double>>> coords = new ArrayList<>();
		coords.add(coords2);

		polygon.put("coordinates", coords);

		return polygon;
	}

	ImageButton rotateCW;
	ImageButton rotateCCW;
	Button stop;
	Button start;
	ToggleButton pause;
	Button back;
	Button save;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private void initializeViews() {
		StartLocationRequests();
		setUpMapIfNeeded();
	}

	/**
	 * The map fragment is looked up in the activity's fragment manager under R.id.map_holder and
	 * cast to TransparentMapFragment; onMapReady receives the map. When the Maps package is
	 * absent, a non-cancelable prompt offers the store page instead.
	 */
	private void setUpMapIfNeeded() {


		if (isGoogleMapsInstalled()) {
			TransparentMapFragment fm = ((TransparentMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder));
			fm.getMapAsync(this);


		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage("É preciso instalar o google maps");
			dialog.setCancelable(false);
			dialog.setPositiveButton("Instalar", getGoogleMapsListener());
			AlertDialog alertDialog = dialog.create();
			alertDialog.show();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.clear();
		mMap.getUiSettings().setAllGesturesEnabled(true);



		// Fits the camera to the boundary once, on the first camera change, and then unregisters,
		// so later user panning is not undone. Bounds-based camera moves need a laid-out map.
		mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition arg0) {
				if (contorno_bounds != null) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 0));
					mMap.setOnCameraChangeListener(null);
				}

			}
		});


		// drawPolygon clears the whole map, so the grid has to be drawn after it or its markers
		// would be wiped.
		drawPolygon(mMap);
		if (showingSaveDialog) {
			save.setVisibility(View.VISIBLE);
			showSavingDialog();
		}
		drawPts(mMap);
	}

	/**
	 * Replaces the position marker. While a new boundary can still be traced, the camera follows a
	 * box of ±0.001 degrees around the fix, which is about 111 m each way in latitude.
	 */
	private void drawLocation(GoogleMap _map) {

		if (currentLocation != null && _map != null) {

			if (marker != null)
				marker.remove();
			marker = _map.addMarker(new MarkerOptions().position(currentLocation).title("Você está aqui"));

			if (canRecord && !recording && !readyToSave) {
				contorno_bounds = new LatLngBounds(new LatLng(currentLocation.latitude - .001, currentLocation.longitude - .001),
						new LatLng(currentLocation.latitude+.001, currentLocation.longitude + .001));
				_map.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 10));
			}


		}
	}

	/**
	 * Clears every marker and shape, then draws the boundary as a GeoJSON layer. getBBox is read
	 * as west, south, east, north to fit the camera, and a crosshair marks the polygon centre. A
	 * failed camera move is ignored, and a JSON error only logs.
	 */
	private void drawPolygon(GoogleMap _map) {
		if (contorno.polygon == null || _map == null)
			return;


		_map.clear();

		try {
			JSONObject jsonObject = null;
			jsonObject = new JSONObject(contorno.toGeoJSON());

            GeoJsonLayer jsonLayer = new GeoJsonLayer(mMap, jsonObject);
            GeoJsonPolygonStyle polygonStyle = jsonLayer.getDefaultPolygonStyle();

            polygonStyle.setStrokeWidth(5);
            polygonStyle.setFillColor(-2004318072);
            polygonStyle.setStrokeColor(Color.BLACK);
            jsonLayer.addLayerToMap();
            Float[] bBox = contorno.polygon.getBBox();

            LatLngBounds bounds = new LatLngBounds(new LatLng(bBox[1], bBox[0]), new LatLng(bBox[3], bBox[2]));
            try {

            	_map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
			}catch (Exception ignored ){

			}
            if (centerMarker != null)
				centerMarker.remove();
            XY center = contorno.polygon.getCenter();
            centerMarker = _map.addMarker(new MarkerOptions().
					position(center.toLatLng()).
					icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_crossair)).
					anchor(0.5f, 0.5f).title(name));

        } catch (JSONException e) {
			Log.e(TAG, "Falha ao gerar jsonLayer");

		}


	}

	/**
	 * Redraws the grid in one pass. Each base point is shifted by the offsets, rotated about the
	 * shifted centre by gridRotationAngleDeg, converted to lat/lng and tested against the polygon.
	 * Points inside get a 20 px yellow dot and go into insideMarkers; points outside get a 10 px
	 * red dot. Example: with a 90° angle, a point 100 m east of the shifted centre lands 100 m
	 * north of it.
	 */
	private void drawPts(GoogleMap _map) {


		int gridSize = 10;
		int smallGridSzie = 10;
		Bitmap smallGridBmp = DrawableUtils.getCircleBitmap(gridSize, smallGridSzie, Color.RED);

		int largeGridSize = 20;
		int largeGridBmpSize = 20;

		Bitmap largeGridBmp = DrawableUtils.getCircleBitmap(largeGridSize, largeGridBmpSize, Color.YELLOW);

		Bitmap pointGridBitmap = smallGridBmp;



		MyUTMRef oldPtU ;
		MyUTMRef newPtU ;




		// Only this method's own markers are removed here; other markers such as the location
		// marker stay on the map.
		if (oldMarkers != null)
				for (Marker marker : oldMarkers) {
					marker.remove();
				}
		oldMarkers = new ArrayList<>();
		insideMarkers = new ArrayList<>();
		if (oldPts != null)
			for (int i = 0; i < oldPts.size(); i++) {
				oldPtU = oldPts.get(i);
				newPtU =
								new MyUTMRef(oldPtU.getEasting() + gridCenterOffsetX, oldPtU.getNorthing() + gridCenterOffsetY, oldPtU.getLatZone(), oldPtU.getLngZone());

				uk.me.jstott.jcoord.LatLng ll =
								applyRotation(newPtU, new MyUTMRef(centerU.getEasting() + gridCenterOffsetX, centerU.getNorthing() + gridCenterOffsetY, centerU.getLatZone(), centerU.getLngZone()), Math.toRadians(gridRotationAngleDeg)).
										toLatLng();
				double lat = ll.getLat();
				double lng = ll.getLng();

				LatLng pt= new LatLng(lat, lng);

				if (contorno.polygon.isInside(pt)) {
					pointGridBitmap = largeGridBmp;
				} else {
					pointGridBitmap = smallGridBmp;
				}
				Marker gridMarker = _map.addMarker(new MarkerOptions().
						position(pt).
						icon(BitmapDescriptorFactory.fromBitmap(pointGridBitmap)).
						anchor(0.5f, 0.5f).title(""));
				oldMarkers.add(gridMarker);
				// The reference comparison works because the same two Bitmap objects are reused
				// for every marker in this pass.
				if (pointGridBitmap == largeGridBmp)
					insideMarkers.add(gridMarker);

		}

		updateGridCounter(insideMarkers);


	}

	private void updateGridCounter(ArrayList<Marker> insideMarkers) {
		counterView.setText(String.format("%s amostras", insideMarkers.size()));
	}

	// Rotates p around center by angleRad in the UTM plane
	private MyUTMRef applyRotation(MyUTMRef p, MyUTMRef center, double angleRad){


		double x2 = p.getEasting() - center.getEasting();
		double y2 = p.getNorthing() - center.getNorthing();


		// Standard 2D rotation of the offset from center. Example: (100, 0) at π/2 becomes (0,
		// 100), so a positive angle turns from east toward north.
		double x3 = Math.cos(angleRad)*x2 - Math.sin(angleRad) * y2;

		double y3 = Math.sin(angleRad) * x2 + Math.cos(angleRad) * y2;

		double x4 = x3 + center.getEasting();
		double y4 = y3 + center.getNorthing();
		// The result takes the centre's zones, matching how createPointGrid assigns one zone to
		// the whole grid.
		return new MyUTMRef(x4, y4, center.getLatZone(), center.getLngZone());

	}


	/**
	 * The lookup throws NameNotFoundException when the package is absent, which becomes false.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public DialogInterface.OnClickListener getGoogleMapsListener() {

		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Opens the store page for Maps and then removes the fragment registered under the
				// MapFragment class name, if the activity is still attached.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
				startActivity(i);
				if (getActivity() != null) {
					Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
					android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.remove(fragment);
					transaction.commitAllowingStateLoss();
				}

			}
		};

	}

	@Override
	public void onDestroy() {
		// Paired with the requests in StartLocationRequests and onResume so this listener stops
		// getting fixes.
		getLocationManager().removeUpdates(this);

		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The map fragment lives in the activity's fragment manager rather than this dialog's, so
		// it is removed there explicitly; any failure is ignored.
		if (getActivity() != null)
			try {
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder);
				android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
			}
	}

	/**
	 * Derives the extent, area and centre from the boundary and does nothing when poly is null.
	 * Example: getArea of 25000, divided by 10000, shows "2.50 ha". centerU must be set here
	 * before drawPts can rotate.
	 */
	public void setPolygon(GeoFeatureCollection poly) {
		
		if (poly != null) {
			
			
			
			minX = 1E32f;
			maxX = -1E32f;

			minY = 1E32f;
			maxY = -1E32f;


            Float[] bBox = poly.getBBox();
            contorno_bounds = new LatLngBounds(new LatLng(bBox[1], bBox[0]), new LatLng(bBox[3], bBox[2]));



			
				if (areaView != null) {
					float areaHa = poly.getArea() / 10000;
					areaView.setText(String.format("%.2f ha", areaHa));
				}
				
			XY  center = poly.getCenter();
			centerLat = center.y;
			centerLng = center.x;
			centerU = new MyUTMRef(new uk.me.jstott.jcoord.LatLng(centerLat, centerLng ).toUTMRef());
		}
	}

	/**
	 * Shoelace formula over the UTM trace. Starting pt2 at the last point covers the closing edge
	 * even when the ring is open. Example: the square (0,0), (100,0), (100,100), (0,100) sums to
	 * 20000, which gives 10000 m² and 1 ha. The absolute value drops the sign, and an empty or
	 * null list gives 0.
	 */
	public float getSignedArea() {
		double total = 0;
		if (pontosContornoUTM != null) {
			int nPoints = pontosContornoUTM.size();
			if (nPoints > 0) {
				UTMRef pt1;
				UTMRef pt2 = pontosContornoUTM.get(nPoints - 1);
				for (int i = 0; i < nPoints; i++) {
					pt1 = pontosContornoUTM.get(i);
					total += (pt2.getEasting() * pt1.getNorthing() - pt1.getEasting() * pt2.getNorthing());
					pt2 = pt1;
				}
			}
		}
		return (float) Math.abs(total / 2 / 10000);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}


	public void setPaused(boolean _paused) {
		paused = _paused;
	}

	/**
	 * Clears the map and starts both parallel lists, seeding them with the last known fix when
	 * there is one.
	 */
	public void StartRecording() {
		if (mMap != null)
			mMap.clear();
		contorno_gmap = new ArrayList<>();
		pontosContornoUTM = new ArrayList<>();
	
		if (currentLocation != null) {
			contorno_gmap.add(currentLocation);
			AmostraLL amostraLL = new AmostraLL(currentLocation.latitude, currentLocation.longitude);

			pontosContornoUTM.add( amostraLL.toUTMRef() );
		}

		recording = true;
	}

	public void StopRecording() {

		recording = false;
		// With no points, nothing is appended and the stop handler's size check keeps save hidden.
		if (contorno_gmap.size() > 0) {
			contorno_gmap.add(contorno_gmap.get(0));
			pontosContornoUTM.add(pontosContornoUTM.get(0));
		}
	}

	/**
	 * Start is enabled only while idle and the fix is accurate to under 10 m. SetLocation runs
	 * before the area is read so the new point is counted; the area text updates only once a trace
	 * list exists.
	 */
	@Override
	public void onLocationChanged(Location location) {


		if (location.getAccuracy() < 10 && !recording)
			start.setEnabled(true);

		SetLocation(location);

		float area = getSignedArea();
		
		if (pontosContornoUTM != null)
			areaView.setText(String.format("%.2f ha", area));
		if (!recording)
			start.setEnabled(location.getAccuracy() < 10);

		precisionText.setText(String.format("%.1fm", location.getAccuracy()));

	}

	@Override
	public void onResume() {
		super.onResume();
		getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
	}

	public void SetLocation(Location location) {
		
	
		this.prevLocation = currentLocation;
		
		currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
		// Exact coordinate equality is used, so a repeated identical fix is not recorded twice.
		boolean moved = !(prevLocation != null && prevLocation.latitude == currentLocation.latitude && prevLocation.longitude == currentLocation.longitude);
		
		// A point is appended to both lists only while recording, not paused, and the fix has
		// moved. The bounds then grow to include it, so the camera and the grid extent follow the
		// trace.
		if (!paused & recording && moved) {
			
     
			contorno_gmap.add(currentLocation);
			
			
			pontosContornoUTM.add( (new AmostraLL(currentLocation.latitude, currentLocation.longitude)).toUTMRef() );
			
			
			if (contorno_bounds != null)
				contorno_bounds = contorno_bounds.including(new LatLng(location.getLatitude(), location.getLongitude()));
			else
				contorno_bounds = new LatLngBounds(new LatLng(minY, minX), new LatLng(maxY, maxX));

			
			
			
			
			drawPolygon(mMap);
		}
		// The position marker is refreshed on every fix, recorded or not.
		drawLocation(mMap);
	}

	private void EnableRecording() {

		stop.setVisibility(View.VISIBLE);
		start.setVisibility(View.VISIBLE);
		pause.setVisibility(View.VISIBLE);

	}

	/**
	 * The setters store plain values that onCreateDialog reads, so they must run before the dialog
	 * is shown; setContorno is required because the boundary is dereferenced there.
	 */
	public void setProdutor(HashMap<String, Object> _produtor) {

		produtor = _produtor;

	}

	public void setCanRecord(boolean b) {
		canRecord = b;
	}

	public void setName(String n) {
		name = n;
	}


	public void setTalhaoId(String _id) {
		mTalhaoId = _id;
	}

	public void setClienteId(String _id) {
		mClienteId = _id;
	}

	public void setContorno(Contorno contorno2) {
		contorno = contorno2;
	}

}
