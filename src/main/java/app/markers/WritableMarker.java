/*
 * Declares no members, so implementing it just lets checks recognize this Marker subtype.
 */
package app.markers;

public interface WritableMarker extends Marker {}
