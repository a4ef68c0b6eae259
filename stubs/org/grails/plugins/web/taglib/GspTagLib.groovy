/*
 * Stand-in for the g: tags of Grails' GSP plugin (org.grails.plugins:gsp), which is not served
 * here. It holds only the tags the pages call: message, formatDate, set, link and resource.
 */
package org.grails.plugins.web.taglib

import grails.artefact.TagLibrary
import org.springframework.context.MessageSource

import java.text.SimpleDateFormat

class GspTagLib implements TagLibrary {

    static returnObjectForTags = ['resource']

    MessageSource messageSource

    /** The code's text from the message source, else its default. */
    Closure message = { attrs ->
        out << messageSource.getMessage(attrs.code as String, null, attrs.default as String, request.locale)
    }

    /** The date in the given format. */
    Closure formatDate = { attrs ->
        out << new SimpleDateFormat(attrs.format as String, request.locale).format(attrs.date)
    }

    /** Stores the value as a page variable. */
    Closure set = { attrs ->
        pageScope.setVariable(attrs.var as String, attrs.value)
    }

    /** An anchor to /controller/action/id under the context path, with the body as its text. */
    Closure link = { attrs, body ->
        out << "<a href=\"${request.contextPath}/${attrs.controller}/${attrs.action}/${attrs.id}\">" << body() << '</a>'
    }

    /** The context path plus dir and file. */
    Closure resource = { attrs ->
        "${request.contextPath}/${attrs.dir}/${attrs.file}".replaceAll('/{2,}', '/')
    }
}
