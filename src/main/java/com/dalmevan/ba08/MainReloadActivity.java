/*
 * Brings up the cash acceptor and shows the outcome on screen. A background task starts the device
 * communication manager from a root shell and waits for that shell to exit. It then sets
 * communication parameters, shows the returned string and initialises the device. If launching the
 * shell throws IOException, the exception text is shown instead.
 */
package com.dalmevan.ba08;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

public class MainReloadActivity extends Activity {

    static {
        System.loadLibrary("DevDriverLog");
        System.loadLibrary("GrgDevBase");
        System.loadLibrary("BillDepositLogDev");
        System.loadLibrary("ba08_api");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_reload);
        // Declared final so the anonymous task can update it from onProgressUpdate.
        final TextView tx = findViewById(R.id.textView);
        tx.setText("");
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Start the device communication manager as root
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
                    String commd = "su && cd /data/dunite && export LD_LIBRARY_PATH=/data/dunite && " + "./GrgCommManager&";
                    outputStream.writeBytes(commd);
                    outputStream.flush();
                    outputStream.writeBytes("exit\n");
                    outputStream.flush();
                    try {
                        process.waitFor();
                        process.destroy();
                        // Runs only after the shell has exited. publishProgress hands the string
                        // to onProgressUpdate on the UI thread, because doInBackground must not
                        // touch the view.
                        String ret = CIMSetCommPara();
                        publishProgress(ret);
                        // Initialisation follows the parameter call, in the same order as
                        // MainActivity's Setup; its result is not displayed.
                        CIMInit(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // Only an IOException reaches the screen; an interruption during waitFor is
                    // printed and skips both native calls.
                    publishProgress(e.toString());
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... text) {
                tx.setText(text[0]);
            }
        }.execute();
    }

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
