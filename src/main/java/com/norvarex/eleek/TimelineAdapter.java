/*
 * Adapts a list of day groups, each holding its own child list, to an ExpandableListView. Counts
 * and items are read straight from the shared list, so changes to it show after
 * notifyDataSetChanged. Row views are inflated once and then rebound on every call.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// 报警时间轴: 一天一组, 一条报警一个子项
public class TimelineAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<TimelineGroupEntity> mGroupList;

	public TimelineAdapter(Context context, List<TimelineGroupEntity> groupList) {
		mContext = context;
		mGroupList = groupList;
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group's child list must be non-null, because it is dereferenced here and in
		// getChild and getChildView.
		return mGroupList.get(groupPosition).getChildList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroupList.get(groupPosition).getChildList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids. hasStableIds returns false, so the list does not rely on them
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent to get its layout params but not attached, because adapter
			// views are returned unattached.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.timeline_group, parent, false);
		}
		// Every field is set on every call, so a recycled view never shows a previous group's
		// text.
		TimelineGroupEntity group = mGroupList.get(groupPosition);
		((TextView) convertView.findViewById(R.id.textViewGroupTag)).setText(group.getGroupTag());
		((TextView) convertView.findViewById(R.id.textViewGroupTitle)).setText(group.getGroupTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.timeline_child, parent, false);
		}
		TimelineChildEntity child = mGroupList.get(groupPosition).getChildList().get(childPosition);
		((ImageView) convertView.findViewById(R.id.imageViewChildLogo)).setImageResource(child.getChildLogo());
		((TextView) convertView.findViewById(R.id.textViewChildTitle)).setText(child.getChildTitle());
		((TextView) convertView.findViewById(R.id.textViewChildDetail)).setText(child.getChildDetail());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are selectable, so child clicks reach the list's OnChildClickListener.
		return true;
	}
}
