package online.lanvavex.app.flows.camera

/**
 * A photo from the camera as base64 JPEG, with the JSON config the page asked for it with.
 */
data class TakePhotoItem(val photo: String, val config: String)
