/*
 * Creates the cell styles of one workbook, each only once: a style per cell type, and a derived
 * style per base style and override, since a workbook holds a limited number of styles.
 */
package org.valdano.warehouse.exporter

import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.Workbook

class CellStyleProvider {
    /**
     * Number formats of the date types; each displays exactly as many characters as it has.
     */
    private static final Map<ExcelCellType, String> DATE_FORMATS = [
            (ExcelCellType.DATE)     : 'yyyy-mm-dd',
            (ExcelCellType.DATE_TIME): 'yyyy-mm-dd hh:mm:ss',
    ]

    private final Workbook workbook
    private final Map<ExcelCellType, CellStyle> styles = new EnumMap<>(ExcelCellType)
    private final Map<CellStyle, Map<CellStyleOverrides, CellStyle>> derivedStyles = new IdentityHashMap<>()

    CellStyleProvider(Workbook workbook) {
        this.workbook = workbook
    }

    /** Returns the style for a cell type; blank cells and a null type have none. */
    CellStyle getStyle(ExcelCellType type) {
        if (type == null || type == ExcelCellType.BLANK) {
            return null
        }
        return styles.computeIfAbsent(type) {
            CellStyle style = workbook.createCellStyle()
            if (DATE_FORMATS[type]) {
                style.setDataFormat(workbook.createDataFormat().getFormat(DATE_FORMATS[type]))
            }
            style
        }
    }

    /** Returns a copy of the style, or of a new style when it is null, with the override applied. */
    CellStyle getDerivedStyle(CellStyle style, CellStyleOverrides override) {
        return derivedStyles.computeIfAbsent(style) { new EnumMap<>(CellStyleOverrides) }.computeIfAbsent(override) {
            CellStyle derivedStyle = workbook.createCellStyle()
            if (style) {
                derivedStyle.cloneStyleFrom(style)
            }
            override.applyTo(derivedStyle)
            derivedStyle
        }
    }

    /** Returns the display width, in characters, of a fixed-width format; null for any other style. */
    Integer getFixedDisplayChars(CellStyle style) {
        String format = style?.getDataFormatString()
        return format in DATE_FORMATS.values() ? format.length() : null
    }
}
