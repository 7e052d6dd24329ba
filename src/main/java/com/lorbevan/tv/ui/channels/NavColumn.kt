package com.lorbevan.tv.ui.channels

/**
 * Three navigation columns, LIST, COUNTRY and GROUP, in declaration order.
 */
internal enum class NavColumn { LIST, COUNTRY, GROUP }
