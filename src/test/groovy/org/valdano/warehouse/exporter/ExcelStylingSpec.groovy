/*
 * The spec checks how an Excel style is resolved from the settings and how a sheet written with it
 * looks. Each sheet is written through WarehouseExample.writeStyledSheet with the same three
 * columns: text, an instant and a local date. The file is then read back and its styles, widths,
 * pane, names and conditional formats are inspected. cleanup reloads the settings without
 * overrides after each feature.
 */
package org.valdano.warehouse.exporter

import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.valdano.warehouse.core.date.DateFieldType
import org.valdano.warehouse.example.WarehouseExample
import spock.lang.Specification
import spock.lang.TempDir

class ExcelStylingSpec extends Specification {

    /**
     * Every option is turned on, matching the seven options counted below.
     */
    static final ExcelStyleConfig ALL_ON = new ExcelStyleConfig(boldHeader: true, frozenHeader: true, filterableHeader: true,
            borders: true, banding: true, bandingColor: IndexedColors.LIGHT_YELLOW, fitToContent: true)

    /**
     * The phrase has 61 characters, so the tripled text has 183, well past the width the first
     * column is capped at.
     */
    static final String LONG_TEXT = 'Gauze bandage, sterile, 10 cm by 10 cm, individually wrapped ' * 3

    @TempDir
    File directory

    def cleanup() {
        // This removes any overrides a feature loaded, so they cannot affect later features or
        // specs through Holders.
        WarehouseExample.loadSettings()
    }

    static ExcelCellValue cell(ExcelCellType type, Object value = null) {
        return new ExcelCellValue(type: type, value: value)
    }

    XSSFSheet write(ExcelStyleConfig config, List<String> header) {
        File file = WarehouseExample.writeStyledSheet(config, header,
                [new BulkDataWriterFieldConfig(), new BulkDataWriterFieldConfig(dateFieldType: DateFieldType.INSTANT),
                 new BulkDataWriterFieldConfig(dateFieldType: DateFieldType.LOCAL_DATE)],
                [[cell(ExcelCellType.TEXT, 'Syringe'), cell(ExcelCellType.DATE_TIME, new Date()), cell(ExcelCellType.BLANK)],
                 [cell(ExcelCellType.TEXT, LONG_TEXT), cell(ExcelCellType.BLANK), cell(ExcelCellType.DATE, new Date())]],
                new File(directory, 'export.xlsx'))
        // The sheet is checked as read back from the file, not as it was built in memory.
        return file.withInputStream { new XSSFWorkbook(it) }.getSheetAt(0)
    }

    def "without overrides PLAIN resolves to its default instance, also for a null style"() {
        given:
        WarehouseExample.loadSettings()
        ExcelStyleConfigResolver resolver = WarehouseExample.createStyleResolver()

        expect:
        ExcelStyleConfig.OPTION_TYPES.size() == 7
        // is compares identity, so without overrides the resolver hands back the shared default
        // instance itself.
        resolver.getConfig(ExcelStyle.PLAIN).is(ExcelStyle.PLAIN.defaultConfig)
        resolver.getConfig(null).is(ExcelStyle.PLAIN.defaultConfig)
    }

    def "overrides in the settings are merged into a copy, resolved once"() {
        given:
        WarehouseExample.loadSettings([(WarehouseExample.overrideKey(ExcelStyle.PLAIN, 'boldHeader'))  : 'true',
                                       (WarehouseExample.overrideKey(ExcelStyle.PLAIN, 'bandingColor')): 'LIGHT_YELLOW'])
        ExcelStyleConfigResolver resolver = WarehouseExample.createStyleResolver()

        when:
        ExcelStyleConfig config = resolver.getConfig(ExcelStyle.PLAIN)

        then:
        config == ExcelStyle.PLAIN.defaultConfig.copyWith(boldHeader: true, bandingColor: IndexedColors.LIGHT_YELLOW)
        // The copy carries the overrides, and the shared default stays unchanged.
        !config.is(ExcelStyle.PLAIN.defaultConfig)
        // A second call returns the same instance, so the overrides are read only once per
        // resolver.
        resolver.getConfig(ExcelStyle.PLAIN).is(config)
    }

    def "a sheet with every option on is styled, banded and fitted to its content"() {
        when:
        XSSFSheet sheet = write(ALL_ON, ['Product', 'Received', 'Exp'])

        then: 'the header is bold and bordered, frozen and filterable'
        sheet.getRow(0).getCell(0).cellStyle.font.bold
        sheet.getRow(0).getCell(0).cellStyle.borderBottom == BorderStyle.THIN
        // A split at row 1 freezes only the header row.
        sheet.paneInformation.horizontalSplitPosition == 1
        // The filter's name covers the header and both data rows, A1 to C3.
        sheet.workbook.allNames*.refersToFormula == ['export!$A$1:$C$3']

        and: 'banding covers the data rows only'
        sheet.sheetConditionalFormatting.numConditionalFormattings == 1
        sheet.sheetConditionalFormatting.getConditionalFormattingAt(0).formattingRanges*.formatAsString() == ['A2:C3']
        // Data starts at row 2, so ROW()-2 is 0 on the first data row and 1 on the second. Only
        // every second data row is shaded, beginning with the second.
        sheet.sheetConditionalFormatting.getConditionalFormattingAt(0).getRule(0).formula1 == 'MOD(ROW()-2,2)=1'

        and: 'dates are sized by their format, long text is capped, wrapped and top-aligned in a taller row'
        // Column widths are in 1/256 of a character. The date-time format has 19 characters, plus
        // 2 gives 21, or 5376 units.
        sheet.getColumnWidth(1) == ('yyyy-mm-dd hh:mm:ss'.length() + 2) * 256
        // The date format has 10 characters, plus 2 gives 12, or 3072 units.
        sheet.getColumnWidth(2) == ('yyyy-mm-dd'.length() + 2) * 256
        sheet.getColumnWidth(0) == 77 * 256
        sheet.getRow(2).getCell(0).cellStyle.wrapText
        sheet.getRow(2).heightInPoints > sheet.defaultRowHeightInPoints
        sheet.getRow(2).getCell(1).cellStyle.verticalAlignment == VerticalAlignment.TOP

        and: 'blank cells take their column style'
        // Row 1's third cell is BLANK, yet it still takes the date format and borders of its
        // column.
        sheet.getRow(1).getCell(2).cellStyle.dataFormatString == 'yyyy-mm-dd'
        sheet.getRow(1).getCell(2).cellStyle.borderLeft == BorderStyle.THIN
        // The BLANK cell in the instant column takes the date-time format.
        sheet.getRow(2).getCell(1).cellStyle.dataFormatString == 'yyyy-mm-dd hh:mm:ss'
    }

    def "without a header row there is no freeze pane or filter, and banding starts at the first row"() {
        when:
        XSSFSheet sheet = write(ALL_ON, null)

        then:
        sheet.paneInformation == null
        sheet.workbook.allNames.empty
        sheet.sheetConditionalFormatting.getConditionalFormattingAt(0).formattingRanges*.formatAsString() == ['A1:C2']
        // Without a header, data starts at row 1, so ROW()-1 shades rows 2, 4 and so on.
        sheet.sheetConditionalFormatting.getConditionalFormattingAt(0).getRule(0).formula1 == 'MOD(ROW()-1,2)=1'
    }

    def "with every option off no cell is bold or bordered and no sheet-wide feature is added"() {
        when:
        XSSFSheet sheet = write(ExcelStyle.PLAIN.defaultConfig, ['Product', 'Received', 'Exp'])

        then:
        (0..2).every { int row ->
            sheet.getRow(row).every { !it.cellStyle.font.bold && it.cellStyle.borderBottom == BorderStyle.NONE && !it.cellStyle.wrapText }
        }
        sheet.paneInformation == null
        sheet.workbook.allNames.empty
        sheet.sheetConditionalFormatting.numConditionalFormattings == 0
        // No fitting is done, so the column keeps the sheet's default width.
        sheet.getColumnWidth(0) == sheet.defaultColumnWidth * 256
    }
}
