/*
 * Holds the styling options for an Excel export as an immutable value and maps each option name to
 * its boxed type through reflection over this class's fields.
 */
package org.valdano.warehouse.exporter

import groovy.transform.Immutable
import org.apache.commons.lang.ClassUtils
import org.apache.poi.ss.usermodel.IndexedColors
import org.valdano.warehouse.core.reflection.PropertyFields

import java.lang.reflect.Field

/**
 * Since fields can't be reassigned, copyWith is how callers derive a config that changes only some
 * options.
 */
@Immutable(copyWith = true)
final class ExcelStyleConfig {

    static final IndexedColors DEFAULT_BANDING_COLOR = IndexedColors.LIGHT_TURQUOISE

    // Property name to its (boxed) type, for every option of this class
    static final Map<String, Class> OPTION_TYPES = PropertyFields.getPropertyFields(ExcelStyleConfig)
            .collectEntries { Field field -> [field.name, ClassUtils.primitiveToWrapper(field.type)] }
            .asImmutable()

    /**
     * Primitive options left out of the named-argument constructor stay false.
     */
    boolean boldHeader
    boolean frozenHeader
    boolean filterableHeader
    boolean borders
    boolean banding
    final IndexedColors bandingColor
    boolean fitToContent
}
