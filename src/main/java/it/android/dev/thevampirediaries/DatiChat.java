/*
 * Holds an int id and four strings, all set at once by setDati and returned unchanged by the
 * getters.
 */
package it.android.dev.thevampirediaries;

public class DatiChat {
	int id_c;
	String nickname_c;
	String testo_c;
	String data_c;
	String current_time;

	/**
	 * Arguments come as testo, data, nickname, an order unlike the fields', so swapped arguments
	 * store the nickname as the date with no error.
	 */
	public void setDati(int id_c,String testo_c,String data_c,String nickname_c,String current_time){
		this.id_c=id_c;
		this.nickname_c=nickname_c;
		this.testo_c=testo_c;
		this.data_c=data_c;
		this.current_time=current_time;
	}
	public int get_id(){
		return id_c;
	}
	public String get_nickname(){
		return nickname_c;
	}
	public String get_testo(){
		return testo_c;
	}
	public String get_data(){
		return data_c;
	}
	public String get_current_time(){
		return current_time;
	}
}
