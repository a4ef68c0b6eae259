/*
 * Maps an organization, such as the one a supplier belongs to, with a generated UUID id.
 */
package org.valdano.warehouse.core

import grails.gorm.annotation.Entity

@Entity
class Organization {

    String id

    static mapping = {
        id generator: 'uuid'
    }
}
