/*
 * Writes the auto-capitalisation switch state to the auto_cap preference on every change, with no
 * access check, unlike the correction and AI switches.
 */
package com.valratec.tecladoptbr;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class AutoCapSwitchListener implements CompoundButton.OnCheckedChangeListener {
 final ConfigMenuClickListener outer;
 private final SharedPreferences prefs;
 AutoCapSwitchListener(ConfigMenuClickListener outer, SharedPreferences prefs) { this.outer = outer; this.prefs = prefs; }
 @Override
 public void onCheckedChanged(CompoundButton bv, boolean isChecked) { prefs.edit().putBoolean("auto_cap", isChecked).apply(); }
}
