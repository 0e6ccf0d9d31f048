/*
 * An event as loaded from the server's events path; every field may be absent.
 */
package android.gpswox.com.gpswoxclientv3.models.notifications

class Event(val name: String? = null, val latitude: Double? = null, val longitude: Double? = null)
