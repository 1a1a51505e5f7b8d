/*
 * Round-trips data through the LocalStore singleton: the token, events filtered by app id and
 * report status, the report time and the restricted flag. setUp gives AppContext the Robolectric
 * application before the store instance is taken.
 */
package com.norrira.library.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrira.library.models.store.Event;
import com.norrira.library.models.store.Token;
import com.norrira.library.util.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private LocalStore store;

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        store = LocalStore.getInstance();
    }

    /**
     * Builds an event with only the id, app id and report status set.
     */
    private static Event event(String id, String appid, int status) {
        Event event = new Event();
        event.primaryId = id;
        event.appid = appid;
        event.reportStatus = status;
        return event;
    }

    @Test
    public void keepsTokenEventsReportTimeAndRestriction() {
        Token token = new Token();
        token.tokenid = "t-1";
        token.damid = "d-1";
        store.saveToken(token);
        assertEquals("t-1", store.getToken().getTokenidFromNorriraToken());
        assertEquals("d-1", store.getToken().getDamidFromNorriraToken());

        Event pending = event("e1", "app", 1);
        Event reportable = event("e2", "app", 2);
        // Worked filter: the events are e1 (app, 1), e2 (app, 2) and e3 (other, 1). Querying app
        // gives 2 events. Pending gives only e1, with status 1, and reportable starts with e2,
        // with status 2.
        store.saveEvents(new Event[]{pending, reportable, event("e3", "other", 1)});
        assertEquals(2, store.queryEvents("app", 0).size());
        List<Event> events = store.getPendingEvents("app");
        assertEquals(1, events.size());
        assertEquals("e1", events.get(0).primaryId);
        assertEquals("e2", store.getReportableEvents("app").get(0).primaryId);
        // Deleting both app events must leave none for app.
        store.deleteEvents(new Event[]{pending, reportable});
        assertTrue(store.queryEvents("app", 0).isEmpty());

        // 2 * 24 * 3600 * 1000 ms is 172,800,000 ms, two days back, which the store counts as due.
        // A null time is not due.
        store.setReportTime(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        assertTrue(store.isReportDue());
        store.setReportTime(null);
        assertFalse(store.isReportDue());

        store.setRestricted();
        assertTrue(store.isRestricted());
    }

    @Test
    public void emptyOrBrokenTokenReadsAsNone() {
        // Saving null first means the assertion does not depend on any token already in the store;
        // getToken then gives null.
        store.saveToken(null);
        assertNull(store.getToken());
    }
}
