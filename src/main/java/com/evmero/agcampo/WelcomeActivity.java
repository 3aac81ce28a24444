/*
 * Entry screen that branches on the stored first_run flag. While the flag is true or absent, it
 * only opens the login screen. Otherwise it registers two broadcast receivers, shows the welcome
 * layout with a retained slideshow fragment, and after a 500 ms delay starts a service, checks
 * free storage and checks for a newer version. Both branches enqueue the periodic sync job and may
 * ask for permissions. A "readyToShowMain" broadcast reveals the fragment's continue button, which
 * opens the main screen, and "CloseWelcome" finishes the activity.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.winsontan520.wversionmanager.library.OnReceiveListener;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

    // Permission variable
    private static final int MY_PERMISSIONS_REQUEST_GPS = 0;

    // Fragment
    private PlaceholderFragment welcomeFragment;

    private String TAG = "WelcomeActivity";

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is created only in runAditionalChecks, so it is null after the first-run branch;
        // clearing it drops the delayed check if the activity is destroyed before the 500 ms pass.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Both receivers are registered only when first_run is false, so on the first-run path
        // unregisterReceiver throws and the catch keeps onDestroy from failing.
        try {
            this.unregisterReceiver(closer);
            this.unregisterReceiver(mainStarter);
        } catch (Exception ignored){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // first_run defaults to true when the key is absent, and nothing in this class sets it to
        // false.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (settings.getBoolean("first_run", true)){
            // Login is not launched when a running task already has LoginActivity as its base. The
            // flags start it as a fresh task that clears the current one. This branch sets no
            // content view and does not finish this activity.
            if(!isActivityRunning(LoginActivity.class)) {
                intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            // Both receivers are registered together here, which is what lets onDestroy unregister
            // them in one try block.
            this.registerReceiver(closer, new IntentFilter("CloseWelcome"));
            this.registerReceiver(mainStarter, new IntentFilter("com.evmero.agcampofree.readyToShowMain"));
            setContentView(R.layout.activity_welcome);
            // This only posts a delayed task, so the fragment setup below runs before the checks.
            runAditionalChecks(this);
            if(!isFinishing()) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                // The fragment retains its instance, so after a configuration change the manager
                // already holds it in the container; looking it up first keeps a second copy from
                // being added.
                welcomeFragment = (PlaceholderFragment) fragmentManager.findFragmentById(R.id.container);
                if (welcomeFragment == null) {
                    welcomeFragment = new PlaceholderFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.container, welcomeFragment);
                    // commitAllowingStateLoss lets the add go through even after the activity's
                    // state has been saved, but the transaction is then lost if that saved state
                    // is restored.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }

        // This runs on both branches; the sync job starts only while a network connection is
        // available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicSyncDataWork =
                new PeriodicWorkRequest.Builder(CBLiteSyncWorker.class, 12, TimeUnit.MINUTES)
                        .addTag("CBLiteSyncTag")
                        .setConstraints(constraints)
                        .build();
        // The job is enqueued under a fixed unique name with REPLACE, so each call here or in the
        // autostart receiver replaces the previous schedule and only one periodic sync job
        // remains.
        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork("CBLiteSyncWorkName", ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);

        if (shouldAskPermissions()) {
            askPermissions();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // ask again a few times, then give up and close
                    if(try_count++ < 4){
                        // try_count is post-incremented, so the request repeats while it is 0 to
                        // 3, giving four re-requests; the fifth denial, with the count at 4, falls
                        // through to the dialog. An empty result, as on a cancelled request,
                        // counts as a denial.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_GPS);
                    } else {
                        // Once the retries run out, this dialog explains that location access is
                        // required, and its button finishes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Atenção")
                                .setMessage("Infelizmente sem a permissão para acessar sua localização, este aplicativo não pode continuar.\n Vá em Configurar -> Apps -> MIPSoja -> Permissões,\n e ative a opção local.")
                                .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        WelcomeActivity.this.finish();
                                    }
                                }).show();

                    }
                }
                return;
            }
        }
    }

    /**
     * Finishes this activity on a "CloseWelcome" broadcast; it is registered only on the
     * non-first-run path.
     */
    private final BroadcastReceiver closer =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    android.util.Log.e(TAG, "onReceive: CLOSER");
                    finish();
                }
            };

    /**
     * On the readyToShowMain broadcast this makes the fragment's continue button visible; the null
     * check skips it when no fragment has been found or created.
     */
    private final BroadcastReceiver mainStarter =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(welcomeFragment!=null) {
                        welcomeFragment.mContinueButton.setVisibility(View.VISIBLE);
                    }
                }
            };

    /**
     * Counts denied location requests across onRequestPermissionsResult calls and is only ever
     * incremented.
     */
    private int try_count = 0;
    private Handler handler;
    private void runAditionalChecks(final WelcomeActivity act) {
        // The handler is bound to the main looper, so the posted task and its dialogs run on the
        // UI thread; onDestroy uses it to cancel that task.
        handler = new Handler(getMainLooper());
        Runnable DoAction = new Runnable() {
            public void run() {
                startService(new Intent(act, ChatHeadService.class));
                final Application application = (Application) getApplication();
                // Free space is measured on the files directory of this context, which is built
                // with a flag telling whether the named package is installed.
                MyContext myContext = new MyContext(getApplicationContext(), application.appInstalledOrNot("com.buak.Link2SD"));
                // The result is compared with Application.REQUIRED_SPACE and stored in the
                // application's lowSpace flag, which the autostart receiver also sets.
                long espaco_livre = application.free_space(myContext.getFilesDir());
                // less than 50 MB free
                application.lowSpace = espaco_livre < Application.REQUIRED_SPACE;

                if(application.lowSpace){
                    application.sendSpaceNotification(espaco_livre);
                    // The dialog cannot be dismissed (setCancelable(false)), so both of its
                    // buttons end in finish().
                    final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(act, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    alert.setTitle("Atenção");
                    alert.setMessage("Para executar o MIP Soja corretamente, libere mais espaço e tente novamente");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent storageIntent;

                            // Opens the system screen for managing app storage, passing the
                            // measured free space as the "memory" extra, then closes this screen.
                            storageIntent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);

                            storageIntent.putExtra("memory", espaco_livre);
                            storageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(storageIntent, 0);
                            finish();
                        }
                    });

                    alert.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            finish();
                        }
                    });

                    alert.setCancelable(false);
                    alert.show();
                } else {
                    // With enough space, any earlier low-space notification is removed.
                    application.cancelSpaceNotification();
                }
                // The version check runs whether or not the low-space dialog was shown.
                final WVersionManager versionManager = new WVersionManager(act);
                versionManager.setVersionContentUrl("http://farmsite.example:80/assets/version.txt");
                versionManager.checkVersion();
                versionManager.setOnReceiveListener(new OnReceiveListener() {
                    @Override
                    public boolean onReceive(int status, String versionCheck) {
                        try {
                            // The response is parsed as JSON whose version_code field holds an
                            // integer as a string. For example, installed 91 with "92" from the
                            // server takes the update branch, while "91" only logs.
                            JSONObject jObj = new JSONObject(versionCheck);
                            String code = jObj.getString("version_code");
                            int serverVersion = Integer.parseInt(code);
                            int installedVersion = versionManager.getCurrentVersionCode();

                            if (installedVersion < serverVersion) {
                                // Custom Title
                                versionManager.setTitle("Uma atualização está disponível");
                                // Custom Button Update Label
                                versionManager.setUpdateNowLabel("Atualizar agora");
                                // Custom Button Remind Me Label
                                versionManager.setRemindMeLaterLabel("Atualizar depois");
                                // Custom Button Ignore Label
                                versionManager.setIgnoreThisVersionLabel("Ignorar atualização");

                                versionManager.setUpdateUrl("market://details?id=" + getPackageName());

                                // Change timer
                                versionManager.setReminderTimer(0);

                                com.couchbase.lite.util.Log.d("", "Update" + serverVersion);
                            } else {

                                com.couchbase.lite.util.Log.d("", "Aktuell Version:" + serverVersion + "Aktuell:" + versionManager.getCurrentVersionCode());
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing value only prints a stack trace, and no
                            // update labels or URL are set.
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
            }
        };
        // Because the work is posted with a delay, onCreate completes and the layout and fragment
        // are added before the service, storage and version work starts.
        handler.postDelayed(DoAction, 500);
    }


    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // System.gc() only asks the runtime for a collection and does not guarantee that memory is
        // freed.
        System.gc();
    }

    protected Boolean isActivityRunning(Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE running tasks and compares each task's base activity
        // class name with the canonical name, ignoring case; only a task's root activity is
        // checked, not activities above it.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements ViewPagerEx.OnPageChangeListener {

        /**
         * Public so the activity's mainStarter receiver can show it; it is assigned only in
         * onCreateView.
         */
        public Button mContinueButton;
        public TextView mMessageText;
        private SliderLayout mDemoSlider;
        /**
         * Maps slide captions to drawable ids; LinkedHashMap keeps insertion order, so slides
         * appear in the order they are put below.
         */
        private LinkedHashMap<String, Integer> file_maps;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this object across configuration changes, so onCreate
            // and the map run once while onCreateView runs again for each new view.
            setRetainInstance(true);
            file_maps = new LinkedHashMap<>();

            file_maps.put("Monitoramento de pragas", R.drawable.monitoramento_de_pragas);
            file_maps.put("Relatórios inteligentes", R.drawable.relatorios_inteligentes);
            file_maps.put("Manejo de pragas", R.drawable.manejo_de_pragas);
            file_maps.put("Mapas de fertilidade", R.drawable.mapa_de_fertilidade);
            file_maps.put("Mapas de adubação", R.drawable.mapa_de_adubacao);
            file_maps.put("Navegue pelas recomendações", R.drawable.navegue_pela_recomendacao);
            file_maps.put("Mapas de colheita", R.drawable.mapa_de_colheita2);
            file_maps.put("Mapas de pulverização", R.drawable.mapa_de_pulverizacao);
            file_maps.put("farmsite.example", R.drawable.portal2);
            file_maps.put("Sincronização entre dispositivos", R.drawable.portal_e_android);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
            mDemoSlider = rootView.findViewById(R.id.slider);
            mMessageText = rootView.findViewById(R.id.messageText);
            // The version shown is fixed here rather than read from the package, so the label
            // reads "[91] Versão:2.6.9".
            int versionCode = 91;
            String versionName = "2.6.9";
            mMessageText.setText(String.format("[%d] Versão:%s",versionCode, versionName));
            mMessageText.setVisibility(View.VISIBLE);
            ProgressBar progressBar = rootView.findViewById(R.id.progressBar3);
            // SRC_IN tints the indeterminate spinner red while keeping its shape.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

            this.mContinueButton = rootView.findViewById(R.id.continue_button);
            this.mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the main screen as a new, cleared task and finishes the welcome
                    // activity, so Back does not return here.
                    Intent intent = new Intent(getActivity(), MainActivity_v2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            mDemoSlider.removeAllSliders();
            // One slide is added per map entry, in map order, with the key as caption and the
            // value as image.
            for (String name : file_maps.keySet()) {
                CustomSliderTextView textSliderView = new CustomSliderTextView(getActivity());
                textSliderView
                        .description(name)
                        .image(file_maps.get(name))
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                mDemoSlider.addSlider(textSliderView);
            }
            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Stack);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            // Each slide is shown for 3000 ms before auto-cycling moves to the next.
            mDemoSlider.setDuration(3000);
            mDemoSlider.startAutoCycle();

            return rootView;
        }

        @Override
        public void onStop() {
            super.onStop();
            // mDemoSlider stays null until onCreateView runs, so the check covers start and stop
            // before a view exists; auto-cycling runs only while the fragment is started.
            if (mDemoSlider!=null)
                mDemoSlider.stopAutoCycle();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mDemoSlider!=null)
                mDemoSlider.startAutoCycle();
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
}
