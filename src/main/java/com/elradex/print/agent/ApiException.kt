/*
 * HTTP failure carrying the status and an optional backend error code.
 */
package com.elradex.print.agent

import java.io.IOException

class ApiException(val status: Int, val code: String?, message: String) : IOException(message)
