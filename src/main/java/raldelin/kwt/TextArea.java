/*
 * Multi-line text input with wrapping. Enter inserts a newline at the cursor, and after each
 * figure update characters near the cursor are removed until the wrapped text height fits inside
 * the bounds minus the vertical spacing.
 */
package raldelin.kwt;

import raldelin.geom.Vector2D;
import raldelin.kwt.event.KeyEvent;

public abstract class TextArea extends TextInput  {

    public TextArea() {
        this("");
    }

    public TextArea(String text) {
        super(text);
        textfig.setWrapText(true);
    }

    @Override
    protected void drawText(TextFigure tf, KWTGraphics g) {
        // Clips to the band between spacing[0] and spacing[2]; the full height stays visible.
        g.pushClip();
        g.setClip(spacing[0], 0, bnd.w - spacing[0] - spacing[2], bnd.h);
        tf.updateLayout();
        tf.paint(0, 0, g);
        g.popClip();
    }

    @Override
    public boolean enterPressed(KeyEvent event) {
        // While a region is selected, Enter is not consumed and no newline is inserted.
        if (isRegionSelecting()) {
            return false;
        }

        insert('\n', idx);
        idx++;
        updateFigs();
        return true;
    }

    /**
     * Removes characters around the cursor until the text fits in the
     * bounds.
     */
    @Override
    protected void updateFigs() {

        synchronized (KWTManager.PAINT_LOCK) {
            super.updateFigs();
            Vector2D v = new Vector2D();

            // Each pass removes one character and lays the text out again. It removes the newline
            // just before the cursor if there is one, otherwise the character at the cursor, or
            // the one before it when the cursor is at the end.
            while (textfig.getTextBounds(v).y > bnd.h - spacing[1] - spacing[3]
                    && text.length() > 0) {
                if (idx < text.length()) {
                    if (idx > 0 && text.charAt(idx - 1) == '\n') {
                        text = text.substring(0, idx - 1) + text.substring(idx);
                        idx--;
                    } else {
                        text = text.substring(0, idx) + text.substring(idx + 1);
                    }
                } else {
                    text = text.substring(0, idx - 1);
                    idx--;
                }
                super.updateFigs();
            }
        }
    }
    
    
}
