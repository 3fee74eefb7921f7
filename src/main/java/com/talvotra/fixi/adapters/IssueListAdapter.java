/*
 * Draws issue rows with title, address, relative report date, status label, support and comment
 * counts and a thumbnail, and routes each row's three action areas. getView inflates or recycles
 * the row, resets the thumbnail, calls bindData for counts, tags and listeners, and then fills in
 * the text and the status. Each action area is tagged with its row position. Share clicks come
 * back to this adapter's onClick, which turns the tag into the issue and reports it to
 * IActionIssue as SHARE. Comment and support clicks go to the listener the caller supplies, and
 * issues already supported get no support listener.
 */
package com.talvotra.fixi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.FactoryImageLoader;
import com.talvotra.fixi.helpers.HelperDateFormat;
import com.talvotra.fixi.helpers.HelperImageLoader.ImageLoader;
import com.talvotra.fixi.models.ModelFixiIssue;

import java.util.List;

public class IssueListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * The caller's list, used directly; set and indexOf act on it.
     */
    private List<ModelFixiIssue> imcModels;
    private View.OnClickListener onClickListener;
    /**
     * Receives share actions, so it must be non-null before any share area is clicked.
     */
    private IActionIssue actionIssue = null;
    private ImageLoader imgLoader = null;

    public IssueListAdapter(Context context,List<ModelFixiIssue> imcList,
                            View.OnClickListener onClickListener,
                            IActionIssue actionIssue) {
        this.context = context;
        this.imcModels = imcList;
        this.onClickListener = onClickListener;
        this.actionIssue = actionIssue;
        this.imgLoader = FactoryImageLoader.getSingleton().getImageLoader();
    }

    @Override
    public int getCount() {
        return imcModels.size();
    }

    @Override
    public ModelFixiIssue getItem(int i) {
        return imcModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ModelFixiIssue modelIssue = imcModels.get(position);

        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_issues_list,
                    null, false);

            viewHolder.lblIssueItemTitle = (TextView) view
                    .findViewById(R.id.lblIssueItemTitle);

            viewHolder.lblIssueItemAddress = (TextView) view
                    .findViewById(R.id.lblIssueItemAddress);

            viewHolder.lblIssueSupportCount = (TextView) view
                    .findViewById(R.id.lblIssueSupportCount);

            viewHolder.lblIssueCommentCount = (TextView) view
                    .findViewById(R.id.lblIssueCommentCount);

            viewHolder.lblIssueItemStatus = (TextView) view
                    .findViewById(R.id.lblIssueItemStatus);

            viewHolder.lblIssueItemDate = (TextView) view
                    .findViewById(R.id.lblIssueItemDate);

            viewHolder.imvIssueItemImage = (ImageView) view
                    .findViewById(R.id.imvIssueItemImage);
            viewHolder.relativeIssueSupport = (RelativeLayout) view
                    .findViewById(R.id.viewIssueSupport);
            viewHolder.relativeIssueComment = (RelativeLayout) view
                    .findViewById(R.id.viewIssueComment);
            viewHolder.relativeIssueShare = (RelativeLayout) view
                    .findViewById(R.id.viewIssueShare);
            viewHolder.imgSupport = (ImageView) view
                    .findViewById(R.id.imvIssueItemSupportImage);


            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // First set the dummy, and call this method to bind the data
        viewHolder.imvIssueItemImage.setImageDrawable(context.getResources().getDrawable(R.drawable.issue_list_item_default_img));
        // Counts, tags and listeners are rebound on every call, because a recycled row still
        // carries the previous issue's values.
        bindData(viewHolder, modelIssue, position);


        // Only an issue with an image name loads a thumbnail; otherwise the default image set
        // above stays.
        if (!TextUtils.isEmpty(modelIssue.getImageName())) {
            loadImage(String.valueOf(modelIssue.getIssueId()),
                    viewHolder.imvIssueItemImage,
                    modelIssue.getImageName());
        }

        // An empty date clears the label, so a recycled row does not keep the previous issue's
        // date.
        if (!TextUtils.isEmpty(modelIssue.getReportedDate()))
            viewHolder.lblIssueItemDate.setText(HelperDateFormat
                    .getRelativeTimeInUTC(modelIssue.getReportedDate()));
        else
            viewHolder.lblIssueItemDate.setText("");

        // The title is the id, a comma and the description, or the issue title when there is no
        // description; for example id 42 with description "Broken bench" shows "42, Broken bench".
        if (TextUtils.isEmpty(modelIssue.getDescription())) {
            viewHolder.lblIssueItemTitle.setText(String.valueOf(modelIssue.getIssueId()) + ", ");
            viewHolder.lblIssueItemTitle.append(modelIssue.getTitle());
        } else {
            viewHolder.lblIssueItemTitle.setText(String.valueOf(modelIssue.getIssueId()) + ", ");
            viewHolder.lblIssueItemTitle.append(modelIssue.getDescription());
        }
        // An empty address clears the label for the same recycling reason as the date.
        if (!TextUtils.isEmpty(modelIssue.getAddress()))
            viewHolder.lblIssueItemAddress.setText(modelIssue.getAddress());
        else
            viewHolder.lblIssueItemAddress.setText("");

        // For showing the status based on each status
        int issueStatus = modelIssue.getStatus();

        // Codes 2 and 5 both show the in-progress text and colour; only codes 1 to 5 change the
        // label.
        if (issueStatus == 1) {
            viewHolder.lblIssueItemStatus.setBackgroundColor(context.getResources().getColor(R.color.issue_open));
            viewHolder.lblIssueItemStatus.setText(context.getResources().getString(R.string.issue_status_reported));

        } else if (issueStatus == 2) {
            viewHolder.lblIssueItemStatus.setBackgroundColor(context.getResources().getColor(R.color.issue_in_progress));
            viewHolder.lblIssueItemStatus.setText(context.getResources().getString(R.string.issue_status_in_progress));
        } else if (issueStatus == 3) {
            viewHolder.lblIssueItemStatus.setBackgroundColor(context.getResources().getColor(R.color.issue_closed));
            viewHolder.lblIssueItemStatus.setText(context.getResources().getString(R.string.issue_status_closed));
        } else if (issueStatus == 4) {
            viewHolder.lblIssueItemStatus.setBackgroundColor(context.getResources().getColor(R.color.issue_denied));
            viewHolder.lblIssueItemStatus.setText(context.getResources().getString(R.string.issue_status_denied));
        } else if (issueStatus == 5) {
            viewHolder.lblIssueItemStatus.setBackgroundColor(context.getResources().getColor(R.color.issue_in_progress));
            viewHolder.lblIssueItemStatus.setText(context.getResources().getString(R.string.issue_status_in_progress));
        }
        return view;
    }

    private void bindData(ViewHolder viewHolder, ModelFixiIssue modelIssue, int position) {

        // Integer.parseInt(String.valueOf(position)) gives back the same int, stored as an Integer
        // tag; onClick reverses it with String.valueOf and parseInt, and the caller's listener can
        // read the same tag to find the row.
        viewHolder.relativeIssueSupport.setTag(Integer.parseInt(String
                .valueOf(position)));
        viewHolder.relativeIssueShare.setTag(Integer.parseInt(String
                .valueOf(position)));
        viewHolder.relativeIssueComment.setTag(Integer.parseInt(String
                .valueOf(position)));

        // Counts arrive as strings and are shown as given; an empty count shows the layout's "0".
        if (!TextUtils.isEmpty(modelIssue.getTotalSupports())) {
            viewHolder.lblIssueSupportCount.setText(modelIssue
                    .getTotalSupports());
        } else {
            viewHolder.lblIssueSupportCount.setText("0");
        }
        if (!TextUtils.isEmpty(modelIssue.getCommentsCount())) {
            viewHolder.lblIssueCommentCount.setText(modelIssue
                    .getCommentsCount());
        } else {
            viewHolder.lblIssueCommentCount.setText("0");
        }

        // Share is handled by this adapter, while comment goes to the caller's listener.
        viewHolder.relativeIssueShare.setOnClickListener(this);
        viewHolder.relativeIssueComment.setOnClickListener(onClickListener);

        // A supported issue gets no support listener, so tapping its support area does nothing,
        // and its icon is green; otherwise the caller's listener is set and the icon is grey.
        if (modelIssue.isSupported()) {
            viewHolder.relativeIssueSupport.setOnClickListener(null);
            viewHolder.imgSupport
                    .setImageDrawable(context
                            .getResources()
                            .getDrawable(R.drawable.ic_ac_issue_item_support_green));
        } else {
            viewHolder.relativeIssueSupport.setOnClickListener(onClickListener);
            viewHolder.imgSupport.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_ac_issue_item_support_gray));
        }
    }

    @Override
    public void onClick(View v) {
        // For example, tag 3 becomes "3", then 3, which selects the fourth issue in the list.
        int position = Integer.parseInt(String.valueOf(v.getTag()));
        actionIssue.actionOnIssue(IActionIssue.SHARE, imcModels.get(position));
    }

    public interface IActionIssue {
        /**
         * This adapter sends only SHARE; the other codes are not used here.
         */
        int SHARE = 1;
        int COMMENT = 2;
        int SUPPORT = 3;

        void actionOnIssue(int action, ModelFixiIssue selectedModel);
    }

    private static class ViewHolder {

        TextView lblIssueItemTitle;
        TextView lblIssueItemAddress;
        TextView lblIssueSupportCount;
        TextView lblIssueCommentCount;
        TextView lblIssueItemDate;

        RelativeLayout relativeIssueSupport;
        RelativeLayout relativeIssueComment;
        RelativeLayout relativeIssueShare;

        TextView lblIssueItemStatus;

        ImageView imvIssueItemImage;
        ImageView imgSupport;
    }

    public int indexOf(ModelFixiIssue model) {
        return imcModels.indexOf(model);
    }

    /**
     * Replaces the issue in the backing list without notifying the list view, so the row shows the
     * new model only after the caller triggers a redraw.
     */
    public void set(int pos, ModelFixiIssue model) {
        this.imcModels.set(pos, model);
    }


    /**
     * The thumbnail URL is Commons.UrlClass.ISSUE_IMAGE_URL followed by the image name; the view
     * is reset to the default image first, and an empty name loads nothing.
     */
    private void loadImage(String id, ImageView imageView, String imageUrl) {
        imageView.setImageResource(R.drawable.issue_list_item_default_img);
        if (!TextUtils.isEmpty(imageUrl)) {
            imageUrl = Commons.UrlClass.ISSUE_IMAGE_URL + imageUrl;
            imgLoader.displayImage(imageUrl, imageView);
        }
    }

}
