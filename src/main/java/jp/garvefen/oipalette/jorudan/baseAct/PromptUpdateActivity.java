/*
 * Shows a prompt that points the user to a companion app, with one action button whose effect
 * depends on whether that app is installed. Each onResume queries the package manager, then picks
 * the message and button label and records the choice in installState. The button's listener reads
 * installState and either opens the store listing or starts the app, each posted to the main
 * looper after a 100 ms delay. The close button ends the activity with RESULT_CANCELED.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.base.BaseActivity;

/**
 * The User interface for the application update prompt.
 */
public class PromptUpdateActivity extends BaseActivity
{
    private static final String logTag = PromptUpdateActivity.class.getSimpleName();

    /** Key of the intent data. */
    public static final String EXTRA_USER_DATA_KEY = logTag + ".IntentDataUserData";

    /**
     * 0 until the first onResume, 1 when the prompt offers an install, 2 when it offers a launch.
     * The click listener treats any value other than 1 as a launch.
     */
    private int installState = 0;

    /**
     * Open the PlayStore for the install Oishare.
     */
    private void openMarketForInstall() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    // The market: scheme needs a store app to handle it. If none is present,
                    // startActivity throws and the catch opens the web listing instead.
                    intent.setData(Uri.parse("market://details?" + "id=com.omdigitalsolutions.oishare"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        intent.setData(Uri.parse("https://play.google.com/" + "store/apps/details?id=com.omdigitalsolutions.oishare"));
                        startActivity(intent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }, 100);
    }

    /**
     * Check the Oishare if installed or not.
     *
     * @return True is Oishare installed.
     */
    private boolean isOishareInstalled() {
        PackageManager pm = getPackageManager();
        if (pm == null) {
            AppLog.logIfDebug(logTag, logTag + ".needImportSettingData=" + false);
            return false;
        }

        boolean isInstalled = false;
        try {
            // For an absent package, getPackageInfo throws NameNotFoundException, which the catch
            // turns into a false result.
            PackageInfo pkgInfo = pm.getPackageInfo("com.omdigitalsolutions.oishare", 0);
            if (pkgInfo != null) {
                AppLog.logIfDebug(logTag, logTag + ".needImportSettingData versionName=" + pkgInfo.versionName);
                isInstalled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.logIfDebug(logTag, logTag + ".needImportSettingData=" + isInstalled);
        return isInstalled;
    }

    /**
     * Launch the Oishare by intent.
     */
    private void launchOishare() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage("com.omdigitalsolutions.oishare");
                // The intent is null when the package is absent or has no launcher activity, and
                // in that case the tap does nothing.
                if (intent != null) {
                    // Passes this app's package name to the launched app under the
                    // IntentDataStartFromModule extra.
                    intent.putExtra("IntentDataStartFromModule", getPackageName());
                    // NEW_TASK together with CLEAR_TASK starts the app in a fresh task, clearing
                    // any activities already in its task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }, 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_update);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // setup the prompt message
        View closeButton = findViewById(R.id.imageCloaseButton);
        TextView promptTv = (TextView) findViewById(R.id.textPromptMessage);
        TextView okButton = (TextView) findViewById(R.id.text_ok_button);
        String promptString = getResources().getString(R.string.IDS_INFO_APP_CLOSE_NEW_APP_INSTALL);

        // The install choice is the default, and it is overwritten below when the package is
        // found. Because of this, a change in install status is picked up on every resume.
        okButton.setText(R.string.IDS_INSTALL_OMIS_NOW);
        installState = 1;

        if (isOishareInstalled()) {
            promptString = getResources().getString(R.string.IDS_INFO_APP_CLOSE_NEW_APP_OPEN);
            okButton.setText(R.string.IDS_LAUNCH_OMIS);
            installState = 2;
        }

        // replace \n with <br> to set multi-line text.
        String fixedString = promptString.replace("\n", "<br>");
        // Compact mode puts the <br> tags from the replaced newlines on separate lines without
        // extra paragraph spacing.
        promptTv.setText(HtmlCompat.fromHtml(fixedString, HtmlCompat.FROM_HTML_MODE_COMPACT));

        // set the LinkMovementMethod to prompt message TextView
        // so the URL in message can be clicked to link to the URL.
        promptTv.setMovementMethod(LinkMovementMethod.getInstance());

        // the OK button listener
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // State 1 sends the user to the store. State 2, or the unset 0, launches the app.
                if (1 == installState) {
                    openMarketForInstall();
                } else {
                    launchOishare();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish the hosting activity.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
