package kr.selsavex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest : Kit() {
    @Test
    fun callSendsTheTokenAndTurnsAnErrorIntoFail() {
        serve()
        assertEquals("콜리", Api.call("GET", "/me", "demo-token").getString("name"))
        try {
            Api.call("GET", "/me", "wrong")
            fail()
        } catch (e: Api.Fail) {
            assertEquals(401, e.code)
            assertEquals("로그인이 필요합니다 — 토큰을 확인해 주세요", e.message)
        }
    }

    @Test
    fun asyncHandsBackTheServersTextOrTheConnectionMessage() {
        val got = mutableListOf<String?>()
        Api.async("GET", "/calls") { _, err -> got.add(err) }   // nothing listens yet
        until { got.size == 1 }
        serve()
        Api.async("GET", "/calls", "wrong") { _, err -> got.add(err) }
        until { got.size == 2 }
        assertEquals(listOf("서버에 연결할 수 없습니다 — 인터넷 연결을 확인해 주세요", "로그인이 필요합니다 — 토큰을 확인해 주세요"), got)
    }
}
