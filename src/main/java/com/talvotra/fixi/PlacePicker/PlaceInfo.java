/*
 * Holds one place suggestion: either a regular entry with id, name and description, or a link
 * entry built from a name alone.
 */
package com.talvotra.fixi.PlacePicker;

public class PlaceInfo {
	public boolean isLink = false;
	public String placeId;
	public String name;
	public String description;

	public PlaceInfo(String placeId, String name, String description) {
		super();
		this.placeId = placeId;
		this.name = name;
		this.description = description;
	}

	/**
	 * Link entries get empty id and description rather than null.
	 */
	PlaceInfo(String name) {
		isLink = true;
		this.name = name;
		placeId = "";
		description = "";
	}

	public String getDescription() {

		return name + ", " + description;
	}

	@Override
	public String toString() {
		return placeId + ": <" + name + ">";
	}
}
