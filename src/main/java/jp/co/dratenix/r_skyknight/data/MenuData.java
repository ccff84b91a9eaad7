/*
 * Mutable holder of one menu entry, filled through setters. MenuAdapter reads only getTitle;
 * getType and getParam expose the tap action that the class comment lists. clinic_id and idx have
 * setters but no getters.
 */
package jp.co.dratenix.r_skyknight.data;

/**
 * A row of the clinic's menu. type: 1 opens param as a URL, 2 the user edit screen, 3 clinic
 * selection, 99 logout.
 */
public class MenuData {

	private int clinic_id;
	private int idx;
	private String param;
	private String title;
	private int type;

	public void setClinic_id(int clinic_id) {
		this.clinic_id = clinic_id;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
