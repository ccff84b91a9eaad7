/*
 * Mutable holder of one reservation row. ReserveAdapter reads its date, time, treatment and cancel
 * flag; reserveId has a setter but no getter.
 */
package jp.co.dratenix.r_skyknight.data;

/**
 * One reservation of the reservation list.
 */
public class ReserveData {

	private int reserveId;
	private String reserveDate;
	private String reserveTime;
	private String treatment;
	/**
	 * When true, ReserveAdapter shows the row's cancelMark; when false, it hides the mark with
	 * GONE.
	 */
	private boolean cancelFlg;

	public void setReserveId(int reserveId) {
		this.reserveId = reserveId;
	}

	public String getReserveDate() {
		return reserveDate;
	}

	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}

	public String getReserveTime() {
		return reserveTime;
	}

	public void setReserveTime(String reserveTime) {
		this.reserveTime = reserveTime;
	}

	public String getTreatment() {
		return treatment;
	}

	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}

	public boolean isCancelFlg() {
		return cancelFlg;
	}

	public void setCancelFlg(boolean cancelFlg) {
		this.cancelFlg = cancelFlg;
	}
}
