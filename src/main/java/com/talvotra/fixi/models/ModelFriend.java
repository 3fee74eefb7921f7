/*
 * Holds one friend entry: an id, a name, a url, a selection flag and the Play services Person it
 * came with, read and written only through accessors.
 */
package com.talvotra.fixi.models;

import com.google.android.gms.plus.model.people.Person;

/**
 * A friend from a social account, to invite; checkState is whether the user picked them.
 */
public class ModelFriend {

    private String id;
    private String name;
    private String url;
    /**
     * False until setCheckState is called.
     */
    private boolean checkState;
    /**
     * Kept as given; none of the other fields here is derived from it.
     */
    private Person person;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCheckState() {
        return checkState;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}
