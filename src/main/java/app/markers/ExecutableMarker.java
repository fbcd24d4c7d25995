/*
 * Empty Marker subtype: implementing it only tags a class, adding no methods.
 */
package app.markers;

public interface ExecutableMarker extends Marker {}
