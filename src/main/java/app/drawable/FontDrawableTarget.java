package app.drawable;

/**
 * Tags a drawable as one that can receive a font for the text it draws; it declares no members of
 * its own.
 */
public interface FontDrawableTarget {}
