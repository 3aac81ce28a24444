/*
 * Shows one pest-monitoring record: a header with producer, plot, crop, phase and date, then a map
 * with the plot outline, one numbered marker per sampled place and a tile overlay built from
 * per-place values. onCreateView loads the documents, computes the plot bounds and asks for the
 * map, and onActivityCreated starts a background task that derives, for each place, the summed
 * control areas across all pests. The map callback and the task's completion each call startMap,
 * which draws only once both the map and the per-place data exist. The share button hides itself,
 * waits briefly, then snapshots the map, stacks it under the header image, saves a JPEG and opens
 * a share chooser.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.evmero.pojo.Contorno;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoramentoDetalhesMapFragmentV2 extends Fragment implements OnMapReadyCallback, IBtShare {

	private static final int MAX_HEIGHT = 2000;
	private View mView;
	private GoogleMap map;
	private ArrayList<LatLng> contorno_gmap;
	private Contorno contorno;
	private String TAG = "DetalhesMapFragment";
	private LinearLayout innerLayout;
	private SumarioAmostragens summary;
	private ArrayList<AmostraLL> amostrasLL;
	private ProgressBar progress;
	private Document amostragem;
	private Application application;
	/**
	 * Summed control area per sample place, filled in onPostExecute; being non-null is what tells
	 * onMapReady the data is ready for startMap.
	 */
	HashMap<MyLatLng, Float> controle_acumulado_ponto;
	public Button btShare;
	private Runnable share_screen_runnable;
	private ProgressDialog gPD;
	private TableLayout tl;
	private MapView map_view;
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	private Bundle bundle;
	private LatLngBounds contorno_bounds;
	/**
	 * Set at the end of startMap so that map drawing, listeners and overlay are installed at most
	 * once.
	 */
	private boolean map_started = false;
	private ScrollView sv;
	private Tracker tracker;

	/**
	 * Creates a new instance with the monitoring id, producer and plot as arguments.
	 */
	public static MonitoramentoDetalhesMapFragmentV2 newInstance(int id, String nome, String talhao) {
		// Stores the id as a long under "monitoramento_id" together with the two names;
		// onCreateView reads other keys from the same arguments.
		MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();

		Bundle args = new Bundle();
		args.putLong("monitoramento_id", id);
		args.putString("produtor", nome);
		args.putString("talhao", talhao);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			summary = (SumarioAmostragens) savedInstanceState.getSerializable("summary");
		}

		this.application = (Application) this.getActivity().getApplication();

		if (container == null) {
			// No container, so there is no view hierarchy to create.
			return null;
		}

		mView = inflater.inflate(R.layout.monitoramento_detalhes_map_fragment, container, false);

		View view = mView;

		bundle = getArguments();

		tl = (TableLayout) view.findViewById(R.id.tableLayoutData);
		TextView txtNome = (TextView) view.findViewById(R.id.textView1);
		TextView txtTalhao = (TextView) view.findViewById(R.id.textView2);
		TextView txtCultura = (TextView) view.findViewById(R.id.textView3);
		TextView txtFase = (TextView) view.findViewById(R.id.textView4);
		TextView txtData = (TextView) view.findViewById(R.id.textView5);

		progress = (ProgressBar) view.findViewById(R.id.progressBar4);
		btShare = (Button) view.findViewById(R.id.button);

		// The ids, date and summary come from the fragment arguments; both ids are looked up as
		// existing database documents below.
		String idProdutor = bundle.getString("produtorId");
		String idTalhao = bundle.getString("talhaoId");
		String date_time = bundle.getString("date_time");
		// Replaces any summary restored from saved state with the one carried in the arguments.
		summary = (SumarioAmostragens) bundle.getSerializable("summary");

		Document produtor = application.getDatabase().getExistingDocument(idProdutor);
		Document talhao = application.getDatabase().getExistingDocument(idTalhao);

		contorno = Contorno.ContornoFromDocument(talhao);

		Float[] bbox = contorno.polygon.getBBox();

		// The first point is passed as the southwest corner and the second as the northeast, so
		// the box array is read as longitude at even indexes and latitude at odd indexes.
		contorno_bounds = new LatLngBounds(new LatLng(bbox[1], bbox[0]),
				new LatLng(bbox[3], bbox[2]));

		map_view = (MapView) view.findViewById(R.id.map_view);

		MapsInitializer.initialize(getContext());

		// Gets to GoogleMap from the MapView and does initialization stuff
		map_view.getMapAsync(this);

		// MapView gets a copy of the arguments without the summary entry, and the fragment's own
		// arguments keep it.
		Bundle map_bundle = (Bundle) bundle.clone();
		map_bundle.remove("summary");

		map_view.onCreate(map_bundle);

		// A missing producer document yields an empty name; the plot document and its description
		// are read without a null check.
		String nome_produtor = (produtor != null) ? produtor.getProperty("nome").toString() : "";
		String nome_talhao = talhao.getProperty("descricao").toString();

		// Dividing by 10000 converts the stored area to the hectares shown in the label: 25000
		// becomes 2.50 ha, with the decimal separator taken from the default locale.
		float areaf = Float.parseFloat(String.valueOf(talhao.getProperty("area"))) / 10000;

		String area = String.format("%.2f ha", areaf);

		// Runs after the share click has hidden the button, so the captured header does not
		// include it.
		share_screen_runnable = new Runnable() {

			@Override
			public void run() {

				map.snapshot(new GoogleMap.SnapshotReadyCallback() {

					@Override
					public void onSnapshotReady(Bitmap snapshot) {
						String state = Environment.getExternalStorageState();
						int hasExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

						File file = null;

						// Saving needs mounted external storage and a granted write permission;
						// otherwise file stays null and nothing is shared.
						if (Environment.MEDIA_MOUNTED.equals(state) && hasExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
							File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Monitoramentos");

							if (!f.exists()) {
								f.mkdirs();
							}

							// The header layout's drawing cache is copied into its own bitmap
							// before the cache is turned off, so the combined image does not
							// depend on the cache afterwards.
							LinearLayout ll = (LinearLayout) view.findViewById(R.id.LinearLayout1);
							ll.setDrawingCacheEnabled(true);
							ll.buildDrawingCache();

							Bitmap topImage = Bitmap.createBitmap(ll.getDrawingCache());
							Bitmap c = combineImages(topImage, snapshot);

							ll.setDrawingCacheEnabled(false);

							FileOutputStream out = null;

							try {

								// Name uses a rounded random number from 0 to 1000, e.g. 0.4567
								// gives "monitoramento457.jpeg"; an equal number reuses the
								// existing file name.
								String filename = String.format("monitoramento%.0f.jpeg", Math.random() * 1000);

								file = new File(f + "/" + filename);

								out = new FileOutputStream(file);
								c.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.flush();
								out.close();

							} catch (FileNotFoundException e) {
								e.printStackTrace();
								file = null;
							} catch (IOException e) {
								e.printStackTrace();
								file = null;
							} finally {
								if (out != null) {
									try {
										out.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}


						}

						// The header is captured: the share button hidden for it comes back.
						btShare.setVisibility(View.VISIBLE);

						// Nothing was saved, so there is nothing to share
						if (file == null) {
							return;
						}

						// Sends the saved JPEG through a content URI, with read permission granted
						// to the receiving app.
						Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						intent.setType("image/jpeg");

						Log.w(TAG, "Filename:" + file.toURI().toString());

						ArrayList<Uri> uris = new ArrayList<Uri>();

						Context context = getActivity();
						// The provider authority is the package name plus ".provider".
						Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

						uris.add(uri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


						Date date = dateUtils.getDateFromObject(bundle.getString("date_time"));
						intent.putExtra(Intent.EXTRA_SUBJECT, "Monitoramento de Pragas:" + nome_produtor + " - " + nome_talhao);

						ArrayList<String> ext_text = new ArrayList<String>();
						ext_text.add("Relatório do monitoramento de pragas realizado em:" + DateFormat.format("dd/MM/yyyy", date).toString());

						// The text extra is put as a list of strings holding one line with the
						// formatted monitoring date.
						intent.putExtra(Intent.EXTRA_TEXT, ext_text);

						MonitoramentoDetalhesMapFragmentV2.this.startActivity(Intent.createChooser(intent, "Compartilhar"));

					}
				});

			}

		};

		View.OnClickListener shareListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button is hidden and the parent relaid out, and the capture is posted 500 ms
				// later so the header has time to redraw without it.
				btShare.setVisibility(View.GONE);

				((View) v.getParent()).forceLayout();

				v.postDelayed(share_screen_runnable, 500);

			}

		};

		btShare.setOnClickListener(shareListener);

		txtNome.append(nome_produtor);
		txtTalhao.append(nome_talhao);
		txtTalhao.append(" - ");
		txtTalhao.append(area);
		txtData.append(DateFormat.format("dd/MM/yyyy", dateUtils.getDateFromObject(date_time)));

		String amostragem_id = bundle.getString("amostragem_id");

		amostragem = application.getDatabase().getExistingDocument(amostragem_id);

		String cultura = amostragem.getProperty("cultura").toString();
		String fase = amostragem.getProperty("fase").toString();

		txtCultura.append(cultura);
		txtFase.append(fase);


		tl = (TableLayout) view.findViewById(R.id.tableLayoutData);
		innerLayout = (LinearLayout) view.findViewById(R.id.innerLayout);


		return mView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The task needs the activity before execute, since doInBackground reads the Application
		// from it.
		doTheHeavyLifting hl = new doTheHeavyLifting();

		hl.activity = getActivity();
		hl.context = getActivity();

		hl.execute(this.summary);

	}

	@Override
	public void onMapReady(GoogleMap map) {

		// getMapAsync is called from both onCreateView and onPostExecute, so any callback after
		// the first is ignored here.
		if (this.map != null) {
			return;
		}

		this.map = map;

		// On the first camera change the view is fitted to the plot bounds with 10 px padding,
		// then the listener removes itself so later user panning is left alone.
		this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition arg0) {

				map.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 10));

				map.setOnCameraChangeListener(null);

			}

		});

		// Only starts drawing if the background task has already produced the per-place values;
		// otherwise onPostExecute starts it.
		if (controle_acumulado_ponto != null && getActivity() != null) {
			startMap(getActivity());
		}


	}

	/**
	 * Dismisses any dialog it holds, then shows a new indeterminate, non-cancelable one only when
	 * c is non-null; passing null just closes the current dialog.
	 */
	public void replacePublicDialog(Context c, String title, String msg) {

		final String tof_title = title;
		final String tof_msg = msg;

		if (gPD != null) {
			try {
				gPD.dismiss();
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				gPD = null;
			}
		}

		if (c != null) {
			try {
				gPD = ProgressDialog.show(c, tof_title, tof_msg);
				gPD.setIndeterminate(true);
				gPD.setCancelable(false);
				gPD.setCanceledOnTouchOutside(false);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	protected void startMap(Activity a) {

		// This runs at most once. Later calls, including the one from the map-loaded callback,
		// return here. It returns early until map is set, and needs amostrasLL and
		// controle_acumulado_ponto to be set already.
		if (map_started || map == null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Clears the map, centres on the plot, and adds its outline from GeoJSON with a grey
		// translucent fill and black border; a JSON error is only logged and drawing goes on
		// without the outline.
		map.clear();

		map.moveCamera(CameraUpdateFactory.newLatLng(contorno_bounds.getCenter()));

		try {
			GeoJsonLayer geojson = new GeoJsonLayer(this.map, new JSONObject(contorno.toGeoJSON()));
			GeoJsonPolygonStyle polygon = geojson.getDefaultPolygonStyle();
			polygon.setStrokeWidth(5f);
			polygon.setFillColor(0x88888888);
			polygon.setStrokeColor(Color.BLACK);
			geojson.addLayerToMap();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<MarkerOptions> mList = new ArrayList<MarkerOptions>();

		ArrayList<MyLatLng> points = new ArrayList<MyLatLng>();
		ArrayList<Float> values = new ArrayList<Float>();

		int pCount = 1;

		// Visits the places in the order onPostExecute built them, which is by sample time.
		for (AmostraLL amostra : amostrasLL) {

			MyLatLng llTmp = new MyLatLng(amostra.getLat(), amostra.getLng());

			points.add(llTmp);
			Float value = controle_acumulado_ponto.get(llTmp);
			// Stores the summed value as a percentage label for the marker title: 0.15 becomes
			// "15.00%".
			amostra.descricao = String.format(Locale.ENGLISH, "%.2f%%", value*100);
			values.add(value);

			View marker = inflater.inflate(R.layout.custom_marker, null);

			TextView tv = (TextView) marker.findViewById(R.id.num_txt);

			// Markers are numbered from 01 in that order, e.g. three places give 01, 02 and 03.
			tv.setText(String.format(Locale.ENGLISH, "%02d", pCount++));

			float controle_pt = controle_acumulado_ponto.get(llTmp);

			// Places whose sum is not positive, including zero and NaN, get dark grey numbers.
			if (!(controle_pt > 0)) {
				tv.setTextColor(Color.DKGRAY);
			}


			Bitmap bmp = DrawableUtils.createDrawableFromView(getContext(), marker);

			MarkerOptions marker_opt = new MarkerOptions();
			marker_opt.position(llTmp.getLatLng());
			marker_opt.title(amostra.getDescricao());
			// The icon anchor and the info window anchor are given as fractions of the icon's
			// width and height.
			marker_opt.anchor(0.53846153846f, 0.84615384615f);

			marker_opt.icon(BitmapDescriptorFactory.fromBitmap(bmp));
			marker_opt.infoWindowAnchor(0.5f, 0.5f);

			map.addMarker(marker_opt);

		}

		for (MarkerOptions mOpt : mList) {
			map.addMarker(mOpt);
		}

		// The overlay provider gets the plot polygon, the points and their matching values in the
		// same order, and reports through the callback whether its tiles are ready.
		ISQTileProvider tile_provider = new ISQTileProvider()
				.setPolygon(contorno.polygon)
				.setDataPoints(points, values)
				.setContext(getActivity())
				.setReadyCallback(new ISQTileProvider.OnOverlayReadyCallback() {

					@Override
					public void overlayReady() {
						Log.e(TAG, "Overlay Loaded");

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								replacePublicDialog(null, "", "");
							}

						});

					}

					@Override
					public void overlayNotReady(final int count) {

						// The waiting dialog is shown only when none is held, so repeated
						// not-ready reports don't stack dialogs; both callbacks post their dialog
						// work to the UI thread.
						if (gPD == null) {
							Log.v(TAG, String.format("Mostrando dialogo"));
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									replacePublicDialog(getActivity(), "Aguarde...", "Interpolando o mapa de pragas");

								}

							});
						} else {
							Log.v(TAG, String.format("dialogo deve estar na tela"));
						}

					}

				}).setMap(map);


		// zIndex 1 places the interpolated tiles above tile overlays that keep the default zIndex.
		TileOverlayOptions options = new TileOverlayOptions().zIndex(1f).tileProvider(tile_provider);

		this.map.addTileOverlay(options);

		this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				Log.e(TAG, "Map Loaded");

				if (getActivity() != null) {
					startMap(getActivity());
				}

			}

		});

		// The info window adapter receives the same summary used to build the markers.
		map.setInfoWindowAdapter(new MonitoramentoPragasInfoWindowAdapter(this.getActivity(), this.summary));

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker arg0) {
				Log.d(TAG, "Info Window Click");
			}

		});

		map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {

			@Override
			public void onInfoWindowLongClick(Marker arg0) {
				Log.d(TAG, "Info Window Long Click");
			}

		});

		// Set last, so the load callback registered above can call startMap again without
		// redrawing.
		this.map_started = true;

	}

	@Override
	public void share() {
		// Follows the same path as a tap on the share button, including the hide and the delayed
		// capture.
		btShare.performClick();
	}

	/**
	 * Closes any open waiting dialog and forwards destroy to the MapView, which, like the other
	 * lifecycle calls below, must be forwarded by its host.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		replacePublicDialog(null, "", "");
		if (this.map_view != null) {
			this.map_view.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (this.map_view != null) {
			this.map_view.onLowMemory();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.map_view != null) {
			this.map_view.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.map_view != null) {
			this.map_view.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.map_view != null) {
			this.map_view.onSaveInstanceState(savedInstanceState);
		}

		// Saved here and read back in onViewStateRestored.
		savedInstanceState.putSerializable("summary", this.summary);

	}


	@Override
	public void onViewStateRestored(
			@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			this.summary = (SumarioAmostragens) savedInstanceState.getSerializable("summary");
		}
	}

	/**
	 * Output width is the wider of the two images and height is their sum, with the second drawn
	 * just below the first: a 1080x300 header and a 1080x1500 snapshot give 1080x1800.
	 */
	public Bitmap combineImages(Bitmap topImage, Bitmap bottomImage) {
		Bitmap result = null;


		int width, height = 0;

		if (topImage.getWidth() > bottomImage.getWidth()) {
			width = topImage.getWidth();
			height = topImage.getHeight() + bottomImage.getHeight();
		} else {
			width = bottomImage.getWidth();
			height = topImage.getHeight() + bottomImage.getHeight();
		}

		result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		canvas.drawBitmap(topImage, 0f, 0f, null);
		canvas.drawBitmap(bottomImage, 0f, topImage.getHeight(), null);

		return result;
	}


	/**
	 * The background part only loads the pest documents and creates the empty place list;
	 * onPostExecute, on the UI thread, fills the places and the per-place sums that startMap
	 * needs.
	 */
	private class doTheHeavyLifting extends AsyncTask<SumarioAmostragens, Void, Void> {

		Activity activity;
		Context context;
		private Application application;
		private HashMap<String, Document> pragas;
		private int nPts;

		@Override
		protected Void doInBackground(SumarioAmostragens... params) {

			// A null summary fails at this point, before any place data is built.
			SumarioAmostragens summary = params[0];

			application = (Application) activity.getApplication();

			pragas = new HashMap<String, Document>();

			for (String praga_id : summary.pragaRowIdx.keySet()) {
				Document praga = application.getDatabase().getExistingDocument(praga_id);
				pragas.put(praga_id, praga);
			}


			// Created here off the UI thread but first filled in onPostExecute, before startMap
			// reads it.
			amostrasLL = new ArrayList<AmostraLL>();

			// With at least one average, only the place count is taken and logged.
			if (summary.averages.size() > 0) {

				nPts = summary.placeColIdx.size();

				Log.w(TAG, "Monitoramentos:" + nPts);

				Log.d(TAG, "UFA");

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			HashMap<Date, MyLatLng> placesByTime = summary.placesByTime;

			int i = 0;

			// Copying into a TreeMap sorts the places by ascending date, so labels 0, 1, 2 follow
			// sample time.
			for (Map.Entry<Date,MyLatLng> e: new TreeMap<Date, MyLatLng>(placesByTime).entrySet()) {

				Date d = e.getKey();
				MyLatLng ll = e.getValue();

				Log.d(TAG, "Date:" + d.toString());

				amostrasLL.add(new AmostraLL(ll.latitude, ll.longitude, String.format(Locale.ENGLISH, "%d", i++)));

			}

			// Reads the fragment's summary field, the object passed to execute unless
			// onViewStateRestored replaced it.
			controle_acumulado_ponto = new HashMap<MyLatLng, Float>();

			for (Map.Entry<Date,MyLatLng> e: new TreeMap<Date, MyLatLng>(placesByTime).entrySet()) {

				Date d = e.getKey();
				MyLatLng ll = e.getValue();

				Integer colIdx = summary.placeColIdx.get(ll);

				float acumulado = 0f;

				// For each place, every pest's area array for that place is summed into one total;
				// a pest with no table or no array adds nothing. Example: pest A with [0.1, 0.05]
				// and pest B missing give 0.15.
				for (String praga_id : summary.pragaRowIdx.keySet()) {
					Document praga = pragas.get(praga_id);

					praga.getUserProperties();
					HashMap<MyLatLng, float[]> table = summary.controle_table.get(praga_id);

					float totalControlado = 0f;

					if (table != null) {

						float[] matrix_area_ll = table.get(ll);

						if (matrix_area_ll == null) {
							continue;
						}

						for (float area : matrix_area_ll) {
							totalControlado+=area;
						}

					}

					acumulado+=totalControlado;

				}

				controle_acumulado_ponto.put(ll, acumulado);


			}

			progress.setVisibility(View.GONE);
			// Requests the map again in case it is not set yet; onMapReady ignores the call if it
			// already is, and then startMap below draws right away.
			map_view.getMapAsync(MonitoramentoDetalhesMapFragmentV2.this);

			if (getActivity() != null) {
				startMap(getActivity());

			}

		}

	}
}
