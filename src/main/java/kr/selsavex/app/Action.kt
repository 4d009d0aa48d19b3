/*
 * Three outcomes for a screened call: ring, reject, or ring silently.
 */
package kr.selsavex.app

enum class Action { ALLOW, REJECT, SILENCE }
