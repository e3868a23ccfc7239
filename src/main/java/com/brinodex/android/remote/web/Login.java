/*
 * Runs the login screen. If local login data exists, it goes straight to Main; otherwise it fills
 * the form from the stored name and password and shows a landing dialog until the first successful
 * login. Outside LAN mode, a login walks an SRP exchange through four steps, each run as its own
 * AsyncTaskManager task: runTask performs a step and advances curState, and onTaskDone starts the
 * next task until VERIFIED. On success the AES key, the name, and optionally the password and
 * cookies are stored; errors clear auth data and bring back the login button.
 */
package com.brinodex.android.remote.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.srp.SRPNegotiator;
import com.brinodex.android.remote.svg.SVG;

import java.math.BigInteger;

public class Login extends UTActivity {

    /**
     * Progress of the SRP exchange; each runTask call performs the step that follows the current
     * state, moving NONE → USER → PUB → VERIFY → VERIFIED.
     */
    private static enum SRP_STATE {
        NONE,
        USER,
        PUB,
        VERIFY,
        VERIFIED;
    };

    // UI componentes
    private ImageView userDot, pubDot, verifyDot, verifiedDot;
    private Button loginBtn;

    private View progress;    // Layout that hold the progress images & text
    private TextView progressText;
    /**
     * onTaskStart reads this to choose which dot and text to show; runTask advances it; resetState
     * and onTaskError put it back to NONE.
     */
    private SRP_STATE curState = SRP_STATE.NONE;

    /**
     * Set by onTaskCancelled; while true, runTask skips its step and leaves curState unchanged.
     */
    private boolean cancelled = false;

    private SRPNegotiator srpNegotiator = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        loginBtn = (Button) findViewById(R.id.login_btn);

        progress = findViewById(R.id.login_progress_bar);
        progressText = (TextView) findViewById(R.id.progress_txt);

        SVG.tintImage(this, R.drawable.btinc_app_logo,
                (ImageView) findViewById(R.id.logo_view), R.color.tintColor, R.color.white);

        SVG.tintImage(this, R.drawable.btinc_learnmore,
                (ImageView) findViewById(R.id.learnmore),
                R.color.tintColor, R.color.brand, .33f);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Util.checkIfLoggedIn(storeMgr)) {
            // we're already logged in
            doAutoLogin();
        } else {
            clearAuthData();
            EditText passwordEdit = ((EditText)findViewById(R.id.password_txt));
            // Cleared first so the field stays empty unless a saved password is found below.
            passwordEdit.setText("");

            String name = storeMgr.getString("name", "");
            if (name.length() > 0) {
                ((EditText)findViewById(R.id.name_txt)).setText(name);
            }

            String password = storeMgr.getString("password", "");
            if (password.length() > 0) {
                passwordEdit.setText(password);
            }

            findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLogin();
                }
            });

            findViewById(R.id.learn_more_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String helpURL = configMgr.getProperty("signup_url");
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL));
                    startActivity(myIntent);
                }
            });

            ((TextView)findViewById(R.id.help_txt)).setText("Learn More");

            // Within this class, no_landing is set true only after a verified login, so the dialog
            // appears on each start until then.
            if (!storeMgr.getBoolean("no_landing", false)) {
                showLanding();
            }
        }
    }

    private void showLanding() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.landing_dlg,
                (ViewGroup) findViewById(R.id.landing_layout));

        // Inflate and set the layout for the dialog
        builder.setView(layout).setTitle("First time here?").setCancelable(true);

        Button signUp = (Button) layout.findViewById(R.id.sign_up);
        Button haveAccount = (Button) layout.findViewById(R.id.have_an_account);

        final Login login = this;
        final AlertDialog dlg = builder.create();
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                Uri uri = Uri.parse(login.configMgr.getProperty("signup_url"));
                login.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        haveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        try {
            dlg.show();
        } catch (WindowManager.BadTokenException e) {
            // BadTokenException will be caught and the app would not display
            // the 'Force Close' message
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reset state
        if (curState != SRP_STATE.NONE && curState != SRP_STATE.VERIFIED) {
            resetState();
        }
    }

    private void resetState() {
        curState = SRP_STATE.NONE;
        progress.setVisibility(View.GONE);
        loginBtn.setVisibility(View.VISIBLE);
    }

    private void setupLoginButtonImages() {
        userDot = (ImageView)findViewById(R.id.progress_dot_user);
        pubDot = (ImageView)findViewById(R.id.progress_dot_pub);
        verifyDot = (ImageView)findViewById(R.id.progress_dot_verify);
        verifiedDot = (ImageView)findViewById(R.id.progress_dot_verified);

        // All four dots start off; onTaskStart turns one on per step.
        userDot.setImageResource(android.R.drawable.radiobutton_off_background);
        pubDot.setImageResource(android.R.drawable.radiobutton_off_background);
        verifyDot.setImageResource(android.R.drawable.radiobutton_off_background);
        verifiedDot.setImageResource(android.R.drawable.radiobutton_off_background);
    }

    private void doAutoLogin() {
        // If we're already logged in (locally) try to use those credentials
        HttpUtils.loadCookies();
        // Try to access the system
        startActivity(new Intent(this, Main.class));
        // Removes Login from the back stack so Back from Main doesn't return here.
        finish();
    }

    private void doLogin() {


        String name = ((EditText)findViewById(R.id.name_txt)).getText().toString();
        String password = ((EditText)findViewById(R.id.password_txt)).getText().toString();

        // In LAN mode no SRP negotiation is needed
        if (Util.isLANMode()) {
            startActivity(new Intent(this, Main.class));
            // Finishing here as well keeps Login out of the back stack in LAN mode.
            finish();
        } else {
            // Go through and do initial state
            AsyncTaskManager.Task loginTask = new AsyncTaskManager.Task(new LoginTaskable());

            try {
                // If this throws, the button is still visible, and onTaskError clears auth data,
                // resets the state and shows the error message.
                srpNegotiator = new SRPNegotiator(name, password);

                loginBtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                setupLoginButtonImages();

                // A new attempt runs its steps even if an earlier one was cancelled.
                cancelled = false;
                loginTask.execute();
            } catch (UTException e) {
                loginTask.getTaskable().onTaskError(e);
            }
        }
    }

    private class LoginTaskable implements AsyncTaskManager.Taskable {

        public String getName() {
            return Login.class.getName();
        }

        public void onTaskStart() throws UTException {
            // Lights the dot for the step about to run: NONE lights the user dot, USER the pub
            // dot, and so on; VERIFIED matches no case and changes nothing.
            int dotID = android.R.drawable.radiobutton_on_background;
            switch (curState) {
                case NONE:
                    userDot.setImageResource(dotID);
                    progressText.setText("Validating username.");
                    break;
                case USER:
                    pubDot.setImageResource(dotID);
                    progressText.setText("Generating session key.");
                    break;
                case PUB:
                    verifyDot.setImageResource(dotID);
                    progressText.setText("Verifying key.");
                    break;
                case VERIFY:
                    verifiedDot.setImageResource(dotID);
                    progressText.setText("Logging in.");
                    break;
            }
        }

        public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {

            // A cancelled task performs no step, so curState still names the step that was
            // skipped.
            if (!cancelled) {
                switch (curState) {
                    case NONE:
                        srpNegotiator.doUser();
                        curState = SRP_STATE.USER;
                        break;
                    case USER:
                        srpNegotiator.doPub();
                        curState = SRP_STATE.PUB;
                        break;
                    case PUB:
                        srpNegotiator.doVerify();
                        curState = SRP_STATE.VERIFY;
                        break;
                    case VERIFY:
                        srpNegotiator.doVerified();
                        curState = SRP_STATE.VERIFIED;
                        break;
                }
            }

            // The result is unused; progress travels in curState alone.
            return null;
        }

        public void onTaskDone(Util.Result result) throws UTException {
            // The chain continues only while the window has focus; a focus change mid-exchange
            // also resets curState through onWindowFocusChanged.
            if (hasWindowFocus()) {
                BigInteger aeskey = srpNegotiator.getAESKey();
                // Success needs both the final state and a key from the negotiator; otherwise the
                // else branch starts another task.
                if (curState == SRP_STATE.VERIFIED && aeskey != null) {
                    // Stops the landing dialog from appearing on later starts.
                    storeMgr.putBoolean("no_landing", true);
                    // The key is stored as its decimal string from BigInteger.toString.
                    storeMgr.putString("AESKEY", aeskey.toString());
                    storeMgr.putString("name", srpNegotiator.getUserName());

                    // The password is saved only when save_password is true (default false), while
                    // cookies are saved unless stay_signed_in is false (default true).
                    if (storeMgr.getBoolean("save_password", false)) {
                        storeMgr.putString("password", srpNegotiator.getPassword());
                    }
                    // Save the cookies to be loaded later.
                    if (storeMgr.getBoolean("stay_signed_in", true)) {
                        HttpUtils.storeCookies();
                    }
                    // A positive doReturn means the caller expects a result: with doReturn = 1,
                    // RESULT_OK is set and the caller resumes; with 0 or no extra, Main is opened
                    // instead.
                    int doReturn = getIntent().getIntExtra("doReturn", 0);
                    if (doReturn > 0) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        startActivity(new Intent(Login.this, Main.class));
                    }
                    finish(); // we don't want to go back to the login screen
                } else {
                    (new AsyncTaskManager.Task(this)).execute();
                }
            }
        }

        public void onTaskCancelled() {
            // The flag stays set until the next doLogin clears it.
            cancelled = true;
        }

        public void onTaskError(UTException err) {
            // The next doLogin then starts from NONE with a newly built negotiator, beginning
            // again at doUser.
            clearAuthData();
            resetState();
            Util.showErrorDialog(Login.this, err.getMessage(), Util.DLG_MODE.AD_ERR);
        }
    }
}
