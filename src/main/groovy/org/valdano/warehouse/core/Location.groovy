/*
 * Maps a location, such as the facility a pick task is dropped in, with a generated UUID id.
 */
package org.valdano.warehouse.core

import grails.gorm.annotation.Entity

@Entity
class Location {

    String id

    static mapping = {
        id generator: 'uuid'
    }
}
