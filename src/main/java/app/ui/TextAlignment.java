/*
 * Declares the three alignment choices, in the order START, CENTER, END.
 */
package app.ui;

/** Horizontal alignment of dialog text, in reading order (START is left in left-to-right text). */
public enum TextAlignment {
    START,
    CENTER,
    END
}
