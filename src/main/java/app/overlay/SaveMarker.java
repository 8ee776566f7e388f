/*
 * Empty marker interface: declares no methods, constants or type parameters.
 */
package app.overlay;

public interface SaveMarker {}
