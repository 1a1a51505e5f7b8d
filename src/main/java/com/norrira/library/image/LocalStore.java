/*
 * Persists a token, events, event statistics, the last report time and per-day restricted flags in
 * a key-value database, with one table each, reached through a singleton created by init. When the
 * storage permission is held and external storage is mounted, the token is also copied to a backup
 * database there, and getToken falls back to that copy. Events are stored as JSON keyed by
 * primaryId and filtered in memory by app id and report status.
 */
package com.norrira.library.image;

import android.content.Context;
import android.os.Environment;

import com.norrira.library.util.Constants;
import com.norrira.library.util.DateUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.Permissions;
import com.norrira.library.util.ResourceUtils;
import com.norrira.library.util.StringUtil;
import com.norrira.library.models.store.Event;
import com.norrira.library.models.store.EventStatistics;
import com.norrira.library.models.store.Token;
import com.norrira.library.store.DatabaseFactory;
import com.norrira.library.store.sqlite.KeyValueStore;
import com.norrira.library.store.sqlite.KeyValueStore.Entry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalStore {

	private static LocalStore instance = null;

	/**
	 * Synchronized so concurrent calls create a single instance; later calls keep the first
	 * context.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new LocalStore(context);
		}
	}

	/**
	 * Null until init has run.
	 */
	public static LocalStore getInstance() {
		return instance;
	}

	private KeyValueStore database;

	/**
	 * Null when external storage was unavailable or opening it failed; every use checks for this.
	 */
	private KeyValueStore backupDatabase;

	/**
	 * A failure while opening or creating tables is only logged, so database may be null or lack
	 * tables; the backup is tried either way.
	 */
	private LocalStore(Context context) {
		try {
			database = DatabaseFactory.open(context, "NorriraDatabase");
			database.createTable("token");
			database.createTable("event");
			database.createTable("event_statistics");
            database.createTable("app_report");
            database.createTable("blocked_flags");
		} catch (Exception e) {
			Logger.error("Exception when create store " + e.toString());
		}
		if (Permissions.hasStoragePermission(context) && ResourceUtils.isExternalStorageMounted()) {
			// The path is <external root>/norrira/<package name>, so each host app keeps its own
			// backup.
			String location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/norrira/" + context.getPackageName();
			if (!new File(location).exists()) {
				boolean success = new File(location).mkdirs();
				Logger.info("Norrira database create backup " + (success ? "success" : "failed"));
			}
			try {
				backupDatabase = DatabaseFactory.openAt(context, location, "NorriraBackupDatabase");
				backupDatabase.createTable("token");
			} catch (Exception e) {
				Logger.error("Exception when create backup store " + e.toString());
			}
		}
	}

	public Token getToken() {
		Token token = readToken(database);
		// The backup is read only when the main copy yields null.
		if (token == null && backupDatabase != null) {
			token = readToken(backupDatabase);
		}
		return token;
	}

	public void saveToken(Token token) {
		writeToken(token, database);
		if (backupDatabase != null) {
			writeToken(token, backupDatabase);
		}
	}

	private Token readToken(KeyValueStore store) {
		String token_str = store.get("default_token",
				"token");
		return Token.fromJsonString(Token.class, token_str);
	}

	/**
	 * A null token stores an empty string in place of the old one.
	 */
	private void writeToken(Token token, KeyValueStore store) {
		String token_str = "";

		if (token != null) {
			token_str = token.toJsonString();
		}

		// Skips the write when serialization yields null.
		if (token_str != null) {
			store.put("default_token", token_str,
					"token");
		}
	}

	/**
	 * Null when no entry exists for the id.
	 */
	public EventStatistics getEventStatistics(String primaryId) {
		String statisticsStr = database.get(primaryId, "event_statistics");
		if (statisticsStr == null) {
			return null;
		}
		return EventStatistics.fromJsonString(EventStatistics.class, statisticsStr);
	}

	public void saveEventStatistics(EventStatistics eventStatistics) {

		String es_str = null;

		if (eventStatistics != null) {
			es_str = eventStatistics.toJsonString();
		}

		if (es_str != null) {
			database.put(eventStatistics.primaryId, es_str,
					"event_statistics");
		}
	}

	/**
	 * Each event replaces any stored event with the same primaryId.
	 */
	public void saveEvents(Event[] events){
		for(Event event : events) {
			String es_str = event.toJsonString();

			if (es_str != null) {
				database.put(event.primaryId, es_str,
						"event");
			}
		}
	}

	public void deleteEvents(Event[] events) {
		for(Event event : events) {
			database.remove(event.primaryId, "event");
		}
	}

	public List<Event> getReportableEvents(String appid) {
		return queryEvents(appid, 2);
	}

	public List<Event> getPendingEvents(String appid) {
		return queryEvents(appid, 1);
	}

	/**
	 * Searches the event table with an empty key, then keeps events whose appid matches and whose
	 * reportStatus equals type; getPendingEvents passes 1 and getReportableEvents passes 2.
	 * Entries that fail to parse are skipped.
	 */
	public List<Event> queryEvents(String appid, int type) {
		List<Entry> dbEvents = database.search("", "event");
		List<Event> events = new ArrayList<Event>();
		if (dbEvents == null) {
			return events;
		}
		for (Entry entry : dbEvents) {
			Event event = Event.fromJsonString(Event.class, entry.value);
			if (event != null) {
				if (StringUtil.isEqual(event.appid, appid)) {
					// type 0 takes every event of the app regardless of its report status
					if (0 == type) {
						events.add(event);
					} else if (type == event.reportStatus) {
						events.add(event);
					}
				}
			}
		}
		return events;
	}

	/**
	 * Epoch zero when there is no database or no stored time, which makes a report due.
	 */
	public Date getReportTime() {
		if (database == null) {
			return new Date(0);
		}
		String lastTimeStr = database.get("report_time", "app_report");
        if (StringUtil.isEmpty(lastTimeStr)) {
            return new Date(0);
        }
		return DateUtils.parseDate(lastTimeStr);
	}

	/**
	 * A null date stores the current time.
	 */
	public void setReportTime(Date date) {
        String value = DateUtils.nowString();
        if (date != null) {
            value = DateUtils.formatDate(date);
        }
		if (database != null) {
			database.put("report_time", value, "app_report");
		}
	}

	/**
	 * True when the last report time falls before today, including the epoch-zero default.
	 */
	public boolean isReportDue() {
        Date lastDate = getReportTime();
        return DateUtils.isBeforeToday(lastDate);
	}
	
	/**
	 * The key is today's date in Constants.DATE_FORMAT, so a flag counts only under the date key
	 * it was written with; a new date's key finds nothing.
	 */
	public boolean isRestricted() {
		String key = DateUtils.format(Constants.DATE_FORMAT);
		if (database != null && StringUtil.isEqual("RESTRICTED", database.get(key, "blocked_flags"))) {
			return true;
		}
		return false;
	}
	
	public void setRestricted() {
		String key = DateUtils.format(Constants.DATE_FORMAT);
		if (database != null) {
			database.put(key, "RESTRICTED", "blocked_flags");
		}
	}
}
