/*
 * Wraps a SQLite database with two tables, tab_news and tab_3serie, behind an inner
 * SQLiteOpenHelper. The constructor only builds the helper; OpenDB must run before any select or
 * insert, because those use the db field directly and it is null until then. CloseDB releases the
 * handle, and a later OpenDB opens it again. insert_news adds rows whose idn is not yet stored,
 * insert_3serie appends every row, and the select methods hand back cursors that are not closed
 * here. Three static arrays of fixed entries sit alongside.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;

public class GestioneDB extends Activity{
	public SQLiteDatabase db;
	public DBHelper Helper;
	public static final String NOME_DB= "VampireDb";
	/**
	 * Kept for onUpgrade, which writes to the MY_PREFERENCE preferences through it.
	 */
	private Context context;

	/**
	 * The schema version the constructor passes to DBHelper. Any change of it drops both tables
	 * in onUpgrade.
	 */
	public static final int DB_VERSION=5; 
	/**
	 * Table and column names shared by the CREATE statements and every query; _id is the
	 * autoincrement key of both tables.
	 */
	public class Meta_Tabelle{
		public static final String TAB_NEWS="tab_news";
		public static final String TAB_3SERIE="tab_3serie";
		
		public static final String ID="_id";
		public static final String ID_NEWS="idn";
		public static final String ID_SERIE="ids";
		public static final String TITOLO_NEWS="titolon";
		public static final String TITOLO_SERIE="titolos";
		public static final String TESTO_NEWS="teston";
		public static final String TESTO_SERIE="testos";
		public static final String IMMAGINE_NEWS="imgn";
		public static final String VIDEO_NEWS="videon";
		public static final String VIDEO_SERIE="videos";
		public static final String DATA_NEWS="datan";
	}
	/**
	 * idn has no UNIQUE constraint, so duplicates are kept out only by the query in insert_news;
	 * IF NOT EXISTS lets onCreate run again after onUpgrade.
	 */
	private static final String DB_CREATE= "CREATE TABLE IF NOT EXISTS "+Meta_Tabelle.TAB_NEWS+
	"("+Meta_Tabelle.ID+" integer primary key autoincrement, "+Meta_Tabelle.ID_NEWS+" integer NOT NULL, "+Meta_Tabelle.TITOLO_NEWS+" text NOT NULL, "+Meta_Tabelle.TESTO_NEWS+" text NOT NULL, "+Meta_Tabelle.IMMAGINE_NEWS+" text NOT NULL, "+Meta_Tabelle.VIDEO_NEWS+" text NOT NULL, "+Meta_Tabelle.DATA_NEWS+" text NOT NULL);";	
	private static final String DB_CREATE_SERIE= "CREATE TABLE IF NOT EXISTS "+Meta_Tabelle.TAB_3SERIE+
	"("+Meta_Tabelle.ID+" integer primary key autoincrement, "+Meta_Tabelle.ID_SERIE+" text NOT NULL, "+Meta_Tabelle.TITOLO_SERIE+" text NOT NULL, "+Meta_Tabelle.TESTO_SERIE+" text NOT NULL, "+Meta_Tabelle.VIDEO_SERIE+" text NOT NULL);";
	
	/**
	 * Three arrays of three entries each; a reader that walks them with one index depends on their
	 * lengths staying equal.
	 */
	public static final String[] siti_amici ={"The Vampire Diaries Italy"," "," "};
	public static final String[] siti_amici_url ={"http://www.fansite-one.example",
												  "http://www.fansite-two.example",
												  "http://www.fansite-three.example"};
	
	public static final int[] siti_amici_img ={R.drawable.vampire_diaries_italy,
											   R.drawable.vampire_diaries_italia,
											   R.drawable.vampire_diaries_love};
	
	/**
	 * Building the helper does not open the file; the database is created or upgraded on the first
	 * OpenDB.
	 */
	public GestioneDB(Context context){
		Helper= new DBHelper(context, NOME_DB, null, DB_VERSION);
		this.context=context;
	}
	
	/*metodi utilizzabili dall'esterno*/
	public void CloseDB() {
		// Clearing db after closing makes a second CloseDB do nothing and lets OpenDB open a fresh
		// handle.
		if(db!=null) db.close();
		db=null;
	}
	
	public SQLiteDatabase OpenDB() {
		// The database is opened once and the same handle is reused by later calls, until CloseDB.
		if(db==null) db=Helper.getWritableDatabase();
		return db;
	}
		
	/**
	 * An inner, non-static class, so onUpgrade can reach the outer context field.
	 */
	private class DBHelper extends SQLiteOpenHelper{
		public DBHelper (Context context, String name,SQLiteDatabase.CursorFactory factory, int version){
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
			db.execSQL(DB_CREATE_SERIE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldTipo, int newTipo) {
			// Besides rebuilding the tables, an upgrade sets "registrato" in MY_PREFERENCE back to
			// false.
			SharedPreferences preference= context.getSharedPreferences("MY_PREFERENCE",MODE_PRIVATE);
 			preference.edit().putBoolean("registrato", false).commit();
			
			db.execSQL("DROP TABLE IF EXISTS "+Meta_Tabelle.TAB_NEWS);
			db.execSQL("DROP TABLE IF EXISTS "+Meta_Tabelle.TAB_3SERIE);
			
			onCreate(db);
		}
	}
	
	/**
	 * param 0 returns every news row, highest idn first; any other value returns only rows whose
	 * idn equals it. Example: stored idn 3, 9, 5 with param 0 come back as 9, 5, 3.
	 */
	public Cursor select_news(int param){
		Cursor cursore;
		if(param!=0){
			cursore = db.query(Meta_Tabelle.TAB_NEWS, null, Meta_Tabelle.ID_NEWS+"="+param, null, null, null, null);
		}
		else{
			cursore= db.query(Meta_Tabelle.TAB_NEWS, null, null, null, null, null,Meta_Tabelle.ID_NEWS+" DESC");
		}
		return cursore;
	}
	
	/**
	 * Same as select_news except that param 0 sorts by idn ascending, so stored idn 3, 9, 5 come
	 * back as 3, 5, 9.
	 */
	public Cursor select_news2(int param){
		Cursor cursore;
		if(param!=0){
			cursore = db.query(Meta_Tabelle.TAB_NEWS, null, Meta_Tabelle.ID_NEWS+"="+param, null, null, null, null);
		}
		else{
			cursore= db.query(Meta_Tabelle.TAB_NEWS, null, null, null, null, null,Meta_Tabelle.ID_NEWS+" ASC");
		}
		return cursore;
	}
	
	/**
	 * param 0 returns every row ordered by the autoincrement _id, which is insertion order; any
	 * other value filters on the ids column.
	 */
	public Cursor select_3serie(int param){
		Cursor cursore;
		if(param!=0){
			cursore = db.query(Meta_Tabelle.TAB_3SERIE, null, Meta_Tabelle.ID_SERIE+"="+param, null, null, null, null);
		}
		else{
			cursore= db.query(Meta_Tabelle.TAB_3SERIE, null, null, null, null, null,Meta_Tabelle.ID);
		}
		return cursore;
	}
	
	/**
	 * The check runs per item against what is already written, so an id repeated inside one list
	 * is inserted once. Example: with idn 5 stored, the list 5, 7, 7 adds a single row, idn 7.
	 */
	public void insert_news(Context context,ArrayList<DatiNews> lista_news){
		for(int i=0;i<lista_news.size();i++){
			
			// inserisce solo le news non ancora presenti
			Cursor controllo = db.query(Meta_Tabelle.TAB_NEWS, null, Meta_Tabelle.ID_NEWS+"="+lista_news.get(i).get_id(), null, null, null, null);
			if(controllo.getCount()==0){
				ContentValues values = new ContentValues();
	
				values.put(Meta_Tabelle.ID_NEWS,lista_news.get(i).get_id());
				values.put(Meta_Tabelle.TITOLO_NEWS,lista_news.get(i).get_titolo());
				values.put(Meta_Tabelle.TESTO_NEWS,lista_news.get(i).get_testo());
				values.put(Meta_Tabelle.IMMAGINE_NEWS,lista_news.get(i).get_img());
				values.put(Meta_Tabelle.VIDEO_NEWS,lista_news.get(i).get_video());
				values.put(Meta_Tabelle.DATA_NEWS,lista_news.get(i).get_data());
				db.insert(Meta_Tabelle.TAB_NEWS, null, values);
			}
			// Closed whether or not the row was inserted, so each item's lookup cursor is
			// released.
			controllo.close();
		}
	}
	
	/**
	 * Appends every item with no duplicate check, so the same list passed twice stores each row
	 * twice. The bundle keys are overwritten each round, so titolo_puntata, testo_puntata and
	 * video_puntata end up holding the last item's values; an empty list returns an empty bundle.
	 */
	public Bundle insert_3serie(Context context,ArrayList<Dati3Serie> lista_3serie){
		Bundle bundle_3serie= new Bundle();
		
		for(int i=0;i<lista_3serie.size();i++){
				ContentValues values = new ContentValues();
				values.put(Meta_Tabelle.ID_SERIE,lista_3serie.get(i).get_id());
				values.put(Meta_Tabelle.TITOLO_SERIE,lista_3serie.get(i).get_titolo());
				values.put(Meta_Tabelle.TESTO_SERIE,lista_3serie.get(i).get_testo());
				values.put(Meta_Tabelle.VIDEO_SERIE,lista_3serie.get(i).get_video());
				db.insert(Meta_Tabelle.TAB_3SERIE, null, values);
				
				bundle_3serie.putString("titolo_puntata", lista_3serie.get(i).get_titolo());
				bundle_3serie.putString("testo_puntata", lista_3serie.get(i).get_testo());
				bundle_3serie.putString("video_puntata", lista_3serie.get(i).get_video());
		}
		return bundle_3serie;
	}
	
	public Cursor select_puntate(int id_puntata) {
		return null;
	}


	
}
