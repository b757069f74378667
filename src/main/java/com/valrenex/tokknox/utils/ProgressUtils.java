package com.valrenex.tokknox.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.ProgressDialogFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the single tagged progress dialog and for toast and snackbar messages.
 */
public final class ProgressUtils
{
    static private final String TAG = "ProgressUtils";
    /**
     * Only one progress dialog per fragment manager: shows and dismisses find it through this tag.
     */
    static private final String PROGRESS_DIALOG_TAG = "ProgressDialog";

    public static final ActionClickListener DISMISS_ACTION = new ActionClickListener()
    {
        @Override
        public void onActionClicked(Snackbar snackbar)
        {
            snackbar.dismiss();
        }
    };

    private ProgressUtils()
    {
    }

    /**
     * Show the singleton progress dialog attached to the specified activity.
     *
     * @param activity       The activity that owns the dialog.
     * @param msgResourceId  The message to be displayed on the dialog.
     */
    public static void showProgressDialog(FragmentActivity activity, int msgResourceId)
    {
        // A repeated show reuses the existing dialog and only replaces its text, so nested calls
        // need a single dismiss.
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null)
        {
            TokKnoxLog.e(TAG, "Progress dialog is already shown, update its message instead.");
            progressDlg.setMessage(activity.getString(msgResourceId));
        }
        else
        {
            progressDlg = ProgressDialogFragment.newInstance(activity.getString(msgResourceId));
            // Not cancelable, so it stays until dismissProgressDialog is called with the same
            // owner.
            progressDlg.setCancelable(false);
            progressDlg.show(activity.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Show the singleton progress dialog attached to the specified fragment.
     *
     * @param fragment      The fragment that owns the dialog.
     * @param msgResourceId  The message to be displayed on the dialog.
     */
    public static void showProgressDialog(Fragment fragment, int msgResourceId)
    {
        // The child fragment manager is used, so a dialog shown through a fragment is found only
        // by the fragment overload of dismiss, not the activity one.
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null)
        {
            TokKnoxLog.e(TAG, "Progress dialog is already shown, update its message instead.");
            progressDlg.setMessage(fragment.getString(msgResourceId));
        }
        else
        {
            progressDlg = ProgressDialogFragment.newInstance(fragment.getString(msgResourceId));
            progressDlg.setCancelable(false);
            progressDlg.show(fragment.getChildFragmentManager(), PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Dismiss the singleton progress dialog attached to the specified activity.
     *
     * @param activity The activity that owns the dialog.
     */
    public static void dismissProgressDialog(FragmentActivity activity)
    {
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);

        if (progressDlg != null)
        {
            progressDlg.dismiss();
        }
        else
        {
            // A dismiss without a matching show only logs.
            TokKnoxLog.w(TAG, "Progress dialog with tag %s not found.", PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Dismiss the singleton progress dialog attached to the specified fragment.
     *
     * @param fragment The fragment that owns the dialog.
     */
    public static void dismissProgressDialog(Fragment fragment)
    {
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);

        if (progressDlg != null)
        {
            progressDlg.dismiss();
        }
        else
        {
            TokKnoxLog.w(TAG, "Progress dialog with tag %s not found.", PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Shows the error toast.
     */
    public static void showErrorToast(Context context, SpiceException e, int defaultErrMsgResId)
    {
        int errMsgResId = defaultErrMsgResId;
        if (e != null)
        {
            // A missing network arrives as the SpiceException itself; other network failures and
            // API login errors arrive wrapped in it.
            Throwable cause = e.getCause();
            if (e instanceof NoNetworkException)
            {
                errMsgResId = R.string.error_msg_no_network;
            }
            else if (cause != null)
            {
                if (cause instanceof NoNetworkException)
                {
                    errMsgResId = R.string.error_msg_no_network;
                }
                else if (cause instanceof TokKnoxApiException)
                {
                    TokKnoxApiException apiEx = (TokKnoxApiException) cause;
                    // Matched case-insensitively against the server text; equalsIgnoreCase is
                    // null-safe, so a missing message keeps the default.
                    if (StringUtils.equalsIgnoreCase(apiEx.getErrorMessage(), "Not Logged In"))
                    {
                        errMsgResId = R.string.error_msg_not_logged_in;
                    }
                }
            }
        }

        Toast.makeText(context, errMsgResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the error toast.
     *
     * @param context   the context
     * @param result      the web service response
     * @param defaultErrMsgResId the default message to show if not a specific known error
     */
    public static void showErrorToast(Context context, ApiResponse result, int defaultErrMsgResId)
    {
        int errMsgResId = defaultErrMsgResId;
        // result must be non-null, since its field is read directly.
        if (StringUtils.equalsIgnoreCase(result.errorMessage, "Not Logged In"))
        {
            errMsgResId = R.string.error_msg_not_logged_in;
        }

        Toast.makeText(context, errMsgResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Show the message in a brief snackbar, usually indicating something has succeeded.
     *
     * @param activity The current activity.
     * @param msgResId The message to display.
     */
    public static void showResult(@NonNull Activity activity, int msgResId)
    {
        Snackbar snackbar = createBasicSnackbar(activity, msgResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);

        SnackbarManager.show(snackbar, activity);
    }

    /**
     * Show the message in a brief snackbar, usually indicating something has succeeded.
     *
     * @param activity The current activity.
     * @param message  The message to display.
     */
    public static void showResult(@NonNull Activity activity, String message)
    {
        Snackbar snackbar = createBasicSnackbar(activity, message)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);

        SnackbarManager.show(snackbar, activity);
    }

    /**
     * Shared base for the snackbar helpers below; each sets its own duration and action.
     */
    public static Snackbar createBasicSnackbar(@NonNull Activity activity, int errorMsgResId)
    {
        return Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(errorMsgResId)
                .actionColorResource(R.color.color_accent);
    }

    public static Snackbar createBasicSnackbar(@NonNull Activity activity, String errorMessage)
    {
        return Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(errorMessage)
                .actionColorResource(R.color.color_accent);
    }

    /**
     * Show an error message in snackbar format.
     *
     * @param activity   The activity that is the parent for the snackbar.
     * @param errorMsgResId The resource ID of the error string to be displayed.
     */
    public static void showError(@NonNull Activity activity, int errorMsgResId)
    {
        Snackbar snackbar = createBasicSnackbar(activity, errorMsgResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionLabel(R.string.action_dismiss)
                .actionListener(DISMISS_ACTION);

        SnackbarManager.show(snackbar, activity);
    }

    /**
     * Show an error message in snackbar format.
     *
     * @param activity     The activity that is the parent for the snackbar.
     * @param errorMessage The text error message to be displayed.
     */
    public static void showError(@NonNull Activity activity, String errorMessage)
    {
        Snackbar snackbar = createBasicSnackbar(activity, errorMessage)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionLabel(R.string.action_dismiss)
                .actionListener(DISMISS_ACTION);

        SnackbarManager.show(snackbar, activity);
    }

    /**
     * Show an error message in snackbar format.
     *
     * @param activity     The activity that is the parent for the snackbar.
     * @param errorMsgResId   The resource ID of the error string to be displayed.
     * @param actionLabelResId The resource ID of the action button label.
     * @param action       The action to be performed when the button is clicked.
     */
    public static void showError(@NonNull Activity activity, int errorMsgResId, int actionLabelResId,
                                 @NonNull ActionClickListener action)
    {
        // Indefinite duration: it stays until the action runs or dismissCurrentSnackbar is called,
        // so callers must supply a listener that ends it.
        Snackbar snackbar = createBasicSnackbar(activity, errorMsgResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionLabel(actionLabelResId)
                .actionListener(action);

        SnackbarManager.show(snackbar, activity);
    }

    /**
     * Dismiss the current Snackbar if one is being displayed.
     */
    public static void dismissCurrentSnackbar()
    {
        Snackbar sb = SnackbarManager.getCurrentSnackbar();
        if (sb != null)
        {
            sb.dismiss();
        }
    }
}
