package com.talvotra.fixi.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.models.ModelIssueCustom;
import com.talvotra.fixi.models.ModelIssueCustomDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterExpandableListIssueCustom<T extends Parcelable> extends BaseExpandableListAdapter {

    private Context context;
    /* GroupItem Object */
    private ArrayList<ModelIssueCustom> mModelIssueCustoms;
    /* ChildItem Object */
    private HashMap<ModelIssueCustom, List<ModelIssueCustomDetails>> mModelIssueCustomListHashMap;
    private View.OnClickListener mOnClickListener;


    public AdapterExpandableListIssueCustom(Context context,
                                            ArrayList<ModelIssueCustom> modelIssueCustoms,
                                            HashMap<ModelIssueCustom, List<ModelIssueCustomDetails>> modelIssueCustomListHashMap, View.OnClickListener onGroupClickListener) {
        this.context = context;
        this.mModelIssueCustoms = modelIssueCustoms;
        this.mModelIssueCustomListHashMap = modelIssueCustomListHashMap;
        mOnClickListener = onGroupClickListener;
    }

    //Returns total number of list items in Custom Issue
    @Override
    public int getGroupCount() {
        return mModelIssueCustomListHashMap.size();
    }

    //Returns total number of child items in group
    @Override
    public int getChildrenCount(int groupPosition) {

        return mModelIssueCustomListHashMap.get(mModelIssueCustoms.get(groupPosition)).size();
    }

    /* Gets the data associated with the given mModelIssueCustoms position */
    @Override
    public ModelIssueCustom getGroup(int groupPosition) {
        return mModelIssueCustoms.get(groupPosition);
    }

    /* Gets the data associated with the given child position in mModelIssueCustomListHashMap*/
    @Override
    public ModelIssueCustomDetails getChild(int groupPosition, int childPosition) {
        if (mModelIssueCustoms.size() <= groupPosition || mModelIssueCustomListHashMap.get(mModelIssueCustoms.get(groupPosition)).size() <= childPosition) {
            return null;
        }
        return mModelIssueCustomListHashMap.get(mModelIssueCustoms.get(groupPosition)).get(childPosition);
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

    /*
     * Group type 0 shows the main header, every other group type shows a group item
     * with its title, selected value and expand icon
     * */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ModelIssueCustom modelChildIssueCustom = new ModelIssueCustom();
        ModelIssueCustom modelIssueCustom = getGroup(groupPosition);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view;

        /*  Custom Main Header View */
        if (modelIssueCustom.getGroupType() == 0) {

            view = layoutInflater.inflate(R.layout.view_issue_custom_header_item, null);
            ((TextView) view.findViewById(R.id.txtHeaderCustomIssue))
                    .setText(context.getResources().getString(R.string.custom_issue_header_sort));
        } else {
            //Other Group List Item
            ViewHolderGroup viewHolderGroup = new ViewHolderGroup();

            /*  Custom Group list Item View */
            view = layoutInflater.inflate(R.layout.view_issue_custom_group_item, null);

            // Initialize view of Group item.
            viewHolderGroup.txtGroupTitle = (TextView) view.findViewById(R.id.txtGroupTitle);
            viewHolderGroup.relViewIssueCustomGrp = (RelativeLayout) view.findViewById(R.id.relViewIssueCustomGrp);
            viewHolderGroup.txtSelectedCustomIssueItem = (TextView) view.findViewById(R.id.txtSelectedCustomIssueItem);
            viewHolderGroup.imvExpandCustomGrp = (ImageView) view.findViewById(R.id.imvExpandCustomGrp);

            // call method to set data in group items.
            bindData(modelIssueCustom, viewHolderGroup, groupPosition);

            viewHolderGroup.relViewIssueCustomGrp.setTag(Integer.parseInt(String.valueOf(groupPosition)));
            viewHolderGroup.relViewIssueCustomGrp.setOnClickListener(mOnClickListener);

            //For item(View) that is expanded, display the collapse icon else the expand icon
            if (isExpanded) {
                viewHolderGroup.imvExpandCustomGrp.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_action_collapse));
            } else {
                viewHolderGroup.imvExpandCustomGrp.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_action_expand));
            }
        }
        return view;
    }

    /* Bind data to view of Custom group item.*/
    private void bindData(ModelIssueCustom modelIssueCustom, ViewHolderGroup viewHolderGroup, int groupPosition) {

        //Check the custom group item(i.e Group type) and add data in respective layout/view.
        // Group type 2 is the sort group
        if (modelIssueCustom.getGroupType() == 2) {

            //Title of custom group item.
            viewHolderGroup.txtGroupTitle.setText(context.getResources().getText(R.string.custom_issue_header_sort));

            /*Loop through the children of the sort group to find the selected one */
            for (ModelIssueCustomDetails modelIssueCustomDetails : mModelIssueCustomListHashMap.get(modelIssueCustom)) {
                if (modelIssueCustomDetails.issueSortSelected()) {
                    viewHolderGroup.txtSelectedCustomIssueItem.setText(modelIssueCustomDetails.getChildSortTypeTitle());
                    break;
                } else {
                    viewHolderGroup.txtSelectedCustomIssueItem.setText("");

                }
            }
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        if (convertView == null) {

            ViewHolder viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.view_issue_custom_list_item, null);

            viewHolder.txtIssueCustomItemChildName = (TextView) convertView.findViewById(R.id.txtIssueCustomItemChildName);
            viewHolder.imvSelectChild = (ImageView) convertView.findViewById(R.id.imvSelectChild);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // Initially hide image for selected child
        viewHolder.imvSelectChild.setVisibility(View.INVISIBLE);

        //Sort group (type 2): set the list items of the sort options
        if (mModelIssueCustoms.get(groupPosition).getGroupType() == 2) {

            viewHolder.txtIssueCustomItemChildName.setText(mModelIssueCustomListHashMap.get(mModelIssueCustoms.get(groupPosition)).get(childPosition).getChildSortTypeTitle());

            // When any issue sort type is selected from menu, show selected image for that child.Otherwise hide it.
            if (mModelIssueCustomListHashMap.get(mModelIssueCustoms.get(groupPosition)).get(childPosition).issueSortSelected()) {
                viewHolder.imvSelectChild.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imvSelectChild.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /* Holds child views */
    private static class ViewHolder {

        private TextView txtIssueCustomItemChildName;
        private ImageView imvSelectChild;
    }

    /* Holds group views */
    private static class ViewHolderGroup {
        private TextView txtGroupTitle;
        private TextView txtSelectedCustomIssueItem;
        private ImageView imvExpandCustomGrp;
        private RelativeLayout relViewIssueCustomGrp;
    }
}
