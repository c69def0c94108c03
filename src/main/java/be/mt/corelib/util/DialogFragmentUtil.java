/*
 * Builds and shows the app's dialogs, all built on CherryDialogFragment or its
 * terms-and-conditions and black-screen variants: message, OK, progress, terms-and-conditions and
 * in-app browser dialogs. The create methods only configure a fragment and return it for the
 * caller to show. The show methods also put it on the activity's support fragment manager under a
 * fixed tag. Button listeners and cancel listeners decide whether closing a dialog finishes the
 * calling activity or logs the user out. The terms dialogs share one WebViewClient, which swaps in
 * a local message and changes the buttons when loading fails.
 */
package be.mt.corelib.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import be.mt.cherry.R;
import be.mt.cherry.servers.Urls;
import be.mt.cherry.util.LogoutUtils;
import be.mt.corelib.fragment.BlackScreenDialogFragment;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.fragment.CherryDialogFragment.OnCancelListener;
import be.mt.corelib.fragment.CherryDialogFragment.OnDismissListener;
import be.mt.corelib.fragment.TCDialogFragment;

/**
 * Covers the deprecated WebViewClient callbacks overridden below, shouldOverrideUrlLoading with a
 * String and onReceivedError with an error code.
 */
@SuppressWarnings("deprecation")
public class DialogFragmentUtil {

    /**
     * The %s is filled with the dialog title, so a title of "Help" gives the tag
     * "fragmentHelpBrowserDialog", and each title gets its own tag.
     */
    private static final String FRAGMENT_BROWSER_DIALOG = "fragment%sBrowserDialog";
    private static final String FRAGMENT_HANDOVER_WARNING_DIALOG = "fragmentHandoverWarningDialog";
    private static final String FRAGMENT_INCORRECT_CREDENTIALS = "fragmentIncorrectCredentials";
    private static final String FRAGMENT_NO_INET = "fragmentNoInet";

    public static CherryDialogFragment createCherryDialog(String title, String message) {
        return createCherryDialog(title, message, null, false);
    }

    /**
     * Passing an Application or other plain Context selects this overload, which adds an OK button
     * with no listener. Passing an Activity selects the more specific overload below, whose OK
     * finishes the activity.
     */
    public static CherryDialogFragment createCherryOkDialog(Context c, String title, String message) {
        return createCherryDialog(title, message, c.getString(android.R.string.ok), false);
    }

    /**
     * The dialog is not cancelable, so OK is its only exit, and OK finishes the activity. The
     * application context is used only to read the string. The activity is captured just to be
     * finished.
     */
    public static CherryDialogFragment createCherryOkDialog(final Activity a, String title, String message) {
        final Context c = a.getApplicationContext();
        CherryDialogFragment d = createCherryDialog(title, message);
        d.setCancelable(false);
        d.setPositiveButton(c.getString(android.R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                a.finish();
            }
        });
        return d;
    }

    /**
     * Unlike the overload above, this leaves cancelability as the fragment's default. Both the OK
     * click and the dismiss listener call finish, so closing the dialog through the dismiss path
     * also ends the activity.
     */
    public static CherryDialogFragment createCherryOkFinishingDialog(final Activity a, String title, String message) {
        final Context c = a.getApplicationContext();
        CherryDialogFragment d = createCherryDialog(title, message);
        d.setPositiveButton(c.getString(android.R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                a.finish();
            }
        });
        d.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                a.finish();
            }
        });
        return d;
    }

    public static CherryDialogFragment createCherryProgressDialog(String title, String message) {
        return createCherryDialog(title, message, null, true);
    }

    /**
     * A null positiveButton means no button is set at all, as in the progress variant.
     * showProgress switches on the indeterminate spinner.
     */
    public static CherryDialogFragment createCherryDialog(String title, String message, String positiveButton,
            boolean showProgress) {
        CherryDialogFragment d = new CherryDialogFragment();
        d.setTitle(title);
        d.setMessage(message);
        if (positiveButton != null)
            d.setPositiveButton(positiveButton, null);
        d.setShowIndeterminateProgress(showProgress);
        return d;
    }

    public static BlackScreenDialogFragment createBlackScreenDialog() {
        BlackScreenDialogFragment d = new BlackScreenDialogFragment();
        // Not cancelable, so back and outside touches do not remove it. Only code that holds the
        // returned fragment can close it.
        d.setCancelable(false);
        return d;
    }

    /**
     * Shows terms HTML that was cached earlier in private shared preferences. Called with
     * shouldFinishOnCancel true, it asks to accept or decline, and declining or cancelling
     * finishes the activity. Called with false, it is a read-only view with just OK. The caller's
     * okListener runs on the positive button in both modes.
     */
    public static TCDialogFragment createTermsAndConditionsDialog(final Activity a, final OnClickListener okListener,
            final boolean shouldFinishOnCancel) {

        final Context context = a.getApplicationContext();
        final TCDialogFragment termsAndConditionsDialog = new TCDialogFragment();
        termsAndConditionsDialog.setCancelable(true);
        termsAndConditionsDialog.setTitle(context.getString(R.string.t1_1_termsandconditions));
        // For example, shouldFinishOnCancel true gives an accept label plus a decline button.
        // False gives the framework OK label and no negative button.
        final int positiveTextId = shouldFinishOnCancel ? R.string.t1_3_termsandconditions_accept : android.R.string.ok;
        WebViewClient client = createWebViewClient(context, termsAndConditionsDialog);
        WebView webview = new WebView(context);
        webview.setWebViewClient(client);
        // The URL list must hold at least one entry, or get(0) throws. The first URL is only the
        // base for resolving relative links and resources in the cached HTML. It is not fetched
        // itself.
        final String termsUrl = Urls.getUrlTermsAndConditions(context).get(0);
        SharedPreferences preferences = context.getSharedPreferences("TermsAndConditionsCheck.PREFERENCES",
                Context.MODE_PRIVATE);
        // If no terms were stored yet, the empty default loads a blank page.
        String html = preferences.getString("PREFERENCE_TERMS", "");
        webview.loadDataWithBaseURL(termsUrl, html, "text/html", "utf8", null);

        termsAndConditionsDialog.setContentView(webview);

        termsAndConditionsDialog.setPositiveButton(context.getString(positiveTextId), okListener);
        if (shouldFinishOnCancel) {
            termsAndConditionsDialog.setNegativeButton(context.getString(R.string.t1_5_termsandconditions_decline),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (termsAndConditionsDialog != null) {
                                // dismissAllowingStateLoss is used so the dismissal does not throw
                                // if the activity state was already saved. finish runs after it
                                // either way.
                                termsAndConditionsDialog.dismissAllowingStateLoss();
                            }
                            a.finish();

                        }
                    });
        }
        // Cancelling by back or outside touch always dismisses. It only finishes the activity in
        // accept/decline mode, so in OK mode the user just returns to the screen.
        termsAndConditionsDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (termsAndConditionsDialog != null) {
                    termsAndConditionsDialog.dismissAllowingStateLoss();
                }
                if (shouldFinishOnCancel) {
                    a.finish();
                }
            }
        });

        return termsAndConditionsDialog;
    }

    /**
     * Same dialog as the overload above, but the HTML comes from the caller. It loads with no base
     * URL and no explicit encoding, so relative links in it have nothing to resolve against.
     */
    public static TCDialogFragment createTermsAndConditionsDialog(final Activity a, final OnClickListener okListener,
            final boolean shouldFinishOnCancel, String html) {

        final Context context = a.getApplicationContext();
        final TCDialogFragment termsAndConditionsDialog = new TCDialogFragment();
        termsAndConditionsDialog.setCancelable(true);
        termsAndConditionsDialog.setTitle(context.getString(R.string.t1_1_termsandconditions));
        final int positiveTextId = shouldFinishOnCancel ? R.string.t1_3_termsandconditions_accept : android.R.string.ok;
        WebViewClient client = createWebViewClient(context, termsAndConditionsDialog);
        WebView webview = new WebView(context);
        webview.setWebViewClient(client);
        webview.loadDataWithBaseURL(null, html, "text/html", null, null);
        termsAndConditionsDialog.setContentView(webview);

        termsAndConditionsDialog.setPositiveButton(context.getString(positiveTextId), okListener);
        if (shouldFinishOnCancel) {
            termsAndConditionsDialog.setNegativeButton(context.getString(R.string.t1_5_termsandconditions_decline),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (termsAndConditionsDialog != null) {
                                termsAndConditionsDialog.dismissAllowingStateLoss();
                            }
                            a.finish();

                        }
                    });
        }
        termsAndConditionsDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (termsAndConditionsDialog != null) {
                    termsAndConditionsDialog.dismissAllowingStateLoss();
                }
                if (shouldFinishOnCancel) {
                    a.finish();
                }
            }
        });

        return termsAndConditionsDialog;
    }

    /**
     * Both terms dialogs use this client. It keeps the WebView on the given page, shows a local
     * message on load errors, and reports a finished page to the fragment.
     */
    private static WebViewClient createWebViewClient(final Context context,
            final TCDialogFragment termsAndConditionsDialog) {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not navigate, and nothing else handles the
                // URL, so tapping a link inside the terms does nothing.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Replaces the failed page with the app's own terms message, loaded as inline
                // HTML.
                String html = context.getString(R.string.dialog_terms_and_conditions_message);
                view.loadData(html, "text/html", "utf8");
                // Hides accept and offers an OK negative button that cancels the dialog instead, so
                // after an error the user can only close, not accept; in accept/decline mode closing
                // still finishes the activity.
                if (termsAndConditionsDialog != null && termsAndConditionsDialog.getPositiveButton() != null) {
                    termsAndConditionsDialog.getPositiveButton().setVisibility(View.GONE);
                    termsAndConditionsDialog.setNegativeButton(context.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the terms as loaded whenever a page finishes. This includes the fallback
                // message loaded by onReceivedError.
                termsAndConditionsDialog.setTCLoaded(true);
            }
        };
    }

    /**
     * Opens webadress in a WebView inside an OK dialog and shows it at once. The Context overload
     * is used, so OK only closes the dialog. A large spinner stands in for the page until loading
     * completes. The error string is shown as HTML if the load fails.
     */
    public static CherryDialogFragment showBrowser(FragmentActivity a, String title, String webadress, final String error) {
        final Context context = a.getApplicationContext();
        final CherryDialogFragment dialog = DialogFragmentUtil.createCherryOkDialog(context, title, null);

        // setContentView
        LinearLayout layout = new LinearLayout(context);
        final WebView webview = new WebView(context);
        final ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        pb.setMax(100);
        pb.setProgress(0);
        pb.setVisibility(View.VISIBLE);
        // The WebView stays hidden until onProgressChanged reports full progress, so a half-drawn
        // page is never visible.
        webview.setVisibility(View.GONE);

        layout.addView(pb);
        layout.addView(webview);

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load followed links itself, so the user can
                // browse inside the dialog, unlike the terms dialogs.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                String html = error;
                view.loadData(html, "text/html", "utf8");
                // After an error, OK is hidden and a negative OK with no listener is added, which
                // just closes the dialog.
                dialog.getPositiveButton().setVisibility(View.GONE);
                dialog.setNegativeButton(context.getString(android.R.string.ok), null);

            }
        };
        webview.setWebViewClient(client);

        WebChromeClient chromeclient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a progress of exactly 100 swaps the views. If a load never reaches it, the
                // spinner stays on screen.
                if (newProgress == 100) {
                    pb.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                }
            }
        };
        webview.setWebChromeClient(chromeclient);

        webview.loadUrl(webadress);

        dialog.setContentView(layout);
        String tag = String.format(FRAGMENT_BROWSER_DIALOG, title);
        // The tag includes the title, so browser dialogs with different titles get different tags.
        dialog.show(a.getSupportFragmentManager(), tag);

        webview.requestFocus(View.FOCUS_DOWN);
        // Taking focus on each down or up touch lets form fields in the page get focus and the
        // keyboard inside the dialog. Returning false leaves the touch for the WebView to handle
        // normally.
        webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        return dialog;
    }

    public static CherryDialogFragment showHandoverWarningPopup(FragmentActivity a) {
        Context c = a.getApplicationContext();
        CherryDialogFragment dialog = DialogFragmentUtil.createCherryOkDialog(c,
                c.getString(R.string.handover_warning_popup_title), c.getString(R.string.handover_warning_popup_message));
        // A plain OK notice with no action behind it.
        dialog.show(a.getSupportFragmentManager(), FRAGMENT_HANDOVER_WARNING_DIALOG);
        return dialog;
    }

    public static CherryDialogFragment showNoInternetDialog(FragmentActivity a, OnClickListener okListener) {
        Context c = a.getApplicationContext();
        // Built without a button, so the caller's okListener is attached below as the only
        // positive action.
        CherryDialogFragment d = DialogFragmentUtil.createCherryDialog(
                c.getString(R.string.key_90_1_2_1_no_internet_title),
                c.getString(R.string.key_90_1_2_1_no_internet_message));
        d.setPositiveButton(c.getString(android.R.string.ok), okListener);
        d.show(a.getSupportFragmentManager(), FRAGMENT_NO_INET);
        return d;
    }

    /**
     * Generic dialog that shows that the user entered incorrect credentials.
     * <p>
     * On OK the user is logged out.
     */
    public static CherryDialogFragment showIncorrectCredentialsDialog(final FragmentActivity a) {
        final Context context = a.getApplicationContext();
        final CherryDialogFragment dialog = DialogFragmentUtil
                .createCherryOkDialog(
                        context,
                        context.getString(R.string.dialog_incorrect_credentials_title),
                        context.getString(R.string.dialog_incorrect_credentials_msg));
        // Without cancel, the dialog can only be left through OK, so back or an outside touch
        // cannot skip the logout.
        dialog.setCancelable(false);
        // Sets the positive button a second time, this time with a listener. createCherryOkDialog
        // had already given it an OK label with no listener.
        dialog.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                LogoutUtils.logout(a);
            }
        });
        dialog.show(a.getSupportFragmentManager(), FRAGMENT_INCORRECT_CREDENTIALS);
        return dialog;
    }

}
