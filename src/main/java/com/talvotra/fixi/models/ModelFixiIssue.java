/*
 * Holds one issue's 20 fields and passes them between components as a Parcelable. Identity rests
 * only on issueId, since equals and hashCode ignore every other field. As a result, lists and sets
 * treat an updated copy as the same issue. The five boolean flags travel as single bytes, and the
 * Parcel constructor must read every field back in the order writeToParcel writes it.
 */
package com.talvotra.fixi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One issue as the lists, the map and the local cache hold it. Two issues are equal when their ids are.
 */
public class ModelFixiIssue implements Parcelable {

    private int issueId;
    private String title;
    /**
     * lat and lon default to 0.0 until set, so an issue never given a position sits at 0,0.
     */
    private double lat;
    private double lon;
    private String imageName;
    private String address;
    /**
     * Counts are kept as strings, as are the dates below, and nothing in this class parses them.
     */
    private String totalSupports;
    private String commentsCount;
    private int status;
    private String reportedDate;
    private boolean supported;
    private String category;
    private String description;
    private boolean own;
    private boolean neighboor;
    private boolean all;
    private boolean anonym;
    /**
     * These three strings stay null until set, and null survives parcelling.
     */
    private String denyReason;
    private String acknowledgeDate;
    private String closeDate;

    public ModelFixiIssue() {
    }

    /**
     * Reads positionally: ints, doubles, strings and bytes come back in exactly the sequence
     * written, so a field added on one side only shifts every later read.
     */
    protected ModelFixiIssue(Parcel in) {
        issueId = in.readInt();
        title = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        imageName = in.readString();
        address = in.readString();
        totalSupports = in.readString();
        commentsCount = in.readString();
        status = in.readInt();
        reportedDate = in.readString();
        // A boolean reads back as byte != 0, matching the 1 or 0 byte written for it.
        supported = in.readByte() != 0;
        category = in.readString();
        description = in.readString();
        own = in.readByte() != 0;
        neighboor = in.readByte() != 0;
        all = in.readByte() != 0;
        anonym = in.readByte() != 0;
        denyReason = in.readString();
        acknowledgeDate = in.readString();
        closeDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor exactly, so any new field needs the same
        // position in both places.
        dest.writeInt(issueId);
        dest.writeString(title);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(imageName);
        dest.writeString(address);
        dest.writeString(totalSupports);
        dest.writeString(commentsCount);
        dest.writeInt(status);
        dest.writeString(reportedDate);
        // A boolean becomes byte 1 for true and 0 for false.
        dest.writeByte((byte) (supported ? 1 : 0));
        dest.writeString(category);
        dest.writeString(description);
        dest.writeByte((byte) (own ? 1 : 0));
        dest.writeByte((byte) (neighboor ? 1 : 0));
        dest.writeByte((byte) (all ? 1 : 0));
        dest.writeByte((byte) (anonym ? 1 : 0));
        dest.writeString(denyReason);
        dest.writeString(acknowledgeDate);
        dest.writeString(closeDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform finds this field by the name CREATOR to rebuild issues from a Parcel.
     */
    public static final Creator<ModelFixiIssue> CREATOR = new Creator<ModelFixiIssue>() {
        @Override
        public ModelFixiIssue createFromParcel(Parcel in) {
            return new ModelFixiIssue(in);
        }

        @Override
        public ModelFixiIssue[] newArray(int size) {
            return new ModelFixiIssue[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false. Two issues with id 7 and
        // different titles are equal.
        return o instanceof ModelFixiIssue && ((ModelFixiIssue) o).issueId == issueId;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, consistent with equals: id 7 hashes to 7.
        return issueId;
    }

    public int getIssueId() {
        return issueId;
    }

    /**
     * Equality and hash both follow this id, so changing it on an issue held in a HashSet or used
     * as a HashMap key makes that entry unreachable.
     */
    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTotalSupports() {
        return totalSupports;
    }

    public void setTotalSupports(String totalSupports) {
        this.totalSupports = totalSupports;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(String commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReportedDate() {
        return reportedDate;
    }

    public void setReportedDate(String reportedDate) {
        this.reportedDate = reportedDate;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOwn() {
        return own;
    }

    public void setOwn(boolean own) {
        this.own = own;
    }

    public boolean isNeighboor() {
        return neighboor;
    }

    public void setNeighboor(boolean neighboor) {
        this.neighboor = neighboor;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean isAnonym() {
        return anonym;
    }

    public void setAnonym(boolean anonym) {
        this.anonym = anonym;
    }

    public String getDenyReason() {
        return denyReason;
    }

    public void setDenyReason(String denyReason) {
        this.denyReason = denyReason;
    }

    public String getAcknowledgeDate() {
        return acknowledgeDate;
    }

    public void setAcknowledgeDate(String acknowledgeDate) {
        this.acknowledgeDate = acknowledgeDate;
    }

    public String getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(String closeDate) {
        this.closeDate = closeDate;
    }
}
