/*
 * Holds an int id and three strings, all set at once by setDati and returned by the getters.
 */
package it.android.dev.thevampirediaries;

public class DatiCommenti {
	int id_c;
	String nickname_c;
	String testo_c;
	String data_c;

	/**
	 * As in DatiChat, testo and data come before nickname here, so argument order must match the
	 * parameters, not the fields.
	 */
	public void setDati(int id_c,String testo_c,String data_c,String nickname_c){
		this.id_c=id_c;
		this.nickname_c=nickname_c;
		this.testo_c=testo_c;
		this.data_c=data_c;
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
}
