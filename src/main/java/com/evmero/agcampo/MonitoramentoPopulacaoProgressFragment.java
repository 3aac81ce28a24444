/*
 * Draws a population history chart for one field from Couchbase Lite documents. When the view is
 * created, an AsyncTask queries a view for the rows whose key starts with the field id. It groups
 * consecutive rows that share the same day, "cultura" and "fase", and builds minimum, mean and
 * maximum plants-per-hectare series. onPostExecute then either shows the empty text or adds the
 * series to the GraphView, with manual axis bounds and an external legend. The arguments Bundle
 * must be set, through newInstance or saved state, before onViewCreated runs the task, and
 * onDestroy cancels that task.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MonitoramentoPopulacaoProgressFragment extends Fragment {

    private final static String TAG = "MonPopProgressFrag";


    private String mTalhaoId;
    private String mTalhao;
    private String mProdutorId;
    /**
     * Kept as a field so onDestroy can cancel the running load; its result is the list of series
     * handed to onPostExecute.
     */
    private AsyncTask<Object, Object, ArrayList<LineGraphSeries>> dataLoader;

    private TextView emptyView;
    private GraphView graph;
    private CardView graphCard;
    private RecyclerView legendView;
    private ProgressBar loader;
    private LinearLayout loaderLayout;
    private LinearLayout mainLayout;
    /**
     * Holds the data Bundle instead of Fragment arguments; the loader reads "TalhaoId", "Talhao"
     * and "ProdutorId" from it, and onSaveInstanceState persists it under "arguments".
     */
    private Bundle myArguments;
    private LineGraphSeries<DataPoint> series;
    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }



    /**
     * Only stores the data Bundle through setMyArguments; the bundle needs a "TalhaoId" string
     * because the query range is built from it.
     */
    public static MonitoramentoPopulacaoProgressFragment newInstance(Application application,
                                                               Bundle data) {

        MonitoramentoPopulacaoProgressFragment f = new MonitoramentoPopulacaoProgressFragment();
        f.setMyArguments(data);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.monitoramento_populacao_progress_fragment, container, false);

        return rootView;

    }

    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        legendView = (RecyclerView) view.findViewById(R.id.legendView);
        emptyView = (TextView) view.findViewById(R.id.emptyText);
        graph = (GraphView) view.findViewById(R.id.graph);
        graphCard = (CardView) view.findViewById(R.id.graphCard);
        // Kept hidden until onPostExecute knows whether there is anything to plot.
        graphCard.setVisibility(View.GONE);

        loaderLayout = (LinearLayout) view.findViewById(R.id.loaderLayout);
        mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
        loader = (ProgressBar) view.findViewById(R.id.loader);

        // On recreation newInstance is not called again, so the Bundle saved by
        // onSaveInstanceState is the only source of the field id.
        if (savedInstanceState != null ) {
            //Restore the fragment's state here
            setMyArguments(savedInstanceState.getBundle("arguments"));
        }


        dataLoader = new AsyncTask<Object, Object, ArrayList<LineGraphSeries>>() {
            // These bounds are written in doInBackground and read in onPostExecute; minX and maxX
            // stay null when no group produced a point, which selects the empty view.
            Date minX = null;
            Date maxX = null;
            Float maxY = 0f;
            Float minY = Float.MAX_VALUE;

            @Override
            protected ArrayList<LineGraphSeries> doInBackground(Object... params) {
                Log.e(TAG, "doInBackground: ");
                // Names the worker thread so it can be identified in thread dumps and logs.
                Thread.currentThread().setName("Loading " + "MonitoramentoPopulacaoProgressFragment");

                ArrayList<LineGraphSeries> returnedSeries = new ArrayList<LineGraphSeries>();

                try {
                    // If the Bundle is null, the NullPointerException is caught by the outer
                    // catch, an empty list is returned, minX stays null and the empty text is
                    // shown.
                    mTalhaoId = getMyArguments().getString("TalhaoId");
                    mTalhao = getMyArguments().getString("Talhao");
                    mProdutorId = getMyArguments().getString("ProdutorId");

                    com.couchbase.lite.View talhaoPopulacoesView = ((Application) (getActivity().getApplication())).getDatabase().getView(String.format("%s/%s", "amostragem_populacao", "populacao_daily_sorted"));

                    int[] gcolors = new int[] {
                            Color.BLUE,
                            Color.RED,
                            0xFFFF8C00,
                            Color.YELLOW,
                            Color.GREEN,
                            Color.GRAY,
                            Color.BLACK, 0xff00ffff,
                            0xff8a2be2, };

                    Query query = talhaoPopulacoesView.createQuery();

                    query.setDescending(false);
                    // With CouchDB-style collation, null sorts before and an object sorts after
                    // every other value, so the range [id, null] to [id, {}] covers every key
                    // whose first element is this field id, in ascending order.
                    query.setStartKey(Arrays.asList(mTalhaoId, null));
                    query.setEndKey(Arrays.asList(mTalhaoId, new HashMap<>()));

                    QueryEnumerator result = query.run();


                    ArrayList<DataPoint> _populacoesMenor = new ArrayList<DataPoint>();
                    ArrayList<DataPoint> _populacoesMedia = new ArrayList<DataPoint>();
                    ArrayList<DataPoint> _populacoesMaior = new ArrayList<DataPoint>();


                    // Grouping state carried across rows: _accumulator holds [sum, count, max,
                    // min] for the current group, and lastKey and lastRowDate identify it.
                    Date lastRowDate = null;
                    float[] _accumulator = null;
                    String lastKey = "";


                    result.reset();
                    for (Iterator<QueryRow> it = result.iterator(); it.hasNext(); ) {
                        QueryRow row = it.next();

                        // Checked once per row so that cancel() from onDestroy stops the loop
                        // quickly; AsyncTask does not call onPostExecute after cancellation.
                        if (isCancelled()) {
                            return null;
                        }

                        Document doc = row.getDocument();

                        // Defensive code
                        Date dateTime;
                        // date_time is stored in seconds; "%.0f" works when the property is a
                        // floating value and throws for an integer type, in which case the catch
                        // retries with "%d". For example, 1500000000 becomes Date(1500000000000
                        // ms).
                        try {
                            dateTime = new Date(Long.parseLong(String.format("%.0f", doc.getProperty("date_time"))) * 1000);
                        } catch (Exception e) {

                            dateTime = new Date(Long.parseLong(String.format("%d", doc.getProperty("date_time"))) * 1000);
                        }


                        // Date.getYear is an offset from 1900 and getMonth is zero-based, which is
                        // fine because the key is only compared for equality; only consecutive
                        // rows with the same key merge into one point.
                        String _key = String.format("%d-%d-%d-%s-%s", dateTime.getYear(), dateTime.getMonth(), dateTime.getDate(), doc.getProperty("cultura"), doc.getProperty("fase"));

                        // A key change closes the previous group if it has at least one valid
                        // sample. For example, [6000, 3, 2500, 1500] yields min 1500, mean 2000
                        // and max 2500; the lastRowDate null check short-circuits on the first
                        // row, when _accumulator is still null.
                        if (!_key.equals(lastKey)) {
                            // If there is an lastRowDate, add data before to create a new one
                            if(lastRowDate!=null && _accumulator[1] > 0)
                            {
                                float menor=_accumulator[3];
                                float media=_accumulator[0]/_accumulator[1];
                                float maior=_accumulator[2];

                                _populacoesMenor.add(new DataPoint(lastRowDate, menor));
                                _populacoesMedia.add(new DataPoint(lastRowDate, media));
                                _populacoesMaior.add(new DataPoint(lastRowDate, maior));

                                // Ensure graph Min and Max Y axis
                                maxY = (maior > maxY ? maior:maxY);
                                minY = (menor < minY ? menor:minY);

                                Log.v(TAG,String.format("%s - %05.2f - %05.2f - %05.2f - %s","População", menor, media, maior, lastRowDate.toString()));


                                // Ensure graph Min and Max X axis
                                minX = (minX == null ? lastRowDate : minX);
                                // Together with the null check above, this keeps minX and maxX at
                                // the earliest and latest group dates seen.
                                minX = (lastRowDate.before(minX) ? lastRowDate : minX);

                                maxX = (maxX == null ? lastRowDate : maxX);

                                maxX = (lastRowDate.after(maxX) ? lastRowDate : maxX);

                                // Cleared so that the next row starts a fresh accumulator for the
                                // new group.
                                _accumulator = null;
                            }
                        }
                        if (_accumulator == null) {
                            // Float.MIN_VALUE is the smallest positive float, so any positive
                            // sample replaces the starting max, and Float.MAX_VALUE makes the
                            // first sample the min.
                            _accumulator = new float[]{0f,0f,Float.MIN_VALUE,Float.MAX_VALUE};

                        }
                        try {
                            Map<String, Object> props = doc.getUserProperties();

                            // plants / distance / (row spacing in cm / 100), scaled to plants per hectare
                            float populacao = (Float.parseFloat(String.valueOf(props.get("plantas"))) * 1f / Float.parseFloat(String.valueOf(props.get("distancia"))) / (Float.parseFloat(String.valueOf(props.get("espacamento"))) / 100f) * 10000f);

                            // Worked example of the formula: plantas 30, distancia 10 and
                            // espacamento 50 give 30 / 10 / 0.5 * 10000 = 60000 pl/ha; a distancia
                            // or espacamento of "0" gives Infinity rather than an exception.
                            _accumulator[0]+=populacao;
                            _accumulator[1]+=1.0f;
                            _accumulator[2] = (populacao > _accumulator[2] ? populacao :_accumulator[2]);
                            _accumulator[3] = (populacao < _accumulator[3] ? populacao :_accumulator[3]);
                            }
                        catch (Exception e)
                        {
                            // A missing or non-numeric property throws NumberFormatException here;
                            // the row then adds no sample but still updates lastKey and
                            // lastRowDate below.
                            Log.e(TAG, "Exception parsing amostragem_populacao id:+" + doc.getId() , e);
                        }

                        lastKey = _key;
                        // The point's x value becomes the date_time of the group's last row, since
                        // every row in a group shares the same calendar day.
                        lastRowDate = dateTime;
                    }
                    // Process last value
                        if(lastRowDate!=null && _accumulator[1] > 0) {
                            // The final group is never followed by a key change, so it is flushed
                            // with the same arithmetic as inside the loop; when the query returned
                            // no rows, lastRowDate is null and the short-circuit keeps the null
                            // _accumulator from being indexed.
                            float menor = _accumulator[3];
                            float media = _accumulator[0] / _accumulator[1];
                            float maior = _accumulator[2];

                            _populacoesMenor.add(new DataPoint(lastRowDate, menor));
                            _populacoesMedia.add(new DataPoint(lastRowDate, media));
                            _populacoesMaior.add(new DataPoint(lastRowDate, maior));

                            // Ensure graph Min and Max Y axis
                            maxY = (maior > maxY ? maior : maxY);
                            minY = (menor < minY ? menor : minY);

                            Log.v(TAG, String.format("%s - %05.2f - %05.2f - %05.2f - %s", "População", menor, media, maior, lastRowDate.toString()));


                            // Ensure graph Min and Max X axis
                            minX = (minX == null ? lastRowDate : minX);
                            minX = (lastRowDate.before(minX) ? lastRowDate : minX);

                            maxX = (maxX == null ? lastRowDate : maxX);
                            maxX = (lastRowDate.after(maxX) ? lastRowDate : maxX);

                        }
                        // Create graph series

                        LineGraphSeries<DataPoint> maior = new LineGraphSeries<DataPoint>(_populacoesMaior.toArray(new DataPoint[_populacoesMaior.size()]));
                        // Series are added in the order max, mean, min, and onPostExecute adds
                        // them to the graph in that order.
                        maior.setTitle("População Máxima");
                        maior.setColor(Color.RED);

                        returnedSeries.add(maior);

                        LineGraphSeries<DataPoint> media = new LineGraphSeries<DataPoint>(_populacoesMedia.toArray(new DataPoint[_populacoesMedia.size()]));
                        media.setTitle("População Média");
                        media.setColor(Color.GREEN);

                        returnedSeries.add(media);

                        LineGraphSeries<DataPoint> menor = new LineGraphSeries<DataPoint>(_populacoesMenor.toArray(new DataPoint[_populacoesMenor.size()]));
                        menor.setTitle("População Mínima");
                        menor.setColor(Color.BLUE);

                        returnedSeries.add(menor);

                } catch (Exception e) {
                    // Any failure still falls through to return returnedSeries, which is empty
                    // when the failure came before the series were built.
                    e.printStackTrace();
                    Log.e(TAG,"Error creating liveQuery.", e);
                }

                publishProgress(90);
                return returnedSeries;
            }

            @Override
            protected void onPostExecute(ArrayList<LineGraphSeries> returnedSeries) {
                Log.e(TAG, "onPostExecute: ");
                super.onPostExecute(returnedSeries);

                loaderLayout.setVisibility(View.GONE);
                // No points means no date bounds, so the empty text replaces the chart.
                if (returnedSeries == null || minX == null || maxX == null) {
                    graphCard.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                graphCard.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
                // Each series gets visible point markers of radius 6 and an anti-aliased Paint
                // copying its own colour and thickness.
                for (LineGraphSeries series : returnedSeries) {
                    series.setDataPointsRadius(6);
                    series.setDrawDataPoints(true);

                    graph.addSeries(series);
                    Paint paint = new Paint();
                    paint.setColor(series.getColor());
                    paint.setStrokeWidth(series.getThickness());
                    paint.setAntiAlias(true);

                    series.setCustomPaint(paint);

                }
                graph.setTitle("Histórico de população");

                //Setup graph y viewport
                maxY*=1.05f;
                // Pads the Y range so extreme points do not touch the border; for example, a max
                // of 60000 becomes 63000 and a min of 40000 becomes 38000.
                minY*=0.95f;
                graph.getViewport().setDrawBorder(true);

                graph.getViewport().setMaxY(maxY);
                graph.getViewport().setMinY(minY);
                // Manual bounds stop GraphView from recomputing the Y range from the data.
                graph.getViewport().setYAxisBoundsManual(true);


                graph.getViewport().setScrollable(true);
                graph.getViewport().setScrollableY(true);

                // Scrolling in both axes stays enabled while pinch scaling is off, so the ranges
                // set here keep their width.
                graph.getViewport().setScalable(false);
                graph.getViewport().setScalableY(false);

                //setup y labels
                graph.getGridLabelRenderer().setVerticalAxisTitle("(pl/ha)");


                //Setup x labels
                SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yy");

                // DateAsXAxisLabelFormatter reads x values as millisecond timestamps, which
                // matches the DataPoint(Date, y) points built in the loader.
                graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity(), dateFormat));
                graph.getGridLabelRenderer().setNumVerticalLabels(9);
                graph.getGridLabelRenderer().setHumanRounding(false);
                graph.getGridLabelRenderer().setHorizontalLabelsAngle(135);
                graph.getGridLabelRenderer().setTextSize(20);

                // set manual x bounds to have nice steps



                minX = dateUtils.getOnlyDate(minX);
                maxX = dateUtils.getOnlyDate(maxX);
                //Add one week for some clarity
                Calendar c = Calendar.getInstance();
                // Extends the right edge a week past the latest point; for example, a last point
                // on 10 March gives maxX 17 March.
                c.setTime(maxX);
                c.add(Calendar.DAY_OF_YEAR, 7);
                maxX = c.getTime();

                // Show at most five months back from the end
                c = Calendar.getInstance();
                c.setTime(maxX);
                // Continuing the example, the left limit becomes 17 October of the previous year;
                // minX below takes the later of this and the earliest data, so older points sit
                // outside the initial window and can be reached by scrolling.
                c.add(Calendar.MONTH, -5);
                Date _minX = c.getTime();

                minX = (_minX.after(minX) ? _minX: minX);

                graph.getViewport().setXAxisBoundsManual(true);

                graph.getViewport().setMaxX(maxX.getTime());
                graph.getViewport().setMinX(minX.getTime());

                LegendRenderer legendRenderer;

                // ExternalLegendRenderer receives 2 as its third argument when mainLayout is
                // vertical and 1 otherwise.
                if(mainLayout.getOrientation() == LinearLayout.VERTICAL)
                {
                    legendRenderer = new ExternalLegendRenderer(graph, legendView, 2, 1);
                }
                else
                {
                    legendRenderer = new ExternalLegendRenderer(graph, legendView, 1, 1);
                }

                legendRenderer.setVisible(true);
                legendRenderer.setAlign(LegendRenderer.LegendAlign.BOTTOM);
                legendRenderer.setBackgroundColor(Color.TRANSPARENT);

                graph.setLegendRenderer(legendRenderer);

                loaderLayout.setVisibility(View.GONE);
                graph.setVisibility(View.VISIBLE);

                // Returning false leaves the event unconsumed, so GraphView still receives it for
                // its own scrolling.
                graph.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //release the scroll view to handle the viewport scrolling
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });


            }

         };

        // Runs on the thread pool rather than the default serial executor, so this load does not
        // queue behind other AsyncTasks.
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker; the per-row isCancelled check ends the loop and
        // onPostExecute is skipped, so detached views are not touched.
        if(dataLoader !=null)
            dataLoader.cancel(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The Bundle is stored under "arguments", the key onViewCreated reads back when the
        // fragment is recreated.
        super.onSaveInstanceState(outState);

        //Save the fragment's state here
        outState.putBundle("arguments", getMyArguments());

    }

}
