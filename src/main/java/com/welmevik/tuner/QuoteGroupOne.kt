package com.welmevik.tuner

/**
 * Wraps capture group 1 in double quotes, e.g. abc becomes "abc".
 */
internal object QuoteGroupOne : (MatchResult) -> CharSequence {
  override fun invoke(it: MatchResult): CharSequence = "\"${it.groupValues[1]}\""
}
