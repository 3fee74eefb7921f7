/*
 * Lists friends with an invite checkbox and filtering by name, and collects the checked friends
 * either as ids or as Google+ Person objects, depending on the mode passed to the constructor. The
 * adapter shows and changes the caller's own list, while its private copy of the full list is what
 * filter rebuilds the shown list from. Each checkbox click flips the friend's check state, updates
 * the id list or the person map, and then hands both collections to the registered
 * SelectedFriendsList callback. For that reason setCallbackReference must be called before the
 * first click or any call to unCheckAllItem.
 */
package com.talvotra.fixi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.models.ModelFriend;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FriendsListAdapter extends BaseAdapter {
    Context context;
    /**
     * Full unfiltered copy taken at construction; filter reads it and never changes it.
     */
    ArrayList<ModelFriend> modelFriends;
    /**
     * The caller's own list object. filter clears and refills it, so the caller's list holds the
     * filtered friends too.
     */
    private ArrayList<ModelFriend> modelFriendList = null;

    /**
     * Ids of checked friends in mode 0; in mode 1 nothing is added to it.
     */
    private ArrayList<String> invitedFriends;
    private Map<String, Person> invitedPersons = new HashMap<String, Person>();

    // 0: selected ids go to invitedFriends, 1: selected Google+ persons go to invitedPersons
    private int INVITE_FRIEND_FROM;
    SelectedFriendsList selectedFriendsList;

    public interface SelectedFriendsList {
        void setSelectedFriends(ArrayList<String> ids);

        void setPersonForGooglePlus(Map<String, Person> personForGooglePlus);

    }

    public ArrayList<ModelFriend> getFriendArrayList() {
        return modelFriendList;
    }

    /**
     * Works only on the friends currently shown; friends hidden by a filter keep their check state
     * and stay in the collections.
     */
    public void unCheckAllItem() {
        for (ModelFriend modelFriend : modelFriendList) {

            String userid = modelFriend.getId();

            if (INVITE_FRIEND_FROM == 0) {
                invitedFriends.remove(userid);
            }

            if (INVITE_FRIEND_FROM == 1
                    && invitedPersons.get(userid) != null) {
                invitedPersons.remove(userid);
            }

            if (modelFriend.isCheckState()) {
                modelFriend.setCheckState(false);
            }

        }

        // Both collections are sent whatever the mode; the one the mode does not use stays empty.
        selectedFriendsList.setSelectedFriends(invitedFriends);
        selectedFriendsList.setPersonForGooglePlus(invitedPersons);
    }

    public void setCallbackReference(SelectedFriendsList selectedFriendsList) {

        this.selectedFriendsList = selectedFriendsList;
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            CheckBox cb = (CheckBox) v;
            // getView set each checkbox's view id to its row position, so this index points into
            // the shown list and is valid only until the next filter.
            int position = cb.getId();
            ModelFriend modelFriendViewItem = modelFriendList.get(position);
            // The model's flag decides the new state and the box is then set to match, so box and
            // model agree whatever the click itself did to the box.
            if (modelFriendViewItem.isCheckState()) {

                cb.setChecked(false);
                modelFriendViewItem.setCheckState(false);
                String userid = modelFriendList.get(position).getId();

                if (INVITE_FRIEND_FROM == 0) {
                    invitedFriends.remove(userid);
                }

                // remove Invited person from map
                if (INVITE_FRIEND_FROM == 1
                        && invitedPersons.get(userid) != null) {
                    invitedPersons.remove(userid);
                }

            } else {

                cb.setChecked(true);
                modelFriendViewItem.setCheckState(true);

                String userid = modelFriendList.get(position).getId();

                if (INVITE_FRIEND_FROM == 0) {
                    invitedFriends.add(userid);
                }

                if (INVITE_FRIEND_FROM == 1) {
                    // Create a Person for the selected friend.
                    Person person = PlusShare.createPerson(userid,
                            modelFriendList.get(position).getName());
                    // add invited person into map
                    invitedPersons.put(userid, person);
                }
            }

            selectedFriendsList.setSelectedFriends(invitedFriends);

            selectedFriendsList.setPersonForGooglePlus(invitedPersons);

        }
    };

    public FriendsListAdapter(Context context,
                              ArrayList<ModelFriend> modelFriends, int INVITE_FROM) {
        this.context = context;
        this.modelFriendList = modelFriends;
        this.modelFriends = new ArrayList<ModelFriend>();
        // The copy keeps every friend even after filter empties and refills modelFriendList.
        this.modelFriends.addAll(modelFriends);
        invitedFriends = new ArrayList<String>();
        invitedPersons = new HashMap<String, Person>();
        this.INVITE_FRIEND_FROM = INVITE_FROM;
    }

    @Override
    public int getCount() {
        return modelFriendList.size();
    }

    @Override
    public ModelFriend getItem(int position) {
        return modelFriendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView lblUsername;
        ImageView viewFriends;
        CheckBox chkInvite;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // inflate layout to display
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.view_friends_invite, parent, false);

            holder.lblUsername = (TextView) convertView
                    .findViewById(R.id.lblUsername);

            holder.viewFriends = (ImageView) convertView
                    .findViewById(R.id.viewFriends);

            holder.chkInvite = (CheckBox) convertView
                    .findViewById(R.id.chkInvite);

            convertView.setTag(holder);

        } else {

            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();

        }

        ModelFriend modelFriendViewItem = modelFriendList.get(position);
        // The row position becomes the checkbox id for the shared listener. The checked state
        // comes from the model, so a recycled box shows this friend's state and not the previous
        // row's.
        holder.chkInvite.setId(position);
        holder.chkInvite.setOnClickListener(listener);
        holder.chkInvite.setChecked(modelFriendViewItem.isCheckState());
        holder.lblUsername.setText(modelFriendViewItem.getName());
        ImageLoader.getInstance().displayImage(modelFriendViewItem.getUrl(),
                holder.viewFriends);

        return convertView;
    }

    // Filters the shown friends by name
    public void filter(String searchText) {
        // Matching is a case-insensitive substring test in the default locale; for example "Ann"
        // becomes "ann" and matches a friend named "Joanna". An empty search shows every friend
        // again.
        String charText = searchText.toLowerCase(Locale.getDefault());
        modelFriendList.clear();
        if (charText.length() == 0) {
            modelFriendList.addAll(modelFriends);
        } else {
            for (ModelFriend mf : modelFriends) {
                if (mf.getName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    modelFriendList.add(mf);
                }
            }
        }
        // Redraws the list after the shown list has been rebuilt.
        notifyDataSetChanged();
    }
}
