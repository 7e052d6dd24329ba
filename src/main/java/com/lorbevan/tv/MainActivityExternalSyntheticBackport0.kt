/*
 * Declares an empty class with no members or behavior.
 */
package com.lorbevan.tv

class MainActivityExternalSyntheticBackport0
