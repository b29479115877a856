/*
 * Writes the switch state to the emoji_ia preference on every change, with no access check, unlike
 * the correction and AI switches.
 */
package com.valratec.tecladoptbr;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class EmojiIaSwitchListener implements CompoundButton.OnCheckedChangeListener {
 final ConfigMenuClickListener outer;
 private final SharedPreferences prefs;
 EmojiIaSwitchListener(ConfigMenuClickListener outer, SharedPreferences prefs) { this.outer = outer; this.prefs = prefs; }
 @Override
 public void onCheckedChanged(CompoundButton bv, boolean isChecked) { prefs.edit().putBoolean("emoji_ia", isChecked).apply(); }
}
