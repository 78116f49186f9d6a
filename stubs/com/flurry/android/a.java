/*
 * Stand-in for the analytics service's agent, under the names the app calls. The service itself
 * can't be had here: this keeps the session, its properties and the logged events in memory and
 * sends nothing anywhere.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static and guarded by the class lock; b() marks the session active only on its
 * first call and tells the listener after the lock is released, and nothing here ends a session or
 * clears the stored properties and events.
 */
public final class a {

  /** One logged event: its name and parameters. */
  public static final class Event {
    public final String name;
    public final Map<String, String> params;

    Event(String name, Map<String, String> params) {
      this.name = name;
      this.params = params;
    }
  }

  private static b listener;
  private static boolean initialized;
  private static boolean sessionActive;
  private static final Map<String, String> sessionProperties = new HashMap<>();
  private static final List<Event> events = new ArrayList<>();

  private a() {
  }

  /** Sets the agent up, with the listener told when a session starts. */
  public static synchronized void init(b sessionListener) {
    listener = sessionListener;
    initialized = true;
  }

  /** Whether the agent is set up. */
  public static synchronized boolean a() {
    return initialized;
  }

  /** Starts a session, once; the listener is told. */
  public static void b() {
    b toTell;
    synchronized (a.class) {
      if (sessionActive) {
        return;
      }
      sessionActive = true;
      toTell = listener;
    }
    if (toTell != null) {
      toTell.a();
    }
  }

  /** Adds a property to the session. */
  public static synchronized void a(String name, String value) {
    sessionProperties.put(name, value);
  }

  /** Logs an event with its parameters. */
  public static synchronized void a(String eventName, Map<String, String> params) {
    events.add(new Event(eventName, new HashMap<>(params)));
  }

  public static synchronized boolean isSessionActive() {
    return sessionActive;
  }

  public static synchronized Map<String, String> getSessionProperties() {
    return new HashMap<>(sessionProperties);
  }

  public static synchronized List<Event> getEvents() {
    return Collections.unmodifiableList(new ArrayList<>(events));
  }
}
