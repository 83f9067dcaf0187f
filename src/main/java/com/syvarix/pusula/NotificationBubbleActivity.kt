/*
 * Reuses MainActivity unchanged under its own class, for bubble intents.
 */
package com.syvarix.pusula

class NotificationBubbleActivity : MainActivity()
