/*
 * Estimates how wide each column's header and data will look in the default font, measured in
 * character widths, and sets the sheet's column widths from that. A caller makes one instance per
 * sheet with its column count. It feeds every header through trackHeader and every cell through
 * trackData or trackDataWidth, and each of these keeps only the widest value seen per column. It
 * then calls applyTo, while isTruncated and estimateWrappedLineCount use the same per-column
 * content width. Per-character widths come from a static ASCII table that is scaled once when the
 * class loads, and characters outside that table get a fixed wide or fallback width.
 */
package org.valdano.warehouse.exporter

import groovy.transform.CompileStatic

import org.apache.poi.ss.formula.eval.BoolEval
import org.apache.poi.ss.usermodel.Sheet

@CompileStatic
class ExcelColumnWidthCalculator {
    /** Excel's internal unit: one character is 256 units. */
    private static final int WIDTH_UNITS_PER_CHAR = 256
    /** Excel allows a maximum column width of 255 characters of the default font. */
    private static final double MAX_EXCEL_WIDTH = 255.0d
    /** The widest data width, in characters, that we allow Excel.
     *  Data wider than this is assumed long enough that it should wrap,
     *  so the column is simply capped at this width.
     */
    private static final double MAX_DATA_WIDTH = 75.0d
    /** Extra character widths of padding on each column to reduce the chance
     *  of truncating data. */
    private static final double PADDING = 2.0d
    /** Bold text is wider; header widths are scaled by this factor. */
    private static final double BOLD_WIDTH_FACTOR = 1.1d
    /** Column headers within Excel filtered tables get a drop-down button. */
    private static final double FILTER_BUTTON_WIDTH = 3.0d
    /** The number of characters used in Excel's General number format. */
    private static final int MAX_GENERAL_NUMBER_CHARS = 11
    /** The width, in characters, of each ASCII character in the font we assume
     *  is being used. These widths correspond to
     *  ASCII characters 32 (space) to 126 (~), in that order.
     */
    private static final double[] FONT_CHAR_WIDTHS =
            [0.5D, 0.5D, 0.64D, 1.0D, 1.0D, 1.6D, 1.2D, 0.34D, 0.6D, 0.6D,
             0.7D, 1.05D, 0.5D,  0.6D, 0.5D,  0.5D,  1.0D,  1.0D,  1.0D,  1.0D,
             1.0D, 1.0D,  1.0D,  1.0D,  1.0D,  1.0D, 0.5D,  0.5D,  1.05D, 1.05D,
             1.05D, 1.0D, 1.83D, 1.2D,  1.2D,  1.3D, 1.3D,  1.2D,  1.1D,  1.4D,
             1.3D, 0.5D, 0.9D,  1.2D,  1.0D,  1.5D, 1.3D,  1.4D,  1.2D,  1.4D,
             1.3D, 1.2D, 1.1D,  1.3D,  1.2D,  1.7D, 1.2D,  1.2D,  1.1D,  0.5D,
             0.5D, 0.5D, 0.84D, 1.0D,  0.6D,  1.0D, 1.0D,  0.9D,  1.0D,  1.0D,
             0.5D, 1.0D, 1.0D,  0.4D,  0.4D,  0.9D, 0.4D,  1.5D,  1.0D,  1.0D,
             1.0D, 1.0D, 0.6D,  0.9D,  0.5D,  1.0D, 0.9D,  1.3D,  0.9D,  0.9D,
             0.9D, 0.6D, 0.47D, 0.6D,  1.05D]
    /** The first ASCII character in the font widths array. */
    private static final int FIRST_ASCII_CHAR = 32 // ASCII 32 (space).
    /** The last ASCII character in the font widths array. */
    private static final int LAST_ASCII_CHAR = 126 // ASCII 126 (~).
    /**
     * Digits in this range are left out of the rendering factor, so '5' stays at 1.0 while a
     * letter such as 'a' becomes 1.06.
     */
    private static final int FIRST_DIGIT_CHAR = 48 // ASCII 48 (zero).
    private static final int LAST_DIGIT_CHAR = 57 // ASCII 57 (nine).
    /**
     * Character code of a newline.
     */
    private static final int NEWLINE = 10

    /** Non-digit characters are scaled by this factor when rendered. */
    private static final double RENDERING_FACTOR = 1.06d
    /**
     * Static fields are initialized in source order, and this call reads FONT_CHAR_WIDTHS,
     * RENDERING_FACTOR and the ASCII and digit bounds, so it must stay below them.
     */
    private static final double[] RENDERED_CHAR_WIDTHS = computeRenderedCharWidths()
    /**
     * Index 0 is ASCII 32, so this is the rendered width of a space, 0.5 * 1.06 = 0.53, which
     * countWrappedLines adds between words.
     */
    private static final double SPACE_WIDTH = RENDERED_CHAR_WIDTHS[0]

    /** The expected width of wide (East Asian full-width) characters. */
    private static final double WIDE_CHAR_WIDTH = 1.8D
    /** The expected width of characters not in the font widths array. */
    private static final double OTHER_CHAR_WIDTH = 1.1D

    /**
     * Both arrays are indexed by zero-based column and start at 0.0, and a column outside
     * 0..columnCount-1 throws. Only ever-larger values are stored here.
     */
    private final double[] headerWidths
    private final double[] dataWidths

    ExcelColumnWidthCalculator(int columnCount) {
        this.headerWidths = new double[columnCount]
        this.dataWidths = new double[columnCount]
    }

    void trackHeader(
            int column,
            String headerText,
            boolean isBold,
            boolean hasFilterButton) {
        // Multiplication binds before addition, so only the text is scaled for bold and the filter
        // button width is not. For example, text measuring 10.0 that is bold and filtered gives 10
        // * 1.1 + 3 = 14.0.
        double width = measureText(headerText) *
                (isBold ? BOLD_WIDTH_FACTOR : 1.0d) +
                (hasFilterButton ? FILTER_BUTTON_WIDTH : 0.0d)
        headerWidths[column] = Math.max(headerWidths[column], width)
    }

    void trackData(int column, Object excelCellValue) {
        // A null value measures 0.0, so it never widens a column.
        trackDataWidth(column, measureValue(excelCellValue))
    }

    /**
     * Lets a caller record a width it has already measured, combined by maximum just like
     * trackData.
     */
    void trackDataWidth(int column, double width) {
        dataWidths[column] = Math.max(dataWidths[column], width)
    }

    boolean isTruncated(int column) {
        // Data can only exceed the content width when it is wider than the 75-character cap and
        // also wider than the header, because the header width always widens the column.
        return !(dataWidths[column] <= getContentWidth(column))
    }

    int estimateWrappedLineCount(int column, String text) {
        // Null or empty text still occupies one line.
        if (!text) {
            return 1
        }
        double width = getContentWidth(column)
        int lines = 0
        // The limit of -1 keeps trailing empty strings, so "a\n" gives two paragraphs, and each
        // paragraph counts at least one line.
        for (String paragraph in text.split("\n", -1)) {
            lines += countWrappedLines(paragraph, width)
        }
        return lines
    }

    void applyTo(Sheet sheet) {
        for (int i = 0; i < headerWidths.length; i++) {
            // Padding is added after the data cap, so data of 80 with a narrower header gives 75 +
            // 2 = 77, written as ceil(77 * 256) = 19712 units. The 255 limit only matters when a
            // header is wider than 253.
            double width = Math.min(getContentWidth(i) + PADDING, MAX_EXCEL_WIDTH)
            sheet.setColumnWidth(i, (int) Math.ceil(width * WIDTH_UNITS_PER_CHAR))
        }
    }

    private double getContentWidth(int column) {
        // Headers are never capped, while very long data is limited to MAX_DATA_WIDTH so that it
        // wraps instead of stretching the column.
        return Math.max(headerWidths[column], Math.min(dataWidths[column], MAX_DATA_WIDTH))
    }

    /**
     * Estimates the width of the specified Excel cell value when rendered at
     * the default font for text.
     *
     * @param excelCellValue The cell value to get an approximate width for.
     * @return The estimated rendered width, in characters of the default font.
     */
    private static double measureValue(Object excelCellValue) {
        if (excelCellValue == null) {
            return 0.0d
        }

        if (excelCellValue instanceof String) {
            return measureText(excelCellValue)
        }

        if (excelCellValue instanceof Boolean) {
            // A Boolean is measured as the text of the BoolEval constant Excel would display for
            // it.
            return measureText(BoolEval.valueOf(excelCellValue).getStringValue())
        }

        if (excelCellValue instanceof Number) {
            // Worksheets in this style are exported with the Excel default format, General.
            // Use the same number-to-text formatting Excel uses before measuring the value.
            return measureText(toGeneralNumberFormat(excelCellValue))
        }

        // Any other type is measured by its toString text.
        return measureText(excelCellValue.toString())
    }

    /**
     * Approximates Excel's General number format, limited to
     * MAX_GENERAL_NUMBER_CHARS characters.
     *
     * @param number The number to format.
     * @return The string representation of the number when formatted with the General format.
     */
    private static String toGeneralNumberFormat(Number number) {
        // Groovy string multiplication gives eleven '0' characters, and since digits are not
        // scaled this measures exactly 11.0.
        if (number instanceof Double && !Double.isFinite(number)) {
            // Infinity and NaN have no plain decimal form; measure them as the widest general number.
            return "0" * MAX_GENERAL_NUMBER_CHARS
        }
        // Parsing toString into BigDecimal avoids binary expansion of doubles, stripTrailingZeros
        // turns 12.50 into "12.5", and toPlainString removes any exponent. Results longer than 11
        // characters are cut, so 1234567.891234 becomes "1234567.891".
        String plainNumber = new BigDecimal(number.toString()).stripTrailingZeros().toPlainString()
        return plainNumber.length() > MAX_GENERAL_NUMBER_CHARS ?
                plainNumber.substring(0, MAX_GENERAL_NUMBER_CHARS) : plainNumber
    }

    static double measureText(String text) {
        if (!text) {
            return 0.0d
        }
        // A cell with newlines displays as several lines, so only its widest line counts. For
        // "ab\ncdef" the result is the width of "cdef".
        double longestLine = 0.0d
        double currentLine = 0.0d
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i)
            if (c == NEWLINE) {
                longestLine = Math.max(longestLine, currentLine)
                currentLine = 0.0d
                continue
            }
            currentLine += measureChar(c)
        }
        return Math.max(longestLine, currentLine)
    }

    private static int countWrappedLines(String line, double width) {
        int lines = 1
        double currentLineWidth = 0.0d
        // Repeated spaces produce empty words of width 0, and each one still adds a space width to
        // a line that is not empty.
        String[] words = line.split(' ')
        for (String word in words) {
            double wordWidth = measureText(word)
            if (wordWidth <= width) {
                if (currentLineWidth > 0.0d &&
                        currentLineWidth + SPACE_WIDTH + wordWidth > width) {
                    lines++
                    currentLineWidth = 0.0d
                }
                currentLineWidth += currentLineWidth > 0.0d ? SPACE_WIDTH + wordWidth : wordWidth
                continue
            }
            // A word wider than the column is broken across lines character by character.
            if (currentLineWidth > 0.0d) {
                lines++
            }
            currentLineWidth = 0.0d
            for (int i = 0; i < word.length(); i++) {
                double charWidth = measureChar(word.charAt(i))
                // The currentLineWidth > 0 test makes every line hold at least one character, even
                // when a single character is wider than the column.
                if (currentLineWidth > 0.0d && currentLineWidth + charWidth > width) {
                    lines++
                    currentLineWidth = 0.0d
                }
                // The last fragment's width carries over, so following words can join its line.
                currentLineWidth += charWidth
            }
        }
        return lines
    }

    private static double measureChar(char c) {
        // Works on single UTF-16 units, so the two halves of a surrogate pair are each measured at
        // OTHER_CHAR_WIDTH, as are tabs and other control characters.
        int codePoint = c
        if (codePoint >= FIRST_ASCII_CHAR && codePoint <= LAST_ASCII_CHAR) {
            return RENDERED_CHAR_WIDTHS[codePoint - FIRST_ASCII_CHAR]
        }
        return isWideChar(c) ? WIDE_CHAR_WIDTH : OTHER_CHAR_WIDTH
    }

    private static double[] computeRenderedCharWidths() {
        double[] renderedWidths = new double[FONT_CHAR_WIDTHS.length]
        for (int i = 0; i < renderedWidths.length; i++) {
            int codePoint = i + FIRST_ASCII_CHAR
            boolean isDigit = codePoint >= FIRST_DIGIT_CHAR && codePoint <= LAST_DIGIT_CHAR
            renderedWidths[i] = isDigit ? FONT_CHAR_WIDTHS[i] : FONT_CHAR_WIDTHS[i] * RENDERING_FACTOR
        }
        return renderedWidths
    }

    /**
     * Treats these Basic Multilingual Plane ranges as full-width, each measuring WIDE_CHAR_WIDTH.
     */
    private static boolean isWideChar(char c) {
        int codePoint = c
        return (codePoint >= 0x1100 && codePoint <= 0x115F)              // Hangul Jamo.
                || (codePoint >= 0x2E80 && codePoint <= 0xA4CF)          // CJK radicals, symbols, Hiragana, Katakana, Bopomofo, Hangul compatibility Jamo, Kanbun, Bopomofo Extended, CJK Strokes, Katakana Phonetic Extensions, Enclosed CJK Letters and Months, CJK Compatibility, CJK Unified Ideographs Extension A, Yijing Hexagram Symbols, CJK Unified Ideographs, Yi Syllables, Yi Radicals.
                || (codePoint >= 0xAC00 && codePoint <= 0xD7A3)          // Hangul Syllables.
                || (codePoint >= 0xF900 && codePoint <= 0xFAFF)          // CJK Compatibility Ideographs.
                || (codePoint >= 0xFF00 && codePoint <= 0xFF60)          // Fullwidth Forms.
    }
}
