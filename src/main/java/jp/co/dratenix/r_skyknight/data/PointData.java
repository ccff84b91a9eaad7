/*
 * Mutable holder of one point entry. PointAdapter shows its day, time, points and remarks; pointId
 * has a setter but no getter.
 */
package jp.co.dratenix.r_skyknight.data;

/**
 * One point entry, tagged with the day it belongs to.
 */
public class PointData {

	private int point;
	private int pointId;
	private String pointTime;
	private String remarks;
	private String pointDay;

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setPointId(int pointId) {
		this.pointId = pointId;
	}

	public String getPointTime() {
		return pointTime;
	}

	public void setPointTime(String pointTime) {
		this.pointTime = pointTime;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getPointDay() {
		return pointDay;
	}

	public void setPointDay(String pointDay) {
		this.pointDay = pointDay;
	}
}
