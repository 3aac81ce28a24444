/*
 * Plots, for one field, a time series per pest group of the sampled control level as a percentage
 * of the action level. onViewCreated binds the views, restores the argument bundle from saved
 * state and starts an AsyncTask. Its doInBackground queries the "amostragem/amostragens5" view for
 * the field's rows and builds one LineGraphSeries per group. Along the way it records date and
 * value bounds in the task's fields. onPostExecute then reads those fields to set up the viewport,
 * the date labels and an external legend. onDestroy cancels the task, and onSaveInstanceState
 * stores the bundle that onViewCreated reads back.
 */
package com.evmero.agcampo;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitoramentoPragasProgressFragment extends Fragment {

	private static final String TAG = "MonitoramentoPrProg";
	private ProgressBar loader;
	private LinearLayout loaderLayout, mainLayout;
	private GraphView graph;
	private CardView graphCard;
	private RecyclerView legendView;
	private LineGraphSeries<DataPoint> series;
	private String mTalhaoId;
	private String mTalhao;
	private String mProdutorId;
	/**
	 * Arguments are held here rather than through setArguments, so after recreation they only come
	 * back via the "arguments" entry written in onSaveInstanceState.
	 */
	private Bundle myArguments;
	private TextView emptyView;
	/**
	 * Kept so onDestroy can cancel the load, which doInBackground checks once per query row.
	 */
	private AsyncTask<Object, Object, ArrayList<LineGraphSeries>> dataLoader;

	public Bundle getMyArguments() {
		return myArguments;
	}

	public void setMyArguments(Bundle myArguments) {
		this.myArguments = myArguments;
	}

	public static MonitoramentoPragasProgressFragment newInstance(Application app, Bundle b) {
		MonitoramentoPragasProgressFragment helpFragment = new MonitoramentoPragasProgressFragment();
		helpFragment.setMyArguments(b);
		return helpFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return (ViewGroup)inflater.inflate(R.layout.monitoramento_pragas_progress_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		legendView = (RecyclerView)view.findViewById(R.id.legendView);
		emptyView = view.findViewById(R.id.emptyText);
		graph = (GraphView) view.findViewById(R.id.graph);
		graphCard = (CardView) view.findViewById(R.id.graphCard);
		// Hidden until onPostExecute chooses between the graph and the empty text.
		graphCard.setVisibility(View.GONE);
		loaderLayout = (LinearLayout) view.findViewById(R.id.loaderLayout);
		mainLayout = (LinearLayout)view.findViewById(R.id.mainLayout);
		loader = (ProgressBar) view.findViewById(R.id.loader);

		// A fragment recreated by the framework never went through newInstance, so without this
		// myArguments would be null when the task reads it.
		if (savedInstanceState != null){
			setMyArguments(savedInstanceState.getBundle("arguments"));
		}

		dataLoader = new AsyncTask<Object, Object, ArrayList<LineGraphSeries>>() {

			//Obter resumos e calcular pct em relaçao ao controle

			Date minX = null;
			// minX and maxX span every series and stay null when no row was processed, which
			// onPostExecute treats as "no data".
			Date maxX = null;
			Float maxY = 0f;

			@Override
			protected ArrayList<LineGraphSeries> doInBackground(Object... objects) {
				Log.e(TAG, "doInBackground: ");
				Thread.currentThread().setName("Loading MonitoramentoPragaProgressFragment");
				ArrayList<LineGraphSeries> result = new ArrayList<>();

				try {
					mTalhaoId = getMyArguments().getString("TalhaoId");
					mTalhao = getMyArguments().getString("Talhao");
					mProdutorId = getMyArguments().getString("ProdutorId");

					//Obter Cores para grafico
					Application app = (Application) getActivity().getApplication();
					com.couchbase.lite.View view = app.getDatabase().getView(String.format("%s/%s", "amostragem", "amostragens5"));
					int[] cores = {Color.BLUE, Color.RED, Color.rgb(255,140,0), Color.YELLOW, Color.GREEN, Color.GRAY, Color.BLACK, Color.CYAN, Color.rgb(138,43,226)};

					int cor = 0;
					Query q = view.createQuery();
					q.setDescending(false);
					// With the usual Couchbase key collation, null sorts lowest and an empty map
					// sorts highest, so these two keys cover every compound key whose first
					// element is mTalhaoId.
					q.setStartKey(Arrays.asList(mTalhaoId, null));
					q.setEndKey(Arrays.asList(mTalhaoId, new HashMap<>()));
					// The query runs once; results.reset() rewinds the same enumerator for each
					// pest group.
					QueryEnumerator results = q.run();

					for(Map.Entry<String, Integer>entry : app.pragasGroupsMapNamesReverse.entrySet()) {

						String pragaName = entry.getKey();

						ArrayList<DataPoint> dataPointsArr = new ArrayList<>();

						//Obter pragas do grupo
						int grupoId = entry.getValue();
						ArrayList<String> pragaGroup = app.pragasGroupsMap.get(grupoId);
						String lastInstanceKey = "";
						Document doc;
						DataPoint[] finalPoints;
						Date medir_data = null;

						HashMap<String,Document> registryMap = new HashMap<>();
						for (String p : pragaGroup){

							registryMap.put(p, app.getDatabase().getExistingDocument(p));
						}

						// Without the reset, only the first group would see any rows.
						results.reset();

						for (QueryRow row : results) {

							//parar de continuar a processar qd cancelado (resultado incompleto)
							if (isCancelled()) {
								return null;
							}
							doc = row.getDocument();
							try {
								// date_time is in seconds. "%.0f" rejects integer values, so those
								// fall through to "%d"; either way the result is multiplied by
								// 1000 for milliseconds.
								medir_data = new Date(Long.parseLong(String.format("%.0f", (doc.getProperty("date_time")))) * 1000);
							} catch (Exception e) {
								//noinspection ConstantConditions
								medir_data = new Date(Long.parseLong(String.format("%d", (doc.getProperty("date_time")))) * 1000);
							}
							// The key is the calendar day plus cultura and fase. It is compared
							// only with the previous row, so consecutive rows sharing it add a
							// single point, taken from the first such row.
							String instanceKey = String.format("%d-%d-%d-%s-%s", medir_data.getYear(), medir_data.getMonth(), medir_data.getDate(), doc.getProperty("cultura"),doc.getProperty("fase"));

							//apenas contar um resumo para data/hora
							if (lastInstanceKey.equals(instanceKey)){
								continue;
							}

							// The summary is filtered to this group's pests so that controle_medio
							// holds only their per-size control levels.
							SumarioAmostragens resumo = new SumarizadorDeAmostragemPragas(app, doc).sumario.FilterByPragas(pragaGroup);

							float somaPercent = 0;
							int resumosConsiderados = 0;
							for (String p : pragaGroup){
								//Obter nivel de controle e tamanhos da praga para consultar e agregar sumarios
								try {

									float controle[] = resumo.controle_medio.get(p);

									Map<String, Object> props = registryMap.get(p).getProperties();

									float amostrado = 0;
									ArrayList itens = (ArrayList) (props.get("tamanhos"));
									// Pests without a "tamanhos" list use tamanho1/tamanho2. Each
									// non-empty size adds its controle entry, and each positive
									// entry counts toward the divisor. Any exception, such as a
									// missing pest document, is logged and skips that pest only.
									if (itens == null) {
										if (props.get("tamanho1").toString().length() > 0 && controle != null) {
											amostrado += controle[0];
											if (controle[0] > 0)
												resumosConsiderados++;
										}
										if (props.get("tamanho2").toString().length() > 0 && controle != null) {
											amostrado += controle[1];
											if (controle[1] > 0)
												resumosConsiderados++;
										}
									} else {
										//Somar niveis de controle das posicoes existentes
										for (int posicao = 0; posicao < itens.size() && controle != null; posicao++) {
											amostrado += controle[posicao];
										}
										if (controle != null) {
											resumosConsiderados = 1;
										}
									}

									somaPercent += amostrado;
								}
								catch (Exception e){
									Log.e(TAG, "Erro procurando praga:" + p);
								}

							}

							Float valor = 0f;
							if (resumosConsiderados > 0) {
								// The sum is scaled to percent and averaged. For example, entries
								// 0.5 and 1.0, both positive, give (1.5*100)/2 = 75; a zero
								// divisor leaves 0.
								valor = (somaPercent * 100)/resumosConsiderados;
							}

							// maxY is shared across all groups, so the Y axis fits the highest
							// point of any series.
							maxY = valor > maxY ? valor : maxY;

							dataPointsArr.add(new DataPoint(medir_data, valor));
							Log.v(TAG, String.format("%s - %05.2f - %s", pragaName, valor, medir_data.toString()));
							// set manual x bounds
							minX = minX == null ? medir_data : minX;
							minX = medir_data.before(minX) ? medir_data : minX;
							maxX = maxX == null ? medir_data : maxX;
							maxX =  medir_data.after(maxX) ? medir_data : maxX;
							lastInstanceKey = instanceKey;
						}

						finalPoints = dataPointsArr.toArray(new DataPoint[dataPointsArr.size()]);

						// Arrays.asList is backed by finalPoints, so sorting the list puts the
						// array handed to the series into ascending x order.
						List<DataPoint> list = java.util.Arrays.asList(finalPoints);
						Collections.sort(list, new Comparator<DataPoint>() {

							@Override
							public int compare(DataPoint o1, DataPoint o2) {
								if (o1.getX() == o2.getX()) {
									return 0;
								} else if (o1.getX() > o2.getX()) {
									return 1;
								}
								return -1;
							}
						});

						LineGraphSeries<DataPoint> s = new LineGraphSeries<>(finalPoints);
						s.setTitle(pragaName);
						s.setColor(cores[cor++]);
						// The series is titled with the group name and coloured in map iteration
						// order.
						result.add(s);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error creating liveQuery.", e);
				}

				publishProgress(90);


				// If the outer try fails, the result still holds the series finished before the
				// exception.
				return result;
			}

			@Override
			protected void onPostExecute(ArrayList<LineGraphSeries> lineGraphSeries) {
				Log.e(TAG, "onPostExecute: ");
				super.onPostExecute(lineGraphSeries);

				loaderLayout.setVisibility(View.GONE);
				// A null result or no dated row shows the empty text instead of the graph.
				if (lineGraphSeries == null || minX == null || maxX == null){
					graphCard.setVisibility(View.INVISIBLE);
					emptyView.setVisibility(View.VISIBLE);
					return;
				}else{
					graphCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
				}

				for (LineGraphSeries s : lineGraphSeries){
					s.setDataPointsRadius(6);
					s.setDrawDataPoints(true);
					graph.addSeries(s);
					Paint paint = new Paint();
					paint.setColor(s.getColor());
					paint.setStrokeWidth(s.getThickness());
					paint.setAntiAlias(true);
					// The custom Paint copies each series' colour and thickness, with
					// antialiasing.
					s.setCustomPaint(paint);
				}
				graph.setTitle("Histórico de pragas");

				// The Y ceiling is at least 120: a peak of 80 still gets a 120 axis, while a peak
				// of 150 keeps 150.
				maxY =( 120f > maxY) ? 120f : maxY;

				// activate scrolling, disable zooming
				graph.getViewport().setDrawBorder(true);
				graph.getViewport().setMaxY(maxY);
				graph.getViewport().setMinY(0);
				graph.getViewport().setYAxisBoundsManual(true);
				graph.getViewport().setScrollable(true);
				graph.getViewport().setScrollableY(true);
				graph.getViewport().setScalable(false);
				graph.getViewport().setScalableY(false);
				graph.getGridLabelRenderer().setVerticalAxisTitle("(% do nível de ação)");

				SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yy");
				graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity(), dateFormat));
				graph.getGridLabelRenderer().setNumVerticalLabels(9);
				graph.getGridLabelRenderer().setHumanRounding(false);
				graph.getGridLabelRenderer().setHorizontalLabelsAngle(135);
				graph.getGridLabelRenderer().setTextSize(20);

				// The window is trimmed to whole days and extends seven days past the last point.
				// It starts no earlier than five months before that end, so with eight months of
				// data the first three are reached by scrolling.
				minX = dateUtils.getOnlyDate(minX);
				maxX = dateUtils.getOnlyDate(maxX);
				Calendar c = Calendar.getInstance();
				c.setTime(maxX);
				c.add(Calendar.DAY_OF_YEAR, 7);
				maxX = c.getTime();

				c = Calendar.getInstance();
				c.setTime(maxX);
				c.add(Calendar.MONTH, -5);
				Date fiveMonthsBefore = c.getTime();
				minX = (fiveMonthsBefore.after(minX)) ? fiveMonthsBefore : minX;

				graph.getViewport().setXAxisBoundsManual(true);
				graph.getViewport().setMaxX(maxX.getTime());
				graph.getViewport().setMinX(minX.getTime());

				LegendRenderer externalRenderer;
				// ExternalLegendRenderer draws into legendView, and its numeric arguments change
				// with the layout's orientation.
				if(mainLayout.getOrientation() == LinearLayout.VERTICAL)
					externalRenderer = new ExternalLegendRenderer(graph, legendView, 2, 1);
				else
					externalRenderer = new ExternalLegendRenderer(graph, legendView, 1, 1);
				externalRenderer.setVisible(true);
				externalRenderer.setAlign(LegendRenderer.LegendAlign.BOTTOM);
				externalRenderer.setBackgroundColor(Color.TRANSPARENT);
				graph.setLegendRenderer(externalRenderer);

				loaderLayout.setVisibility(View.GONE);
				graph.setVisibility(View.VISIBLE);

				graph.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Stops the parent, such as the tab pager, from taking the drag; returning
						// false still lets the graph scroll.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
		};

		// The thread pool executor keeps this load from waiting behind AsyncTasks on the default
		// serial executor.
		dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dataLoader != null) {
			// cancel(true) may interrupt the thread; the per-row isCancelled check then stops the
			// loop early.
			dataLoader.cancel(true);
		}

	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the fragment arguments
		savedInstanceState.putBundle("arguments", getMyArguments());
	}

}
