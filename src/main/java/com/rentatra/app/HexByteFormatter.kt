/*
 * Formats one byte as two lowercase hex digits, e.g. -1 becomes "ff".
 */
package com.rentatra.app

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
