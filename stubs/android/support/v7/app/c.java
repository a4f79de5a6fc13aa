package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog (shrunk to {@code c}) and its builder {@code c.a}.
 * The dialog is the framework's AlertDialog; the builder keeps what it is given and hands it over
 * when it builds the dialog. The one-argument button setters put the framework's OK and Cancel
 * labels on the positive and negative buttons.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        /** The dialog can be cancelled with the back key or a touch outside it. */
        public a a() {
            cancelable = true;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Builds the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            dialog.setOnCancelListener(cancelListener);
            if (cancelable) dialog.setCancelable(true);
            return dialog;
        }
    }
}
