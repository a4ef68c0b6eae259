package org.valdano.warehouse.reporting

import grails.gorm.annotation.Entity

/**
 * An indicator with a name, a description and an expression.
 */
@Entity
class Indicator {

	String id
	String name
	String description
	String expression
	Date lastUpdated
	Date dateCreated

	/**
	 * GORM generates a UUID string id for each new row.
	 */
	static mapping = {
		id generator: 'uuid'
	}

    /**
     * Empty, so GORM defaults make every property non-null on save.
     */
    static constraints = {

	}

    static transients = []
}
