/*
 * Hosts the monitoring screens for one talhao behind a navigation drawer. The drawer can swap the
 * content area between a pest tab host and a population list. The drawer header and the toolbar
 * subtitle show the producer, the talhao and its area from the launching intent. Selecting an item
 * other than the current one replaces the fragment in flContent and retitles the action bar, while
 * reselecting the current one only closes the drawer. The share action renders the content view to
 * a JPEG under Pictures/Monitoramentos and offers it through a FileProvider URI. The action bar
 * title is saved across configuration changes.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MonitoramentoActivityV2 extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key under which onSaveInstanceState stores the action bar title.
     */
    private static final String CURRENT_TITLE = "" ;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    /**
     * Id of the last selected drawer item. It starts at 0 and Android resource ids are never 0, so
     * the first selection always loads a fragment.
     */
    private int current_item_id;

    private static final String TAG = "MonActV2";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoramento_activity_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);

        // CUSTOM NAV HEADER
        View headerView = navigationView.getHeaderView(0);
        TextView nomeProdutor = (TextView)headerView.findViewById(R.id.nomeProdutor);
        TextView nomeTalhao = (TextView)headerView.findViewById(R.id.nomeTalhao);

        nomeProdutor.setText(getIntent().getStringExtra("Produtor"));
        // The area defaults to 0 and is formatted with the default locale, so 12.345 shows as
        // "12.35 ha", or "12,35 ha" in a comma-decimal locale.
        String areaTalhao = String.format("%.2f ha",getIntent().getFloatExtra("TalhaoAreaHa", 0));
        nomeTalhao.setText(getIntent().getStringExtra("Talhao") + " - " +areaTalhao);
        navigationView.setNavigationItemSelectedListener(this);

        // On first creation, selecting the pest item loads its fragment. On recreation the
        // FragmentManager restores the fragment, so only the title and subtitle are set again.
        if (savedInstanceState == null) setFirstItemNavigationView();
        else {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(savedInstanceState.getCharSequence(CURRENT_TITLE));
            actionBar.setSubtitle(getIntent().getStringExtra("Produtor") + " - " +
                    getIntent().getStringExtra("Talhao") + " - " + areaTalhao);
        }


    }

    private void setFirstItemNavigationView() {

        navigationView.getMenu().getItem(0).setCheckable(true);
        navigationView.setCheckedItem(R.id.nav_pragas);
        // Fires the item's action as a tap would, which reaches onNavigationItemSelected.
        navigationView.getMenu().performIdentifierAction(R.id.nav_pragas, 0);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save current activity title so we can set it again after a configuration change
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the title chosen by the drawer, since onCreate does not rebuild it on recreation.
        savedInstanceState.putCharSequence(CURRENT_TITLE, getSupportActionBar().getTitle());
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.monitoramento_detalhes_activity_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            // The bitmap is captured before the checks. If storage is not mounted or write
            // permission is missing, nothing is saved or shared, but the item still counts as
            // handled.
            Bitmap myBitmap = DrawableUtils.viewToBitmap(this.getWindow().getDecorView().findViewById(android.R.id.content));
            String state = Environment.getExternalStorageState();
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (Environment.MEDIA_MOUNTED.equals(state) && permissionCheck == PackageManager.PERMISSION_GRANTED) {
                String destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        .getAbsolutePath() + "/Monitoramentos";
                File dir = new File(destDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File picCache = null;
                try {
                    // The name uses a random number from 0 to 1000, so an equal draw overwrites an
                    // earlier image.
                    String picDestFilename = String.format("progresso-%.0f.jpeg",Math.random()*1000);
                    picCache = new File(dir + "/" + picDestFilename);
                    FileOutputStream out = new FileOutputStream(picCache);
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    // Build the share intent
                    Intent picIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                    picIntent.setType("image/jpeg");
                    Log.w(TAG,"Filename:" + picCache.toURI().toString());
                    ArrayList fileList = new ArrayList();
                    // FileProvider needs this authority to match a provider declaration. The
                    // content URI plus the read-grant flag lets the receiving app open the file.
                    fileList.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", picCache));

                    picIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ActionBar toolbar =  getSupportActionBar();
                    picIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileList);
                    Date datetime = new Date();
                    // The subject carries the toolbar subtitle (producer, talhao, area), and the
                    // text adds today's date as dd/MM/yyyy.
                    picIntent.putExtra(Intent.EXTRA_SUBJECT, "Progresso de pragas:" + toolbar.getSubtitle());
                    ArrayList<String> textList = new ArrayList<String>();
                    textList.add(toolbar.getSubtitle() + " " +DateFormat.format("dd/MM/yyyy", datetime).toString());
                    picIntent.putExtra(Intent.EXTRA_TEXT, textList);
                    startActivity(Intent.createChooser(picIntent, "Compartilhar"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        android.support.v4.app.Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        Application applicationHost = (Application)getApplication();
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Reselecting the current item skips the fragment swap and retitling.
        if (current_item_id != id) // otherwise just collapse the view
        {
            switch (id) {
                case R.id.nav_pragas:
                    // Both screens receive the activity's own intent extras.
                    fragment = MonitoramentoPragasTabHost.newInstance(applicationHost, getIntent().getExtras());
                    break;
                case R.id.nav_populacao:
                    fragment = MonitoramentoPopulacaoListFragment.newInstance(applicationHost, getIntent().getExtras());
                    break;
                default:
                    break;
            }
            // Insert the fragment by replacing any existing fragment
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

            // Highlight the selected item
            item.setChecked(true);
            // Set action bar title
            ActionBar supportActionBar = getSupportActionBar();

            // The title is the drawer item's title, and it is the value saved in
            // onSaveInstanceState.
            supportActionBar.setTitle(item.getTitle());
            String areaTalhao = String.format("%.2f ha",getIntent().getFloatExtra("TalhaoAreaHa", 0));
            supportActionBar.setSubtitle(
                    getIntent().getStringExtra("Produtor") + " - " +
                            getIntent().getStringExtra("Talhao") + " - " + areaTalhao);
        }
        // Close the navigation drawer
        drawer.closeDrawer(GravityCompat.START);

        // Recorded even when unchanged, so the next tap on the same item again only closes the
        // drawer.
        current_item_id = id;
        return true;
    }
}
