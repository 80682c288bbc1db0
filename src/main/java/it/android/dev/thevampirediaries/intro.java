/*
 * Runs the first-start flow before the main screen opens. A first run shows the EULA, accepting it
 * shows the change log, and confirming that starts the setup. The setup shows a progress dialog,
 * and that dialog's onPrepareDialog starts the news download. The handler chains the episode
 * download after the news arrive, writes both into GestioneDB, and marks the user as registered in
 * "MY_PREFERENCE". A registered user with an unchanged version goes straight to goToHome, which
 * broadcasts, waits five seconds and opens the home activity. The distrutta flag lets a destroyed
 * instance drop late messages and the pending home launch.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class intro extends Activity {
	
	/**
	 * Setup addresses for the news list and the episode list, read from string resources in
	 * onCreate.
	 */
	private String url,url_puntate;
	/**
	 * Holds the persisted flow state under keys "eula", "change_log" and "registrato". Each is
	 * written only after the matching step succeeds.
	 */
	private SharedPreferences preference;
	private Context c;           
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. Each
	 * value must be distinct, or two dialogs would share one cached instance.
	 */
	private static final int OK_DB = 2;
	private static final int KO_DB = 3;
	private static final int CONNETTIVITA = 4;
	private static final int CREAZIONE_DB = 1;
	private static final int EULA = 0;
	protected static final int USER_EXIST = 5;
	private static final int CHANGE_LOG = 6;
	
	/**
	 * Reassigned for every handler message and closed at the end of that message, so it is open
	 * only inside handleMessage.
	 */
	private GestioneDB db ;
	/**
	 * Set in onDestroy, for example when a rotation recreates the activity: the download and the
	 * wait that this instance started then leave the screen to the new instance.
	 */
	private volatile boolean distrutta;
    
    protected void onCreate(Bundle savedInstanceState) {
       
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        
        c = this;
        
        url = getResources().getString(R.string.news_setup);
        url_puntate = getResources().getString(R.string.puntate_setup);
           
        preference = getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        
        if(!preference.getBoolean("eula", false)){  //preleviamo la nostra preferenza(eula accettata on/off)
        	showDialog(EULA);  //mostriamo la eula privacy agreement
        }else{
        	
        	// Compares the version stored when the change log was last confirmed with the
        	// installed versionName. When they differ, for example after an update, the change log
        	// appears again. Its Ok button then runs the setup download again, even for a
        	// registered user.
        	if(!preference.getString("change_log", "1.0").equals(getCurrentVersion(this))){
        		showDialog(CHANGE_LOG);  //mostriamo i cambiamenti dell'app
        	
        	}else{
        		if(preference.getBoolean("registrato", false)) //se è già registrato
            		goToHome();  //facciamo partire il timer
            	else if (savedInstanceState == null)
            		startThread();  //altrimenti il thread di download delle news/puntate e creazione del db
            	// After a rotation the restored progress dialog goes through onPrepareDialog, which
            	// starts the download.
        	}
        }	
	}
    
    /**
     * Built during field initialisation on the thread that creates the activity, the main thread.
     * handleMessage therefore runs on the UI thread, which lets it show and remove dialogs.
     */
    private Handler handler = new Handler(){

    	// The news list is kept here between the message that delivers it (arg1 1) and the message
    	// that delivers the episodes (arg1 2). Both lists are written to the database only
    	// together.
    	private ArrayList<DatiNews> feeds;
    	private ArrayList<Dati3Serie> feeds_puntate;
    	
		public void handleMessage(Message msg) {
			
			// Messages that arrive after onDestroy are ignored, so no dialog is shown for a dead
			// window and the database is not touched.
			if (distrutta)
				return;
			
			/*	apro il db	*/
			db = new GestioneDB(c);
	    	// The database is opened for every message, including -1 and 1, which do not use it.
	    	// Any arg1 other than -1, 1 or 2 just opens and closes it.
	    	db.OpenDB();
			
	    	switch (msg.arg1) {
	    	
		    	case -1: 
		    		
		    		feeds = null;
		    		feeds_puntate = null;
		    		
		    		// Removed, not only dismissed: a rotation would restore a kept progress dialog,
		    		// whose onPrepareDialog starts the download again.
		    		removeDialog(CREAZIONE_DB);
			    	showDialog(KO_DB);
		    	break;
			    	
		    	case 1: 
		    		
		    		feeds = (ArrayList<DatiNews>) msg.obj;
		    		
		    		// The episode download starts only after the news arrive and reports to the
		    		// same handler, so the two downloads run one after the other, never in
		    		// parallel.
		    		new prelevaSetupPuntate(handler,url_puntate).start();
		    		
		    	break;
	    	    
		    	case 2: 
		    			    		
		    		removeDialog(CREAZIONE_DB);
		    		
		    		feeds_puntate = (ArrayList<Dati3Serie>) msg.obj;
		    		
		    		/*	ora inserisco i dati all'interno del db	*/
		    		/*	faccio prima le news	*/
		    		db.insert_news(c, feeds);
		    		
		    		/*	e poi le puntate	*/
		    		db.insert_3serie(c,feeds_puntate);
		    		
		    		preference.edit().putBoolean("registrato", true).commit();
		    		
		    		showDialog(OK_DB);
		    	
		    	break;
	    	}
			
			db.CloseDB();
			
		}
    };
    
    /**
     * Only shows the progress dialog. The download itself starts in onPrepareDialog, which runs on
     * every showDialog(CREAZIONE_DB), including retries.
     */
    private void startThread() {
		showDialog(CREAZIONE_DB);
	}
    
    private void goToHome(){
	    Intent in = new Intent("it.android.dev.thevampirediaries.INTRO_START_SERVICE");
		sendBroadcast(in);
		
	    // The five-second wait runs on a background thread so the UI thread stays free. An
	    // interrupted sleep is logged and the launch goes ahead.
	    new Thread() {
	        public void run() {
	            try{
	                    sleep(5000);
	            }catch (InterruptedException ie) {
	                    ie.printStackTrace();
	            }     
	            // Back during the wait closes the intro: the home screen stays closed too.
	            if (distrutta)
	            	return;
	            Intent intent = new Intent(c,TheVampireDiariesItaliaActivity.class);
	            // Finishing the intro removes it from the back stack, so Back from the home screen
	            // does not return here.
	            finish();
	            startActivity(intent);
	        }   
	    }.start();
    }
    
    /**
     * Called once per id until that dialog is removed. removeDialog(CREAZIONE_DB) in the handler
     * makes the next showDialog build a fresh progress dialog.
     */
    protected Dialog onCreateDialog(int id) {
    	
        Dialog dialog = null;
        
        switch(id) {
        
        	case CHANGE_LOG:
        		
        		AlertDialog.Builder log_dialog = new AlertDialog.Builder(this);
        		log_dialog.setTitle("Change Log");
                // The change log text comes from a file whose name is a string resource. The EULA
                // below uses the literal name "eula_dialog".
                log_dialog.setMessage(read_file.read_dialog(c,getResources().getString(R.string.file_changelog)).toString());
                
                log_dialog.setPositiveButton("Ok", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Storing the current versionName keeps the change log hidden until the
                    	// version changes. The setup download starts right after.
                    	preference.edit().putString("change_log", getCurrentVersion(c)).commit();    // salvo la versione corrente
                    	startThread();
                    }
                });
                dialog = log_dialog.show();
        	
        	break;
        	
        	case EULA:
        		
        		AlertDialog.Builder eula_dialog = new AlertDialog.Builder(this);
        		eula_dialog.setTitle("EULA APPLICATION LICENSE");
                eula_dialog.setMessage(read_file.read_dialog(c,"eula_dialog").toString());
                
                eula_dialog.setPositiveButton("Accetto", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	preference.edit().putBoolean("eula", true).commit();    // imposto a true l'eula
                    	// Accepting chains straight into the change log, so a first run goes EULA,
                    	// then change log, then download.
                    	showDialog(CHANGE_LOG);
                    }
                });
                eula_dialog.setNegativeButton("Annulla", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       // Cancelling closes the intro without saving "eula", so the EULA appears
                       // again at the next start.
                       finish();
                    }
                });
                dialog = eula_dialog.show();
        	
        	break;
        
	    	case CREAZIONE_DB: 
	    		/*	disegno per dire che il database si sta creando	*/
	    		dialog = ProgressDialog.show(c, null,
	        			getResources().getString(R.string.creazione_database), true, false);
	    		
	    	break;
	    	
	    	case OK_DB: 
	    		
	    		AlertDialog.Builder reg_dialog = new AlertDialog.Builder(this);
                reg_dialog.setTitle("ALERT");
                // Not cancelable: the only way on is the OK button, which leads to goToHome.
                reg_dialog.setCancelable(false);
                reg_dialog.setMessage(getResources().getString(R.string.ok_db));
                reg_dialog.setPositiveButton("OK", new OnClickListener() {
                    
        			public void onClick(DialogInterface dialog, int whichButton) {
                    	/*	PASSO ALLA HOME	*/
        				dialog.dismiss();
        				goToHome();
                    }
                });
                dialog = reg_dialog.show();
                
	    	break;
	    	
	    	case KO_DB: 
	    		
	    		AlertDialog.Builder noreg_dialog = new AlertDialog.Builder(this);
                noreg_dialog.setTitle("ALERT");
                noreg_dialog.setMessage(getResources().getString(R.string.no_db));
                noreg_dialog.setPositiveButton(getResources().getString(R.string.riprova), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                  	  dialog.dismiss();
                  	  // Showing the progress dialog again triggers onPrepareDialog, which restarts
                  	  // the whole download from the news step.
                  	  showDialog(CREAZIONE_DB);
                    }
                });
                noreg_dialog.setNegativeButton(getResources().getString(R.string.piu_tardi), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();    
                    	// "Later" closes the intro while "registrato" is still false, so the setup
                    	// runs again at the next start.
                    	finish();
                    }
                });
                dialog = noreg_dialog.show();
                
	    	break;
	    	
	    	case CONNETTIVITA: 
	    		
	    		AlertDialog.Builder build_connettivita = new AlertDialog.Builder(this);
                build_connettivita.setTitle("ALERT");
                build_connettivita.setMessage(getResources().getString(R.string.no_connessione));
                build_connettivita.setPositiveButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
                   	  	finish();
                    }
                });
                dialog = build_connettivita.show();
                
	    	break;
    	
    	}
        return dialog;
    }
    
    /**
     * Runs before each display of a managed dialog, unlike onCreateDialog, which runs once per id.
     * That makes it the point where every showing of the progress dialog starts a download.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	
    	switch (id) {
    	
    	case CREAZIONE_DB:
    		new prelevaSetupNews(handler,url).start();
    	break;
		}
    }
    
    protected void cancelPending(){
    	
    	 // define the alarm manager
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // define the pending intent

        Intent intent_service = new Intent(c, vampireServiceNews.class);
        PendingIntent pintent = PendingIntent.getService(c, 0, intent_service, 0);
        alarm.cancel(pintent);
    }
    
    /**
     * Returns the installed package's versionName. If the package lookup fails, it returns the
     * variable's initial value instead.
     */
    public String getCurrentVersion(Context context) {
    	String version = "";
    	PackageInfo pInfo;

    	try {
    		pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		version = pInfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {

    	}

    	return version;
    }
    
    protected void onDestroy() {
    	// Set before super.onDestroy so that the handler and the waiting thread see the flag as
    	// soon as teardown begins.
    	distrutta = true;
    	super.onDestroy();
    }
}
