/*
 * Stand-in for the Raw codec of Grails' codecs plugin (org.grails:grails-plugin-codecs), which is
 * not served here. It marks what raw() returns as already encoded in the
 * current request, so that a page's expression codec writes it as it is.
 */
package org.grails.plugins.codecs

import org.grails.encoder.EncodingStateRegistryLookupHolder

class RawCodec extends org.grails.encoder.impl.RawCodec {

    @Override
    Object encode(Object value) {
        Object raw = super.encode(value)
        if (raw instanceof CharSequence) {
            EncodingStateRegistryLookupHolder.encodingStateRegistryLookup?.lookup()?.registerEncodedWith(this, raw)
        }
        return raw
    }
}
