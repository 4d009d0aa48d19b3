/*
 * Pairs an Action with a human-readable reason as one immutable value.
 */
package kr.selsavex.app

data class Decision(val action: Action, val reason: String)
