package com.norrira.library.models.store;

/**
 * The token the ad server issued to this app and device.
 */
public class Token extends StoreModel {
    /**
     * The getters give an empty string, never null, for a missing value.
     */
    public String tokenid;
    public String damid;

    public String getTokenidFromNorriraToken() {
        return tokenid == null ? "" : tokenid;
    }

    public String getDamidFromNorriraToken() {
        return damid == null ? "" : damid;
    }
}
