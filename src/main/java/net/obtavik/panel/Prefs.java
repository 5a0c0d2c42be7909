/*
 * Wraps one private SharedPreferences file named "panel". Setters use apply, so the disk write
 * happens in the background. Setting a new server also clears the saved last URL and the event id
 * and owner, so values from the old server are not reused. Missing values read as "", -1 for the
 * event id, false, or 0.
 */
package net.obtavik.panel;

import android.content.Context;
import android.content.SharedPreferences;

/** Private device-local state. */
final class Prefs {
  private final SharedPreferences prefs;
  Prefs(Context c) { prefs = c.getApplicationContext().getSharedPreferences("panel", Context.MODE_PRIVATE); }
  String server() { return prefs.getString("server", ""); }
  void server(String s) { prefs.edit().putString("server", s).remove("last_url").remove("event_id").remove("event_owner").apply(); }
  String lastUrl() { return prefs.getString("last_url", ""); }
  void lastUrl(String value) { prefs.edit().putString("last_url", value).apply(); }
  long eventId() { return prefs.getLong("event_id", -1); }
  String eventOwner() { return prefs.getString("event_owner", ""); }
  void events(String owner, long id) { prefs.edit().putString("event_owner", owner).putLong("event_id", id).apply(); }
  boolean flag(String key) { return prefs.getBoolean(key, false); }
  void flag(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
  long number(String key) { return prefs.getLong(key, 0); }
  void number(String key, long value) { prefs.edit().putLong(key, value).apply(); }
}
