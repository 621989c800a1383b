/*
 * Rebuilds a match as group 1 followed by group 3 in quotes and a colon, and drops group 2.
 */
package com.welmevik.tuner

internal object QuoteKeyColon : (MatchResult) -> CharSequence {
  override fun invoke(r: MatchResult): CharSequence = "${r.groupValues[1]}\"${r.groupValues[3]}\":"
}
