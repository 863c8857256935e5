package online.lanvavex.app.service.analytics

interface AnalyticsService {
    fun event(event: String, describe: String?, value: Int?)
    fun setUserId(userId: String)
}

/** An event's optional details as the SDKs take them. */
internal fun eventParams(describe: String?, value: Int?): Map<String, Any> = buildMap {
    describe?.let { put("describe", it) }
    value?.let { put("value", it) }
}
