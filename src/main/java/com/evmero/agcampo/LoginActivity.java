/*
 * Login screen with two ways in. The guest button sets the guest flag and stores first_run as
 * false. After a 3000 ms delay it fires GOOD_CREDENTIALS on the application's state machine and
 * restarts through restart(activity, 50). The other button, and an incoming intent whose "code"
 * extra is 401, open LoginDialogFragment, which is handed the application and this activity.
 * onFinishLogin marks new_user in the "replication" preferences and finishes, and the back key
 * chooses between finish and finishAffinity by login state.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.couchbase.lite.util.Log;

import java.net.HttpURLConnection;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private Button mBasicAuthButton;
    private Button mGuestLoginButton;


    private Activity activity;

    private int try_count=0;

    Application application;

    public interface FinishedLogin {
        public void onFinishLogin();
    }

    /**
     * Both buttons are disabled first so no second login can start while the activity closes.
     */
    public void onFinishLogin() {

        mGuestLoginButton.setEnabled(false);
        mBasicAuthButton.setEnabled(false);

        SharedPreferences sp = getSharedPreferences("replication",Context.MODE_APPEND);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("new_user", true);
        // apply writes in the background, so the finish below does not wait for the disk write.
        e.apply();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        //Requerendo as permissoes de GPS em tempo de execucao para os sistemas atuais
        if (shouldAskPermissions()) {
            askPermissions();
        }

        application = (Application)getApplication();
        // Kept in a field so the delayed restart runnable can refer to this activity.
        activity = this;

        mBasicAuthButton = (Button) findViewById(R.id.basicAuthLoginButton);
        mGuestLoginButton = (Button) findViewById(R.id.guestLoginButton);




        mGuestLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                application.setGuestBoolean(true);
                v.setEnabled(false);

                showProgressDialog("Aguarde", "Mudando de usuário, o aplicativo vai reiniciar");

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("first_run", false);
                // commit is synchronous, so the flag is stored before the delayed restart runs.
                editor.commit();

                // The Handler is bound to the main looper, since onClick runs there; 1500*2 gives
                // a 3000 ms wait while the progress dialog shows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            // Any exception from the state machine is dropped, so the restart
                            // below runs either way.
                            application.stateMachine.fire(ApplicationTrigger.GOOD_CREDENTIALS);
                        }
                        catch (Exception e) {

                        }

                       restart(activity, 50);
                    }
                }, 1500*2);


            }
        });

        mBasicAuthButton.setVisibility(View.VISIBLE);
        mBasicAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptUserForBasicAuthAndStartSync();
            }
        });


        // A missing extra reads as 0, so the dialog opens at once only when the caller passes 401
        // (HTTP_UNAUTHORIZED).
        if (HttpURLConnection.HTTP_UNAUTHORIZED == getIntent().getIntExtra("code", 0)) {
            promptUserForBasicAuthAndStartSync();
        }


    }

    private void promptUserForBasicAuthAndStartSync() {

        // The setters must run before show: the fragment's onCreateView reads the application and
        // its login task calls back into this activity.
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light);
        fragment.setApplication((Application) getApplication());
        fragment.setActivity(this);
        fragment.show(getFragmentManager(), "login-alert-dialog");
    Log.d(TAG, "mostrou login dialog");
    }




    @Override
    public void onResume() {
        super.onResume();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {

                // When logged in or a guest, only this activity finishes; otherwise finishAffinity
                // also closes the activities below it in this task. The event is passed on to
                // super in both cases.
                if (application.getCurrentUserId() != null || application.getGuestBoolean() ) {
                    finish();
                }
                else {
                    finishAffinity();
                }


        };
        return super.onKeyDown(keyCode, event);
    }


}
