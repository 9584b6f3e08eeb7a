/*
 * Holds the plain title, detail text, int logo value and finished flag of one child entry, with a
 * getter and setter for each field and no further logic.
 */
package com.norvarex.eleek;

public class TimelineChildEntity {
	/**
	 * No field is initialised, so a new entity holds null strings, 0 and false until its setters
	 * are called.
	 */
	private String childTitle;
	private String childDetail;
	private int childLogo;
	private boolean isfinished;


	/**
	 * @return the childTitle
	 */
	public String getChildTitle() {
		return childTitle;
	}
	/**
	 * @param childTitle the childTitle to set
	 */
	public void setChildTitle(String childTitle) {
		this.childTitle = childTitle;
	}
	/**
	 * @return the childDetail
	 */
	public String getChildDetail() {
		return childDetail;
	}
	/**
	 * @param childDetail the childDetail to set
	 */
	public void setChildDetail(String childDetail) {
		this.childDetail = childDetail;
	}
	/**
	 * @return the childLogo
	 */
	public int getChildLogo() {
		return childLogo;
	}
	/**
	 * @param childLogo the childLogo to set
	 */
	public void setChildLogo(int childLogo) {
		this.childLogo = childLogo;
	}

	/**
	 * @return the isfinished
	 */
	public boolean isIsfinished() {
		return isfinished;
	}

	/**
	 * @param isfinished the isfinished to set
	 */
	public void setIsfinished(boolean isfinished) {
		this.isfinished = isfinished;
	}

}
