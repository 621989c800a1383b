/*
 * Replaces a regex match with capture group 1 in double quotes: abc gives "abc".
 */
package com.welmevik.tuner

internal object QuoteGroupOne : (MatchResult) -> CharSequence {
  override fun invoke(match: MatchResult): CharSequence = "\"${match.groupValues[1]}\""
}
