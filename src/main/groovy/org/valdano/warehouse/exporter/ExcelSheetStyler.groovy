/*
 * Styles an Apache POI sheet while it is being written. Each column gets a default style from a
 * sample value, or from the field config when the sample is blank. Header and data cells get
 * styles from a shared CellStyleProvider, with borders added when configured. With fit-to-content
 * on, widths from headers, data values and fixed-width styles build up in an
 * ExcelColumnWidthCalculator, and finish applies them and grows wrapped rows. styleDataCell reads
 * the columnStyles array that initColumn fills, so initColumn must run for a column before that
 * column's blank cells are styled.
 */
package org.valdano.warehouse.exporter

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.ConditionalFormattingRule
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.PatternFormatting
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.SheetConditionalFormatting
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.util.CellRangeAddress
import org.valdano.warehouse.core.date.DateFieldType

/**
 * Applies Excel styling to a sheet as it is written: default column styles,
 * header and data cell styles, width tracking for fit-to-content, and
 * whole-sheet features (freeze pane, autofilter, row heights, row banding).
 *
 * Usage:
 * <ul>
 *   <li>call initColumn(...) once for each column</li>
 *   <li>call styleHeaderCell(...) for each header cell written</li>
 *   <li>call styleDataCell(...) for each data cell written</li>
 *   <li>call finish(...) after all rows are written</li>
 * </ul>
 */
class ExcelSheetStyler {
    private final Workbook workbook
    private final Sheet sheet
    private final int columnCount
    private final ExcelStyleConfig styleConfig
    private final CellStyleProvider cellStyleProvider
    private final ExcelColumnWidthCalculator columnWidthCalculator

    /**
     * One entry per column index, null until initColumn sets it; blank data cells take their style
     * from here.
     */
    private final CellStyle[] columnStyles
    /**
     * Built lazily on first header cell and reused for every later header cell.
     */
    private CellStyle headerStyle

    ExcelSheetStyler(Sheet sheet, int columnCount, ExcelStyleConfig styleConfig) {
        this.sheet = sheet
        this.workbook = sheet.workbook
        this.columnCount = columnCount
        this.styleConfig = styleConfig
        this.cellStyleProvider = new CellStyleProvider(workbook)
        this.columnWidthCalculator = new ExcelColumnWidthCalculator(columnCount)
        this.columnStyles = new CellStyle[columnCount]
    }

    /** Resolves and applies a column's default cell style, and tracks any fixed width it implies. */
    void initColumn(int column, BulkDataWriterFieldConfig fieldConfig, ExcelCellValue sampleValue) {
        CellStyle columnStyle = resolveColumnStyle(fieldConfig, sampleValue)
        columnStyles[column] = columnStyle
        // Skips setting a column default when no style was resolved, leaving the sheet's own
        // default in place.
        if (columnStyle) {
            sheet.setDefaultColumnStyle(column, columnStyle)
        }

        if (styleConfig.fitToContent) {
            // Counting a fixed-width style at init means the column gets that width even if every
            // data cell turns out blank.
            trackFixedWidth(column, columnStyle)
        }
    }

    /** Styles a header cell - bold/borders plus width bookkeeping. */
    void styleHeaderCell(Cell cell, String headerText) {
        CellStyle style = getHeaderStyle()
        if (style) {
            cell.setCellStyle(style)
        }

        if (styleConfig.fitToContent) {
            columnWidthCalculator.trackHeader(
                    cell.getColumnIndex(), headerText, styleConfig.boldHeader, styleConfig.filterableHeader)
        }
    }

    /** Styles a data cell; blank cells get the column's default style. */
    void styleDataCell(Cell cell, ExcelCellValue excelCellValue) {
        // A blank cell keeps the column's default style (date/number/bool formats)
        // rather than the generic style for its type
        CellStyle style = excelCellValue.type == ExcelCellType.BLANK
                ? columnStyles[cell.getColumnIndex()]
                : getStyleForType(excelCellValue.type)

        // The fixed-width lookup runs on the style before borders are added. If the style has a
        // fixed width, the cell's value is never measured.
        if (styleConfig.fitToContent && !trackFixedWidth(cell.getColumnIndex(), style)) {
            // No fixed display width for this style, so the value itself sets the width
            columnWidthCalculator.trackData(cell.getColumnIndex(), excelCellValue.value)
        }

        // Borders are derived only after the width check, so that check sees only the type-based
        // style.
        if (styleConfig.borders) {
            style = cellStyleProvider.getDerivedStyle(style, CellStyleOverrides.TABLE_BORDERS)
        }
        if (style) {
            cell.setCellStyle(style)
        }
    }

    /** Applies whole-sheet styles (freeze panes, autofilter, fit-to-content, banding) after all rows are written. */
    void finish(boolean hasHeaderRow) {
        if (hasHeaderRow && styleConfig.frozenHeader) {
            // Splits at column 0, row 1, so only the first row is frozen.
            sheet.createFreezePane(0, 1)
        }
        if (hasHeaderRow && styleConfig.filterableHeader) {
            addAutoFilter()
        }

        // Row 0 holds the header when there is one, so data starts at row 1.
        int firstDataRow = hasHeaderRow ? 1 : 0
        if (styleConfig.fitToContent) {
            // Widths must be applied first, because fitRowHeights asks the calculator which
            // columns were truncated.
            columnWidthCalculator.applyTo(sheet)
            fitRowHeights(firstDataRow)
        }

        if (styleConfig.banding) {
            addRowBanding(firstDataRow)
        }
    }

    /** Resolves the (possibly wrapping) style for a cell type. */
    private CellStyle getStyleForType(ExcelCellType type) {
        CellStyle style = cellStyleProvider.getStyle(type)
        // Text wraps only when fitting to content, so long strings grow the row height instead of
        // spilling over.
        return styleConfig.fitToContent && type == ExcelCellType.TEXT
                ? cellStyleProvider.getDerivedStyle(style, CellStyleOverrides.WRAP_TEXT)
                : style
    }

    /** Resolves the column's default style; a blank sample falls back to the field config's type. */
    private CellStyle resolveColumnStyle(BulkDataWriterFieldConfig fieldConfig, ExcelCellValue sampleValue) {
        // For example, a blank first value in a LOCAL_DATE field resolves to the DATE style.
        ExcelCellType columnType = sampleValue.type == ExcelCellType.BLANK
                ? inferColumnType(fieldConfig)
                : sampleValue.type

        return getStyleForType(columnType)
    }

    private static ExcelCellType inferColumnType(BulkDataWriterFieldConfig fieldConfig) {
        // A formatter turns values into strings, so it takes precedence over any date type.
        if (fieldConfig.formatter != null) {
            return ExcelCellType.TEXT
        }
        switch (fieldConfig.dateFieldType) {
            case DateFieldType.LOCAL_DATE:
                return ExcelCellType.DATE
            case DateFieldType.INSTANT:
                return ExcelCellType.DATE_TIME
            default:
                // Fields with no formatter and no date type of these two kinds have no inferred
                // type.
                return null
        }
    }

    /** Tracks a style's fixed display width; returns whether a fixed width overrides content fitting. */
    private boolean trackFixedWidth(int column, CellStyle style) {
        // A null result means the style imposes no display width.
        Integer fixedChars = cellStyleProvider.getFixedDisplayChars(style)
        if (fixedChars == null) {
            return false
        }

        columnWidthCalculator.trackDataWidth(column, fixedChars)
        return true
    }

    /** Grows rows whose truncated or multi-line cells wrap to multiple display lines. */
    private void fitRowHeights(int firstDataRow) {
        // Truncation is looked up once per column here rather than once per cell in the row loop.
        boolean[] truncatedColumns = new boolean[columnCount]
        for (int column = 0; column < columnCount; column++) {
            truncatedColumns[column] = columnWidthCalculator.isTruncated(column)
        }

        // Each wrapped line is given one default row height; three lines at 15pt make a 45pt row.
        float lineHeight = sheet.getDefaultRowHeightInPoints()
        for (int rowIndex = firstDataRow; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex)
            // Row indexes that were never created are skipped.
            if (row == null) {
                continue
            }

            int lineCount = getWrappedLineCount(row, truncatedColumns)
            if (lineCount > 1) {
                row.setHeightInPoints((float) (lineCount * lineHeight))
                // Wrapped text in a taller row should read from the top
                for (Cell cell in row) {
                    // Derives from each cell's current style, so existing formats and borders are
                    // kept and only the alignment changes.
                    cell.setCellStyle(
                            cellStyleProvider.getDerivedStyle(cell.cellStyle, CellStyleOverrides.ALIGN_TOP))
                }
            }
        }
    }

    /**
     * Estimates the display lines of a row; only string cells in truncated
     * columns or containing line breaks are considered.
     */
    private int getWrappedLineCount(Row row, boolean[] truncatedColumns) {
        int lineCount = 1
        for (Cell cell in row) {
            // Only string cells are estimated; numbers, dates and other types count as one line.
            if (cell.getCellTypeEnum() != CellType.STRING) {
                continue
            }

            int column = cell.getColumnIndex()
            String text = cell.getStringCellValue()
            // An explicit line break forces extra lines even in a column wide enough for its text.
            if (truncatedColumns[column] || text.indexOf('\n') >= 0) {
                // The row's height follows its tallest cell, so the largest estimate wins.
                lineCount = Math.max(lineCount,
                        columnWidthCalculator.estimateWrappedLineCount(column, text))
            }
        }
        return lineCount
    }

    private CellStyle getHeaderStyle() {
        // When neither bold nor borders is configured this stays null, and header cells are left
        // unstyled.
        if (headerStyle == null && (styleConfig.boldHeader || styleConfig.borders)) {
            CellStyle baseStyle = null
            if (styleConfig.boldHeader) {
                Font headerFont = workbook.createFont()
                headerFont.setBold(true)
                baseStyle = workbook.createCellStyle()
                baseStyle.setFont(headerFont)
            }
            // With borders but no bold, the border style is derived from a null base.
            headerStyle = styleConfig.borders
                    ? cellStyleProvider.getDerivedStyle(baseStyle, CellStyleOverrides.TABLE_BORDERS)
                    : baseStyle
        }
        return headerStyle
    }

    private void addAutoFilter() {
        // With no columns the range's last column would be -1.
        if (columnCount == 0) {
            return
        }

        // The filter range starts at row 0 so the header row carries the dropdowns.
        sheet.setAutoFilter(new CellRangeAddress(0, sheet.getLastRowNum(), 0, columnCount - 1))
    }

    private void addRowBanding(int firstDataRow) {
        // Skips banding when no rows exist at or after the first data row.
        if (columnCount == 0 || sheet.getPhysicalNumberOfRows() <= firstDataRow) {
            return
        }

        SheetConditionalFormatting conditionalFormatting = sheet.getSheetConditionalFormatting()
        // ROW() is 1-based. With a header, firstDataRow is 1 and the formula becomes
        // MOD(ROW()-2,2)=1, so Excel row 2 (the first data row) is unshaded, row 3 is shaded, and
        // so on.
        ConditionalFormattingRule rule = conditionalFormatting.createConditionalFormattingRule(
                // Zebra banding by row position, not content
                "MOD(ROW()-${firstDataRow + 1},2)=1")

        short color = styleConfig.bandingColor.getIndex()
        PatternFormatting fill = rule.createPatternFormatting()
        fill.setFillPattern(PatternFormatting.SOLID_FOREGROUND)
        fill.setFillForegroundColor(color)
        // Both fill colors are set to the banding color.
        fill.setFillBackgroundColor(color)

        // Covers data rows only, across every column, so the header is never banded.
        CellRangeAddress dataRange = new CellRangeAddress(firstDataRow, sheet.getLastRowNum(), 0, columnCount - 1)
        conditionalFormatting.addConditionalFormatting([dataRange] as CellRangeAddress[], rule)
    }
}
