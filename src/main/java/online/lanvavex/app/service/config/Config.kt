package online.lanvavex.app.service.config

interface Config {
    /** True once a load has succeeded. */
    val isAvailable: Boolean
    val healthCheckUrl: String
    val nextAppUrl: String

    /** Loads the config; the callback gets this config, or null and the error. */
    fun initialize(callback: (result: Config?, error: Exception?) -> Unit)
}
