package kr.selsavex.app

// 콜리가 처리한 전화 1건의 기록 (내 폰에만 저장)
data class LogItem(val at: Long, val number: String, val action: String, val reason: String)
