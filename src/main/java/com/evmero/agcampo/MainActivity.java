/*
 * Main screen: a two-page ViewPager holding the field fragment and the recent-monitorings
 * fragment, with a tab strip. Both fragments are cached in application.storedObjects under "FIELD"
 * and "MONITORAMENTOSRECENTES", so a recreated activity reuses them. Three broadcast receivers are
 * registered in onCreate and unregistered in onDestroy. One replaces the task with
 * WelcomeActivity, and two show or hide the field fragment's sync_progress view. Location
 * permission is requested at start and re-requested up to four times before a blocking dialog, and
 * back returns to the first page before offering to exit.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MainActivity extends FragmentActivity {

    private String TAG = "MainActivity";
    /**
     * Counts re-requests after a denial of location access; see onRequestPermissionsResult.
     */
    int try_count = 0;
    /**
     * Request code echoed back to onRequestPermissionsResult to match the result.
     */
    private final static int MY_PERMISSIONS_REQUEST_GPS = 0;

    private Application application;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections.
     */
   private SectionsPagerAdapter mSectionsPagerAdapter;


    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * the custom tabs widget.
     */
    private MyPagerSlidingTabStrip tabsStrip;

    // Receiver for the closer messages
    private final BroadcastReceiver closer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive: CLOSER");

            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
            // together they clear the whole task and make WelcomeActivity its new root.
            Intent intent2 = new Intent(getBaseContext(), WelcomeActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent2);
            finish();

        }
    };

    // Receiver for the sync message
    private final BroadcastReceiver show_progress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception, such as no fragment stored under "FIELD", is swallowed here, so this
            // broadcast cannot crash the activity.
            try {
                FieldFragment field = (FieldFragment) application.storedObjects.get("FIELD");

                if(field.sync_progress != null)
                    field.sync_progress.setVisibility(View.VISIBLE);

            }
            catch (Exception e) {
            }
        }
    };

    private final BroadcastReceiver hide_progress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try{

                FieldFragment field = (FieldFragment) application.storedObjects.get("FIELD");

                // INVISIBLE rather than GONE keeps the view's space in the layout.
                if(field.sync_progress != null)
                    field.sync_progress.setVisibility(View.INVISIBLE);

            }
            catch (Exception e) {
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            new ExcellDummyExporter().test();


        Log.e(TAG, "MainActivity State: onCreate()");

        registerReceiver(closer, new IntentFilter("CloseMain"));

        setContentView(R.layout.activity_main);

        application = (Application)getApplication();
        // From its own launcher entry nothing else has started the app: the user's database (and
        // the storedObjects that createTabs reads) is opened and its views are created before the
        // tabs query them, and the service that starts replication is started, as the welcome
        // screen does.
        new CBLViewCreator(application.getDatabase()).createAllViews();
        startService(new Intent(this, ChatHeadService.class));

        // Register Broadcast receiver for sync has started info
        registerReceiver(show_progress, new IntentFilter("com.evmero.agcampofree.show_progress"));

        // Register Broadcast receiver for sync has finished info
        registerReceiver(hide_progress, new IntentFilter("com.evmero.agcampofree.hide_progress"));

        createTabs();

        // Requests only when neither fine nor coarse location is granted, so coarse alone is
        // enough to skip the request; the request itself asks only for fine location.
        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_GPS);

        }

    }

    /***
     *
     * cria e configura o SectionsPagerAdapter, o ViewPager e o
     * MyPagerSlidingTabStrip, e passa o tabsStrip ao fragmento de monitoramentos
     *
     */
    private void createTabs(){

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        FieldFragment fieldFragment;
        // The stored fragment is reused when present; otherwise a new one is created and stored
        // for later recreations.
        fieldFragment = (FieldFragment)application.storedObjects.get("FIELD");
        if(fieldFragment == null){
            fieldFragment = new FieldFragment();
            application.storedObjects.put("FIELD",fieldFragment);

        }

        // Added first, so the field fragment is page 0, which onBackPressed treats as the home
        // page.
        mSectionsPagerAdapter.addFragment(fieldFragment);
        MonitoramentosRecentesFragment_v2 monitorFragment = (MonitoramentosRecentesFragment_v2) application.storedObjects.get("MONITORAMENTOSRECENTES");

        if(monitorFragment == null) {
            // Built from this activity's intent extras only the first time; a stored fragment is
            // reused as is, without the current extras.
            monitorFragment = MonitoramentosRecentesFragment_v2.newInstance(getIntent().getExtras());
            application.storedObjects.put("MONITORAMENTOSRECENTES",monitorFragment);
        }
        mSectionsPagerAdapter.addFragment(monitorFragment);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setPadding(0, 0, 0, 0);
        mViewPager.setPageMargin(0);

        tabsStrip = (MyPagerSlidingTabStrip) findViewById(R.id.indicator);
        // The monitor fragment receives the tab strip before the strip is bound to the pager.
        monitorFragment.setTabsStrip(tabsStrip);

        tabsStrip.setViewPager(mViewPager);

        // The observer only logs each change to the adapter's data.
        mSectionsPagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                Log.e(TAG, "onChanged: changed");
                super.onChanged();

            }
        });


        final Button button4 = (Button) findViewById(R.id.button4);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myIntent;
                // Opens LoginActivity on top of this one; this activity stays in the back stack.
                myIntent = new Intent(MainActivity.this, LoginActivity.class);
                MainActivity.this.startActivity(myIntent);

            }


        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        switch (requestCode){

            case MY_PERMISSIONS_REQUEST_GPS:{
                // A grant needs no action; the activity is already set up.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                }
                else {
                   // Post-increment compares the old value: on denials one to four, try_count is 0
                   // to 3 and the request repeats; on the fifth denial it is 4 and the dialog is
                   // shown instead.
                   if(try_count++ < 4 ) {

                       ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_GPS);
                   }
                   else {

                       new AlertDialog.Builder(this)
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .setTitle("Atenção")
                           .setMessage("Infelizmente sem a permissão para acessar " +
                                       "sua localização, este aplicativo não pode continuar.\n " +
                                        "Vá em Configurar -> Apps -> MIPSoja -> Permissões,\n" +
                                        " e ative a opção local.")
                           .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                        // Acknowledging the dialog closes the activity, as its
                                        // message says the app cannot go on without location.
                                        finish();
                                   }
                           })
                           .show();

                   }

                }


                return;
            }


        }
    }



    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        tabsStrip = null;

        // These must match the three registrations in onCreate; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(closer);
        unregisterReceiver(show_progress);
        unregisterReceiver(hide_progress);
    }


    @Override
    public void onBackPressed() {

        // On a later page back returns to page 0; on page 0 a confirmation dialog is shown and
        // only "Sim" finishes the activity, while "Não" just closes the dialog.
        if(mViewPager.getCurrentItem() != 0)
            mViewPager.setCurrentItem(0);
        else
             new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Confirmar...")
                .setMessage("Tem certeza que deseja sair?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .show();

    }
}
