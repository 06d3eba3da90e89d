package com.syretor.amy.exceptions

/**
 * Thrown when trying to start the signals detection but is already running
 */
class DetectionAlreadyStarted : AmyException("The detection is already running")
