/*
 * Shows a horizontal progress bar dialog. Its single ProgressDialog lives in a static field, so
 * the static setProgress can update it without a reference to the fragment. onCreateDialog builds
 * the dialog once from the Title, Message, Max and dataset arguments, onDestroy clears it, and
 * cancelling reports the dataset to the host activity, which must implement CancelListener.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.io.Serializable;

/**
 * Loading プログレスバー
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface CancelListener extends Serializable {
        public void onProgressCancelled (File file, String dataset);
    }

    private CancelListener cancelListener;
    /**
     * Static, so only one progress dialog is reachable at a time, and it is reused until onDestroy
     * sets it back to null.
     */
    private static ProgressDialog progressDialog;
    private String dataset;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    /**
     * Does nothing before onCreateDialog or after onDestroy. The value is measured against Max:
     * with Max 200, a progress of 50 fills a quarter of the bar.
     */
    public static void setProgress(int progress) {
        if (ProgressDialogFragment.progressDialog != null) {
            ProgressDialogFragment.progressDialog.setProgress(progress);
        }
    }

    @Override
    public Dialog getDialog() {
        // Returns the shared static dialog rather than the one DialogFragment tracks internally.
        return ProgressDialogFragment.progressDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CancelListener) {
            cancelListener = (CancelListener)activity;
        } else {
            throw new ClassCastException("activity が CancelListener を実装していません.");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        String.format("onCancel dataset=%s", getArguments().getString("dataset"));
        if (getArguments().getBoolean("cancel", true)) {
            // The file argument is always null on this path, and only the dataset name identifies
            // what was cancelled.
            cancelListener.onProgressCancelled(null, getArguments().getString("dataset"));
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // An existing dialog is returned unchanged, so arguments from a later instance are not
        // applied to it.
        if (ProgressDialogFragment.progressDialog != null) {
            return ProgressDialogFragment.progressDialog;
        }
        ProgressDialogFragment.progressDialog = new ProgressDialog(getActivity());
        ProgressDialogFragment.progressDialog.setTitle(getArguments().getString("Title"));
        ProgressDialogFragment.progressDialog.setMessage(getArguments().getString("Message"));
        ProgressDialogFragment.progressDialog.setIndeterminate(false);
        ProgressDialogFragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ProgressDialogFragment.progressDialog.setMax(getArguments().getInt("Max"));
        ProgressDialogFragment.progressDialog.setProgress(0);
        ProgressDialogFragment.progressDialog.setCancelable(true);
        // Passing null hides the "current/max" number text shown beside the bar.
        ProgressDialogFragment.progressDialog.setProgressNumberFormat(null);
        dataset = getArguments().getString("dataset");
        String.format("onCreateDialog dataset=%s", dataset);
        return ProgressDialogFragment.progressDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressDialogFragment.progressDialog = null;
    }

}
