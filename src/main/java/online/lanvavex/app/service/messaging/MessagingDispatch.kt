package online.lanvavex.app.service.messaging

interface MessagingDispatch {
    /** The push token, null until messaging has one. */
    val pushToken: String?
}
