package app.markers;

/**
 * Root of the marker interfaces: declares nothing, so implementing one of its sub-interfaces only
 * tags a class with that type.
 */
public interface Marker {}
