/*
 * An IOException subclass that takes a message and an optional cause, which defaults to null.
 */
package cl.torneren.pos

import java.io.IOException

class PrinterConnectionNotEstablishedException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
