package com.cytevan.dronemapper.account

import java.io.IOException

/** Request failure carrying the HTTP status, or 0 when none applies. */
class AccountApiException(message: String, val code: Int = 0) : IOException(message)
