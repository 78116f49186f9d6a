/*
 * Values are persisted as name() strings, so a renamed or removed constant no longer matches a
 * status saved under its old name.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Where a playlist manager stands with its playlist; stored by name() in its STATUS preference and
 * sent in its broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
