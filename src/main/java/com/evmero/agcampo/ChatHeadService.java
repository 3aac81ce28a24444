/*
 * Keeps a sticky background service that drives the app's setup steps and sync feedback. Setup
 * messages arrive on EventBus: database creation, views, first replication and guest migration are
 * handled in onMessageEvent and answered with ResponseEvents, and the last answer is kept for
 * replay. Replication change events update a progress notification. onStartCommand opens the
 * database, starts the state machine and posts a timer chain that, at set hours, runs
 * UpdateAlertNotification, whose live query raises or clears a red alert for documents newer than
 * the stored view time. Sync notifications share id 0 and the alert uses id 1, and on destroy the
 * service tears down these listeners and schedules periodic CBLiteSyncWorker runs in their place.
 */
package com.evmero.agcampo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationStateTransition;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatHeadService extends Service {

    private ImageView chatHead;
    private WindowManager windowManager;
    WindowManager.LayoutParams params;
    private UpdateAlertNotification updateAlertNotificationTask;
    private LiveQuery alertQuery;
    /**
     * Created on the thread that builds the service, the main thread, so the alert timer posted to
     * it runs on the main looper; onDestroy clears it with removeCallbacksAndMessages.
     */
    private final Handler timerHandler = new Handler();
    boolean dragging = false;


    /**
     * System.nanoTime of the last progress notification shown, used to show at most one per
     * second.
     */
    private long time_previous_notification;
    private String TAG = "ChatHeadService";

    private Application application;
    private BroadcastReceiver mRestartReplicationReceiver;


    @Override
    public void onLowMemory() {

    }

    /**
     * Posts msg and remembers it as lastEvent. With null it instead posts a new ResponseEvent
     * built from lastEvent, whose message is moved to param and replaced by "REPLAY", so a
     * subscriber that joined late can learn the latest step.
     */
    void sendResponseAndUpdate(ResponseEvent msg)
    {
        if (msg != null)
        {
            lastEvent = msg;
            EventBus.getDefault().post(lastEvent);
        }
        else
        {
            ResponseEvent m = new ResponseEvent(lastEvent);
            m.param = m.message;
            m.message = "REPLAY";
            EventBus.getDefault().post(m);
        }

    }

    int prev_status =-1;

    /**
     * Receives replication change events on an EventBus background thread; only the continuous
     * pull replication is acted on, and events from any other replication are only logged.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onChangeEvent(@NonNull Replication.ChangeEvent event)
    {
        Log.d(TAG, event.toString());

        ReplicationStateTransition transition = event.getTransition();
        if (event.getSource().isPull() && event.getSource().isContinuous())
        {
            long time_current_notification = System.nanoTime();
            try {
                // A null transition marks a progress change rather than a state change. Progress
                // is shown only when more than 1,000,000,000 ns (one second) has passed since the
                // last one and the replication is not offline. Example: events 0.4 s and 1.2 s
                // after the last shown one: the first is dropped, the second is shown.
                if (transition == null) {

                    if (    time_current_notification > time_previous_notification + 1000000000 &&
                            event.getSource().getStatus() != Replication.ReplicationStatus.REPLICATION_OFFLINE) {
                        showSyncingNotification(event.getChangeCount(), event.getCompletedChangeCount());
                        time_previous_notification = time_current_notification;
                    }
                } else {

                    // Any state transition hides the in-app progress through the hide_progress
                    // broadcast and removes the sync notification with id 0.
                    sendBroadcast(new Intent("com.evmero.agcampofree.hide_progress"));
                    NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(0);





                }
            }
            catch (Exception e){
                // Errors are logged and swallowed, so a notification failure does not propagate
                // back to EventBus.
                Log.e(TAG, "onChangeEvent: " + e.getMessage(), e);
            }
        }
    }

    static public String LOAD_RESULT = "com.evmero.agcampofree.ChatHeadService.LoadResult";
    static public String PROGRESS_MESSAGE = "com.evmero.agcampofree.ChatHeadService.LoadProgress";


    /**
     * Announces progress through the show_progress broadcast, then shows or clears notification id
     * 0. While completedChangeCount is below changeCount it posts an ongoing notification; once
     * the two are equal, or completed exceeds the total, it cancels id 0. Example: 20 and 50 gives
     * "Progresso: 20 de 50".
     */
    public void showSyncingNotification(int changeCount, int completedChangeCount)
    {

        sendBroadcast(new Intent("com.evmero.agcampofree.show_progress"));
        Intent notificationIntent = new Intent(this, WelcomeActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channel set up
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;

            mChannel = new NotificationChannel("MIP-Channel-Sync2", "MIP-Channel-Sync",
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLightColor(Color.GREEN);
            mNotifyMgr.createNotificationChannel(mChannel);

        }

        if (completedChangeCount < changeCount) {
            int icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = R.drawable.icon_white_alpha2;
            } else {
                icon = R.drawable.ic_launcher;
            }

            NotificationCompat.Builder mNotifyBuilder;

            // The last setProgress argument makes the bar indeterminate, so the counts appear only
            // in the text; setPriority covers devices below O, where channels are not used.
            mNotifyBuilder = new NotificationCompat.Builder(this, "MIP-Channel-Sync2")
                    .setContentTitle("Sincronização")
                    .setContentText(String.format("Progresso: %d de %d", completedChangeCount, changeCount))
                    .setTicker(String.format("Progresso: %d de %d", completedChangeCount, changeCount))
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.replication_active))
                    .setProgress(changeCount, completedChangeCount, true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_LOW);


            // Build the notification
            final Notification notice = mNotifyBuilder.build();

            // Set on the built notification so the user cannot swipe or clear it while sync runs;
            // it goes away only through cancel(0).
            notice.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            // Publish the notification
            mNotifyMgr.notify(0, notice);
        } else {

            mNotifyMgr.cancel(0);

        }


    }
    /**
     * Replaces notification id 0 with a completion message that opens the app's launch activity;
     * setOnlyAlertOnce keeps repeated posts under the same id from alerting again.
     */
    public void showSyncingCompletedNotification()
    {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mNotifyBuilder;
        int icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.icon_white_alpha2;
        } else {
            icon = R.drawable.ic_launcher;
        }
        mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Sincronização")
                .setContentText("Sincronização completa!")
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.replication_stopped))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);




        // Build the notification
        final Notification notice = mNotifyBuilder.build();

        // Publish the notification
        NotificationManager mNotifyMgr;
        mNotifyMgr = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(0, notice);

    }

    /**
     * Uses the same id 0 as the progress notification, so it replaces any progress shown; max
     * priority makes it prominent on devices below O.
     */
    public void showUnableToSyncNotification(){

        Intent notificationIntent = new Intent(this, WelcomeActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mNotifyBuilder;

            mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("Sincronização")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("A sicronização depende de uma conexão de dados, ative 3G ou Wifi."))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.replication_offline))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // Build the notification
            final Notification notice = mNotifyBuilder.build();

            // Publish the notification
            NotificationManager mNotifyMgr;
            mNotifyMgr = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(0, notice);

        }





    /**
     * Icon chosen by the latest live-query change: reset to graybug at each change and set to
     * redbug when a newer document reached the control level; graybug at the end cancels the red
     * alert.
     */
    private int mIconId;




    /**
     * Most recent ResponseEvent sent by sendResponseAndUpdate, replayed when
     * WHAT_IS_MY_LAST_RESPONSE arrives.
     */
    private ResponseEvent lastEvent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Undoes what onCreate and onStartCommand set up: EventBus delivery, the alert timer chain
        // and the live query all stop before background sync is scheduled.
        EventBus.getDefault().unregister(this);

        timerHandler.removeCallbacksAndMessages(null);
        if (alertQuery != null) {
            alertQuery.stop();
        }

        try {
            // unregisterReceiver throws when the receiver is not registered; the empty catch lets
            // shutdown continue.
            unregisterReceiver(mRestartReplicationReceiver);
        }catch (Exception e){}

        //Agenda a sincronização periódica após o encerramento...
        Context context = getApplicationContext();
        Intent intentService = new Intent(context, ChatHeadService.class);

        // The worker runs only while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest syncRequest =
                new PeriodicWorkRequest.Builder(CBLiteSyncWorker.class, 12L, TimeUnit.MINUTES)
                        .addTag("CBLiteSyncTag")
                        .setConstraints(constraints)
                        .build();

        // REPLACE under the unique name CBLiteSyncWorkName keeps a single periodic schedule,
        // however often the service is destroyed.
        WorkManager.getInstance()
                .enqueueUniquePeriodicWork("CBLiteSyncWorkName",
                        ExistingPeriodicWorkPolicy.REPLACE, syncRequest);


        FirebaseCrash.log("Service destroyed and re-created");

        super.onDestroy();
    }


    /**
     * Posts the alert with the fixed id 1, so a new alert replaces the previous one and
     * cancelRedAlert can remove it. Tapping it opens MonitoramentosRecentesActivity with
     * lastViewed as the "since" extra.
     */
    public void showRedAlert(long lastViewed, String nomeCliente, String nomeContorno) {

        final int mId = 1;
        Intent intent  = new Intent(this, MonitoramentosRecentesActivity.class);
        intent.putExtra("since", lastViewed);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK clears the
        // existing task first, so the opened activity becomes its only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.mip_beep);

        String str = String.format(Locale.getDefault(), "%s - %s",nomeCliente,nomeContorno);


        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channel set up

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel;

            // The user-visible name of the channel.
            CharSequence name = "name";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            // High importance on a channel separate from the low-importance sync channel lets the
            // alert sound and pop up on O and later.
            mChannel = new NotificationChannel("MIP-Channel-Alert", name, importance);


            // Configure the notification channel.

            mChannel.setLightColor(Color.RED);

            mNotifyMgr.createNotificationChannel(mChannel);
        }

        // The vibration pattern alternates wait and vibrate durations in milliseconds, starting
        // with no wait; setOnlyAlertOnce keeps re-posts from beeping again, and
        // setAutoCancel(false) keeps the alert after a tap until cancelRedAlert.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "MIP-Channel-Alert")
                        .setContentTitle("MIP Alerta")
                        .setContentText(str)
                        .setSmallIcon(R.drawable.redbug)
                        .setContentIntent(pi)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.redbug))
                        .setVibrate(new long[]{0, 200, 100, 500, 100, 1000, 100})
                        .setSound(uri)
                        .setTicker("Nível de controle atingido")
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(false);

        // Visibility is applied only from Lollipop, where lock-screen visibility exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        mNotifyMgr.notify(mId, mBuilder.build());
    }

    /**
     * Removes only the alert id 1 used by showRedAlert; sync notifications with id 0 stay.
     */
    public void cancelRedAlert() {
        final int mId = 1;
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(mId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering first lets setup messages and replication events reach this service;
        // initializeStateMachine runs here, before onStartCommand fires START_MACHINE on the state
        // machine.
        EventBus.getDefault().register(this);
        application = (Application) this.getApplication();
        application.initializeStateMachine();

        Intent intentService = new Intent(this.application, ChatHeadService.class);

        try {
            // Starting itself makes the service a started service, so onStartCommand runs; on
            // newer Android versions this call can throw while the app is in the background, and
            // the error is only logged.
            application.startService(intentService);

        }catch (Exception e)
        {
            Log.e(TAG, "ei, estamos em background?",e);
        }


    }




    /**
     * Runs on each start request: it opens the database and fires START_MACHINE, then an AsyncTask
     * posts the alert timer and reports "Carregamento finalizado" through sendResult. START_STICKY
     * asks the system to recreate the service after it is killed, which repeats this path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Handler handler = timerHandler;
        ChatHeadService service = this;
        application.initDatabase();
        application.stateMachine.fire(ApplicationTrigger.START_MACHINE);


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Each run starts a fresh UpdateAlertNotification for the stored view time, then
                // reposts itself for the next fixed hour.
                Runnable timer = new Runnable() {
                    public void run() {

                        SharedPreferences viewTimeStorage = service.getSharedPreferences("recent_view_time",
                                Context.MODE_APPEND);
                        // 0 when no view time is stored, so every document with a positive
                        // date_time counts as new.
                        long lastViewed =  viewTimeStorage.getLong("date_time", 0);

                        // Cancelling the previous task before starting another keeps one task at a
                        // time; its live query is stopped separately inside doInBackground.
                        if (updateAlertNotificationTask != null) {
                            updateAlertNotificationTask.cancel(true);
                        }
                        try {
                            updateAlertNotificationTask = new UpdateAlertNotification();
                            updateAlertNotificationTask.execute(lastViewed);
                        }catch (Exception e){
                            Log.e(TAG, "run: falha na execução"+e.getMessage() );
                        }

                        final Calendar c = Calendar.getInstance();

                        long time = c.getTimeInMillis();

                        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);

                        // Picks the next check time: hours 0–6 → 07:00, 7–11 → 12:00, 12–17 →
                        // 18:00, otherwise 04:00 of the next day. Example: at 10:30 the
                        // target is 12:00, giving post = 5,400,000 ms.
                        if (hourOfDay <= 6){
                            c.set(Calendar.HOUR_OF_DAY, 7);
                        } else if (hourOfDay < 12){
                            c.set(Calendar.HOUR_OF_DAY, 12);
                        } else if (hourOfDay < 18){
                            c.set(Calendar.HOUR_OF_DAY, 18);
                        } else {
                            c.set(Calendar.HOUR_OF_DAY, 4);
                            c.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);

                        // The wait in milliseconds until the chosen hour; a negative wait is
                        // clamped to 0, and the runnable reposts itself only when more than one
                        // second remains.
                        long post =  c.getTimeInMillis() - time;
                        if (post < 0)
                            post = 0;


                        if (post > 1000){
                            handler.postDelayed(this, post);
                            Log.e(TAG, "run: agendando postdelay:"+String.valueOf(post));
                        }

                        if (c.get(Calendar.HOUR_OF_DAY) == 4 ){
                            Database database = application.getDatabase();
                        }


                    }
                };

                // Clearing the handler first drops any timer chain from an earlier start, so
                // repeated onStartCommand calls leave only one chain.
                handler.removeCallbacksAndMessages(null);
                handler.post(timer);






                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {


                // Runs on the main thread once the timer has been posted, not after it has run.
                application.sendResult("Carregamento finalizado");

            }
        }.execute();

        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Stops the current replications, then picks the account. Stored credentials open that user's
     * database and replicate with the stored new_user flag, which defaults to true; guest mode
     * opens the guest database and replicates with the fixed guest credentials; with neither, it
     * only logs. ash is initialized after the database is switched in both account cases.
     */
    public void restartReplications(boolean forced){
        Log.w(TAG, "Restarting replication");

        if (application.sync != null)
            application.sync.destroyReplications();

        SharedPreferences replicationStorage = this.getSharedPreferences("replication",
                Context.MODE_APPEND);
        boolean new_user = replicationStorage.getBoolean("new_user", true);

        if (application.getCurrentUserId() != null && application.getCurrentUserPassword() !=null )
        {
            application.database = application.setDatabaseForName(application.getCurrentUserId(), false);

            application.startReplicationSyncWithBasicAuth(application.getCurrentUserId(),
                    application.getCurrentUserPassword(), true,new_user);

            application.ash.initialize(application);
        }
        else if (application.getGuestBoolean()){

            application.database = application.setDatabaseForGuest();
            application.startReplicationSyncWithBasicAuth("public", "public", false, true);
            application.ash.initialize(application);

        }else{
            Log.e(TAG, "Não tem usuário e nem é guest, retornando DB Guest");

        }

        int nOfObservers = 0;

        Log.e(TAG, String.format("%d OBSERVERS", application.getOnSyncProgressChangeObservable().countObservers()));


    }

    /**
     * Handles setup steps posted on EventBus, on a background thread; each step reports through
     * sendResponseAndUpdate, and the responses pair a 0 before a step with a 1 after it. Unknown
     * messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(@NonNull MessageEvent event) {
        Log.i(TAG, event.message + ":"+event.param);
        switch (event.message) {
            case "START_WORK":
                // working stays true until DONE sets it back to false.
                application.working = true;
                sendResponseAndUpdate(new ResponseEvent("Iniciando aplicativo", "", 0));
                break;
            case "CREATE_VIEWS":
                sendResponseAndUpdate(new ResponseEvent("Criando Views...\n(pode demorar da primeira vez)", "", 0));
                // View creation runs synchronously on this thread, so the "Views criadas" response
                // is sent only after all views exist.
                new CBLViewCreator(application.database).createAllViews();
                sendResponseAndUpdate(new ResponseEvent("Views criadas", "", 1));
                break;
            case "START_FIRST_REPLICATION":
                sendResponseAndUpdate(new ResponseEvent("Iniciando Replicação...\n(pode demorar da primeira vez)", "", 0));
                if (application.getGuestBoolean()) {
                    application.startReplicationSyncWithBasicAuth("public", "public", false, false);

                }else
                {
                    SharedPreferences replicationStorage = this.getSharedPreferences("replication",
                            Context.MODE_APPEND);
                    // The stored new_user flag only decides whether "Replicação Concluida" is sent
                    // right away; the replication itself is started with false as its last
                    // argument either way.
                    boolean new_user = replicationStorage.getBoolean("new_user", true);
                        Log.e(TAG, "EI - FORÇANDO new_user to false - IGNORANDO PUSH");
                        application.startReplicationSyncWithBasicAuth(application.getCurrentUserId(),
                            application.getCurrentUserPassword(), true, false);

                    if (!new_user) {
                        sendResponseAndUpdate(new ResponseEvent("Replicação Concluida", "", 1));
                    }


                }

                break;
            case "CREATE_GUEST_DB":
                sendResponseAndUpdate(new ResponseEvent("Criando DB Visitante...", "", 0));
                application.setGuestBoolean(true);
                // Clearing the user id makes UpdateAlertNotification return early, so no alerts
                // are raised in guest mode.
                application.setCurrentUserId(null);
                application.setCurrentUserPassword(null);
                application.database = application.setDatabaseForGuest();
                sendResponseAndUpdate( new ResponseEvent("DB Visitante Criado", "", 1));
                break;
            case "CREATE_USER_DB":
                application.setGuestBoolean(false);
                // event.param names the database; the CREATE_CLEAN_USER_DB case below passes true
                // to ask for a clean one.
                application.database = application.setDatabaseForName(event.param, false );
                break;
            case "CREATE_CLEAN_USER_DB":
                application.setGuestBoolean(false);
                application.database = application.setDatabaseForName(event.param, true);
                break;
            case "MIGRATE_GUEST_TO_USER":
                application.setGuestBoolean(false);
                application.migrateGuestDataToUser(event.param);
                break;
            case "START_ASH":
                sendResponseAndUpdate(new ResponseEvent("Criando ASH...", "", 0));
                application.ash.initialize(application);
                sendResponseAndUpdate(new ResponseEvent("ASH Pronto", "", 1));
                break;
            case "DONE":
                application.working = false;
                sendResponseAndUpdate(new ResponseEvent("DONE", "", 1));
                break;
            case "WHAT_IS_MY_LAST_RESPONSE":
                // Replays the last response so a subscriber that joined late receives the current
                // step.
                sendResponseAndUpdate(null);
                break;
        }
    }



    private Handler showSyncCompletedHandler = new Handler();
    /**
     * Shows the completion notification and hides the in-app progress when posted to
     * showSyncCompletedHandler.
     */
    private Runnable showSyncCompletedRunnable = new Runnable() {
        public void run() {

            showSyncingCompletedNotification();
            sendBroadcast(new Intent("com.evmero.agcampofree.hide_progress"));

        }
    };

    /**
     * Builds a live query over the amostragem/recentesservice view and listens for its changes; it
     * returns at once when there is no logged-in user, no open database or no map function on the
     * view.
     */
    public class UpdateAlertNotification extends AsyncTask<Long, Void, Void>{


        @Override
        protected Void doInBackground(Long... dateTime) {

            //Não tem usuário logado logo não dispara notificação...
            if (application.getCurrentUserId() == null) return null;


            Database database = application.getDatabase();
            if (database == null) return null;

            String viewName = String.format("%s/%s", "amostragem", "recentesservice");
            View recentViews = database.getView(viewName);
            if (recentViews.getMap() == null) return null;
            try {
                // Stops the previous live query first, so only one listener updates the alert.
                if (alertQuery != null) {
                    alertQuery.stop();
                }
                LiveQuery query = recentViews.createQuery().toLiveQuery();
                alertQuery = query;

                // In descending order the end key acts as the lower bound, so rows whose key sorts
                // below [lastViewed, null] are left out; null sorts before every other value in
                // the second position.
                query.setDescending(true);



                // A one-element array lets the anonymous listener overwrite the value, which a
                // captured local variable would not allow.
                final long[] lastViewed = {dateTime[0]};

                query.setEndKey(Arrays.asList(lastViewed[0], null));


                query.addChangeListener(new LiveQuery.ChangeListener() {
                    @Override
                    public void changed(LiveQuery.ChangeEvent event) {
                        try {

                            // Query errors are reported, but the rows are still processed.
                            if (event.getError() != null) {
                                FirebaseCrash.report(event.getError());
                            }

                            QueryEnumerator latest_view = event.getRows();
                            mIconId = R.drawable.graybug;
                            SharedPreferences viewTimeStorage = getSharedPreferences("recent_view_time",
                                    Context.MODE_APPEND);
                            // Re-read on each change, so a newer view time stored by the app
                            // applies without rebuilding the query.
                            lastViewed[0] = viewTimeStorage.getLong("date_time", 0);


                            if (latest_view.getCount() > 0) {

                                // The badge counts every row the query returned, including rows
                                // skipped below as already viewed.
                                ShortcutBadger.applyCount(getBaseContext(),  latest_view.getCount());

                                for (Iterator<QueryRow> it = latest_view; it.hasNext(); ) {

                                    QueryRow row = it.next();

                                    Document doc = row.getDocument();

                                    Map<String, Object> props = doc.getProperties();

                                    if (props != null) {
                                        String cultura = props.get("cultura").toString();
                                        String fase = props.get("fase").toString();

                                        List<Map<String, Object>> monitoramentos = (List<Map<String, Object>>) props.get("monitoramentos");

                                        // date_time may come back as Double, Integer or Long
                                        // depending on how the number was stored, and each is
                                        // reduced to long. A missing date_time throws here, and
                                        // the outer catch reports it and ends this change.
                                        Object dt = props.get("date_time");
                                        Long time;
                                        if (dt.getClass().equals(Double.class))
                                            time = ((Double) dt).longValue();
                                        else if (dt.getClass().equals(Integer.class))
                                            time = ((Integer) dt).longValue();
                                        else
                                            time = (Long) dt;

                                        // Documents at or before the view time are skipped, so an
                                        // equal time counts as already seen.
                                        if (time <= lastViewed[0]) {
                                            continue;
                                        } else {



                                            // Control is reached when the element at index
                                            // NUMERO_DE_CLASSES of the returned array is above 0.
                                            // The icon turns red before the lookups, so even when
                                            // a contorno or cliente document is missing, an
                                            // existing alert is not cancelled.
                                            if (application.ash.algumMonitoramentoAtingiuControle(monitoramentos, cultura, fase)[AmostragemPragasStatusHelper.NUMERO_DE_CLASSES] > 0) {
                                                //Ponto de controle atingido

                                                mIconId = R.drawable.redbug;


                                                try {
                                                    Database database = doc.getDatabase();

                                                    Object contornoId = props.get("contorno_id");


                                                    // contorno_id leads to the contorno document, whose
                                                    // cliente_id leads to the cliente; the cliente's
                                                    // nome and the contorno's descricao form the alert
                                                    // text.
                                                    Document contornoDoc = database.getExistingDocument(String.valueOf(contornoId));

                                                    if (contornoDoc == null) continue;

                                                    Map<String, Object> userProperties = contornoDoc.getUserProperties();

                                                    Object clienteId = userProperties.get("cliente_id");


                                                    Document clienteDoc = database.getExistingDocument(String.valueOf(clienteId));

                                                    if (clienteDoc == null) continue;

                                                    String nomeCliente = String.valueOf(clienteDoc.getProperty("nome"));
                                                    String nomeContorno = String.valueOf(userProperties.get("descricao"));

                                                    showRedAlert(lastViewed[0], nomeCliente, nomeContorno);
                                                    // Only the first qualifying document in descending
                                                    // order raises the alert for this change.
                                                    break;
                                                } catch (Exception e) {
                                                    Log.e(TAG, "show alert " + e.getMessage());
                                                    e.printStackTrace();
                                                }



                                            }


                                        }


                                    }

                                }

                            } else {
                                ShortcutBadger.removeCount(getBaseContext());
                            }
                        } catch (Exception e)
                        {
                            FirebaseCrash.report(e);
                        }

                        // When no newer document reached control, any earlier red alert is
                        // removed.
                        if (mIconId == R.drawable.graybug) {

                            cancelRedAlert();
                        }


                    }
                });


                // start() runs the query and keeps it live; results arrive through the listener
                // above, not as this task's result.
                query.start();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error creating liveQuery.", e);
            }

            return null;
        }
    }
}
