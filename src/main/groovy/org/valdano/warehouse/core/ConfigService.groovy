/*
 * Reads typed values from the application's configuration.
 */
package org.valdano.warehouse.core

import grails.util.Holders

class ConfigService {

    /**
     * Returns the property converted to the given type, or null when it is not set.
     */
    public <T> T getProperty(String property, Class<T> type) {
        return Holders.config.getProperty(property, type)
    }
}
