/*
 * Shows stored news items in a list backed by a local database cursor. A decorator around the
 * cursor adapter adds a trailing "more" row, and the screen also holds a banner and links to other
 * screens. onCreate opens the database and calls visual_news, which builds the adapter over a
 * cursor that the handler requeries after background threads deliver items. Tapping the "more" row
 * starts prelevatiNewsUp; its messages carry an arg1 code that tells the handler to insert items,
 * stop loading, hide the row or chain prelevatiNewsMore. The "More" flag in the private preference
 * file keeps the row hidden across restarts once the handler turns it off.
 */
package it.android.dev.thevampirediaries;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import it.welbevex.andlib.adapters.MoreListAdapterDecorator;

import java.util.ArrayList;

public class news extends ListActivity {
	
	private CursorAdapter adapter;
	/**
	 * cursore backs the adapter for the activity's whole life and is closed in onDestroy;
	 * cursore_up is a short query closed right after one id is read from it.
	 */
	private Cursor cursore, cursore_up;
	private Context context = this;
	private SharedPreferences preference;
	/**
	 * url is handed to prelevatiNewsUp and url_more to prelevatiNewsMore; both come from string
	 * resources in onCreate.
	 */
	private String url, url_more;
	/**
	 * Whether the "more" row is offered; read from the "More" preference (default true) and
	 * applied only when visual_news builds the decorator.
	 */
	private boolean more_act;
	private AdView adView;
	
	private static final int PROGRESS = 0;
	
	/**
	 * Wraps adapter and appends the "more" row; its loading flag is what stops a second tap from
	 * starting a parallel fetch.
	 */
	private MoreListAdapterDecorator<DatiNews> moreDecorator;
	
	private GestioneDB db;
	
	/**
	 * Caches a row's two text views in the view tag so recycled rows skip findViewById.
	 */
	public class NewsHolder {
	    TextView titolon;
	    TextView teston ;
	}
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
                
        url = context.getResources().getString(R.string.notifica_news);
        url_more = context.getResources().getString(R.string.add_vecchie_news_sotto);
        // The banner is built in code and added to layout_ads; onDestroy destroys it.
        this.adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        
        TextView testo_chat = (TextView) findViewById(R.id.text_chat);
        Animation animazione = AnimationUtils.loadAnimation(this, R.anim.blink);
        testo_chat.startAnimation(animazione);
        testo_chat.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        Intent i_chat = new Intent(context, chat.class);
		        startActivity(i_chat);
		    }
		});
        
        // Must be read before visual_news, because setMoreEnabled uses more_act when the decorator
        // is built.
        preference = getSharedPreferences("MY_PREFERENCE", MODE_PRIVATE);
    	more_act = preference.getBoolean("More", true);
        // This connection stays open for the activity and is closed in onDestroy; visual_news and
        // the "more" tap both query through it.
        db = new GestioneDB(this);
    	db.OpenDB();
       
        visual_news();
        
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	    // Only a tap on the "more" row while no load is running starts a fetch; taps on news rows
	    // go to the listener each row gets in getView.
	    if ((moreDecorator.isMoreElement(position)) &&
	        (!moreDecorator.isLoadingEnabled())) {
	        // Loading is flagged and the list redrawn before the thread starts, so the row shows
	        // its loading state and repeat taps are ignored until the handler clears the flag.
	        moreDecorator.setLoadingEnabled(true);
		    moreDecorator.notifyDataSetChanged();
	    	
	    	// moveToNext puts the cursor on the first row of select_news(0); that row's idn is the
	    	// reference id passed to the fetch thread.
	    	cursore_up = db.select_news(0);
		    cursore_up.moveToNext();
		    String ultimo_id = cursore_up.getString(cursore_up.getColumnIndex("idn"));
		    cursore_up.close();
	    
	        // The thread reports back through handler, which runs on the UI thread.
	        new prelevatiNewsUp(handler, ultimo_id, url).start();
        }
	}
	
	public void visual_news() {
		cursore = db.select_news(0);
	    // getView is overridden, so rows are inflated from row_lista_news and bound by hand rather
	    // than through the layout and column mapping given here.
	    adapter = new SimpleCursorAdapter(this,R.layout.news, cursore,
				   new String[] {"titolon", "teston"},
				   new int[] { R.id.titolo_news, R.id.testo_news } ) {
	    	
	    	@Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
	            NewsHolder holder;
	            if (convertView == null) {
	                LayoutInflater inflater =
	                    (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.row_lista_news, null);
	                holder = new NewsHolder();
	                holder.titolon = (TextView) convertView.findViewById(R.id.titolo_news);
	                holder.teston = (TextView) convertView.findViewById(R.id.testo_news);
		            convertView.setTag(holder);
		        }
		        else {
	                holder = (NewsHolder)convertView.getTag();
		        }
		        // Rows read straight from cursore by position, so the cursor must be requeried
		        // before the adapter is notified, as the handler does.
		        cursore.moveToPosition (position);
		        holder.titolon.setEllipsize(TextUtils.TruncateAt.END);
		        holder.teston.setEllipsize(TextUtils.TruncateAt.END);
		        // A row with title "Premiere" shows "(<datan>) - PREMIERE": the date column in
		        // brackets, then the upper-cased title.
		        holder.titolon.setText("("+cursore.getString(cursore.getColumnIndex("datan")) +") - "+cursore.getString(cursore.getColumnIndex("titolon")).toUpperCase() );
		        holder.teston.setText(cursore.getString(cursore.getColumnIndex("teston")));
		        // The listener keeps position and moves the cursor again on click, since binding
		        // other rows moves the shared cursor after this row was drawn.
		        View.OnClickListener adapterListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					  
					        cursore.moveToPosition(position);
		                	
		                	Bundle dati_news = new Bundle();
		                	
		                	dati_news.putInt("id_news", cursore.getInt(cursore.getColumnIndex("idn")));
			 		    	dati_news.putString("titolo_news", cursore.getString(cursore.getColumnIndex("titolon")).toUpperCase());
			 		    	dati_news.putString("testo_news", cursore.getString(cursore.getColumnIndex("teston")));
			 		    	dati_news.putString("video_news", cursore.getString(cursore.getColumnIndex("videon")));
			 		    	
			 		    	// The four fields travel as one bundle under the extra "dati_news" to
			 		    	// the visual_news activity.
			 		    	Intent i_visual_news = new Intent(context, visual_news.class);
			 		    	i_visual_news.putExtra("dati_news", dati_news);
			 		    	startActivity(i_visual_news);
					}
				}; 
				convertView.setOnClickListener(adapterListener);
		        return convertView;
		    }
			
			
	    };
	
	    // The list gets the decorator, not adapter, so list positions include the extra row and
	    // isMoreElement tells it apart.
	    moreDecorator = new MoreListAdapterDecorator<DatiNews>(this, adapter);
	    moreDecorator.setMoreEnabled(more_act);
        getListView().setAdapter(moreDecorator);
	}
    
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 1 to 6 are what onOptionsItemSelected matches on.
    	menu.add(0, 1, 1, "About & Settings").setIcon(R.drawable.settings);
    	menu.add(0, 2, 2, context.getResources().getString(R.string.menu_partner)).setIcon(R.drawable.friend);
    	menu.add(0, 3, 3, context.getResources().getString(R.string.menu_votaci)).setIcon(R.drawable.vote);
    	menu.add(0, 4, 4, context.getResources().getString(R.string.menu_condividi)).setIcon(R.drawable.share);
    	menu.add(0, 5, 5, "Chat").setIcon(R.drawable.chat);
    	menu.add(0, 6, 6, "Streaming").setIcon(R.drawable.streaming);
	    return true;
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == 1) {
    		Intent impo = new Intent(this, preferences.class);
 	        startActivity(impo);
    	}else if (item.getItemId() == 2) {
    		Intent i_pi = new Intent(this, siti_amici.class);
            startActivity(i_pi);
    	}else if (item.getItemId() == 3) {
    		Uri uri = Uri.parse("https://market.android.com/details?id=it.android.dev.thevampirediaries");
    		Intent vota = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(vota);
    	}else if (item.getItemId() == 4) {
        	Intent i = new Intent(Intent.ACTION_SEND);
    	    i.setType("text/plain");
    	    i.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.testo_segnalazione));
    	    startActivity(Intent.createChooser(i, "Share"));
    	}else if (item.getItemId() == 5) {
        	Intent i_chat = new Intent(this, chat.class);
 	        startActivity(i_chat);
    	}else{
    		Intent i_string = new Intent(this, streaming.class);
 	        startActivity(i_string);
    	}
    	return true;
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        switch(id) {
 	    case PROGRESS:
 	        // Indeterminate, non-cancelable; for any other id the method returns null.
 	        dialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.verifica_news),true, false);
 	        break;
 	    default:
 	    	break;
        }
 	    return dialog;
    }
    
    /**
     * Created on the UI thread, so messages from the fetch threads are handled where views and the
     * adapter may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	ArrayList<DatiNews> feeds;
        	GestioneDB db;
        	
        	SharedPreferences.Editor editor = preference.edit();
        	
        	// Codes as handled: 1 inserts and stops loading; 2 does that, then hides the row and
        	// saves "More" false; 3 hides without inserting; 4 inserts and chains
        	// prelevatiNewsMore; 5 only chains; -1 stops loading and shows a connection error.
        	switch(msg.arg1) {
            case 1:
            	moreDecorator.setLoadingEnabled(false);
            	feeds = (ArrayList<DatiNews>) msg.obj;
            	// Each insert opens its own GestioneDB and closes it after the refresh, apart from
            	// the activity's connection.
            	db = new GestioneDB(context);
		    	db.OpenDB();
		    	db.insert_news(context, feeds);
		    	// requery refreshes cursore in place so getView sees the new rows before the
		    	// adapters are notified.
		    	cursore.requery();
		    	adapter.notifyDataSetChanged();
		    	moreDecorator.notifyDataSetChanged();
		    	db.CloseDB();
		    	break;
            case 2:
            	moreDecorator.setLoadingEnabled(false);
            	feeds = (ArrayList<DatiNews>) msg.obj;
            	db = new GestioneDB(context);
		    	db.OpenDB();
		    	db.insert_news(context, feeds);
		    	cursore.requery();
		    	adapter.notifyDataSetChanged();
		    	moreDecorator.setMoreEnabled(false);
		    	moreDecorator.notifyDataSetChanged();
		    	db.CloseDB();
		    	// Saved so the next onCreate builds the decorator with the row already hidden.
		    	editor.putBoolean("More", false).commit();
		    	break;
            case 3:
            	moreDecorator.setLoadingEnabled(false);
            	moreDecorator.setMoreEnabled(false);
		    	moreDecorator.notifyDataSetChanged();
		    	editor.putBoolean("More", false).commit();
		    	break;
            case 4:
            	feeds = (ArrayList<DatiNews>) msg.obj;
            	db = new GestioneDB(context);
		    	db.OpenDB();
		    	db.insert_news(context, feeds);
		    	cursore.requery();
		    	adapter.notifyDataSetChanged();
		    	moreDecorator.notifyDataSetChanged();
		    	db.CloseDB();
		    	
		    	// After requery the count includes the items just inserted; e.g. 20 rows plus 10
		    	// new gives an offset of 30 for the next fetch.
		    	new prelevatiNewsMore(handler, cursore.getCount(), url_more).start();
		    	break;
            case 5:
            	new prelevatiNewsMore(handler, cursore.getCount(), url_more).start();
            	break;
            case -1:
            	moreDecorator.setLoadingEnabled(false);
	    		moreDecorator.notifyDataSetChanged();
            	Toast.makeText(context, context.getResources().getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
            	break;
            default:
        		break;
            }
        }
    };
    
    @Override
	protected void onDestroy() {
	    // The DB, cursor and banner are released before the superclass tears the activity down.
	    db.CloseDB();
	    cursore.close();
	    adView.destroy();
	    super.onDestroy();
	 }
}
