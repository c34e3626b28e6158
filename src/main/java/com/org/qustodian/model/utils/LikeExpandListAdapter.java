package com.org.qustodian.model.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.org.qustodian.activities.R;

import java.util.ArrayList;

/**
 * Side menu of the message screens: the groups are the ExpandListItems given (name and icon), and
 * the children of a group are its getItems(), shown by name. A group without items has no
 * children, so a click on it only expands and collapses it. Ids are positions, since the tags of
 * these items are null.
 */
public class LikeExpandListAdapter extends BaseExpandableListAdapter {

	Context context;
	private ArrayList<ExpandListItem> groups;

	public LikeExpandListAdapter(Context context, ArrayList<ExpandListItem> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<ExpandListItem> items = groups.get(groupPosition).getItems();
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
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
		ExpandListItem group = (ExpandListItem) getGroup(groupPosition);
		return bindRow(group, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ExpandListItem child = (ExpandListItem) getChild(groupPosition, childPosition);
		return bindRow(child, convertView, parent);
	}

	/**
	 * Children must be selectable, otherwise the list never calls the OnChildClickListener.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Fills a side_menu_item row with the item's name and icon; an icon of 0 hides the image, as
	 * for the children.
	 */
	private View bindRow(ExpandListItem item, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.side_menu_item, parent, false);
		}

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(item.getName());

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		if (item.getIcon() != 0) {
			icon.setImageResource(item.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
