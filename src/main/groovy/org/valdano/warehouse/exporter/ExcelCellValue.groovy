/*
 * A value written to an exported cell, with the type it is written as.
 */
package org.valdano.warehouse.exporter

class ExcelCellValue {
    ExcelCellType type
    Object value
}
