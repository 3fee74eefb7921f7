package com.talvotra.fixi.models;

/**
 * Id of an issue reported anonymously from this device.
 */
public class ModelAnonymIssue {

    private int issueId;

    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }
}
