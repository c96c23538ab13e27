package com.welvelio.adsplugin.views.widget.checkbox;

/**
 * Receives touch interactions that a check drawable handles itself.
 */
public interface InteractionListener {
}
