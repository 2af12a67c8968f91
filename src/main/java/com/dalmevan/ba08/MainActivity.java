/*
 * Runs a single-note cash deposit that tops up a user's eWallet. onCreate reads the user and
 * amount fields from the DATA JSON extra. A chain of AsyncTasks then starts the device
 * communication manager as root, initialises the acceptor through native calls, arms it for a
 * deposit and polls for the inserted note. A MYR note whose denomination equals the reload value
 * goes to confirmation: Proceed calls CIMCashInTo and then a top-up HTTP endpoint, while Cancel
 * calls CIMCashOutFrom and re-arms. Each task starts the next one from onPostExecute on the UI
 * thread, and all of them share the activity fields set in onCreate.
 */
package com.dalmevan.ba08;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    static {
        // The libraries load when the class is initialised, so they are in place before any native
        // method below can be called.
        System.loadLibrary("DevDriverLog");
        System.loadLibrary("GrgDevBase");
        System.loadLibrary("BillDepositLogDev");
        System.loadLibrary("ba08_api");
    }

    /**
     * Set from the DATA JSON in onCreate and read later by the tasks. reloads keeps the raw JSON
     * so it can be sent back as the entity extra after a reload. getString throws on the first
     * missing key, so the fields after that key stay null.
     */
    String reloads,channel_id, keycode, user_id, firstname, lastname, current_balance, email, mobile, reload;
    TextView reload_amount,title;
    Button cancel;
    ProgressBar pB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_reload);
        reload_amount = findViewById(R.id.reloadAmount);
        title = findViewById(R.id.tvInsert);
        cancel = findViewById(R.id.btnCancel);
        pB = findViewById(R.id.progressBar);
        pB.setVisibility(View.GONE);
        try {
            reloads = getIntent().getStringExtra("DATA");
            if(reloads != null){
                JSONObject jsonReload = new JSONObject(reloads);
                    channel_id = jsonReload.getString("channel_id");
                    keycode = jsonReload.getString("keycode");
                    user_id = jsonReload.getString("user_id");
                    firstname = jsonReload.getString("firstname");
                    lastname = jsonReload.getString("lastname");
                    current_balance = jsonReload.getString("current_balance");
                    email = jsonReload.getString("email");
                    mobile = jsonReload.getString("mobile");
                    reload = jsonReload.getString("reload_value");
                Log.e("reload",reload);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If DATA is absent or lacks one of these keys, this branch is skipped: only the denial
        // dialog is shown and no device task runs.
        if(keycode != null && user_id != null && reload != null) {
            reload_amount.setText("Please insert single bank note RM" + reload);
            // Starts the chain Grg, then Setup, then Prepare, then GetCashInfo, each one launched
            // from the previous task's onPostExecute.
            new Grg().execute();
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The device is released here because System.exit below ends the whole
                    // process, native state included, right after the launcher is started.
                    CIMCancelPrepare();
                    CIMCloseComm();
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.i3display.fmt");
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(LaunchIntent);
                    finish();
                    System.exit(-1);
                }
            });
        }else{
            // Denial path: no native device call is made before the launcher is reopened and the
            // process exits.
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Permission Denied");
            b.setMessage("You Don’t Have Permission to Access this plugin Acme Reload");
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.i3display.fmt");
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(LaunchIntent);
                    finish();
                    System.exit(-1);
                }
            });
            // Because the dialog cannot be cancelled, OK is the only way to dismiss it.
            b.setCancelable(false);
            AlertDialog dialog = b.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            // Centres the dialog on both axes; the gravity is set on the window attributes before
            // show.
            wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            dialog.show();

        }
    }


    /**
     * Sets communication parameters and only then initialises the device with argument 1. The
     * native return strings are not examined, so the task reports true and moves on to Prepare.
     */
    private class Setup extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            CIMSetCommPara();
            CIMInit(1);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);

            if (data) {
                new Prepare().execute();
            } else {
                new Setup().execute();
            }

        }
    }

    /**
     * Starts the communication manager from a root shell. The result is true once the su process
     * has exited and false if starting or waiting on it throws.
     */
    private class Grg extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                // Start the device communication manager as root
                Process process = Runtime.getRuntime().exec("su");
                DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
                // The trailing & puts the manager in the background so the shell can go on to
                // exit; LD_LIBRARY_PATH points it at the same directory.
                String commd = "su && cd /data/dunite && export LD_LIBRARY_PATH=/data/dunite && " + "./GrgCommManager&";
                outputStream.writeBytes(commd);
                outputStream.flush();

                // Lets the su shell end so that waitFor below can return.
                outputStream.writeBytes("exit\n");
                outputStream.flush();
                try {
                    process.waitFor();
                    process.destroy();
                    return true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            // On failure the whole launch is retried every 2 s, with no limit, until it succeeds.
            if (data) {
                new Setup().execute();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Grg().execute();
                    }
                }, 2000);
            }

        }
    }

    private class Prepare extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Arms the acceptor for a deposit; the return string is ignored and polling starts
            // through GetCashInfo.
            CIMPrepareDeposit();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if (data) {
                new GetCashInfo().execute();
            } else {
                new Setup().execute();
            }
        }
    }

    /**
     * action 1 means the cash-info JSON parsed fully and 0 means the poll should be repeated.
     * status and statusPhyCode are the logic and physical codes of the first status entry. cash_in
     * holds the note's denomination as an int.
     */
    private class CashInfoResult{
        public int status;
        public int statusPhyCode;
        public int action;
        public int cash_in;
        public String total;
        public String current_total;
        public String currency;
    }
    private class GetCashInfo extends AsyncTask<Void, Void, CashInfoResult> {

        /**
         * The result is a field of the task instance, so each new GetCashInfo starts with a fresh
         * one.
         */
        CashInfoResult result = new CashInfoResult();
        @Override
        protected CashInfoResult doInBackground(Void... voids) {
            JSONObject json;
            try {
                // The native call returns JSON: a return object whose codes are strings under keys
                // such as l_asStatus[0].iLogicCode, and a CIMCashInfo object holding lDenomination
                // and acCurrency.
                String l_stRet = CIMGetCashInfo();
                try {
                    json = new JSONObject(l_stRet);
                    Log.e("JSON CASH", "" + json);
                    // Throws JSONException when the return key is missing, and the catch then
                    // marks the poll as action 0.
                    json.getString("return");
                    result.action = 1;
                    result.status = Integer.parseInt(json.getJSONObject("return").getString("l_asStatus[0].iLogicCode"));
                    result.statusPhyCode = Integer.parseInt(json.getJSONObject("return").getString("l_asStatus[0].iPhyCode"));
                    // A non-numeric denomination throws NumberFormatException, which the outer
                    // catch also maps to action 0, even though action was already set to 1 above.
                    result.cash_in = Integer.parseInt(json.getJSONObject("CIMCashInfo").getString("lDenomination"));
                    result.total = reload;
                    result.current_total = current_balance;
                    result.currency = json.getJSONObject("CIMCashInfo").getString("acCurrency");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.action = 0;
                }
            } catch (Exception e) {
                result.action = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(CashInfoResult status) {
            super.onPostExecute(status);
            if(result.action==1){
                // The match is textual: cash_in 50 matches a reload of "50" but not "50.00". The
                // currency must also be exactly MYR.
                if (String.valueOf(result.cash_in).equals(reload) && result.currency.equals("MYR")) {
                    AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                    // A note of 50 shows as "50.00" and 1500 as "1,500.00".
                    DecimalFormat formatter = new DecimalFormat("###,###,###,###.00");
                    b.setMessage("Received RM " + formatter.format(result.cash_in));
                    b.setNeutralButton("Cancel Transaction", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends option '1', the same call the rejection dialog uses, then
                            // re-arms through Prepare after 2 s without re-initialising the
                            // device.
                            CIMCashOutFrom((byte) '1');
                            final Handler handler = new Handler();
                            result.action = 0;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Prepare().execute();
                                }
                            }, 2000);
                        }
                    });
                    b.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Option '2' is sent before the top-up request; its return string is
                            // not examined.
                            CIMCashInTo((byte) '2');
                            new CallReload().execute();
                        }
                    });
                    b.show();
                } else {
                    // On a mismatch, a physical code above 14410 re-arms silently after 2 s. Any
                    // lower code, for example a 20 note when the reload is 50, shows the rejection
                    // dialog.
                    if(result.statusPhyCode > 14410) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Prepare().execute();
                            }
                        }, 2000);
                    }else {
                        BankNoteNotRecognized("Please use other bank note or flip sides.");
                    }
                }
            }else
            {
                // Parsing failed, so the task polls again in 2 s without re-arming.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetCashInfo().execute();
                    }
                }, 2000);
            }
        }
    }

    private class CallReload extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The prompt and the cancel button are hidden while the request runs, so cancel cannot
            // be pressed after the note has been taken in.
            pB.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
            reload_amount.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            Uri.Builder builder = new Uri.Builder();
            // The receiver is the user's email and the amount is the reload string unchanged;
            // Uri.Builder percent-encodes the query values.
            builder.scheme("https")
                    .authority("pay.wallet.example")
                    .appendPath("api")
                    .appendPath("api_topup.php")
                    .appendQueryParameter("from", "sender@wallet.example")
                    .appendQueryParameter("to",email) // receiver
                    .appendQueryParameter("amount",reload) //RM
                     .appendQueryParameter("remark","Reload eWallet from Acme");
            String myUrl = builder.build().toString();
            try {
                URL url = new URL(myUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream throws for HTTP statuses of 400 and above, which gives false. Any
                // other response counts as success, and its body is only logged.
                InputStream ins = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(ins);
                Log.d("Url API", "" + url);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = br.readLine()) != null){
                    sb.append(line + "\n");
                }
                br.close();
                String json = sb.toString();
                Log.d("Return JSON", "" + json);
                return true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean reloaded) {
            super.onPostExecute(reloaded);
            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
            // Success and failure use the same dialog, differing only in title and message, and
            // both lead to the same exit.
            b.setTitle(reloaded ? "Success" : "Reload Failed");
            b.setMessage((reloaded ? "Successfully reload" : "Failed to reload") + " your eWallet RM"+reload);
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CIMCancelPrepare();
                    CIMCloseComm();
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.i3display.fmt");
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The launcher is asked to show the wallet user info and gets the original
                    // DATA JSON back as entity.
                    LaunchIntent.putExtra("on_show_load_plugin", "WALLET_USER_INFO");
                    LaunchIntent.putExtra("on_show_filter_slot", "APP");
                    LaunchIntent.putExtra("entity", reloads);
                    startActivity(LaunchIntent);
                    finish();
                    System.exit(-1);
                }
            });
            b.setCancelable(false);
            b.create().show();
        }
    }


    /**
     * Unlike the confirmation's cancel path, this one restarts from Setup after 2 s, so the device
     * is re-initialised before it is armed again.
     */
    private void BankNoteNotRecognized(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
        b.setTitle("Bank Note Rejected");
        b.setMessage(msg);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CIMCashOutFrom((byte) '1');
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Setup().execute();
                    }
                }, 2000);
            }
        });
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * Implemented in the libraries loaded above. CIMGetCashInfo returns the JSON parsed in
     * GetCashInfo.
     */
    public native String CIMGetCapabilities();

    public native int Kill_GrgCommManager();

    public native String StartGrgCommManager();

    public native String CIMSetCommPara();

    public native String CIMInit(int a);

    public native String CIMCloseComm();

    public native String CIMCancelPrepare();

    public native String CIMGetCashInfo();

    public native String CIMCashInTo(byte option);

    public native String CIMCashOutFrom(byte option);

    public native String CIMSetRecogniseAbility(int option);

    public native String CIMGetRecogniseAbility();

    public native String CIMGetAllRecogniseAbility();

    public native String CIMGetRecogniseNum();

    public native String CIMGetAllRecogniseNum();

    public native String CIMPrepareDeposit();

    public native String CIMGetStatus();

    public native String getpwd();
}
