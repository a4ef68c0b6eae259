/*
 * The kind of date a field holds: a calendar date, or an instant in time.
 */
package org.valdano.warehouse.core.date

enum DateFieldType {
    LOCAL_DATE,
    INSTANT
}
