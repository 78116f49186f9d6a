/*
 * Abstract content provider base holding a per-thread transaction flag that starts unset.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
