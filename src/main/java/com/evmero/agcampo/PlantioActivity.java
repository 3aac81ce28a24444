/*
 * Shows the plantings screen for one field. It reads the producer and field labels and ids from
 * the launching Intent and uses the labels to build the title. A two-page ViewPager holds a list
 * fragment and a new-entry fragment, and both get the Application and the ids. A
 * TitlePageIndicator bound to the pager serves as the tabs.
 */
package com.evmero.agcampo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

public class PlantioActivity extends AppCompatActivity {
    private static final String TAG = "PlantioActivity";
    private SectionsPagerAdapterMonitoramentos sectionsPagerAdapterMonitoramentos;
    private ViewPager mViewPager;
    private Application mLite;
    private String mTalhaoId;
    private String mProdutorId;

    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "Iniciando");
        // getApplication already works before super.onCreate, so the cast Application can be
        // handed to the fragments below.
        mLite = (Application) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plantio);
        Intent intent = getIntent();
        // A missing extra is null, and string concatenation shows it in the title as "null".
        String mProdutorLabel = intent.getStringExtra("Produtor");
        String mTalhaoLabel = intent.getStringExtra("Talhao");
        mTalhaoId = intent.getStringExtra("TalhaoId");
        mProdutorId = intent.getStringExtra("ProdutorId");
        TextView tituloView = (TextView) findViewById(R.id.tituloMonitoramentoView);
        tituloView.setText(mProdutorLabel + " - " + mTalhaoLabel);

        // Create the adapter that will return a fragment for each section
        // of the activity.
        sectionsPagerAdapterMonitoramentos = new SectionsPagerAdapterMonitoramentos(getSupportFragmentManager());
        // Pages show in the order they are added, so LISTA is page 0 and is shown first.
        sectionsPagerAdapterMonitoramentos.addFragment("LISTA", ListPlantioFragment.newInstance(1, mLite, mProdutorId, mTalhaoId));
        sectionsPagerAdapterMonitoramentos.addFragment("NOVO", NewPlantioFragment.newInstance(1, mLite, mProdutorId, mTalhaoId));

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapterMonitoramentos);
        mViewPager.setPadding(0, 0, 0, 0);
        mViewPager.setPageMargin(0);


         /* Abas */
        TitlePageIndicator indicator = (TitlePageIndicator) this.findViewById(R.id.indicator);

        // ARGB values: black titles, red for the selected one, white background.
        indicator.setTextColor(0xFF000000);
        indicator.setSelectedColor(0xFFFF0000);
        indicator.setBackgroundColor(0xFFFFFFFF);
        indicator.setSelectedBold(true);
        indicator.setPadding(0, 0, 0, 0);
        // The pager must already have its adapter, because the indicator reads its titles from it.
        indicator.setViewPager(mViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
