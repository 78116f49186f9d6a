/*
 * Declares a public final class with no members beyond the implicit default constructor.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

public final class UnusedStub {
}
