package rentetix.object;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import rentetix.layers.GameLayer;
import rentetix.layers.MapLayer;
import rentetix.midlet.GameScreen;

/** 
 * This class implements a key-state enabled sprite. 
 */
public final class PlayerSprite extends Sprite{
    public static boolean disabled = false;
    public static boolean facingRight = true;
    public static boolean movingLeft = false;
    public static boolean attacking = false;
    private GameLayer collision;
    /**
     * state is a bitmask of LEFT, RIGHT, ASCENDING, FALLING and MOVING. It starts as FALLING (8),
     * so the sprite drops until it lands.
     */
    private int state = 8;
    private int imgWidth = 0, imgHeight = 0, margin = 80;
    private int walkStepIndex = 0, animIndex = 0;
    
    /**
     * Indexed by walkStepIndex while walking: the horizontal step grows 0, 1, 2, 4, 6 pixels and
     * then holds at 6.
     */
    private int walkOffsets[] = {0, 1, 2, 4, 6};
    /**
     * Ascending moves by fallOffsets[step] with step counting up, a total rise of 53 px. Falling
     * moves by the negated value with step counting down, so descent mirrors ascent and then holds
     * at 12 px per frame.
     */
    private int fallOffsets[] = {-12, -12, -12, -10, -5, -2};
    private final int walkFrames[] = {1, 2, 3, 4, 0};
    private final int LEFT = 0x01;
    private final int RIGHT = 0x02;
    private final int ASCENDING = 0x04, FALLING = 0x08, MOVING = 0X10;
    private int moveSpeed = 6, step = 0;

    private final int actionFrames[] = {11, 12};

    public PlayerSprite(Image image, int width, int height, int imgMapWidth, int imgMapHeight, GameLayer collision) {
        super(image, width, height);
        this.collision = collision;
        setMapSize(imgMapWidth, imgMapHeight);
    }

   
    /**
     * Called with the key bitmask on each update. It handles every key, then calls updatePosition.
     */
    public final void handleKeys(int bitmask) {
        GameScreen.player.setFrameSequence(walkFrames);
        
        // setFrame takes an index into the sequence, so 4 selects walkFrames[4], image frame 0,
        // the standing frame.
        GameScreen.player.setFrame(4);
             

        // Each call with DOWN held toggles downToggle, so the block below runs on every other call.
        if ((bitmask & GameCanvas.DOWN_PRESSED) != 0) {
            if (GameScreen.downToggle) {
                GameScreen.downToggle = false;
            } else if (!GameScreen.downToggle) {
                GameScreen.downToggle = true;
            }
        }

        if ((bitmask & GameCanvas.DOWN_PRESSED) != 0 && GameScreen.downToggle) {
            if (GameScreen.dialogActive && (!GameScreen.pageDone)) {
                GameScreen.storyStep++;
                try {
                    // Blocks the calling thread for 300 ms after each story step.
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }
        }
        // Only the first FIRE while spearFlying is false resets the attack position. Later
        // presses keep the attack active.
        if ((bitmask & GameCanvas.FIRE_PRESSED) != 0 && !disabled) {
            if (!GameScreen.spearFlying) {
                GameScreen.resetAttackPos();
                GameScreen.spearFlying = true;
            }
            GameScreen.attackActive = true;
            attacking = true;
        }
        // Toggles storyPagesEnabled on every call while DOWN and FIRE are both held.
        if ((bitmask & GameCanvas.DOWN_PRESSED) != 0 && (bitmask & GameCanvas.FIRE_PRESSED) != 0) {
            
            if ( GameScreen.storyPagesEnabled) {
             
                GameScreen.storyPagesEnabled = false;
            } else {
               
              GameScreen.storyPagesEnabled = true;
            }
        }
        if ((bitmask & GameCanvas.DOWN_PRESSED) != 0 && !disabled && !GameScreen.dialogActive) {
            GameScreen.voice2Played = false;
        }

        if ((bitmask & GameCanvas.FIRE_PRESSED) != 0 && (bitmask & GameCanvas.DOWN_PRESSED) != 0
                && (bitmask & GameCanvas.UP_PRESSED) != 0) {
            GameScreen.livesLeft = 9;
        }
      
        if ((bitmask & GameCanvas.RIGHT_PRESSED) != 0 && (!disabled) && !GameScreen.dialogActive) {

            movingLeft = false;
            if (!movingLeft) {
                GameScreen.spearFlying = false;
                GameScreen.attackActive = false;
                MapLayer.spearSprite.setVisible(false);
                MapLayer.spearSprite.setFrame(0);
                facingRight = true;
            }
            if (facingRight) {
                GameScreen.throwLeft = false;
                GameScreen.throwRight = true;
                MapLayer.spearSprite.setFrameSequence(MapLayer.spearFrames);

            }

            state |= RIGHT;
            state &= ~LEFT;

            // MOVING is set only on the ground. In the air, the RIGHT and LEFT bits steer the jump
            // or fall instead.
            if ((state & (ASCENDING | FALLING)) == 0) //not to use as a separate key but as combination with  jump and fall !!
            {
                state |= MOVING;
                try {
                    GameScreen.player.setFrame(animIndex);
                    // animIndex cycles 0 to 3, selecting image frames 1 to 4 of walkFrames.
                    if (animIndex < 3) {
                        animIndex++;
                    } else {
                        animIndex = 0;
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            }
        } else {
            // MOVING is left set here. updatePosition clears it when neither direction bit is set.
            state &= ~RIGHT;
        }
        if ((bitmask & GameCanvas.LEFT_PRESSED) != 0 && (!disabled) && !GameScreen.dialogActive) {

            movingLeft = true;
            if (movingLeft) {
                GameScreen.spearFlying = false;
                GameScreen.attackActive = false;
                MapLayer.spearSprite.setVisible(false);
                MapLayer.spearSprite.setFrame(0);
                facingRight = true;
            }
            if (facingRight) {
                GameScreen.throwRight = false;
                GameScreen.throwLeft = true;
                MapLayer.spearSprite.setFrameSequence(MapLayer.reverseFrames);

            }
            GameScreen.player.setFrame(animIndex);
            if (animIndex < 3) {
                animIndex++;
            } else {
                animIndex = 0;
            }
            state |= LEFT;
            state &= ~RIGHT;
            if ((state & (ASCENDING | FALLING)) == 0) //not to use as a separate key but as combination with  jump and fall !!
            {
                state |= MOVING;
            }


        } else {
            state &= ~LEFT;
        }

        if ((bitmask & GameCanvas.UP_PRESSED) != 0 && (!disabled) && !GameScreen.dialogActive) {
           
            GameScreen.player.setFrameSequence(actionFrames);
            GameScreen.player.nextFrame();
            // An ascent can start only when not falling. Releasing UP mid-ascent switches to
            // falling from the current step.
            if ((state & FALLING) == 0) {

                state |= ASCENDING;
                state &= ~MOVING;
            }
        } else if ((state & ASCENDING) != 0) {
            state |= FALLING;
            state &= ~ASCENDING;
        }


        updatePosition();

    }

    /** 
     * This method is used to set the position of the sprite based on the command.
     */
    public final void updatePosition() {
        // Collision types as used here: 2 after moving right, 1 after moving left, 4 while rising,
        // 8 while falling, and 16 for support under a walking sprite.
        if ((state & MOVING) != 0) {
            if ((state & RIGHT) != 0) {
                move(walkOffsets[walkStepIndex], 0);
                if (collision.collidesWith(this, 2)) {
                    state &= ~RIGHT;
                    walkStepIndex = 0;
                }
                setTransform(Sprite.TRANS_NONE);
            } else if ((state & LEFT) != 0) {
                move(-walkOffsets[walkStepIndex], 0);
                if (collision.collidesWith(this, 1)) {
                    state &= ~LEFT;
                    walkStepIndex = 0;
                }
                setTransform(TRANS_MIRROR);
            } else {
                state &= ~MOVING;
                walkStepIndex = 0;

            }
            // The walk speed ramps up to walkOffsets' last entry and stays there.
            if (walkStepIndex < walkOffsets.length - 1) {
                walkStepIndex++;
            }
            if (!collision.collidesWith(this, 16)) {
                state &= ~MOVING;
                state |= FALLING;
                // Walking off a ledge starts the fall at step 2, so the first drop is already 12
                // px.
                step = (fallOffsets.length >> 1) - 1;
            }
        }

        if ((state & FALLING) != 0) {
            if ((state & RIGHT) != 0) {
                move(moveSpeed, -fallOffsets[step]);

                if (collision.collidesWith(this, 8)) {
                    state &= ~FALLING;
                    step = 0;
                }
                if (collision.collidesWith(this, 2)) {
                    state &= ~RIGHT;
                } else {
                    // While airborne and clear of a wall, the walk index is kept at its maximum,
                    // so walking resumes at full speed after landing.
                    walkStepIndex = walkOffsets.length - 1;
                }
                setTransform(TRANS_NONE);
            } else if ((state & LEFT) != 0) {
                move(-moveSpeed, -fallOffsets[step]);
                if (collision.collidesWith(this, 8)) {
                    state &= ~FALLING;
                    step = 0;
                }
                if (collision.collidesWith(this, 1)) {
                    state &= ~LEFT;
                } else {
                    walkStepIndex = walkOffsets.length - 1;
                }
                setTransform(TRANS_MIRROR);
            } else {
                move(0, -fallOffsets[step]);
                if (collision.collidesWith(this, 8)) {
                    state &= ~FALLING;
                    step = 0;
                }
            }
            // step stops at 0, capping the fall speed at 12 px per frame.
            if (step > 0) {
                step--;
            }

        }

        if ((state & ASCENDING) != 0) {
            if ((state & RIGHT) != 0) {
                move(moveSpeed, fallOffsets[step]);
                if (collision.collidesWith(this, 4)) {
                    state |= FALLING;
                    state &= ~ASCENDING;
                } else if (collision.collidesWith(this, 2)) {
                    state &= ~RIGHT;
                }
                setTransform(TRANS_NONE);
            } else if ((state & LEFT) != 0) {
                move(-moveSpeed, fallOffsets[step]);
                if (collision.collidesWith(this, 4)) {
                    state |= FALLING;
                    state &= ~ASCENDING;
                } else if (collision.collidesWith(this, 1)) {
                    state &= ~LEFT;                    
                }
                setTransform(TRANS_MIRROR);
            } else {
                move(0, fallOffsets[step]);
                if (collision.collidesWith(this, 4)) {
                    state |= FALLING;
                    state &= ~ASCENDING;
                }
            }
            // The ascent ends after the last entry even while UP is held.
            if (step < fallOffsets.length - 1) {
                step++;
            } else {
                state |= FALLING;
                state &= ~ASCENDING;
            }
        }

        int collideX = 0;
        int collideY = 0;
//Find the current position of the sprite relative to the pane in which it is constrained.

        int paneRelativeX = getX();
        int paneRelativeY = getY();

//If the sprite is on the left border of the pane, scroll the pane to the left.
        if (paneRelativeX < margin) {
            // Pulls the sprite back inside the scroll margins when the layer allows it. With
            // margin 80 and x = 60, collideX = 80 - 60 - 40 = -20, moving the sprite to x = 40.
            // Any x below 80 ends at 40, and any x past imgWidth - 80 ends at imgWidth - 80.
            collideX = margin - paneRelativeX - 40;
        } //If the sprite is on the right border of the pane, scroll the pane to the right.
        else if (paneRelativeX > imgWidth - margin) {
            collideX = imgWidth - margin - paneRelativeX;
        }
//If the sprite is on the top border of the pane, scroll the pane to the top.
        if (paneRelativeY < margin) {
            collideY = margin - paneRelativeY;
        } //If the sprite is on the bottom border of the pane, scroll the pane to the bottom.
        else if (paneRelativeY > imgHeight - margin) {
            collideY = imgHeight - margin - paneRelativeY;
        }

        // The layer decides whether the correction is applied on each axis.
        if (collision.canMoveX(collideX)) {
            move(collideX, 0);
        }
        if (collision.canMoveY(collideY)) {
            move(0, collideY);
        }
    }

    /** 
     * This method is used to set the size of the map in which the sprite moves.
     */
    public final void setMapSize(int TileMapWidth, int TileMapHeight) {
        // These bounds feed the margin checks in updatePosition.
        imgWidth = TileMapWidth;
        imgHeight = TileMapHeight;
    }
}
