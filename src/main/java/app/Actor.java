/*
 * Each Actor sits in one grid cell, and its next field links it into a chain of actors stacked on
 * that cell. paint, update, flyStep, getChildValue and nextRound pass down this chain, so the head
 * stands for the whole stack. The constructor turns the cell into a pixel position. attach puts a
 * new actor straight after this one. The static game must be set before nextRound runs.
 */
package app;

import javax.microedition.lcdui.Graphics;
import unnamed.Effect;

public class Actor {
    public static GameScene game;

    public int[] cell;
    public int[] pixel;
    public boolean marked;
    public Actor next;
    public Effect effect;

    /**
     * Row gives pixel y and column gives pixel x; e.g. row 1, column 2 gives y 128 and x 84.
     */
    public Actor(int row, int column) {
        this.cell = new int[2];
        this.pixel = new int[2];

        this.cell[0] = row;
        this.cell[1] = column;

        this.pixel[0] = 92 + 36 * row;
        this.pixel[1] = 12 + 36 * column;
    }

    public void paint(Graphics g) {
        // Marked actors get image 12 at their top-left pixel, under the effect and the rest of the
        // chain.
        if(this.marked) {
            g.drawImage(GameScene.images[12],
                this.pixel[1], this.pixel[0],
                Graphics.TOP | Graphics.LEFT);
        }
        if (this.effect != null) {
            this.effect.paint(g, this.pixel[1], this.pixel[0], false);
        }
        if (this.next != null) {
            this.next.paint(g);
        }
    }

    public void update() {
        if(this.effect != null) {
            this.effect.update(GameCanvas.lastFrameTime);
            // The effect runs once: it is dropped as soon as it finishes its first loop.
            if(this.effect.getLoopCount() >= 1) {
                this.effect = null;
            }
        }
        
        if(this.next != null) this.next.update();
        
    }

    /**
     * The new actor first takes this actor's old tail through its own attach, then becomes next,
     * and its cell is set to this one's. A null actor changes nothing.
     */
    public void attach(Actor actor) {
        if(actor == null) return;

        actor.attach(this.next);
        this.next = actor;

        this.next.cell[0] = this.cell[0];
        this.next.cell[1] = this.cell[1];
    }

    public int getPoints() { return 0; }

    public int flyStep() {
        if(this.next != null) return this.next.flyStep();
        return 0;
    }

    public int nextRound() {
        // The chain is cleared and animation 33 plays once the child's count reaches -2 - round/7;
        // e.g. round 14 needs -4, and rounds 0 to 6 need -2.
        if(this.next != null &&
            this.next.nextRound() <= -2 -
            game.roundCount / 7) {

            this.effect = new Effect(game.animations[33], 0, 0);
            this.next = null;

        }
        return 0;
    }

    public int getChildValue(int id) {
        if(this.next != null) return this.next.getChildValue(id);
        return -1;
    }

    /**
     * A cell with no chained actor is passable.
     */
    public final boolean isPassable() {
        if(this.next == null) return true;

        // Request 1 is the child's remaining count; not passable once it is zero or less.
        if (this.next.getChildValue(1) <= 0) {
            return false;
        }
        return true;
    }
    
}
