/*
 * Plain holder for one timeline day: its title, its tag text and its child entries. Fields stay
 * null until set. TimelineAdapter reads the child list directly without copying it.
 */
package com.norvarex.eleek;

import java.util.List;

public class TimelineGroupEntity {
	private String groupTitle;
	private String groupTag;
	private List<TimelineChildEntity> childList;

	public String getGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}

	public String getGroupTag() {
		return groupTag;
	}

	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}

	public List<TimelineChildEntity> getChildList() {
		return childList;
	}

	public void setChildList(List<TimelineChildEntity> childList) {
		this.childList = childList;
	}
}
