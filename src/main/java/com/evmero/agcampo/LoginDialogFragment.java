/*
 * Dialog that takes a CPF (masked as ###.###.###-##), a password and a list of sync permission
 * choices, and checks the credentials off the UI thread. setApplication and setActivity must be
 * called before it is shown, since onCreateView and CheckAuth use both. The confirm button shows
 * progress and runs CheckAuth with the two fields; its background step asks the application for a
 * new cookie and succeeds only on "OK". On success, onPostExecute stores the credentials and
 * choices, schedules periodic sync work and restarts the app after a delay. On failure it shows
 * the message and keeps the dialog open.
 */
package com.evmero.agcampo;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import br.com.midatix.mascaras.Mask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Static, so it is shared by every instance; it is set only through updateListener.
     */
    static LoginDoneListener mListener;

    public interface LoginDoneListener {
        public void onFinishedLogin(LoginDialogFragment fragment);
    }

    /**
     * Built in displayListView; CheckAuth reads its items on success, so onCreateView must have
     * run first.
     */
    private SyncPermissionAdapter dataAdapter;

    /**
     * Held so onResume can remove the current mask before adding a new one.
     */
    private TextWatcher cpfMask;

    private TextView invalidText;

    private EditText editCPF, editPassword;

    private Application application;

    private LoginActivity activity;

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setActivity(LoginActivity activity) { this.activity = activity; }

    // The given fragment must implement LoginDoneListener
    public static void updateListener (Fragment f) {
        try {
            mListener = (LoginDoneListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString()
                    + " must implement DialogDoneListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, keeping application and activity set;
        // onDestroyView pairs with this.
        setRetainInstance(true);
    }

    class CheckAuth extends AsyncTask<String, Void, Boolean> {

        String message = null;

        @Override
        protected Boolean doInBackground(String... params) {

            // params must hold at least two entries, username first and password second, as the
            // confirm listener builds them.
            String username = params[0];
            String password = params[1];

            message = application.getNewCookie(username, password, false, true);


            // Only "Forbidden" is turned into a user message; any other text besides "OK" is shown
            // as getNewCookie returned it.
            if("Forbidden".equals(message)){
                message = "Falha na autenticação. Confira usuário e senha.";
            }

           // Only exactly "OK" counts as success; a null message gives false.
           return("OK".equals(message));

        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {


                NotificationManager mNotifyMgr =  (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                // Clears any notification shown under this id once the login succeeds.
                mNotifyMgr.cancel(172);


                String username = editCPF.getText().toString();

                if (application.viewLoader != null) {
                    application.viewLoader.cancel(true);
                }


                application.setCurrentUserId(username);
                application.setCurrentUserPassword(editPassword.getText().toString());

                // One entry per list row, code to checked state, e.g. book=true,
                // recomendacao=true, tasklog-planta=false with the defaults.
                final Map<String, Boolean> map = new HashMap<>();
                for (int i = 0; i < dataAdapter.getCount(); i++) {
                    SyncPermission syncPermission = (SyncPermission) dataAdapter.getItem(i);
                    map.put(syncPermission.getCode(), syncPermission.isSelected());
                }

                // The key is the user id followed by "sync_permissions", so each user keeps
                // separate choices; displayListView reads the same key.
                dbUtils.saveMap(getActivity(), application.getCurrentUserId() + "sync_permissions", map);


                application.setGuestBoolean(false);
                // A failure writing first_run is ignored so the login still proceeds.
                try {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("first_run", false);
                    editor.commit();
                }
                catch (Exception e){

                }

                Constraints constraints =  new Constraints
                        .Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                // Runs CBLiteSyncWorker every 12 minutes, only while a network connection is up;
                // the tag lets the work be queried or cancelled as a group.
                PeriodicWorkRequest.Builder periodicWorkBuilder = new PeriodicWorkRequest.Builder(CBLiteSyncWorker.class, 12, TimeUnit.MINUTES);

                // Set constraints
                periodicWorkBuilder.addTag("CBLiteSyncTag");
                periodicWorkBuilder.setConstraints(constraints);

                PeriodicWorkRequest periodicWork = periodicWorkBuilder.build();

                // Under one unique name with REPLACE, each successful login cancels the earlier
                // schedule, so at most one such periodic job exists.
                WorkManager.getInstance().enqueueUniquePeriodicWork("CBLiteSyncWorkName",
                        ExistingPeriodicWorkPolicy.REPLACE, periodicWork);

                // No dialog is shown on an activity that is already finishing.
                if(!activity.isFinishing()) {
                    activity.showProgressDialog("Aguarde", "Mudando de usuário, o aplicativo vai reiniciar");
                }

                // Same 3000 ms delay and trigger as the guest path in LoginActivity; the restart
                // runs even if fire throws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            application.stateMachine.fire(ApplicationTrigger.GOOD_CREDENTIALS);
                        }
                        catch (Exception e) {

                        }

                        BaseActivity.restart(activity, 50);
                    }
                }, 1500*2);

            } else {

                invalidText.setVisibility(View.VISIBLE);
                invalidText.setText(message);

                // The dialog stays open, so the user can correct the fields and confirm again.
                activity.hideProgressDialog(true);

            }


        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing first keeps exactly one mask on the field, since onCreateView already added
        // one; any exception is ignored.
        try {
            editCPF.removeTextChangedListener(cpfMask);
        }
        catch(Exception e){}

        cpfMask = Mask.insert("###.###.###-##", editCPF);
        editCPF.addTextChangedListener(cpfMask);

        // Setting the same text again passes it through the new mask, formatting a pre-filled CPF.
        editCPF.setText(editCPF.getText().toString());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order must match CheckAuth: index 0 is the CPF, index 1 the password.
                String dados[] = new String[2];

                dados[0] = editCPF.getText().toString();
                dados[1] = editPassword.getText().toString();

                // Hidden again in onPostExecute on failure; on success the app restarts instead.
                activity.showProgressDialog("Aguarde", "Conferindo credenciais");

                    new CheckAuth().execute(dados);


                }

        };


        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }

        };



        View view = inflater.inflate(R.layout.login_dialog_fragment, container, false);

        Button confirmButton = (Button) view.findViewById(R.id.buttonEntrar);
        confirmButton.setOnClickListener(confirmListener);

        Button backButton = (Button) view.findViewById(R.id.buttonBack);
        backButton.setOnClickListener(backListener);


       invalidText = (TextView) view.findViewById(R.id.textView15);


        editCPF = (EditText) view.findViewById(R.id.editCPF);
        editPassword = (EditText) view.findViewById(R.id.editPassword);

        cpfMask = Mask.insert("###.###.###-##", editCPF);
        editCPF.addTextChangedListener(cpfMask);

        String cpf  = application.getCurrentUserId();

        // Pre-fills both fields from the application when a user id is already stored.
        if(cpf != null ) {

            editCPF.setText(cpf);
            editPassword.setText(application.getCurrentUserPassword());
        }


        String message = getActivity().getIntent().getStringExtra("message");
        // A non-empty "message" extra on the host activity's intent is shown in the error text as
        // soon as the dialog opens.
        if(message != null && !"".equals(message)) {

            invalidText.setVisibility(View.VISIBLE);
            invalidText.setText(message);
        }

        getDialog().setTitle("Login...");

        displayListView(view);

        return view;
    }


    private void displayListView(View view) {

        // Reads the choices saved under the same per-user key that CheckAuth writes.
        Map<String,Boolean> loadedMap = dbUtils.loadMap(getActivity(),application.getCurrentUserId() + "sync_permissions");

        //array of object
        ArrayList<SyncPermission> syncPermissionList = new ArrayList<SyncPermission>();

        // Defaults: the first two are selected and the three AFS maps are not; saved values
        // override them below.
        SyncPermission sp1 = new SyncPermission("book", "Books de fertilidade", true);
        SyncPermission sp2 = new SyncPermission("recomendacao", "Recomendações de Adubação", true);
        SyncPermission sp3 = new SyncPermission("tasklog-planta", "Mapas de Plantio (AFS)", false);
        SyncPermission sp4 = new SyncPermission("tasklog-colheita", "Mapas de Produtividade (AFS)", false);
        SyncPermission sp5 = new SyncPermission("tasklog-pulverizacao", "Mapas de Pulverização (AFS)", false);

        syncPermissionList.add(sp1);
        syncPermissionList.add(sp2);

        syncPermissionList.add(sp3);
        syncPermissionList.add(sp4);
        syncPermissionList.add(sp5);

        for (SyncPermission syncPermission : syncPermissionList) {
            // Codes with no saved entry keep their default.
            Boolean val = loadedMap.get(syncPermission.getCode());
            if(val != null){
                syncPermission.setSelected(val);
            }
        }

        dataAdapter = new SyncPermissionAdapter(getActivity(), R.layout.sync_permission_info, syncPermissionList);
        ListView listView = (ListView) view.findViewById(R.id.listView1);

        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                SyncPermission syncPermission = (SyncPermission) parent.getItemAtPosition(position);
            }
        });

    }




    // Keeps the retained dialog from being dismissed when its view is destroyed
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
