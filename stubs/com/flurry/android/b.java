/*
 * Stand-in for the analytics service's session listener, under the name the app implements.
 */
package com.flurry.android;

/**
 * a.b() calls a() at most once.
 */
public interface b {
  /** Called when a session starts. */
  void a();
}
