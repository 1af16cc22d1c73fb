/*
 * Holds the state and per-tick behaviour shared by the hero and monsters in fixed slots of byte
 * attributes and short stats. stats[0..1] are the pixel position, [3] and [5] HP and its maximum,
 * attributes[0..1] the tile, [6] the frame, [7] the animation, [9] the direction and [10] the
 * action. AppCanvas.step calls step() once a tick: it counts down timers and damage numbers, plays
 * the animation from Formula frame data, tests swing hits, and lets monsters think() to wander or
 * chase. setAction starts every new action, resets the frame counters and hands out swing tags.
 * checkHit stores the tag in each target's attributes[41], so one swing hurts a target once. Dead
 * monsters lie in action 5 until delay ends, then revive.
 */
package jdev;

import java.util.Vector;

/**
 * Any entity on the map: the hero (GameScreen) and the monsters.
 */
public class Enemy
{
    /** The last source tag handed out; swings and effects each take a new one. */
    static byte sourceTag = 20;

    protected AppCanvas canvas;
    protected byte[] attributes;
    protected short[] stats;
    protected byte[][] skills;
    protected byte[] bonuses;
    protected Vector activeEffects;
    protected short[][] frames;
    protected boolean halted;
    /**
     * Collision size 2 pixels smaller than the body: width-2 in bits 16..23 and height-2 in bits
     * 24..31, so a 14 x 20 body packs 12 and 18.
     */
    protected int packedSize;
    protected short[] hitBox;
    protected short delay;
    protected short width;
    protected short height;
    protected boolean active;
    protected short[] route;
    protected byte hitChance;
    protected byte hintTimer;
    protected short[] lastHit;

    /**
     * Ticks spent on the current frame.
     */
    private byte frameTicks;
    /**
     * Tag of the current swing, compared with targets' attributes[41].
     */
    private byte swing;
    /**
     * Combo step (attributes[12]) when the swing started; endAnimation chains another swing if it
     * changed.
     */
    private byte swingStep;
    /**
     * Index of the next route point, taken in pairs from route.
     */
    private byte routeStep;
    /**
     * Steps a monster waits between attacks while hunting.
     */
    private byte attackWait;

    public Enemy(AppCanvas owner)
    {
        canvas = owner;
    }

    void initialize(boolean hero)
    {
        attributes = new byte[48];
        stats = new short[20];
        bonuses = new byte[14];
        activeEffects = new Vector();
        hitBox = new short[4];
        lastHit = new short[5];
        active = true;
        hitChance = 5;
        short[][] sheet = canvas.formula.sheet("body");
        // Animation action * 4 + direction; an action given for direction 0 only serves all four.
        frames = new short[60][];
        for (int i = 0; i < frames.length; i++)
            frames[i] = i < sheet.length && sheet[i] != null ? sheet[i] : sheet[i & ~3];
        // Size comes from the body box of animation 0, frame 0, which must have one.
        short[] box = canvas.formula.bodyBox(frames[0][0]);
        width = (short) (box[2] - box[0]);
        height = (short) (box[3] - box[1]);
        packedSize = (width - 2) << 16 | (height - 2) << 24;
        // attributes[22] is the pixel step per move and [32] its base that setAction restores;
        // these slots and [21] and [31] start at 3.
        attributes[21] = attributes[22] = attributes[31] = attributes[32] = 3;
        if (hero) {
            // Side 1 marks the hero; side() returns 0 for everything else.
            attributes[13] = 1;
            skills = new byte[22][];
            // One row per skill of formula.data: its type, level 1 for skill 0 and 0 for the
            // others, then columns 4, 1, 4 and 8.
            for (int i = 0; i < 22; i++)
                skills[i] = new byte[] { Skill.typeOf((byte) i), (byte) (i == 0 ? 1 : 0), (byte) Formula.lookup(canvas.formula.data, i, 4, 0, null, false),
                    (byte) Formula.lookup(canvas.formula.data, i, 1, 0, null, false), (byte) Formula.lookup(canvas.formula.data, i, 4, 0, null, false),
                    (byte) Formula.lookup(canvas.formula.data, i, 8, 0, null, false) };
            setLevel(1, 1, 1, false);
        }
    }

    void setLevel(int level, int refillHp, int refillMp, boolean levelUp)
    {
        // A fresh start resets base stats and level 1 before the loop applies growth.
        if (!levelUp) {
            stats[5] = 100;
            stats[6] = 50;
            stats[7] = stats[8] = stats[9] = 10;
            stats[10] = 2;
            stats[11] = 4;
            stats[12] = 2;
            attributes[5] = 1;
        }
        // Each level adds 20 max HP, 10 max MP, 2 to each attack value and 1 to defence.
        for (int n = attributes[5]; n < level; n++) {
            // From level 1 to 3: max HP 140, max MP 70, stats 7..10 +4 each, and stats[12] from 2
            // to 4.
            stats[5] += 20;
            stats[6] += 10;
            for (int i = 7; i < 11; i++)
                stats[i] += 2;
            stats[12]++;
        }
        attributes[5] = (byte) level;
        if (refillHp != 0)
            stats[3] = stats[5];
        if (refillMp != 0)
            stats[4] = stats[6];
    }

    void setAction(int dir, int facing, int action)
    {
        attributes[9] = (byte) dir;
        attributes[11] = (byte) facing;
        attributes[10] = (byte) action;
        // Animation index is action*4 + direction: action 3 facing 2 plays animation 14.
        attributes[7] = (byte) (action * 4 + dir);
        attributes[6] = 0;
        frameTicks = 0;
        // Each attacking action takes a new tag, so targets hit by the previous swing can be hit
        // again.
        if (action == 3 || action == 10 || action == 13) {
            swing = ++sourceTag;
            swingStep = attributes[12];
        }
        // Action 13 moves at triple base speed; walking or idle restores the base, and other
        // actions keep the current speed.
        if (action == 13)
            attributes[22] = (byte) (attributes[32] * 3);
        else if (action < 2)
            attributes[22] = attributes[32];
    }

    int frameFlags(int anim, int frame, int mode)
    {
        // Cleared first so a frame without a hit box never reuses the last one.
        hitBox[0] = hitBox[1] = hitBox[2] = hitBox[3] = 0;
        int info = canvas.formula.decodeFrameInfo(frames[anim][frame]);
        if (info == -1 || mode != 1)
            return 0;
        // Bits 13 and up of the info hold the hit box index; the byte cast keeps its low 8 bits.
        int box = canvas.formula.decodeValue((byte) (info >> 13));
        if (box == 0)
            return 0;
        Formula.unpackBox(box, hitBox);
        return 2;
    }

    void checkHit(short[] area, byte kind, byte mode)
    {
        for (int i = -1; i < canvas.enemies.size(); i++) {
            Enemy other = canvas.entity(i);
            // Skips self, the inactive, the dead, those in delay, the same side, and targets this
            // swing has already hit.
            if (other == this || !other.active || other.isIdle(true) || other.delay > 0 || other.side() == side()
                    || other.attributes[41] == swing || !other.contains(area))
                continue;
            other.attributes[41] = swing;
            // The attack value plus 10% a combo step, less the target's resistance in percent.
            short damage = (short) (stats[7] * (10 + attributes[12]) / 10 * (100 - resistance(other.stats[15])) / 100);
            other.stats[13] = damage;
            other.stats[3] -= damage;
            if (other.stats[3] < 0)
                other.stats[3] = 0;
            // The number lives for as many ticks as shared sprite 1 has frames.
            other.activeEffects.addElement(new short[] { damage, (short) ((short[]) canvas.formula.sprites.elementAt(1)).length, 1 });
            byte[] toward = new byte[5];
            other.readPosition(toward, attributes[0], attributes[1]);
            // Targets in actions 10 or 13 are not interrupted; others turn to face the attacker
            // and play action 8.
            if (other.attributes[10] != 10 && other.attributes[10] != 13)
                other.setAction(toward[4], toward[4], 8);
            if (other.attributes[39] == 1)
                other.attributes[39] = 2;
        }
    }

    /** 1 for the hero's side, 0 for the monsters'. */
    int side()
    {
        return attributes[13] == 1 ? 1 : 0;
    }

    boolean isIdle(boolean unused)
    {
        return stats[3] <= 0 || attributes[10] == 5;
    }

    boolean contains(short[] box)
    {
        return stats[0] - width / 2 < box[2] && box[0] < stats[0] + width / 2 && stats[1] - height / 2 < box[3] && box[1] < stats[1] + height / 2;
    }

    void readPosition(byte[] out, byte tileX, byte tileY)
    {
        int dx = tileX - attributes[0];
        int dy = tileY - attributes[1];
        // The larger axis wins; ties go vertical, so dx = 2 and dy = -2 give direction 2.
        if (dx * dx > dy * dy)
            out[4] = (byte) (dx > 0 ? 1 : 3);
        else
            out[4] = (byte) (dy > 0 ? 0 : 2);
    }

    static byte resistance(short value)
    {
        // Clamps to 0..100 so damage can never grow or go negative.
        return (byte) (value < 0 ? 0 : value > 100 ? 100 : value);
    }

    /** One step: timers, damage numbers, the animation and its hits, and a monster's moves. */
    void step()
    {
        if (delay > 0)
            delay--;
        if (attributes[43] > 0)
            attributes[43]--;
        if (attributes[47] > 0)
            attributes[47]--;
        if (hintTimer > 0)
            hintTimer--;
        // Bonuses 8..13 are timers; 0..7 are left alone.
        for (int i = 8; i < 14; i++)
            if (bonuses[i] > 0)
                bonuses[i]--;
        // Walks backward so removals do not shift entries not yet visited.
        for (int i = activeEffects.size() - 1; i >= 0; i--)
            if (--((short[]) activeEffects.elementAt(i))[1] <= 0)
                activeEffects.removeElementAt(i);
        if (attributes[10] == 5) {
            // A dead monster lies until its delay runs out, then returns on its respawn tile.
            if (attributes[13] != 1 && delay == 0)
                revive();
            return;
        }
        short[] anim = frames[attributes[7]];
        int info = canvas.formula.decodeFrameInfo(anim[attributes[6]]);
        // Bits 26..29 give the ticks per frame, at least 1; a frame with no record (info -1) gives
        // 15.
        if (++frameTicks >= Math.max(1, info >> 26 & 0xF)) {
            frameTicks = 0;
            if (attributes[6] + 1 < anim.length)
                attributes[6]++;
            else
                endAnimation();
        }
        // Hits are tested only in action 3, on frames that carry a hit box, moved to the entity's
        // position.
        if (attributes[10] == 3 && frameFlags(attributes[7], attributes[6], 1) == 2) {
            short[] area = { (short) (hitBox[0] + stats[0]), (short) (hitBox[1] + stats[1]), (short) (hitBox[2] + stats[0]), (short) (hitBox[3] + stats[1]) };
            checkHit(area, (byte) 3, (byte) 0);
        }
        // The hero is moved by input, not by think().
        if (attributes[13] != 1)
            think();
    }

    private void endAnimation()
    {
        switch (attributes[10]) {
            case 3:
                // A combo step taken during the swing starts the next swing.
                if (attributes[12] != swingStep)
                    setAction(attributes[9], attributes[11], 3);
                else
                    setAction(attributes[9], attributes[11], 0);
                break;
            case 8:
                setAction(attributes[9], attributes[11], 0);
                break;
            case 13:
                // The dash (13) ends in action 14, then idle.
                setAction(attributes[9], attributes[11], 14);
                break;
            case 14:
                setAction(attributes[9], attributes[11], 0);
                break;
            default:
                // Other actions loop back to their first frame.
                attributes[6] = 0;
        }
    }

    private void revive()
    {
        stats[3] = stats[5];
        activeEffects.removeAllElements();
        // attributes[2..3] hold the respawn tile.
        attributes[0] = attributes[2];
        attributes[1] = attributes[3];
        canvas.placeAt(attributes[2], attributes[3], stats);
        // The passive flag is reloaded from column 14 of the monster's row, and the hit tag is
        // cleared.
        attributes[39] = (byte) Formula.lookup(canvas.world.monsters, attributes[24], 14, 0, null, false);
        attributes[41] = 0;
        setAction(0, 0, 0);
    }

    /** A monster wanders its route while passive, and hunts the hero within 8 tiles otherwise. */
    private void think()
    {
        byte action = attributes[10];
        // Swings and hit reactions are not interrupted.
        if (action == 3 || action == 8)
            return;
        // While either stun timer runs, the monster stands idle.
        if (attributes[43] > 0 || bonuses[9] > 0) {
            if (action != 0)
                setAction(attributes[9], attributes[11], 0);
            return;
        }
        GameScreen hero = canvas.player;
        int dx = hero.stats[0] - stats[0];
        int dy = hero.stats[1] - stats[1];
        int targetX;
        int targetY;
        // Hunts only when not passive, while the hero lives and is within 128 pixels (8 tiles).
        if (attributes[39] != 1 && !hero.isIdle(true) && dx * dx + dy * dy < 128 * 128) {
            if (attackWait > 0)
                attackWait--;
            byte[] toward = new byte[5];
            readPosition(toward, hero.attributes[0], hero.attributes[1]);
            // Adjacent means within the body size plus 4 pixels on both axes; attackWait only
            // counts down while hunting.
            if (Math.abs(dx) <= width + 4 && Math.abs(dy) <= height + 4) {
                if (attackWait == 0) {
                    attackWait = 20;
                    setAction(toward[4], toward[4], 3);
                } else if (action != 0) {
                    setAction(toward[4], toward[4], 0);
                }
                return;
            }
            targetX = hero.stats[0];
            targetY = hero.stats[1];
        } else {
            short[] point = new short[2];
            // Route holds tile pairs and needs at least one. Reaching within one speed step of a
            // point moves on to the next, wrapping at the end.
            canvas.placeAt(route[routeStep * 2], route[routeStep * 2 + 1], point);
            targetX = point[0];
            targetY = point[1];
            if (Math.abs(targetX - stats[0]) <= attributes[22] && Math.abs(targetY - stats[1]) <= attributes[22]) {
                routeStep = (byte) ((routeStep + 1) % (route.length / 2));
                return;
            }
        }
        int tx = targetX - stats[0];
        int ty = targetY - stats[1];
        int dir = tx * tx > ty * ty ? (tx > 0 ? 1 : 3) : (ty > 0 ? 0 : 2);
        // The walk is restarted only on a change, so the animation is not reset every step.
        if (action != 1 || attributes[9] != dir)
            setAction(dir, dir, 1);
        short[] next = canvas.nextPosition(stats[0], stats[1], attributes[22], dir);
        // The collision box is the packed size, 2 pixels smaller than the body; a blocked step
        // leaves the monster in place.
        if (canvas.findCollider(next[0], next[1], packedSize >> 16 & 0xFF, packedSize >>> 24, this, false, null, 3) == null) {
            stats[0] = next[0];
            stats[1] = next[1];
            short[] tile = canvas.toTile(stats[0], stats[1], null, true);
            attributes[0] = (byte) tile[0];
            attributes[1] = (byte) tile[1];
        }
    }
}
