/*
 * The spec checks DropPickTaskCommand validation in two ways: once bound from request values
 * through WarehouseExample against a running datastore, and once built directly with different
 * scope fields. In both, the field error codes produced are compared with the expected ones.
 */
package org.valdano.warehouse.api.picking

import org.grails.orm.hibernate.HibernateDatastore
import org.valdano.warehouse.core.Location
import org.valdano.warehouse.example.WarehouseExample
import spock.lang.Specification

class DropPickTaskCommandSpec extends Specification {

    def "a bound drop request validates, and one without facility, staging location or scope is refused"() {
        given:
        WarehouseExample.loadSettings()
        HibernateDatastore datastore = WarehouseExample.startDatastore()
        Location facility = WarehouseExample.saveLocation()

        expect:
        WarehouseExample.validateDropRequest(facility: facility.id, stagingLocationId: 'stage-1', requisitionId: 'r-1') == [:]
        // With the facility and scope missing and the staging location blank, one error is
        // expected on each of the three fields.
        WarehouseExample.validateDropRequest(stagingLocationId: '') ==
                [facility: 'nullable', stagingLocationId: 'blank', outboundContainerId: 'drop.scope.required']

        cleanup:
        datastore.close()
    }

    def "drop scope #scope gives errors #errors"() {
        given:
        DropPickTaskCommand command = new DropPickTaskCommand([facility: new Location(), stagingLocationId: 'stage-1'] + scope)

        expect:
        command.validate() == !errors
        command.errors.fieldErrors.collect { [it.field, it.code] } == errors

        where:
        scope                                                    | errors
        // An empty task list and a blank container id do not count as a scope.
        [pickTaskIds: [], outboundContainerId: '']               | [['outboundContainerId', 'drop.scope.required']]
        [outboundContainerId: 'container-1']                     | []
        [pickTaskIds: ['task-1']]                                | []
        [requisitionId: 'r-1', overrideStagingLocationZone: null] | []
    }
}
