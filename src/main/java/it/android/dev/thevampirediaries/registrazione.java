/*
 * Collects a nickname and a password typed twice in a dialog, checks them locally, then starts a
 * background verification. `onCreateDialog` builds the form for `REG` and a progress dialog for
 * `VERIFICA_REGISTRAZIONE`. The send button shows the progress dialog only after every check
 * passes. `onPrepareDialog` for that id then starts `verificaRegistrazione` with the field texts,
 * the device identifier and `url`, and that thread reports to the handler given to the
 * constructor.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class registrazione extends Activity
	{

	protected static final int VERIFICA_REGISTRAZIONE = 1;
	protected final int REG = 0;

	private Context c;
	private Handler handler;
	private String url;

	private EditText nickname, password, re_password;

	public registrazione(Context c, Handler handler)
		{
		this.c = c;
		this.handler = handler;
		// The verification address comes from a string resource and is later handed to the
		// verifying thread.
		url = c.getResources().getString(R.string.verifica_nickname);
		showDialog(REG);
		}

	protected Dialog onCreateDialog(int id)
		{
		Dialog dial = null;
		switch (id)
			{
		case REG:
			dial = new Dialog(c);
			dial.setTitle(c.getResources().getString(R.string.registrazione));
			dial.setContentView(R.layout.dialog_registrazione);
			nickname = (EditText) dial.findViewById(R.id.editText_nickname);
			password = (EditText) dial.findViewById(R.id.editText_password);
			re_password = (EditText) dial.findViewById(R.id.editText_repassword);
			Button invia_registrazione = (Button) dial.findViewById(R.id.button_registrazione);
			invia_registrazione.setOnClickListener(new View.OnClickListener()
				{

				@Override
				public void onClick(View v)
					{
					visual_news news = new visual_news();
					// Checks run in order and the first failure shows its toast and stops: the
					// nickname needs at least 4 characters, the password at least 5, and both
					// password fields must match.
					if (nickname.getText().length() <= 3)
						{
						news.ShowToast(c, c.getResources().getString(R.string.registrazione_nick_corto)).show();

						}
					else if (password.getText().length() <= 4)
						{
						news.ShowToast(c, c.getResources().getString(R.string.registrazione_password_corta)).show();
						}
					else if (!password.getText().toString().equals(re_password.getText().toString()))
						{
						news.ShowToast(c, c.getResources().getString(R.string.registrazione_password_diverse)).show();
						}
					else
						{
						news.hideInput(c, v);
						showDialog(VERIFICA_REGISTRAZIONE);
						}
					}
				});
			break;

		case VERIFICA_REGISTRAZIONE:
			// Indeterminate and not cancelable, so the user waits until the handler side dismisses
			// it.
			dial = ProgressDialog.show(c, null, c.getResources().getString(R.string.registrazione_in_corso), true, false);
			break;
			}
		return dial;

		}

	protected void onPrepareDialog(int id, Dialog dial)
		{
		switch (id)
			{
		case VERIFICA_REGISTRAZIONE:
			// `onPrepareDialog` runs on every show, so each show starts a new thread that reads
			// the fields filled in the `REG` dialog.
			getIMEI get_imei = new getIMEI();
			String IMEI = get_imei.get(c);

			(new verificaRegistrazione(handler, nickname.getText().toString(), password.getText().toString(), IMEI, url)).start();

			break;
			}

		}

	}
