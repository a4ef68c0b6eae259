/*
 * The styles an Excel export can take, each with its default styling options.
 */
package org.valdano.warehouse.exporter

enum ExcelStyle {
    /**
     * No styling at all; banding, once turned on, uses the default colour.
     */
    PLAIN(new ExcelStyleConfig(bandingColor: ExcelStyleConfig.DEFAULT_BANDING_COLOR))

    final ExcelStyleConfig defaultConfig

    ExcelStyle(ExcelStyleConfig defaultConfig) {
        this.defaultConfig = defaultConfig
    }
}
