/*
 * Stand-in for the Android support library's AlertDialog (the support library is not served here): its
 * builder, with the (shrunk) member names this app calls, handing on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Lets the dialog be cancelled with the back key. */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        /** Sets the dialog's content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the dialog's message. */
        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Adds the positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
