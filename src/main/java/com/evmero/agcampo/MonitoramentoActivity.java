/*
 * Shows the monitoring screen for one talhao. An AsyncTask reads the producer and talhao extras
 * from the launching intent and builds a two-page ViewPager of pest and population list fragments.
 * Those fragments are reused from the application's storedObjects cache. The same task builds the
 * cultura and fase spinner adapters off the main thread. Once loading finishes, picking a cultura
 * fills the fase spinner from that cultura's document, and picking a fase reveals a button that
 * starts AmostragemActivity with the chosen cultura, fase and reproductive flag. A handler keeps
 * retrying to preselect the cultura of item 0 of the pest list until the lists are ready, and
 * onDestroy cancels it.
 */
package com.evmero.agcampo;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitoramentoActivity extends AppCompatActivity {

	SectionsPagerAdapterMonitoramentos mSectionsPagerAdapterMonitoramentos;
	ViewPager mViewPager;
	MonitoramentoPragasListFragment amostragensList;
	Spinner faseSpin;
	Spinner culturaSpin;
	private ArrayAdapter<String> fasesAdapter;
	private CulturasAdapter culturasAdapter;
	private AmostragensPragasAdapter amostragensPragasAdapter;
	private Button newAmostragemButton;
	private final int CULTURAS_CURSOR = 0;
	private final int FASES_CURSOR = 1;
	private final int MONITORAMENTOS_CURSOR = 2;
	/**
	 * Application object that supplies the database, the loading dialog and the storedObjects
	 * cache shared with the fragments.
	 */
	private Application mLite;
	/**
	 * Maps each fase name of the selected cultura to its Reprodutivo flag. It is rebuilt on every
	 * cultura selection and read by the new-amostragem button to fill "reprodutiva".
	 */
	private HashMap<String, Boolean> reproducaoFases;
	private String mTalhao;
	private String mProdutor;
	/**
	 * This activity, used inside the AsyncTask as the context and dialog owner.
	 */
	private MonitoramentoActivity me;
	private String mTalhaoId = null;
	private String mProdutorId = null;
	private TitlePageIndicator indicator;
	/**
	 * Set by the retry task from item 0 of the pest list adapter, then read by the cultura
	 * listener to preselect a matching fase.
	 */
	private Document amostragemAnterior;
	protected static final String TAG = "MonitoramentoActivity";

	private int previousFasePosition = -1;
	private int previousCulturaPosition = -1;
	private int previousMonitoramentoPosition = -1;
	private ProgressBar progressBar;
	/**
	 * Kept so onDestroy can drop any pending posts of the cultura retry task.
	 */
	private Handler selectCulturaHandler;

	/**
	 * Request code used when starting AmostragemActivity for a new amostragem
	 */
	protected static final int REQUEST_FAZER_AMOSTRAGEM = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG,"onCreate()");
		mLite = (Application)this.getApplication();

		setContentView(R.layout.activity_monitoramento);
		this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar10);

		this.progressBar.setVisibility(View.VISIBLE);
		me=this;

		// The spinners and pager receive their adapters only in onPostExecute, so they stay empty
		// until the background step ends.
		new LoadData().execute();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	/**
	 * onPreExecute runs on the UI thread, reading extras and wiring the fragments. doInBackground
	 * creates the live query and both spinner adapters. onPostExecute attaches them. fasesAdapter
	 * and culturasAdapter stay null until doInBackground returns.
	 */
	class LoadData extends AsyncTask {

		private TextView tv;
		private MonitoramentoPragasListFragment_v2 pragasFragment;
		public Intent myIntent;

		@Override
		protected void onPreExecute(){
			// Opens the loading dialog, which onPostExecute replaces once everything is wired.
			mLite.replacePublicDialog(MonitoramentoActivity.this.me, "Aguarde", "Carregando monitoramentos...");

			myIntent = getIntent();
			
			mProdutor = myIntent.getStringExtra("Produtor");
			mTalhao = myIntent.getStringExtra("Talhao");
			mTalhaoId = myIntent.getStringExtra("TalhaoId");
			mProdutorId = myIntent.getStringExtra("ProdutorId");
			
			// Now add them to the corresponding UI elements
			tv = (TextView)me.findViewById(R.id.tituloMonitoramentoView);
			// Missing extras come back as null, and Java concatenation then shows "null - null".
			tv.setText(mProdutor + " - " + mTalhao);
			mViewPager = (ViewPager)findViewById(R.id.pager);
			indicator = (TitlePageIndicator)findViewById(R.id.indicator);
			culturaSpin = (Spinner)me.findViewById(R.id.culturasSpin);
			faseSpin = (Spinner)me.findViewById(R.id.fasesSpin);
			newAmostragemButton = (Button)me.findViewById(R.id.newMonitoramentoButton);
			mSectionsPagerAdapterMonitoramentos = new SectionsPagerAdapterMonitoramentos(getSupportFragmentManager());

			// Reuse the stored pragas fragment if there is one, updating its arguments
			pragasFragment = (MonitoramentoPragasListFragment_v2) mLite.storedObjects.get("MONITORAMENTOPRAGASLIST");
			if (pragasFragment == null) {
				pragasFragment = MonitoramentoPragasListFragment_v2.newInstance(mLite, myIntent.getExtras());
				mLite.storedObjects.put("MONITORAMENTOPRAGASLIST", pragasFragment);
			} else {
				pragasFragment.setMyArguments(myIntent.getExtras());
			}

			mSectionsPagerAdapterMonitoramentos.addFragment("PRAGAS", pragasFragment);
			MonitoramentoPopulacaoListFragment p = (MonitoramentoPopulacaoListFragment)mLite.storedObjects.get("POPULACAOPRAGASLIST");
			if (p == null) {
				p = MonitoramentoPopulacaoListFragment.newInstance(mLite, myIntent.getExtras());
				mLite.storedObjects.put("POPULACAOPRAGASLIST", p);
			} else {
				p.setMyArguments(myIntent.getExtras());
			}

			mSectionsPagerAdapterMonitoramentos.addFragment("POPULA\u00c7\u00c3O", p);

			// The Runnable posts itself again every 500 ms. A matching cultura, or no match once the
			// cultura list is loaded, clears retryHandler[0], which stops it. A null item 0 or any
			// exception (list or adapter not ready yet) schedules another try until the activity is
			// destroyed.
			final Handler[] retryHandler = {new Handler()} ; // array so the Runnable can clear the handler when done
			selectCulturaHandler = retryHandler[0];
			final MonitoramentoPragasListFragment_v2 finalPragasFragment = pragasFragment;
			// Select the cultura of the latest amostragem, retrying until the list is loaded
			final Runnable selectCulturaTask = new Runnable() {
				public void run() {
					try {
						RecyclerView rv = finalPragasFragment.getRecyclerView();
						// If the recycler view or its adapter is not set yet, this throws and the
						// catch below schedules another try.
						amostragemAnterior = (Document) ((AmostragemPragasAdapter_v2) rv.getAdapter()).getItem(0);
						if (amostragemAnterior != null) {

							// Matching ignores case, so a cultura stored as "Soja" selects the
							// spinner entry whose nome_comum is "soja".
							String cultura = amostragemAnterior.getProperty("cultura").toString();
							for (int i = 0; i < culturaSpin.getCount(); i++) {
								if (((Document) culturaSpin.getItemAtPosition(i)).getProperty("nome_comum").toString().equalsIgnoreCase(cultura)) {
									culturaSpin.setSelection(i);
									retryHandler[0] = null;
									return;
								}
							}
							if (culturaSpin.getCount() > 0) {
								retryHandler[0] = null;
								return;
							}
						}
					} catch (Exception ex) {
					}
					if (retryHandler[0] != null) retryHandler[0].postDelayed(this, 500);
				}
			};
			// While the spinner has no adapter its count is 0, so early attempts fall through to a
			// retry.
			retryHandler[0].post(selectCulturaTask);

		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);

			// Both adapters were created in doInBackground, which has finished by the time this
			// runs.
			faseSpin.setAdapter(fasesAdapter);
			faseSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					// The button appears only once some fase is selected, and it hides again when
					// nothing is.
					newAmostragemButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					newAmostragemButton.setVisibility(View.INVISIBLE);
				}

			});
			culturaSpin.setAdapter(culturasAdapter);
			culturaSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {

					// Each fase is a map with Nome and Reprodutivo. Reprodutivo is parsed from its
					// string form, so only "true" (any case) counts as reproductive.
					ArrayList<HashMap> fases = (ArrayList<HashMap>)((Document)culturasAdapter.getItem(position)).getProperty("fases");

					fasesAdapter.clear();
					// A new map each time, so fases of the previously selected cultura do not
					// linger.
					reproducaoFases = new HashMap<String, Boolean>();

					for (HashMap fase: fases) {
						String nome = fase.get("Nome").toString();
						Boolean reprodutiva = Boolean.parseBoolean(
								fase.get("Reprodutivo").toString());
						fasesAdapter.add(nome);
						reproducaoFases.put(nome, reprodutiva);
					}

					// Set previous fase selection, if any and if suitable
					try {
						// The previous fase is reselected only when the amostragem's cultura
						// equals the current one. For example, if its fase "R1" sits at index 3,
						// index 3 is selected.
						if ((amostragemAnterior != null)) {
							String cultura = ((Document)culturaSpin.getSelectedItem()).getProperty("nome_comum").toString();
							if (amostragemAnterior.getProperty("cultura").toString().equalsIgnoreCase(cultura)
									) {

								for (int i=0; i<faseSpin.getCount(); i++) {
									String currentFase = faseSpin.getItemAtPosition(i).toString();
									if (amostragemAnterior.getProperty("fase").toString().equalsIgnoreCase(currentFase)) {
										faseSpin.setSelection(i);
										break;
									}
								}
							} else {
								// Different crop, don't select anything
								faseSpin.setSelection(-1);
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}

					fasesAdapter.notifyDataSetChanged();

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					fasesAdapter.clear();
					newAmostragemButton.setVisibility(View.INVISIBLE);
				}
			});
			mViewPager.setAdapter(mSectionsPagerAdapterMonitoramentos);
			mViewPager.setPadding(0, 0, 0, 0);
			mViewPager.setPageMargin(0);
			indicator.setTextColor(Color.BLACK);
			indicator.setSelectedColor(Color.RED);
			indicator.setBackgroundColor(Color.WHITE);
			indicator.setSelectedBold(true);
			indicator.setPadding(0, 0, 0, 0);
			// The indicator is bound after the pager has its adapter, so it can read the page
			// list.
			indicator.setViewPager(mViewPager);

			View.OnClickListener newAmostragemClickListener =
					new View.OnClickListener()
					{

						 public void onClick(View v)
						 {

								Intent intent = null;

								intent = new Intent(MonitoramentoActivity.this, AmostragemActivity.class);

								Bundle bundle = new Bundle();
								bundle.putString("Produtor", mProdutor);
								bundle.putString("Talhao", mTalhao);
								bundle.putString("TalhaoId", mTalhaoId);
								bundle.putString("ProdutorId", mProdutorId);
								bundle.putString("fase", (String)faseSpin.getSelectedItem());
								// Looks up the selected fase name in the map built by the cultura
								// listener.
								bundle.putBoolean("reprodutiva", reproducaoFases.get(faseSpin.getSelectedItem()));
								Document cultura = (Document)culturaSpin.getSelectedItem();
								bundle.putString("cultura_alvo", cultura.getProperty("nome_comum").toString());
								bundle.putString("id_cultura",cultura.getProperty("_id").toString());

								intent.putExtras(bundle);
								((Application)getApplication()).setPopulacaoBundle(null);
								((Application)getApplication()).setPragasBundle(null);

								// The result comes back to onActivityResult, which does nothing
								// with it.
								startActivityForResult(intent, REQUEST_FAZER_AMOSTRAGEM);
						   }
					};

			newAmostragemButton.setOnClickListener(newAmostragemClickListener);

			// Counterpart of the dialog call in onPreExecute, made with no activity and empty
			// texts once the screen is wired.
			mLite.replacePublicDialog(null, "", "");
			progressBar.setVisibility(View.GONE);

		}

		@Override
		protected Object doInBackground(Object[] params) {

			Thread.currentThread().setName("Loading ActivityMonitoramento");
			LiveQuery culturasLQ = null;

			// Reads the cultura/culturas2 view. The query is turned into a LiveQuery so the
			// cultura adapter can follow database changes.
			com.couchbase.lite.View culturasview = mLite.getDatabase().getView(String.format("%s/%s", "cultura", "culturas2"));
			try {
				culturasLQ = culturasview.createQuery().toLiveQuery();
			} catch (Exception ex) {
				ex.printStackTrace();
				com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", ex);
			}

			fasesAdapter = new ArrayAdapter<String>(me,
					R.layout.spinner_item,
					new ArrayList<String>());

			fasesAdapter.setDropDownViewResource(R.layout.spinner_large_row_text_only);
			culturasAdapter = new CulturasAdapter(me,
					culturasLQ, false);

			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes pending retry posts so the cultura task stops touching views after the activity
		// is gone.
		if (selectCulturaHandler != null) selectCulturaHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


}
