/*
 * Holds an int id and three strings, all set at once by setDati and returned by the getters;
 * GestioneDB.insert_3serie writes each field to its own tab_3serie column.
 */
package it.android.dev.thevampirediaries;

public class Dati3Serie {
	int id_s;
	String titolo_s;
	String testo_s;
	String video_s;

	public void setDati(int id_s,String titolo_s,String testo_s,String video_s){
		this.id_s=id_s;
		this.titolo_s=titolo_s;
		this.testo_s=testo_s;
		this.video_s=video_s;
	}
	public int get_id(){
		return id_s;
	}
	public String get_titolo(){
		return titolo_s;
	}
	public String get_testo(){
		return testo_s;
	}
	public String get_video(){
		return video_s;
	}
}
