/*
 * A stored statistics record holding only its primary id.
 */
package com.norrira.library.models.store;

public class EventStatistics extends StoreModel {
    public String primaryId;
}
