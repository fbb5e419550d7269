// Stand-in for the support library's AlertDialog, android.support.v7.app.c, and its Builder c.a
// (outside code, short obfuscated names exactly as the audio screens call them), built on the
// framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	/**
	 * Builder: each setter returns the builder; b() returns the dialog.
	 */
	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/**
		 * Lets back/outside touches cancel the dialog (its cancel listener then runs).
		 */
		public a a() {
			dialog.setCancelable(true);
			return this;
		}

		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		/**
		 * The positive button, labelled OK.
		 */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		/**
		 * The negative button, labelled Cancel.
		 */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		public c b() {
			return dialog;
		}
	}
}
