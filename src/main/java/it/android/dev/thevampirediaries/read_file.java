/*
 * Shows an HTML raw resource in a WebView. The activity takes a resource name from the launching
 * intent, `read_files` resolves that name to a raw resource id and joins its lines, and the result
 * is loaded as text/html. `read_dialog` is separate and static: it reads an asset file into text
 * with line breaks kept, for callers that need a `CharSequence`.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class read_file extends Activity
	{

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_layout);

		// The extra must be a raw resource entry name, which is the file name without its
		// extension, because `getIdentifier` looks resources up by entry name.
		String nome_file = getIntent().getStringExtra("filename");
		String data = read_files(this, nome_file);
		WebView wv = (WebView) findViewById(R.id.WebView01);
		wv.loadData(data, "text/html", "utf-8");

		}

	public String read_files(Context context, String filename)
		{
		StringBuffer datax = null;
		try
			{
			String npackage = context.getApplicationContext().getPackageName();
			Resources resources = context.getApplicationContext().getResources();
			// raw resource looked up by its file name
			int resourcefile = resources.getIdentifier(filename, "raw", npackage);
			// `getIdentifier` returns 0 when no raw resource has that name, and the method then
			// falls through to return null.
			if (resourcefile != 0)
				{
				InputStream input = resources.openRawResource(resourcefile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				datax = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null)
					{
					// `readLine` strips line terminators and nothing is added back, so lines are
					// joined directly: "<p>a" and "b</p>" become "<p>ab</p>".
					datax.append(line);
					}
				reader.close();
				return datax.toString();

				}
			}
		catch (IOException e)
			{
			return null;
			}

		return null;

		}

	public static CharSequence read_dialog(Context context, String file_name)
		{
		StringBuilder buf = new StringBuilder();

		CharSequence myhelp = "";

		BufferedReader in;
		try
			{
			in = new BufferedReader(new InputStreamReader(context.getAssets().open(file_name)));
			}
		catch (IOException e)
			{

			// A file that cannot be opened yields an empty string, not null.
			return myhelp;
			}

		try
			{
			// `myhelp` points at the builder before reading, so the lines appended below become
			// the returned value. A read error resets it to empty, which discards any partial
			// text.
			myhelp = buf;
			for (String line = in.readLine(); line != null; line = in.readLine())
				{
				buf.append(line).append("\n");
				}
			}
		catch (IOException e)
			{

			myhelp = "";
			}
		finally
			{
			try
				{
				in.close();
				}
			catch (IOException e)
				{
				}
			}

		return myhelp;
		}
	}
