package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog (shrunk name c) and its Builder (c.a), handed on
 * to the platform android.app.AlertDialog.
 */
public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** The builder's parameters, under the names the app uses. */
	public static class Params {
		/** Context */
		public Context a;
		/** Title */
		public CharSequence f;
		/** Negative button text */
		public CharSequence k;
		/** Negative button listener */
		public DialogInterface.OnClickListener l;
	}

	/** The builder. */
	public static class a {
		public final Params a = new Params();
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			a.a = context;
		}

		/** setMessage */
		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		/** setPositiveButton(android.R.string.ok, listener) */
		public a a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		/** setOnCancelListener */
		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/** setView */
		public a a(View view) {
			this.view = view;
			return this;
		}

		/** create() */
		public c a() {
			c dialog = new c(a.a);
			if (a.f != null) {
				dialog.setTitle(a.f);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), positiveListener);
			if (a.k != null) {
				dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
