/*
 * Maps a supplier record linked to an organization, with pending shipment and order counts, a
 * generated UUID id and read-only caching.
 */
package org.valdano.warehouse.core

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo',])
class Supplier {

    String id
    String name
    Organization organization

    Integer pendingShipmentsCount
    Integer pendingOrdersCount

    /**
     * Derived from the stored organization reference rather than mapped to its own column.
     */
    static transients = [ 'organizationId' ]

    static mapping = {
        id generator: 'uuid'
        version false
        cache usage: 'read-only'
    }

    def getOrganizationId() {
        return getAssociationId("organization")
    }

    String toString() {
        // Shows "(unsaved)" while id is null, before saving assigns a UUID.
        return "org.valdano.warehouse.core.Supplier : ${id?:"(unsaved)"}"
    }
}
