package com.callator.mobile.model.trackingv2.calllogs;

/**
 * Identity of a serving cell in a call log record; subclasses hold the fields of a radio family.
 */
abstract class CellData {
}
