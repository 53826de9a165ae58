/*
 * Runs the home screen: on creation it refreshes the bundled chip database when the app version
 * changed, wires three buttons that open the other activities, and starts an update check. The
 * update hook saves the download URL and asks for permission to install packages. When that
 * permission is granted in settings, onActivityResult uses the saved URL to install. Pressing back
 * twice within two seconds ends the process.
 */
package com.talnolix.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.ChipInfoDatabase;
import app.util.Logger;

import com.loveplusplus.update.InstallHook;
import com.loveplusplus.update.UpdateChecker;
import com.loveplusplus.update.UpdateInstaller;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import java.io.IOException;

import org.litepal.LitePal;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by the first back press and cleared by a background thread two seconds later.
     */
    private boolean backPressed = false;
    /**
     * Filled by the install hook so the install can resume after the settings screen returns.
     */
    private String updateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initDatabase();
        initButtons();
        checkUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 257 matches the settings launch in checkInstallPermission; the permission
        // is read again because the user may have left it off.
        if (requestCode == 257 && Build.VERSION.SDK_INT >= 26 && getPackageManager().canRequestPackageInstalls()) {
            installApk();
        }
    }

    @Override
    public void onBackPressed() {
        if (!backPressed) {
            Toast.makeText(this, AppConfig.getString(R.string.toast_exit), Toast.LENGTH_SHORT).show();
            backPressed = true;
            // A second press within the 2000 ms window reaches System.exit; after that, the flag
            // resets and the toast shows again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        backPressed = false;
                    }
                }
            }).start();
        } else System.exit(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_easyUHF:
                MainActivity.start(HomeActivity.this);
                break;
            case R.id.btn_easyHF:
                BleMainActivity.start(HomeActivity.this);
                break;
            case R.id.btn_bu01:
                BUMainActivity.launch(HomeActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * Below API 26 this returns true and shows nothing; on API 26 and up it returns the current
     * permission and, when that is false, offers a dialog that opens the unknown-sources settings
     * for this package.
     */
    private boolean checkInstallPermission() {
        boolean canInstall = true;
        if (Build.VERSION.SDK_INT >= 26) {
            canInstall = getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                dialogBuilder.setTitle(getResources().getString(R.string.text_dialog_install_title));
                dialogBuilder.setMessage(getResources().getString(R.string.text_dialog_install_message));
                dialogBuilder.setPositiveButton(getResources().getString(R.string.text_dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri packageURI = Uri.parse("package:" + HomeActivity.this.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        startActivityForResult(intent, 257);
                    }
                });
                dialogBuilder.setNegativeButton(getResources().getString(R.string.text_dialog_cancel), null);
                Dialog dialog = dialogBuilder.create();
                // Skips showing when the activity is finishing, since the dialog needs a live
                // window.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        }
        return canInstall;
    }

    private void checkUpdate() {
        UpdateInstaller.setHook(new InstallHook() {
            @Override
            public boolean beforeInstall(String url) {
                HomeActivity.this.updateUrl = url;
                return HomeActivity.this.checkInstallPermission();
            }
        });
        UpdateChecker.check(HomeActivity.this);
    }

    private void installApk() {
        // Does nothing if no URL has been saved by the hook yet.
        if (!TextUtils.isEmpty(HomeActivity.this.updateUrl)) {
            UpdateInstaller.install(HomeActivity.this, HomeActivity.this.updateUrl);
        }
    }

    private void initDatabase() {
        // The stored value is the app version whose database was last copied; 0 means none yet.
        int currentVersion = getSharedPreferences("data", MODE_PRIVATE)
                .getInt("versionCode", 0);
        int versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfo("HomeActivity", "no found app version code");
        }

        Logger.logInfo("HomeActivity", "current version = " + currentVersion + "app version = " + versionCode);
        // Copies when the app is newer or its version could not be read, so a first install
        // (stored 0, app 5) copies and stores 5, and a version read of 0 copies on every launch.
        if (currentVersion < versionCode || versionCode == 0) {
            try {
                Logger.logInfo("HomeActivity", "onCreate: copyDataBase");
                new ChipInfoDatabase(HomeActivity.this).copyDatabase();
                SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE
                ).edit();
                // Written only after a successful copy, so after an IOException the next launch
                // tries again.
                editor.putInt("versionCode", versionCode);
                editor.apply();
            } catch (IOException ex) {
                Toast.makeText(HomeActivity.this, AppConfig.getString(R.string.toast_error_database), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        }
        // Open the LitePal database
        LitePal.getDatabase();
    }

    private void initButtons() {
        Button btnUHF = findViewById(R.id.btn_easyUHF);
        btnUHF.setOnClickListener(HomeActivity.this);
        Button btnBU01 = findViewById(R.id.btn_bu01);
        btnBU01.setOnClickListener(HomeActivity.this);
        Button btnHF = findViewById(R.id.btn_easyHF);
        btnHF.setOnClickListener(HomeActivity.this);
    }
}
