/*
 * An exception type that carries only a message, with no cause.
 */
package com.calderix.viceqr

class ImageImportException(message: String) : Exception(message)
