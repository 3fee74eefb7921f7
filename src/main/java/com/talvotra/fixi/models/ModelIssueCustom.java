package com.talvotra.fixi.models;

/**
 * A group of the custom issue filter: 0 header, 2 sort group.
 */
public class ModelIssueCustom {

    private int groupType;

    public ModelIssueCustom() {
    }

    public ModelIssueCustom(int groupType) {
        this.groupType = groupType;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }
}
