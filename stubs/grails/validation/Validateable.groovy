/*
 * Stand-in for the Validateable trait of Grails' validation plugin (org.grails:grails-plugin-validation),
 * which is not served here. It gives a command object only what its callers use: validate(),
 * hasErrors() and getErrors(). The class's static constraints are evaluated by GORM's
 * DefaultConstraintEvaluator, so the rules and error codes are the ones Grails applies.
 */
package grails.validation

import grails.gorm.validation.ConstrainedProperty
import org.grails.datastore.gorm.validation.constraints.eval.DefaultConstraintEvaluator
import org.grails.datastore.mapping.validation.ValidationErrors
import org.springframework.validation.Errors

trait Validateable {

    private Errors errors

    boolean validate() {
        errors = new ValidationErrors(this)
        Map<String, ConstrainedProperty> constrainedProperties = new DefaultConstraintEvaluator().evaluate(getClass())
        constrainedProperties.each { String name, ConstrainedProperty property ->
            property.validate(this, this[name], errors)
        }
        return !errors.hasErrors()
    }

    boolean hasErrors() {
        return getErrors().hasErrors()
    }

    Errors getErrors() {
        if (errors == null) {
            errors = new ValidationErrors(this)
        }
        return errors
    }
}
