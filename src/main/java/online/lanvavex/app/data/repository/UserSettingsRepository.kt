/*
 * Declares the nullable strings and boolean flags kept as user settings.
 */
package online.lanvavex.app.data.repository

interface UserSettingsRepository {
  var healthCheckUrl: String?
  var isMindboxUserRegistered: Boolean
  var isMindboxUserAuthorized: Boolean
  var activeOrders: String?
  var offlineHtml: String?
}
