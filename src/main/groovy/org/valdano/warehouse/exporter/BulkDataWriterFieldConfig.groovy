/*
 * How one exported field is written: a formatter that turns its values into text, or the kind of
 * date it holds.
 */
package org.valdano.warehouse.exporter

import org.valdano.warehouse.core.date.DateFieldType

class BulkDataWriterFieldConfig {
    Closure formatter
    DateFieldType dateFieldType
}
