/*
 * Changes that can be applied on top of a cell style.
 */
package org.valdano.warehouse.exporter

import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.VerticalAlignment

/**
 * Each constant carries a closure that changes the given CellStyle in place.
 */
enum CellStyleOverrides {
    TABLE_BORDERS({ CellStyle style ->
        style.setBorderTop(BorderStyle.THIN)
        style.setBorderBottom(BorderStyle.THIN)
        style.setBorderLeft(BorderStyle.THIN)
        style.setBorderRight(BorderStyle.THIN)
    }),
    WRAP_TEXT({ CellStyle style -> style.setWrapText(true) }),
    ALIGN_TOP({ CellStyle style -> style.setVerticalAlignment(VerticalAlignment.TOP) })

    private final Closure override

    CellStyleOverrides(Closure override) {
        this.override = override
    }

    /**
     * This mutates the given style. CellStyleProvider applies it only to a new or cloned style.
     */
    void applyTo(CellStyle style) {
        override.call(style)
    }
}
