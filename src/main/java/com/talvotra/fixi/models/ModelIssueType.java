/*
 * Holds one selectable category (id, title and whether the user picked it) and parcels all three,
 * so a selection survives being passed between screens. The fields are written and read in one
 * fixed order: id, title, flag.
 */
package com.talvotra.fixi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of a municipality. userSelected is screen state and takes no part in equality.
 */
public class ModelIssueType implements Parcelable {

    private int categoryId;
    private String title;
    private boolean userSelected;

    public ModelIssueType() {
    }

    protected ModelIssueType(Parcel in) {
        categoryId = in.readInt();
        title = in.readString();
        // The flag travels as a single byte, 1 for true and 0 for false. On reading, any non-zero
        // byte counts as true.
        userSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeString(title);
        dest.writeByte((byte) (userSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances through this static field. Its read order must stay in step with
     * writeToParcel, or the title and flag come back shifted.
     */
    public static final Creator<ModelIssueType> CREATOR = new Creator<ModelIssueType>() {
        @Override
        public ModelIssueType createFromParcel(Parcel in) {
            return new ModelIssueType(in);
        }

        @Override
        public ModelIssueType[] newArray(int size) {
            return new ModelIssueType[size];
        }
    };

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }
}
