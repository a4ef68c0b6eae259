/*
 * Finds the fields that back a class's properties, leaving out static, transient and
 * compiler-generated fields.
 */
package org.valdano.warehouse.core.reflection

import java.lang.reflect.Field
import java.lang.reflect.Modifier

class PropertyFields {

    static List<Field> getPropertyFields(Class clazz) {
        return clazz.declaredFields.findAll { Field field ->
            !field.synthetic && !Modifier.isStatic(field.modifiers) && !Modifier.isTransient(field.modifiers)
        }
    }
}
