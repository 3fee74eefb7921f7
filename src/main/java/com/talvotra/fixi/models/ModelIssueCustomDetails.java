/*
 * Holds one sort option and carries it as a Parcelable: the sortOn value, its title, the selected
 * flag and a latitude and longitude pair. The three-argument constructor sets the value, title and
 * flag, and leaves the coordinates at 0.0 until their setters are called. The parcel holds the
 * flag first, then the two strings, then the two doubles.
 */
package com.talvotra.fixi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sort option of the custom issue filter: the server's sortOn value, its title, whether it is
 * chosen, and for "location" the point to sort around.
 */
public class ModelIssueCustomDetails implements Parcelable {

    private boolean sortSelected;
    private String childSortType;
    private String childSortTypeTitle;
    /**
     * Stays 0.0 unless set, and 0.0 is also a real coordinate, so "never set" cannot be told apart
     * from a point on the equator or meridian.
     */
    private double valSortByLat;
    private double valSortByLon;

    public ModelIssueCustomDetails() {
    }

    /**
     * The coordinates are not set here.
     */
    public ModelIssueCustomDetails(String childSortType, String childSortTypeTitle, boolean sortSelected) {
        this.childSortType = childSortType;
        this.childSortTypeTitle = childSortTypeTitle;
        this.sortSelected = sortSelected;
    }

    protected ModelIssueCustomDetails(Parcel in) {
        // The flag comes first as one byte, matching writeToParcel. Reordering either side shifts
        // the strings and doubles after it.
        sortSelected = in.readByte() != 0;
        childSortType = in.readString();
        childSortTypeTitle = in.readString();
        valSortByLat = in.readDouble();
        valSortByLon = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is byte, string, string, double, double, the same order the Parcel constructor
        // reads.
        dest.writeByte((byte) (sortSelected ? 1 : 0));
        dest.writeString(childSortType);
        dest.writeString(childSortTypeTitle);
        dest.writeDouble(valSortByLat);
        dest.writeDouble(valSortByLon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks this field up by name to rebuild options from a Parcel.
     */
    public static final Creator<ModelIssueCustomDetails> CREATOR = new Creator<ModelIssueCustomDetails>() {
        @Override
        public ModelIssueCustomDetails createFromParcel(Parcel in) {
            return new ModelIssueCustomDetails(in);
        }

        @Override
        public ModelIssueCustomDetails[] newArray(int size) {
            return new ModelIssueCustomDetails[size];
        }
    };

    /**
     * Returns the sortSelected field, which the three-argument constructor or setIssueSortSelected
     * sets.
     */
    public boolean issueSortSelected() {
        return sortSelected;
    }

    public void setIssueSortSelected(boolean sortSelected) {
        this.sortSelected = sortSelected;
    }

    public String getChildSortType() {
        return childSortType;
    }

    public void setChildSortType(String childSortType) {
        this.childSortType = childSortType;
    }

    public String getChildSortTypeTitle() {
        return childSortTypeTitle;
    }

    public void setChildSortTypeTitle(String childSortTypeTitle) {
        this.childSortTypeTitle = childSortTypeTitle;
    }

    public double getValSortByLat() {
        return valSortByLat;
    }

    public void setValSortByLat(double valSortByLat) {
        this.valSortByLat = valSortByLat;
    }

    public double getValSortByLon() {
        return valSortByLon;
    }

    public void setValSortByLon(double valSortByLon) {
        this.valSortByLon = valSortByLon;
    }
}
