/*
 * Renaming a constant leaves values already stored under the old name unmatched.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * How tracks are played; stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
