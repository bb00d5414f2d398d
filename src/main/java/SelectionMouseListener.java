/*
 * Records where a mouse button is pressed and released on the bv panel, storing the two points as
 * the corners the crop key later uses.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SelectionMouseListener extends MouseAdapter {

    private final bv owner;

    SelectionMouseListener(bv owner) {
        this.owner = owner;
    }

    public void mousePressed(MouseEvent me) {
        owner.x1 = me.getX();
        owner.y1 = me.getY();
    }

    public void mouseReleased(MouseEvent me) {
        owner.x2 = me.getX();
        owner.y2 = me.getY();
    }
}
