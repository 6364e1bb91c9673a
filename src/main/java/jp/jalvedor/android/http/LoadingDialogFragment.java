/*
 * Shows a loading spinner dialog using the Theme_LoadingDialog style and the loading_dialog
 * layout. onAttach requires the host activity to implement CancelListener. onCancel notifies that
 * activity unless the "cancel" argument is false. onCreateDialog returns the shared static dialog
 * when one exists, otherwise a new themed Dialog, and onDestroy resets that static field to null.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.Serializable;

import jp.jalvedor.android.railwaymap.R;

/**
 * Loading スピナー
 */
public class LoadingDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public interface CancelListener extends Serializable {
        public void onLoadingCancelled ();
    }

    private CancelListener cancelListener;
    /**
     * Static, so every instance shares it until onDestroy clears it.
     */
    private static ProgressDialog progressDialog = null;

    @Override
    public Dialog getDialog() {
        return super.getDialog();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosting this fragment in an activity that does not implement CancelListener throws as
        // soon as it attaches.
        if (activity instanceof CancelListener) {
            cancelListener = (CancelListener)activity;
        } else {
            throw new ClassCastException("activity が CancelListener を実装していません.");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The default of true means a missing "cancel" key still forwards the cancellation.
        if (getArguments().getBoolean("cancel", true)) {
            cancelListener.onLoadingCancelled();
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        if (LoadingDialogFragment.progressDialog != null) {
            return LoadingDialogFragment.progressDialog;
        }

        Dialog dialog = new Dialog(
            getActivity(),
            R.style.Theme_LoadingDialog
        );
        // Both a back press and a touch outside cancel the dialog, and either one reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return dialog;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment puts the view returned here into the dialog created by onCreateDialog.
        return inflater.inflate(R.layout.loading_dialog, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoadingDialogFragment.progressDialog = null;
    }

}
