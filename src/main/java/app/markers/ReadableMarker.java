/*
 * Adds nothing to Marker; a class implementing it gains only this type.
 */
package app.markers;

public interface ReadableMarker extends Marker {}
