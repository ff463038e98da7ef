package se.wellerel.workout.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that cannot be cancelled, explaining why permissions are needed, and tells the host
 * activity through OkListener once the user taps OK.
 */
public class PermissionReasonDialog extends DialogFragment {

   private OkListener mListener;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The cast throws ClassCastException if the host activity does not implement OkListener.
      mListener = (OkListener) activity;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      mListener = null;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle("Permissions");
      builder.setMessage("Time Runner needs access to your device's location, showing notifications and the SD card in order to work.");

      builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if (mListener != null) {
               mListener.onPermDone();
            }
         }
      });

      // Back and outside taps do not close the dialog, so OK is the only way to dismiss it and
      // reach onPermDone.
      builder.setCancelable(false);

      return builder.create();
   }

   public interface OkListener {
      void onPermDone();
   }
}
