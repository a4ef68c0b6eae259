/*
 * Holds validated request input for dropping picked items at a staging location; Grails
 * constraints require a facility and a non-blank staging location id, plus at least one drop
 * scope.
 */
package org.valdano.warehouse.api.picking

import grails.validation.Validateable
import org.valdano.warehouse.core.Location

public class DropPickTaskCommand implements Validateable {
    Location facility
    String outboundContainerId
    String requisitionId
    List<String> pickTaskIds
    String stagingLocationId
    /**
     * Defaults to false, but because it is nullable an explicit null still passes validation.
     */
    Boolean overrideStagingLocationZone = false

    static constraints = {
        facility(nullable: false)
        requisitionId(nullable: true)
        pickTaskIds(nullable: true)
        overrideStagingLocationZone(nullable: true)
        stagingLocationId(nullable: false, blank: false)
        // At least one of container, requisition or pick tasks must define the drop scope
        outboundContainerId(nullable: true, validator: { String value, DropPickTaskCommand command ->
            if (!value && !command.requisitionId && !command.pickTaskIds) {
                // Groovy truthiness treats empty strings and empty lists as absent, so a blank
                // container id with an empty pickTaskIds list still fails here.
                return ['drop.scope.required']
            }
            return true
        })
    }
}
