/*
 * Reachability of the health-check URL; UNDEFINED precedes any check.
 */
package online.lanvavex.app.service.healthcheck

enum class HealthState {
    ONLINE,
    OFFLINE,
    UNDEFINED,
}
