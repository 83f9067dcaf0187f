/*
 * Sources whose collection is switched on or off separately.
 */
package com.syvarix.pusula.collection

enum class CollectionSource {
    USAGE,
    LOCATION,
    HEALTH,
    DEVICE
}
