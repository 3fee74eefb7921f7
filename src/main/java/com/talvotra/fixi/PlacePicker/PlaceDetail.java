package com.talvotra.fixi.PlacePicker;

/**
 * Details of one searched place: its kind, text, position and viewport.
 */
public class PlaceDetail {
    public String mAddressType;
    public String description;
    public double latitude;
    public double longitude;
    public double southWestLat;
    public double southWestLong;
    public double northEastLat;
    public double northEastLong;
}
