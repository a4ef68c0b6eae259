/*
 * The spec saves suppliers, indicators and transaction type dimensions through WarehouseExample
 * and checks how they come back. One datastore is started for the whole spec and closed after it,
 * so all features share one database. For that reason the assertions compare ids with each other
 * rather than with fixed values.
 */
package org.valdano.warehouse.core

import org.grails.orm.hibernate.HibernateDatastore
import org.valdano.warehouse.example.WarehouseExample
import org.valdano.warehouse.reporting.Indicator
import spock.lang.Shared
import spock.lang.Specification

class DomainPersistenceSpec extends Specification {

    @Shared
    HibernateDatastore datastore

    def setupSpec() {
        WarehouseExample.loadSettings()
        datastore = WarehouseExample.startDatastore()
    }

    def cleanupSpec() {
        datastore.close()
    }

    def "suppliers are saved with UUID ids and read back linked to their organization"() {
        when:
        Map result = WarehouseExample.saveSuppliers([[name: 'North', pendingShipmentsCount: 2, pendingOrdersCount: 1],
                                                    [name: 'South', pendingShipmentsCount: 0, pendingOrdersCount: 3]])

        then:
        result.unsaved == ['org.valdano.warehouse.core.Supplier : (unsaved)'] * 2
        result.suppliers*.name.sort() == ['North', 'South']
        result.suppliers.every { Supplier supplier ->
            supplier.id ==~ /[0-9a-f]{32}/ && supplier.organizationId == result.organization.id &&
                    supplier.toString() == 'org.valdano.warehouse.core.Supplier : ' + supplier.id
        }
    }

    def "an indicator is saved with its timestamps, and one without an expression is refused"() {
        when:
        Indicator saved = WarehouseExample.saveIndicator(name: 'Fill rate', description: 'Lines filled', expression: 'filled / ordered')
        Indicator refused = WarehouseExample.saveIndicator(name: 'Empty', description: 'No expression', expression: null)

        then:
        saved.id ==~ /[0-9a-f]{32}/
        saved.dateCreated && saved.lastUpdated
        refused.errors.getFieldError('expression').code == 'nullable'
        // The refused indicator is looked up in a new session, which shows no row was written.
        Indicator.withNewSession { Indicator.findAllByName('Empty') }.empty
    }

    def "transaction type dimensions get increasing ids and are found by their code"() {
        when:
        Map result = WarehouseExample.saveDimensions([[transactionTypeId: 't1', transactionCode: 'DEBIT', transactionTypeName: 'Consumed'],
                                                      [transactionTypeId: 't2', transactionCode: 'CREDIT', transactionTypeName: 'Received']], 'DEBIT')

        then:
        result.saved[1].id == result.saved[0].id + 1
        // The lookup code here is DEBIT, so the first row is the one expected.
        result.found.id == result.saved[0].id
        result.found.transactionTypeName == 'Consumed'
    }
}
