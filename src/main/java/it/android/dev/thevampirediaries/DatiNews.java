/*
 * Holds an int id and five strings set at once by setDati; GestioneDB.insert_news copies every
 * field into a NOT NULL tab_news column, so a null field makes that row's insert fail.
 */
package it.android.dev.thevampirediaries;

public class DatiNews {
	int id_n;
	String titolo_n;
	String testo_n;
	String img_n;
	String video_n;
	String data_n;

	public void setDati(int id_n,String titolo_n,String testo_n,String img_n,String video_n,String data_n){
		this.id_n=id_n;
		this.titolo_n=titolo_n;
		this.testo_n=testo_n;
		this.img_n=img_n;
		this.video_n=video_n;
		this.data_n=data_n;
	}
	public int get_id(){
		return id_n;
	}
	public String get_titolo(){
		return titolo_n;
	}
	public String get_testo(){
		return testo_n;
	}
	public String get_img(){
		return img_n;
	}
	public String get_video(){
		return video_n;
	}
	public String get_data(){
		return data_n;
	}
}
