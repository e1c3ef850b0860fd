/*
 * Shows a splash screen labelled with the app's version, hides the action bar, and after 200 ms
 * starts MainActivity and finishes itself.
 */
package tw.com.telraro.netbox;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class LoadingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fallbacks if the package lookup fails: the label then reads "Vx.xx Build:" with an empty
        // build number.
        String versionCode="";
        String versionName="x.xx";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        PackageManager packageManager =getPackageManager();

        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = Integer.toString(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With versionName 1.2 and versionCode 5 the label below reads "V1.2 Build:5".
        nki_Hide_Action_Bar();
        ((TextView)findViewById(R.id.textView_Version)).setText("V"+versionName+" Build:"+ versionCode);
        // A Handler made here posts to this thread's looper, the main thread in onCreate, so the
        // Runnable runs there after 200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start the main activity
                Intent intent = new Intent(LoadingActivity.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // finish drops the splash from the back stack, so Back from MainActivity does not
                // return here.
                finish();

            }
        }, 200);
    }

    public void nki_Hide_Action_Bar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

}
