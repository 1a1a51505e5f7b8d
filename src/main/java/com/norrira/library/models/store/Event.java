/*
 * A stored event record with its id, app id and report status.
 */
package com.norrira.library.models.store;

public class Event extends StoreModel {
    public String primaryId;
    public String appid;
    public int reportStatus;
}
