/*
 * Groovy generates getters, setters and a map-based constructor for both counts.
 */
package org.valdano.warehouse.inventory

/**
 * Value object that holds inbound and outbound pending shipment counts.
 */
class PendingShipmentCounts {
    /**
     * Primitive ints, so an unset count is zero, never null.
     */
    int inbound
    int outbound
}
