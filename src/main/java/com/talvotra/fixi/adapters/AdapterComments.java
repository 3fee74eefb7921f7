/*
 * Binds a list of comments to rows in a ListView-style adapter: each row is inflated once, its
 * views are cached in a ViewHolder kept in the view tag, and bindData refills them for whichever
 * comment the row now shows. A row shows the author's name, the text, a relative date, an avatar,
 * a citizen or handler label and an optional attached image. Taps on that image are handed back to
 * the caller through IActionOnComment with IMAGE_CLICK and the tapped comment.
 */
package com.talvotra.fixi.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.FactoryImageLoader;
import com.talvotra.fixi.helpers.HelperDateFormat;
import com.talvotra.fixi.helpers.HelperImageLoader.ImageLoader;
import com.talvotra.fixi.models.ModelComment;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class AdapterComments<T extends Parcelable> extends ArrayAdapter<T> implements View.OnClickListener{


    //Declare all the variables here
    private Context context = null;
    /**
     * The same list handed to the superclass, viewed as ModelComment through an unchecked cast;
     * its elements must really be ModelComment, or a ClassCastException appears when a row is
     * bound.
     */
    private List<ModelComment> listComments = null;
    private ImageLoader imageLoader = null;
    private IActionOnComment actionOnComment = null;

    // Constructor for the adapter
    public AdapterComments(Context context, List<T> listComments, IActionOnComment actionOnComment) {
        super(context, 0, listComments);
        this.context = context;
        this.listComments = (List<ModelComment>) (List<?>) listComments;

        // Taken from the factory's shared instance, so every adapter uses the same loader.
        imageLoader = FactoryImageLoader.getSingleton().getImageLoader();
        this.actionOnComment = actionOnComment;
    }
    @Override
    public int getCount() {
        return listComments.size();
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, whatever getCount returns.
        return false;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder; // view lookup cache stored in tag
        // Inflation and view lookups happen only for new rows; recycled rows reuse the cached
        // holder from their tag.
        if (view == null) {
            // If there's no view to re-use, inflate a brand new view for row

            holder = new ViewHolder();

            view = LayoutInflater.from(context).inflate(R.layout.view_comment, viewGroup, false);

            holder.lblName = (TextView) view.findViewById(R.id.txtUserName);
            holder.lblComment = (TextView) view.findViewById(R.id.txtComment);

            holder.lblCreatedDate = (TextView) view.findViewById(R.id.txtDate);

            holder.imgProf = (ImageView) view.findViewById(R.id.imgProfilePic);
            holder.imgCommentPicture = (ImageView) view.findViewById(R.id.imvCommentImage);

            holder.imvCommentVisibility = (ImageView) view.findViewById(R.id.imvCommentVisibility);
            holder.txtUserType = (TextView) view.findViewById(R.id.txtUserType);
            view.setTag(holder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            holder = (ViewHolder) view.getTag();
        }

        // Get model data
        ModelComment modelComment = listComments.get(i);
        // bindData sets every field on each call, so a recycled row carries nothing over from the
        // comment it showed before.
        bindData(holder, modelComment);
        return view;
    }

    private void bindData(ViewHolder holder, final  ModelComment modelComment){

        holder.lblName.setText(modelComment.getName());
        holder.lblComment.setText(modelComment.getDescription());

        holder.lblCreatedDate.setText(HelperDateFormat.getRelativeTimeInUTC  (modelComment.getCreatedDate()));

        // The default avatar load; if the comment type is null or matches neither branch below,
        // this image stays in place.
        if(TextUtils.isEmpty  (modelComment.getUserImageName())) {
            imageLoader.displayImage(null, holder.imgProf, R.drawable.user);
        } else {
            imageLoader.displayImage(Commons.UrlClass.USER_IMAGE_URL + modelComment.getUserImageName(), holder.imgProf, R.drawable.user);
        }

        // Reset first so that rows with an unrecognised or null type show no label.
        holder.txtUserType.setText("");
        if(modelComment.getCommentType()!=null) {

            //If comment is by an end User
            if (modelComment.getCommentType().equals("citizenComment")) {
                holder.txtUserType.setText(context.getResources().getString(R.string.lbl_comment_user_type_citizen));

                if (TextUtils.isEmpty  (modelComment.getUserImageName())) {
                    imageLoader.displayImage(null, holder.imgProf, R.drawable.user);
                } else {
                    imageLoader.displayImage(Commons.UrlClass.USER_IMAGE_URL + modelComment.getUserImageName(), holder.imgProf, R.drawable.user);
                }
            } else if (modelComment.getCommentType().equals("handlerComment") || modelComment.getCommentType().equals("dropReason")) {
                //If comment is by a handler
                holder.txtUserType.setText(context.getResources().getString(R.string.lbl_comment_user_type_handler));

                // Handler comments without a profile image show the handler icon directly, without
                // going through the loader.
                if (TextUtils.isEmpty  (modelComment.getUserImageName())) {
                    holder.imgProf.setImageDrawable(context.getResources().getDrawable(R.drawable.handler_app_icon));

                } else {
                    imageLoader.displayImage(Commons.UrlClass.USER_IMAGE_URL + modelComment.getUserImageName(), holder.imgProf,
                            R.drawable.handler_app_icon);
                }
            }
        }

        // Visibility is set in both branches so a recycled row never keeps another comment's
        // image.
        if(!TextUtils.isEmpty  (modelComment.getCommentImageName())) {

            imageLoader.displayImage(Commons.UrlClass.COMMENT_IMAGE_URL+modelComment.getCommentImageName(),holder.imgCommentPicture);
            holder.imgCommentPicture.setVisibility(View.VISIBLE);
        } else {
            holder.imgCommentPicture.setVisibility(View.GONE);
        }

        // Set again on every bind so that the listener holds the comment this row currently shows,
        // not the one it was created for.
        holder.imgCommentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionOnComment.actionOnComment(IActionOnComment.IMAGE_CLICK, modelComment);

            }
        });
    }




    private static class ViewHolder {
        TextView lblName;
        ImageView imgProf ;

        TextView lblCreatedDate;
        TextView lblComment;
        ImageView imgCommentPicture;
        ImageView imvCommentVisibility;
        TextView txtUserType;

    }

    @Override
    public void onClick(View view) {
        Integer.parseInt(String.valueOf(view.getTag()));
    }

    /**
     * Lets the hosting screen respond to a tap on a comment, with an integer code telling which
     * action occurred.
     */
    public interface IActionOnComment {
        public void actionOnComment(int actionForComment, ModelComment modelComment);
        public static final int IMAGE_CLICK = 1;
    }
}
