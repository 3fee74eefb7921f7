/*
 * Holds one comment's six string fields and passes them between components as a Parcelable. The
 * Parcel constructor reads in exactly the order writeToParcel writes, and CREATOR is the field the
 * platform uses to rebuild instances. The no-argument constructor and the setters serve code that
 * fills a comment field by field.
 */
package com.talvotra.fixi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on an issue; commentType is "citizenComment", "handlerComment" or "dropReason".
 */
public class ModelComment implements Parcelable {

    private String name;
    private String description;
    private String createdDate;
    private String commentType;
    private String commentImageName;
    private String userImageName;

    public ModelComment() {
    }

    /**
     * The read order must match writeToParcel field for field. All six are strings, so a mismatch
     * would quietly swap values instead of failing.
     */
    protected ModelComment(Parcel in) {
        name = in.readString();
        description = in.readString();
        createdDate = in.readString();
        commentType = in.readString();
        commentImageName = in.readString();
        userImageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null, so unset fields come back as null after a round
        // trip.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(createdDate);
        dest.writeString(commentType);
        dest.writeString(commentImageName);
        dest.writeString(userImageName);
    }

    @Override
    public int describeContents() {
        // 0, because the contents hold no file descriptors.
        return 0;
    }

    /**
     * Must be a public static field named CREATOR, since the platform finds it by that name when
     * unparcelling.
     */
    public static final Creator<ModelComment> CREATOR = new Creator<ModelComment>() {
        @Override
        public ModelComment createFromParcel(Parcel in) {
            return new ModelComment(in);
        }

        @Override
        public ModelComment[] newArray(int size) {
            // Lets the platform build typed arrays when a list or array of comments is read from a
            // Parcel.
            return new ModelComment[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCommentType() {
        return commentType;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    public String getCommentImageName() {
        return commentImageName;
    }

    public void setCommentImageName(String commentImageName) {
        this.commentImageName = commentImageName;
    }

    public String getUserImageName() {
        return userImageName;
    }

    public void setUserImageName(String userImageName) {
        this.userImageName = userImageName;
    }
}
