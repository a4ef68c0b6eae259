/*
 * Reporting domain class holding a transaction type's id, code and name, with increment-generated
 * ids and an indexed code column for lookups.
 */
package org.valdano.warehouse.reporting

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.annotation.Entity

/**
 * Keeps Jackson from serializing framework bookkeeping properties such as errors, dirty state and
 * metaClass.
 */
@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TransactionTypeDimension {

    String transactionTypeId
    String transactionCode
    String transactionTypeName

    static mapping = {
        id generator: 'increment'
        transactionCode indexColumn: [name: "transaction_code_idx"]
    }

    static constraints = {
    }

    static transients = [
    ]
}
