/*
 * Log severities ordered so a higher ordinal means more verbose output.
 */
package com.syretor.logging

enum class LogLevel { NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE }
