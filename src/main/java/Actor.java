/*
 * Keeps every actor of the level in static tables and runs them. load reads them from the level
 * stream and marks the player, and initialize gives each one its hit box. Each tick,
 * updateOnScreen rebuilds activeActors around the camera, then preUpdate and update advance the
 * actors and drawAll draws that same list. update takes one of three paths: an actor in a script
 * follows its points, the player reads keys and falls under gravity, and every other actor only
 * reacts to touching the player. saveCheckpoint and restoreCheckpoint copy fields to and from
 * actorState at twelve ints per actor index, so actorState needs 12 * actorCount ints.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The actors of a level: the player (type 1), people who only move in scripts (2), hazards (3),
 * triggers (4) and checkpoints (24; with params[0] == 4 the exit). Positions are map pixels and
 * (x, y) is the foot point, the last pixel above the floor an actor stands on.
 */
public final class Actor {
    /**
     * Indexed in load order, and that index also places the actor's record in actorState.
     */
    public static Actor[] actors;
    public static int actorCount;
    /**
     * Set to the last type-1 actor that load reads. load never clears it, so a level without a
     * type-1 actor keeps the earlier player.
     */
    public static Actor player;
    /**
     * Rebuilt on every updateOnScreen call. drawAll walks the same list, so only active actors are
     * drawn.
     */
    public static Vector activeActors;
    public static Vector effectList;
    public static Vector removedActors = new Vector();
    public static int activeCount;
    public static int[] slotIds = new int[8];
    public static Image[] cachedSprites = new Image[8];
    public static Image[] spriteCache = new Image[12];
    public static Image[] iconCache = new Image[4];
    // Twelve ints per actor, written by saveCheckpoint.
    public static int[] actorState;
    public static Actor focusActor;
    public static Actor lockedActor;
    public static Actor linkedActor;
    public static Actor heldActor;
    public static Actor triggerActor;
    public static boolean triggered;

    // Key masks of GameCanvas: -3 or '4', -4 or '6', -1 or '2', and -5 or '5'.
    private static final int KEYS_LEFT = 4104;
    private static final int KEYS_RIGHT = 8224;
    private static final int KEYS_JUMP = 16386;
    static final int KEYS_FIRE = 65552;

    public int type;
    public int x;
    public int y;
    // The player's state is also its animation: 0 stand, 11 walk, 12 rise, 13 fall. Triggers and
    // checkpoints go from 0 to 1 once they have fired.
    public int state;
    public int flags;
    public int[] params;
    public int scriptSlot = -1;
    public int[] bounds;
    public boolean facingLeft;
    public int velocityY;
    public int health;
    public int maxHealth;
    public int collected;
    public boolean autoScroll;
    private int index;
    private int sheet;
    private int animation;
    private int frame;
    // Ticks left in which the player cannot be hurt again.
    private int hurtTicks;
    // The next script point, counted in groups of 4.
    private int scriptPoint;

    /**
     * Reads the level's record of /actors: a count byte, then for each actor its type byte, the
     * sheet it is drawn from (255 for none), x and y shorts, a flags int, a param count byte and
     * that many param shorts.
     */
    public static void load(DataInputStream in) throws Exception {
        // The count is one unsigned byte, so a level holds at most 255 actors.
        actorCount = in.readUnsignedByte();
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            Actor actor = new Actor();
            actor.index = i;
            actor.type = in.readUnsignedByte();
            actor.sheet = in.readUnsignedByte();
            // Positions are signed shorts, so they range from -32768 to 32767 pixels.
            actor.x = in.readShort();
            actor.y = in.readShort();
            actor.flags = in.readInt();
            // The param count byte sizes the array. Each param is a signed short.
            actor.params = new int[in.readUnsignedByte()];
            for (int p = 0; p < actor.params.length; p++) {
                actor.params[p] = in.readShort();
            }
            if (actor.type == 1) {
                player = actor;
            }
            actors[i] = actor;
        }
    }

    /**
     * The camera needs its target before the first logic tick, so the player sets it here.
     */
    public void initialize() {
        if (type == 1) {
            // Offsets from the foot point as left, top, right, bottom. The player's box is 16 wide
            // and 30 tall, and other actors get 20 by 40.
            bounds = new int[]{-8, -30, 8, 0};
            // The player's record needs at least one param, since params[0] is its maximum health.
            maxHealth = params[0];
            health = maxHealth;
            autoScroll = GameCanvas.sideScrollLevel;
            GameCanvas.setCameraTarget(this, 0, true);
            GameCanvas.updateHealthHud(0, false);
        } else {
            bounds = new int[]{-10, -40, 10, 0};
        }
    }

    /**
     * Actors within a screen of the view are active, and so are the player and every actor in a
     * script, so that a script always runs to its end.
     */
    public static void updateOnScreen(int cameraX, int cameraY) {
        activeActors.removeAllElements();
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            // cameraX + 120 and cameraY + 118 act as the centre of the view. For example, an actor
            // 350 px right of that centre is active, and one 360 px away is not, because the test
            // is strict.
            if (actor == player || (actor.flags & 0x40000000) != 0
                    || Math.abs(actor.x - cameraX - 120) < 360 && Math.abs(actor.y - cameraY - 118) < 360) {
                activeActors.addElement(actor);
            }
        }
        activeCount = activeActors.size();
    }

    public static void drawAll(Graphics g, int cameraX, int cameraY) {
        // The clip starts at screen row 19, and actors are drawn 19 px lower, so map row 0 lands
        // just below that band.
        Animation.setClip(g, 0, 19, 240, 236);
        for (int i = 0; i < activeActors.size(); i++) {
            Actor actor = (Actor) activeActors.elementAt(i);
            // Sheet 255 means the actor is never drawn, though it still updates and collides.
            if (actor.sheet != 255) {
                Animation.all[actor.sheet].draw(g, actor.x - cameraX, actor.y - cameraY + 19, actor.animation, actor.frame, false);
            }
        }
    }

    public void preUpdate() {
        // frame only grows. Animation.draw takes it modulo the group's cell count, so the
        // animation loops.
        frame++;
    }

    /**
     * Hazards, triggers and checkpoints wait for the player while no script runs. A hazard takes
     * params[0] health, then spares the player for 12 ticks. A trigger opens its dialog (params[0]
     * 0) or plays its script (params[0] 1), with params[1] the text or script. A checkpoint shows
     * its message, params[1], and becomes the restart point.
     */
    public void update() {
        // A scripted actor skips all other logic, and for the player this includes input and
        // gravity.
        if (scriptSlot >= 0) {
            followScript();
            return;
        }
        if (type == 1) {
            updatePlayer();
            return;
        }
        // Touch checks are paused while any script runs, so a trigger cannot start a second script
        // or dialog on top of one.
        if (GameCanvas.scriptIndex >= 0 || !touches(player)) {
            return;
        }
        if (type == 3) {
            // While hurtTicks is above zero the player takes no damage. After a hit the next one
            // can land 12 ticks later.
            if (player.hurtTicks == 0) {
                player.hurtTicks = 12;
                player.health -= params[0];
                GameCanvas.updateHealthHud(params[0], true);
                // Health is clamped to 0 before screen 6 is shown, so the HUD never sees a
                // negative value.
                if (player.health <= 0) {
                    player.health = 0;
                    GameCanvas.setScreen(6);
                }
            }
        } else if (state == 0 && type == 4) {
            state = 1;
            if (params[0] == 0) {
                GameCanvas.setState((byte) 10, params[1]);
            } else {
                GameCanvas.playScript(params[1], false, false);
            }
        } else if (state == 0 && type == 24) {
            // The checkpoint is marked before the restart point is taken, so it does not fire
            // again after a restart.
            state = 1;
            GameCanvas.checkpointActor = index;
            GameCanvas.setState((byte) 3, 0);
            GameCanvas.effectTimers[12] = params[1];
            GameCanvas.resetLevelActors();
        }
    }

    /**
     * Left and right walk, or on side-scroll levels the player runs right by itself; up jumps, and
     * gravity pulls down to the floor tiles. Holding fire charges the frenzy meter.
     */
    private void updatePlayer() {
        // The HUD is refreshed only on the tick the counter reaches zero, to end the hurt display.
        if (hurtTicks > 0 && --hurtTicks == 0) {
            GameCanvas.updateHealthHud(0, false);
        }
        int dx = 0;
        // On auto-scroll levels the right step is forced, and the left key is never read.
        if (autoScroll || GameCanvas.isHeld(KEYS_RIGHT)) {
            dx = 4;
        } else if (GameCanvas.isHeld(KEYS_LEFT)) {
            dx = -4;
        }
        if (dx != 0) {
            facingLeft = dx < 0;
            // Only the leading side of the box is tested. For example, x 100 moving right tests
            // column 100 + 4 + 8 = 112.
            int edge = x + dx + (dx < 0 ? bounds[0] : bounds[2]);
            // Feet, middle and head, since the body spans up to three tile rows.
            if (!solid(edge, y) && !solid(edge, y + bounds[1] / 2) && !solid(edge, y + bounds[1])) {
                x += dx;
            }
        }
        // A jump starts only from the floor. Gravity adds 2 before each move, so the rise is 16 +
        // 14 + ... + 2 = 72 px over 8 ticks.
        if (isGrounded() && GameCanvas.isPressed(KEYS_JUMP)) {
            velocityY = -18;
        }
        if (!isGrounded() || velocityY < 0) {
            // The fall speed is capped at 16 px per tick, below the 20 px tile height.
            velocityY = Math.min(velocityY + 2, 16);
            int nextY = y + velocityY;
            // A fall under 20 px cannot pass a whole tile, so landing snaps to the top of the tile
            // it reached.
            if (velocityY > 0 && solid(x, nextY + 1)) {
                // For example, nextY 47 with row 48 solid gives 48 / 20 * 20 - 1 = 39, which is
                // the pixel just above the tile that starts at 40.
                nextY = (nextY + 1) / 20 * 20 - 1;
                velocityY = 0;
            } else if (velocityY < 0 && solid(x, nextY + bounds[1])) {
                // Hitting a ceiling keeps the old y and stops the rise, so the player starts
                // falling on the next tick.
                nextY = y;
                velocityY = 0;
            }
            y = nextY;
        }
        if (GameCanvas.isHeld(KEYS_FIRE)) {
            GameCanvas.chargeFrenzy();
        }
        if (!isGrounded()) {
            // Being airborne takes priority over walking, so moving sideways in a jump still shows
            // 12 or 13.
            state = velocityY < 0 ? 12 : 13;
        } else {
            state = dx != 0 ? 11 : 0;
        }
        setAnimation(state);
    }

    /**
     * Script entries hold groups of 4 from index 5: k the speed in pixels per tick, k + 1 and k + 2
     * the point, k + 3 the animation shown on the way. Tiles are ignored, so a skip always ends.
     * The leader, slot 0, finishes the script when it passes its last point, and if the camera
     * follows it, keeps itself in the middle of the view.
     */
    private void followScript() {
        // The entry is picked by the running script and this actor's slot in it. Entry values
        // before index 5 are not read here.
        short[] entry = GameCanvas.scripts[GameCanvas.scriptIndex][scriptSlot];
        int k = 5 + scriptPoint * 4;
        if (k < entry.length) {
            int speed = entry[k];
            // Each axis is clamped on its own. For example, speed 3 with the point 10 px right and
            // 2 px up moves 3 right and 2 up.
            int dx = GameCanvas.clamp(entry[k + 1] - x, -speed, speed);
            int dy = GameCanvas.clamp(entry[k + 2] - y, -speed, speed);
            if (dx != 0) {
                facingLeft = dx < 0;
            }
            x += dx;
            y += dy;
            setAnimation(entry[k + 3]);
            // Because steps never overshoot, the actor lands exactly on the point and then moves
            // on to the next group of 4.
            if (x == entry[k + 1] && y == entry[k + 2]) {
                scriptPoint++;
            }
        } else if (scriptSlot == 0) {
            GameCanvas.scriptFinished = true;
        }
        if (GameCanvas.cameraTarget == this) {
            GameCanvas.moveCamera(x, y);
        }
    }

    /**
     * Command 33 is sent to every actor of a script when it ends: it stands where the script left
     * it, ready for the next script.
     */
    public void command(int id, int a, int b, int c) {
        if (id == 33) {
            // Other command ids are ignored. Resetting scriptPoint makes the next script start
            // from its first point.
            scriptPoint = 0;
            stopMoving();
        }
    }

    // The leader of a finished script turns to the player.
    public void endScript(boolean finished) {
        if (finished) {
            facingLeft = player.x < x;
        }
    }

    public void saveCheckpoint() {
        // Only the first six of the twelve ints are written.
        int k = index * 12;
        actorState[k] = x;
        actorState[k + 1] = y;
        actorState[k + 2] = state;
        actorState[k + 3] = health;
        actorState[k + 4] = flags;
        actorState[k + 5] = facingLeft ? 1 : 0;
    }

    /**
     * A restart can come in the middle of a script, so the actor also leaves any script.
     */
    public void restoreCheckpoint() {
        int k = index * 12;
        x = actorState[k];
        y = actorState[k + 1];
        state = actorState[k + 2];
        health = actorState[k + 3];
        flags = actorState[k + 4];
        facingLeft = actorState[k + 5] != 0;
        // Leaving the script here stops update from calling followScript with a stale point.
        scriptSlot = -1;
        scriptPoint = 0;
        velocityY = 0;
        hurtTicks = 0;
        // Only the player needs its animation to match its restored state and its HUD redrawn. For
        // other actors the animation stays as it was.
        if (this == player) {
            setAnimation(state);
            GameCanvas.updateHealthHud(0, false);
        }
    }

    public void stopMoving() {
        velocityY = 0;
        // Only the player's state doubles as its animation, so other actors keep their state.
        if (type == 1) {
            state = 0;
        }
        setAnimation(0);
    }

    public void setAnimation(int id) {
        // Setting the same animation again keeps the frame counter, so the animation does not
        // restart every tick.
        if (animation != id) {
            animation = id;
            frame = 0;
        }
    }

    public void refreshAnimation() {
        frame = 0;
    }

    public boolean isGrounded() {
        // Tests the pixel just below the foot point, which is why landing puts y one pixel above a
        // tile.
        return solid(x, y + 1);
    }

    public int flipOffset(int offset) {
        // Used to mirror a horizontal offset when the actor faces left. For example, offset 6
        // becomes -6.
        return facingLeft ? -offset : offset;
    }

    // The caller sets the colour.
    public void drawBeam(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private boolean touches(Actor other) {
        // The comparisons are strict, so boxes that only share an edge do not touch. For example,
        // a player right edge at 108 and a hazard left edge at 108 do not collide.
        return x + bounds[0] < other.x + other.bounds[2] && other.x + other.bounds[0] < x + bounds[2]
                && y + bounds[1] < other.y + other.bounds[3] && other.y + other.bounds[1] < y + bounds[3];
    }

    // Floor tiles are those the camera looks for; outside the map counts as floor too.
    private static boolean solid(int px, int py) {
        return GameCanvas.isWalkableTile(GameCanvas.tileValueAt(px, py));
    }
}
