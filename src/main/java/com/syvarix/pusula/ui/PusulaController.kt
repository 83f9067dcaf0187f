/*
 * Single-method interface, so any lambda taking a UiCommand can serve as the controller.
 */
package com.syvarix.pusula.ui

fun interface PusulaController { fun dispatch(command: UiCommand) }
