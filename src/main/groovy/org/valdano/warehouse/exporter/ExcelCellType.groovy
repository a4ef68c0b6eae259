/*
 * The kind of value an exported cell holds, which decides the cell's style.
 */
package org.valdano.warehouse.exporter

enum ExcelCellType {
    BLANK,
    TEXT,
    DATE,
    DATE_TIME
}
