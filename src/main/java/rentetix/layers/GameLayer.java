package rentetix.layers;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A game layer that holds sprites, checks collisions and scrolls along the
 * horizontal and vertical axes.
 */
public interface GameLayer {

    /**
     * A layer may contain more than one sprite. This function is used to add
     * sprites.
     */
    public void addSprite(Sprite sprite);

    /**
     * This function checks whether the sprite collides with the layer for the
     * given collision type.
     */
    public boolean collidesWith(Sprite sprite, int collisionType);
    /**
     * This function checks the possibility of the layer being moved by the
     * specified amount along the horizontal axis. - If the layer can be moved
     * by the specified amount, it returns true. - If the layer cannot be moved
     * by the specified amount, it returns false.
     */
    public boolean canMoveX(int movementX);

    /**
     * This function checks the possibility of the layer being moved by the
     * specified amount along the vertical axis. - If the layer can be moved by
     * the specified amount, it returns true. - If the layer cannot be moved by
     * the specified amount, it returns false.
     */
    public boolean canMoveY(int movementY);

    /**
     * To provide the GameLayer with the size of the clipping window.
     */
    public void setBounds(int windowWidth, int windowHeight);

    /**
     * Updates the layer.
     */
    public void update();

    /**
     * Draws the layer.
     */
    public void paint(Graphics g);
}
