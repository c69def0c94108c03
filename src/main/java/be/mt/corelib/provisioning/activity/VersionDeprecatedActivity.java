package be.mt.corelib.provisioning.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import be.mt.cherry.R;
import be.mt.corelib.fragment.CherryDialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Screen shown for an unsupported client version. It records that state, offers an upgrade, and
 * finishes whenever the user closes the dialog.
 */
public class VersionDeprecatedActivity extends SherlockFragmentActivity {

    private static final String FRAGMENT_UPGRADE_DIALOG = "FRAGMENT_UPGRADE_DIALOG";

    private CherryDialogFragment mUpdateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is stored before the dialog appears, so it stays set however the user leaves.
        markAsDeprecated();
        // A copy restored after a rotation has lost its listeners: it makes way for a new one.
        CherryDialogFragment restored = (CherryDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_UPGRADE_DIALOG);
        if (restored != null) restored.dismissAllowingStateLoss();
        showUpdateDialog();
    }

    private void showUpdateDialog() {
        // Builds the dialog only once per instance and reuses it on later calls.
        if (mUpdateDialog == null) {
            mUpdateDialog = new CherryDialogFragment();
            mUpdateDialog.setTitle(getString(R.string.dialog_upgrade_client_title));
            mUpdateDialog.setMessage(getString(R.string.dialog_upgrade_client_message));

            mUpdateDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchMarketIntent();
                    if (VersionDeprecatedActivity.this.mUpdateDialog != null) {
                        VersionDeprecatedActivity.this.mUpdateDialog.dismissAllowingStateLoss();
                    }
                    finish();
                }
            });

            // Any dismissal, not only OK, finishes the activity, so no empty screen stays behind; a
            // rotation's is left alone, as the recreated screen shows a new dialog.
            mUpdateDialog.setOnDismissListener(new CherryDialogFragment.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isChangingConfigurations()) return;
                    if (VersionDeprecatedActivity.this.mUpdateDialog != null) {
                        VersionDeprecatedActivity.this.mUpdateDialog.dismissAllowingStateLoss();
                    }
                    finish();
                }
            });
        }
        mUpdateDialog.show(getSupportFragmentManager(), FRAGMENT_UPGRADE_DIALOG);
    }

    private void launchMarketIntent() {
        try {
            // The market scheme opens the store entry for this app's own package.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException ex) {
            // no market app installed
        }
    }

    private void markAsDeprecated() {
        // commit writes synchronously, so the flag is stored before the dialog appears.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putBoolean("PREF_VERSION_DEPRECATED", true)
                .commit();
    }
}
