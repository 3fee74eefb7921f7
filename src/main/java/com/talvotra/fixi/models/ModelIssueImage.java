/*
 * Holds one stored picture of an issue and carries it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor have to handle the four fields in the same order (id,
 * issue id, name, type), because a Parcel is read back strictly in sequence.
 */
package com.talvotra.fixi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of an issue; imageType "solvedimage" marks a picture of the solved issue, else "issueImage".
 */
public class ModelIssueImage implements Parcelable {

    /**
     * A boxed Integer, so null means no id yet. The issue id below is a primitive int and is 0
     * until it is set.
     */
    private Integer imageId;
    private int issueId;
    private String imageName;
    private String imageType;

    public ModelIssueImage() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If only one of the two
     * orders changes, every later field is read from the wrong place.
     */
    protected ModelIssueImage(Parcel in) {
        // writeValue and readValue carry a type marker, so a null id survives the round trip,
        // which writeInt could not do.
        imageId = (Integer) in.readValue(Integer.class.getClassLoader());
        issueId = in.readInt();
        imageName = in.readString();
        imageType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(imageId);
        dest.writeInt(issueId);
        dest.writeString(imageName);
        dest.writeString(imageType);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel. newArray only
     * allocates an array, so every slot starts as null.
     */
    public static final Creator<ModelIssueImage> CREATOR = new Creator<ModelIssueImage>() {
        @Override
        public ModelIssueImage createFromParcel(Parcel in) {
            return new ModelIssueImage(in);
        }

        @Override
        public ModelIssueImage[] newArray(int size) {
            return new ModelIssueImage[size];
        }
    };

    public Integer getImageId() {
        return imageId;
    }

    public void setImageId(Integer imageId) {
        this.imageId = imageId;
    }

    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }
}
