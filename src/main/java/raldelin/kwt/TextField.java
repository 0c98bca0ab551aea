/*
 * Single-line text input. Enter posts an action event carrying the key's modifiers, text is
 * clipped horizontally, and the text figure is shifted sideways to keep the cursor inside the
 * spacing.
 */
package raldelin.kwt;

import raldelin.kwt.event.KeyEvent;

public abstract class TextField extends TextInput {

    public TextField() {
        this("");
    }

    public TextField(String text) {
        super(text);
    }

    @Override
    public void updateLayout() {
        // Figures are rebuilt before the superclass lays out.
        updateFigs();
        super.updateLayout();
    }

    @Override
    public boolean enterPressed(KeyEvent event) {
        postActionEvent(event.getModifiers());
        return true;
    }
    
    @Override
    protected void drawText(TextFigure tf, KWTGraphics g) {
        g.pushClip();
        g.setClip(spacing[0], 0, bnd.w - spacing[0] - spacing[2], bnd.h);
        tf.updateLayout();
        tf.paint(0, 0, g);
        g.popClip();
    }
    
    @Override
    public void scrollCursorToVisible() {
        // Shifts the text left by the overflow; for example, width 100, spacing[2] 5 and cursx 120
        // give dx -25, leaving cursx at 95.
        if (cursx > bnd.w - spacing[2]) {
            float dx = bnd.w - spacing[2] - cursx;
            textfig.translate(dx, 0);
            cursx += dx;
            repaint();
        }
        // Shifts the text right until the cursor reaches the left spacing.
        if (cursx < spacing[0]) {
            float dx = spacing[0] - cursx;
            textfig.translate(dx, 0);
            cursx += dx;
            repaint();
        }
    }

    
}
