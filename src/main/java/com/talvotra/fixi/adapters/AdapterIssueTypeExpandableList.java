/*
 * Shows issue types as a two-level expandable list. Each group is a ModelIssueType taken by
 * position from the title list, and its children are the description strings stored in the map
 * under that same model. Every child lookup first fetches the group's model from the list and then
 * uses it as the map key, so the caller must keep the list and the map in step. Group rows are
 * tinted by the model's user-selected flag, and child rows keep their text view in a holder
 * attached to the recycled view.
 */
package com.talvotra.fixi.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.models.ModelIssueType;

import java.util.HashMap;
import java.util.List;

public class AdapterIssueTypeExpandableList<T extends Parcelable> extends
        BaseExpandableListAdapter {

    private Context _context;
    private List<ModelIssueType> _listIssueTypeTitle; // header titles
    // child data in format of header title, child title
    private HashMap<ModelIssueType, List<String>> _listIssueTypeDescription;

    public AdapterIssueTypeExpandableList(Context context,
                                          List<ModelIssueType> listIssueTypeTitle,
                                          HashMap<ModelIssueType, List<String>> listIssueTypeDescription) {
        this._listIssueTypeTitle = listIssueTypeTitle;
        this._listIssueTypeDescription = listIssueTypeDescription;
        this._context = context;
    }

    @Override
    public int getGroupCount() {
        return this._listIssueTypeTitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group model needs a map entry: Map.get returns null for an absent key, and calling
        // size on that null throws a NullPointerException.
        return this._listIssueTypeDescription
                .get(this._listIssueTypeTitle.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listIssueTypeTitle.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listIssueTypeDescription
                .get(this._listIssueTypeTitle.get(groupPosition)).get(
                        childPosition);
    }

    /**
     * Ids are only positions, which matches hasStableIds reporting false: after the list changes,
     * the same id can name a different issue type.
     */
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = this._listIssueTypeTitle
                .get(groupPosition).getTitle();
        // A header view is inflated only when there is no view to recycle; a recycled one is
        // reused as is and only refilled below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(
                    R.layout.issue_type_list_header, null);
        }
        // Both branches set a background, so a recycled header never keeps the colour of the issue
        // type it showed before.
        if (_listIssueTypeTitle.get(groupPosition).isUserSelected()) {
            convertView
                    .setBackgroundColor(_context
                            .getResources()
                            .getColor(R.color.issue_type_selected_background_color));
        } else {
            convertView.setBackgroundColor(_context.getResources().getColor(
                    R.color.button_text_color_white));
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblIssueTypeTitle);
        lblListHeader.setText(headerTitle);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        String childText = this._listIssueTypeDescription
                .get(this._listIssueTypeTitle.get(groupPosition)).get(
                        childPosition);

        ViewHolder viewHolder;

        // The holder is created and tagged only on first inflation; a recycled child view already
        // carries one.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(
                    R.layout.issue_type_item_description, null);

            viewHolder.txtListDescription = (TextView) convertView
                    .findViewById(R.id.lblIssueTypeDescription);

            convertView.setTag(viewHolder);
        }
        // Runs for new and recycled views alike; a view created above was just tagged, so the
        // holder read here is present for every view this method made.
        viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.txtListDescription.setText(childText);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class ViewHolder {
        TextView txtListDescription;
    }

    /**
     * Same lookup as getGroup but typed, so callers get the model without a cast.
     */
    public ModelIssueType getItem(int position) {
        return _listIssueTypeTitle.get(position);
    }

    /**
     * List.indexOf compares with equals and returns -1 when the model is not among the groups, so
     * the result depends on ModelIssueType's equality.
     */
    public int indexOf(ModelIssueType model) {
        return _listIssueTypeTitle.indexOf(model);
    }

}
