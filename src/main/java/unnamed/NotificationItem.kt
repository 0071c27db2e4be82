package unnamed

/** One notification read from the portal's endpoints. */
data class NotificationItem(val id: Int, val title: String, val body: String, val url: String, val ts: Long)
