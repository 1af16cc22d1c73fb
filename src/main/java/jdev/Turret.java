/*
 * Runs one skill effect from setup to removal. configure places the effect at the edge of target
 * and computes its damage into params[4] from target's or the player's stats and the skill level.
 * It also decides whether the effect stays in place or travels. Each tick call then advances the
 * animation and does one of two things: it checks the current frame's hitbox against
 * world.enemies, or it steps the effect along the map through findCollider. Hits go through
 * applyEffect into dealDamage, and draw renders the current frame. state[3] holds the animation
 * row, and -1 there marks the effect as finished; tick, draw and configure all read that slot.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Animated skill effect: plays its frames, moves across the map and applies damage to enemies it hits.
 */
public final class Turret
{
    /**
     * Byte slots: [0],[1] tile of the position, [2] step per move, [3] animation row or -1, [4]
     * effect kind, [5] current frame, [7] when 1 lets the last row end the effect, [8] direction,
     * [10] skill level, [12] side to spare, [13] source tag, [14] 1 when frame hitboxes are
     * checked.
     */
    protected byte[]  state;
    /**
     * Slots [0],[1] map position, [2] travel range where 0 keeps the effect in place, [3] distance
     * travelled so far, [4] damage set by configure.
     */
    protected short[] params;

    private int     flags;
    /**
     * Hitbox of the current frame as two corners x, y, x, y relative to params[0],[1]; decodeFrame
     * fills it for info 1 and zeroes it on every call.
     */
    private byte[]  offsets;
    /**
     * Four signed bytes that decodeFrame fills for info 2, which configure requests for frame 0 of
     * row 0.
     */
    protected byte[]  resultBytes;

    /**
     * Ticks since the last frame change, wrapped below 126 so the byte cannot overflow.
     */
    private byte  tickCount;
    /**
     * Multiplier on the delay in flags, read from the frame word by decodeFrame with info 0.
     */
    private byte  frameDelay;

    /**
     * Animation rows indexed by state[3]; each row is a list of packed frame words read through
     * world.formula.
     */
    private short[][] frames;

    /**
     * Enemy whose skills, stats and side drive the effect; tick clears it once the effect is
     * finished.
     */
    private Enemy target;
    private AppCanvas world;

    public Turret(AppCanvas app)
    {
        world    = app;
        state   = new byte[15];
        // A new instance starts finished, so tick only sets a dirty flag and draw returns until
        // configure sets a row.
        state[3] = -1;
        frameDelay = 1;

        offsets = new byte[4];
        resultBytes = new byte[4];

        params = new short[5];
    }
    
    /**
     * Resets every per-effect slot so the instance can be reused, then sets position, damage and
     * movement by kind. Kinds other than 16, 21, 23 and 80 read target, so they need a non-null
     * victim. source becomes the tag that stops the same source from hitting an enemy twice.
     */
    final void configure(int srcX, int srcY, short[][] anim, int data, int index, int dir, int skill, Enemy victim, int source)
    {
        flags    = data;
        frames   = anim;
        target   = victim;

        // Travelled distance restarts at zero; tick compares it with the range in params[2].
        params[3] = 0;

        params[0] = (short) srcX;
        params[1] = (short) srcY;

        // state[10] is the skill level used by every damage formula below. Without a target it
        // keeps the value from the previous configure.
        if (target != null)
            state[10] = target.skills[skill][1];
        
        // Bits 10..15 of flags are the step passed to world.nextPosition. The low 4 bits are the frame
        // delay, and bits 16..23 and 24..31 go to findCollider.
        state[2]  = (byte) (flags >> 10 & 0x3F);
        
        // The direction stays in state[8] for movement and offsets, while the row in state[3]
        // starts equal to it and some kinds override it below.
        state[8] = state[3] = (byte) dir;            //anims
                
        // Skill 80 forces kind 80 whatever index is passed.
        if (skill == 80)
            state[4] = 80;                           //turret value
        else
            state[4] = (byte) index;                 //turret value
            
        
        state[5] = 0;                               //frame counter
        state[6]  = 0;
        state[9] = 1;
        state[7] = 0;                        //Toggle
        
        state[11] = 0;                       
        state[12] = 0;                       
        
        tickCount  = 0;
        frameDelay = 1;
        
        resultBytes[0] = 0;
        resultBytes[1] = 0;
        resultBytes[2] = 0;
        resultBytes[3] = 0;
        
        // Tag written into enemy.attributes[41] on each hit; tick skips enemies that already carry
        // it.
        state[13] = (byte) source;
        // 1 enables per-frame hitbox checks in tick; kinds 21, 22, 23 and 80 turn it off below.
        state[14] = 1;
        
        params[4] = 0;

        // Reads frame 0 of row 0 regardless of dir, filling resultBytes; the call also zeroes
        // offsets and sets frameDelay to 1.
        decodeFrame(0, 0, 2);
        
        // state[12] records target's side, and tick skips enemies on the same side, so the effect
        // spares its own side.
        if (target != null)
        {
            if (target.attributes[13] == 1)
                state[12] = 1;
        }

        // Base bonus for this skill from the formula table, truncated to a byte; the level-scaled
        // damage formulas below build on it.
        byte tableBonus = (byte) Formula.lookup(world.formula.data, skill, 2, 0, null, false);

        // Each kind sets damage, range and start point. The edge offset moves the start by
        // DIRECTIONS[dir] times half of target's width, and by half its height unless the
        // direction is 0.
        switch (state[4])//turrets
        {
            case 10:
            {
                // The per-level bonus adds skills[skill][5] percent of tableBonus for each level
                // above 1. With tableBonus 20, level 3 and 10% this is 20 + 20*2*10/100 = 24,
                // which is then scaled by the stat sum / 10. Integer division truncates, and the
                // short cast can wrap on large stats.
                params[4] = (short) ((tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) * (target.stats[7 + target.skills[skill][0] - 1] + ((target.stats[10] * 2) + target.stats[11])) / 10);

                // This is the only case in this switch with a nonzero range, so tick moves it by
                // state[2] per tick until params[3] reaches 72. With a step of 8 and nothing in
                // the way, that is nine moves.
                params[2]  = 72;
                state[7] = 0;

                // Odd directions lift the start point by a third of target's height.
                if (state[8] % 2 != 0)
                    params[1] -= target.height / 3;

                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;

                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;

                state[3]  = 0;
                state[11] = 1;
            }break;

            case 11:
            {
                params[4] = (short) ((tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) * (target.stats[7 + target.skills[skill][0] - 1] + ((target.stats[10] * 2) + target.stats[11])) / 10);

                params[2]  = 0;
                state[7] = 0;

                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;

                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;

                state[11] = 1;
            }break;

            case 12:
            {
                params[4] = (short) ((tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) * (target.stats[7 + target.skills[skill][0] - 1] + ((target.stats[10] * 2) + target.stats[11])) / 10);

                params[2]  = 0;
                state[7] = 0;

                // Kinds 12 and 13 start a further 60 units along the direction before the edge
                // offset is added.
                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * 60;
                params[1] += AppCanvas.DIRECTIONS[state[8]][1] * 60;

                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;

                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;

                // Directions 0 and 1 use row 0 and all other directions use row 1, so these kinds
                // need only two rows.
                if (state[3] < 2)
                    state[3] = 0;
                else
                    state[3] = 1;

                state[11] = 0;
            }break;

            case 13:
            {
                params[4] = (short) ((tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) * (target.stats[7 + target.skills[skill][0] - 1] + ((target.stats[10] * 2) + target.stats[11])) / 10);

                params[2]  = 0;
                state[7] = 0;

                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * 60;
                params[1] += AppCanvas.DIRECTIONS[state[8]][1] * 60;

                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;

                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;

                if (state[3] < 2)
                    state[3] = 0;
                else
                    state[3] = 1;

                state[11] = 0;
            }break;

            case 15:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[3]  = 0;
                state[11] = 0;

                // Damage scales target's stats[9] instead of the stat sum used by kinds 10 to 13.
                short stats  = target.stats[9];
                
                // attributes[5] adds 1/500 of stats per point, and the skill bonus then acts as a
                // percentage. For example, stats 100 with attributes[5] 50 gives 110, and with bonus
                // 24 that is 110*24/100 = 26.
                params[4] = (short) ((stats + (stats * target.attributes[5]) / 500) * (tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) / 100);
            }break;
            
            case 16:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[3]  = 0;
                state[11] = 0;
            }break;
            
            case 17:
            {
                state[11] = 1;
                
                // The base mixes player stats[7] with twice stats[10] plus a random roll bounded
                // by stats[11] + 1. The next line adds 10% per point of attributes[12]: base 100
                // with attributes[12] 2 gives 100 + 20 = 120.
                short base = (short) (world.player.stats[7] + (world.player.stats[10] + world.nextRandom(world.player.stats[11] + 1)) * 2);

                short stats = (short) (base + base * world.player.attributes[12] * 10 / 100);

                // A negative value, as from a short cast wrapping, is raised to 0 before it scales
                // the damage.
                if (stats < 0)
                    stats = 0;
                
                short damage = (short) ((stats + (stats * target.attributes[5]) / 500) * (tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) / 100);

                // Adds skills[14][1]*2 percent on top. For example, damage 50 with skills[14][1] 3
                // gives 50 + 3 = 53.
                params[4] = (short) (damage + (damage * world.player.skills[14][1] * 2) / 100);

                params[2]  = 0;                
                state[7] = 0;                
                
                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;
                
                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;
            }break;
            
            case 18:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[3]  = 0;
                state[11] = 0;

                short base = (short) (world.player.stats[7] + (world.player.stats[10] + world.nextRandom(world.player.stats[11] + 1)) * 2);

                short stats = (short) (base + base * world.player.attributes[12] * 10 / 100);

                if (stats < 0)
                    stats = 0;
                
                // This is a fixed 150% of the adjusted stats plus 150% again times the level in
                // percent. For stats 100, attributes[5] 0 and level 3 it is 150 + 150*3/100 = 154.
                short damage = (short) ((stats + (stats * target.attributes[5]) / 500) * 150 / 100 + (stats + (stats * target.attributes[5]) / 500) * 150 / 100 * state[10] / 100);

                params[4] = (short) (damage + (damage * world.player.skills[14][1] * 2) / 100);
            }break;
            
            case 19:
            {
                state[11] = 1;
                
                // Kinds 19 and 20 scale the sum of target's stats[7] and stats[8].
                short stats = (short) (target.stats[7] + (target.stats[8]));
                
                params[4] = (short) ((stats + (stats * target.attributes[5]) / 500) * (tableBonus + (tableBonus * (state[10] - 1) * target.skills[skill][5]) / 100) / 100);

                params[2]  = 0;                
                state[7] = 0;                
                
                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;
                
                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;
            }break;
            
            case 20:
            {
                params[2]  = 0;                
                state[7] = 0;                

                short stats = (short) (target.stats[7] + (target.stats[8]));
                
                params[4] = (short) ((stats + (stats * target.attributes[5]) / 500) * 150 / 100 + (stats + (stats * target.attributes[5]) / 500) * 150 / 100 * state[10] / 100);

                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;

                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;

                state[11] = 1;
            }break;
            
            // Kind 21 never hits anything. It heals world.player at once by stats[9] times the
            // level of skill 7 times 2, doubled when attributes[18] is 107 and capped at stats[5].
            // With stats[9] 10 and level 3 the heal is 60.
            case 21:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[14] = 0;
                state[3]  = 0;
                
                short value = (short) (world.player.stats[9] * world.player.skills[7][1] * 2);

                if (world.player.attributes[18] == 107)
                    value *= 2;
                
                world.player.stats[3] += value;
                
                if (world.player.stats[3] > world.player.stats[5])
                   world.player.stats[3] = world.player.stats[5];
            }break;
            
            // Kind 22 gets an edge offset but has hit checks turned off, so it only plays its
            // animation.
            case 22:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[14] = 0;
                
                params[0] += AppCanvas.DIRECTIONS[state[8]][0] * target.width / 2;
                
                if (state[8] != 0)
                    params[1] += AppCanvas.DIRECTIONS[state[8]][1] * target.height / 2;
                
                state[11] = 1;
            }break;
            
            case 23:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[14] = 0;
                state[3]  = 0;
            }break;
            
            case 80:
            {
                params[2]  = 0;                
                state[7] = 0;                
                state[3]  = 0;
                state[14] = 0;
            }break;
        }

        // Tile of the final start position goes into state[0],[1].
        short[] coord = world.toTile(params[0], params[1], null, true);
        
        state[0] = (byte) coord[0];
        state[1] = (byte) coord[1];
    }

    /**
     * Advances the effect by one step. After the frame update, one of three paths runs. The first
     * ends the last row when state[7] is 1. The second handles stationary effects, with params[2]
     * 0, which end after one cycle and hit enemies through frame hitboxes. The third moves effects
     * and checks collisions.
     */
    final void tick()
    {
        if (state[3] == -1)
        {
            target = null;

            // Dirty bit 2 is set whenever the effect ends or moves; bit 1 is set when only the
            // frame changes.
            world.dirtyFlags |= 2;

            return;
        }

        boolean animEnded = false;

        if (state[3]  >= 0 && frames != null)
        {
            tickCount++;
            tickCount %= 126;

            int delay = flags & 0xF;

            // Delays 0 and 1 advance every tick. Otherwise the frame waits delay * frameDelay
            // ticks, so delay 3 with frameDelay 2 steps every 6 ticks.
            if (delay < 2 || tickCount % (delay * frameDelay) == 0)
            {
                tickCount = 0;

                int frameCount = frames[state[3]].length;

                // Passing the last frame wraps to 0 and marks the cycle as ended, which the
                // branches below use to finish the effect.
                if (state[5] + 1 < frameCount)
                    state[5]++;
                else
                {
                    state[5] = 0;

                    animEnded = true;
                }

                // Reads the new frame's own delay into frameDelay. A later decodeFrame call in the
                // same tick resets it to 1.
                decodeFrame(state[3], state[5], 0);

                world.dirtyFlags |= 1;
            }
        }

        // With state[7] 1, the last row ends the effect after one cycle, and the movement and hit
        // checks are skipped for that row.
        if (state[3] == frames.length - 1 && state[7] == 1)
        {
            if (animEnded)
            {
                world.dirtyFlags |= 2;

                state[3] = -1;

                return;
            }
        }
        else if (params[2] == 0)
        {
            if (animEnded)
            {
                if (target != null)
                {
                    // While attributes[42] is positive, each finished cycle consumes one and spawns a
                    // follow-up effect.
                    if (target.attributes[42] > 0)
                    {
                        target.attributes[42]--;
                        
                        world.manager.spawnEffect(target.stats[0], target.stats[1], target.attributes[9], target.skills[target.attributes[44]][3], 1, target);
                    }
                }

                world.dirtyFlags |= 2;
                state[3] = -1;
                
                // Ending a stationary effect also turns off world.focus.
                world.focus.active = false;

                return;
            }

            // Kind 13 at frame 7 and kind 11 at frame 1 move world.focus to stage 1, with step 4
            // or 6.
            if (state[4] == 13)
            {
                if (state[5] == 7)
                {
                    world.focus.stage = 1;
                    world.focus.step = 4;
                }
            }
            else if (state[4] == 11 && state[5] == 1)
            {
                world.focus.stage = 1;
                world.focus.step  = 6;
            }
            

            // decodeFrame with info 1 returns 2 only when the frame has a hitbox, so bit 1 of the
            // result is set only then.
            if (state[4] != 80 && state[14] == 1)
            {
                int result = decodeFrame(state[3], state[5], 1) >> 1 & 0x01;

                if (result == 1)
                {
                    // Adding the position to the relative offsets gives the hitbox corners in map
                    // coordinates.
                    short[] bounds = {(short) (offsets[0] + params[0]), (short) (offsets[1] + params[1]), 
                                      (short) (offsets[2] + params[0]), (short) (offsets[3] + params[1])};

                    for (int i = 0; i < world.enemies.size(); i++)
                    {
                        Enemy enemy = (Enemy) world.enemies.elementAt(i);

                        if (!enemy.active || enemy.isIdle(true))
                            continue;

                        // attributes[13] is reduced to 1 or 0 so it can be compared with
                        // state[12].
                        byte side = enemy.attributes[13];
                        
                        side = side == 1 ? (byte) 1 : 0;
                        
                        if (side == state[12])
                            continue;

                        // An enemy already tagged with this source is skipped, so later frames of
                        // the same source do not hit it again while the tag remains.
                        if (enemy.attributes[41] == state[13])
                            continue;

                        if (enemy.contains(bounds) && enemy.route != null)
                        {
                            applyEffect(enemy);

                            // The tag is written after applyEffect because dealDamage overwrites
                            // attributes[41] with target's attributes[13].
                            enemy.attributes[41] = state[13];
                        }
                    }

                    // Returns after the scan whether or not anything was hit.
                    return;
                }
            }
        }
        else
        {
            // A moving effect ends once its travelled distance reaches its range.
            if (params[3] >= params[2])
            {
                state[3] = -1;
                
                return;
            }

            // endPos is the candidate next point from nextPosition, using step state[2] and
            // direction state[8]. It is committed only when findCollider reports no enemy there.
            short[] endPos = world.nextPosition(params[0], params[1], state[2], state[8]);

            short newX = endPos[0];
            short newY = endPos[1];

            Enemy enemy = world.findCollider(newX, newY, flags >> 16 & 0xFF, flags >>> 24, target, true, this, 3);

            // Hitting an enemy other than target applies the effect, tags it with this source so
            // findCollider passes it from then on, and holds position for this tick. Meeting
            // target itself ends the effect.
            if (enemy != null && enemy != target)
            {
                applyEffect(enemy);

                enemy.attributes[41] = state[13];
            }
            else if (enemy != null)
            {
                state[3] = -1;
            }
            

            if (enemy == null)
            {
                params[0] = newX;
                params[1] = newY;
                // The distance grows by the step, so params[3] counts path length rather than
                // displacement.
                params[3] += state[2];

                endPos = world.toTile(params[0], params[1], null, true);

                state[0] = (byte) endPos[0];
                state[1] = (byte) endPos[1];

                world.dirtyFlags |= 2;
            }
        }
    }

    /**
     * Maps the effect kind to a damage color and passes it to dealDamage. Kinds with no case here,
     * such as 21 to 23, do nothing, and kind 80 only ends the effect.
     */
    private void applyEffect(Enemy enemy)
    {
        if (enemy == null)
            return;

        byte[] frameInfo = new byte[5];
        
        // readPosition fills frameInfo using target's attributes 0 and 1. Only byte 4 is used, as
        // the action argument for setAction.
        enemy.readPosition(frameInfo, target.attributes[0], target.attributes[1]);

        switch (state[4])
        {
            case 80:
            {
                state[3] = -1;
            }break;
            
            case 10:
            case 11:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 1);
            }break;
            
            case 12:
            case 13:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 2);
            }break;
            
            case 15:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 3);
                
                // This runs after dealDamage because dealDamage zeroes bonuses[9]; set any
                // earlier, the value would be lost.
                if (enemy.attributes[10] == 8)
                    enemy.bonuses[9] = (byte) (world.player.skills[9][1] * 10);
            }break;
            
            case 16:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 0);
            }break;
            
            case 17:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 4);
            }break;
            
            case 18:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 4);
            }break;
            
            case 19:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 5);
            }break;
            
            case 20:
            {
                dealDamage(enemy, frameInfo[4], (short) 0, (byte) 5);
            }break;
        }
    }

    /**
     * Draws the current frame at the map position shifted by camera offsets 6 and 7. Math.min
     * clamps the frame index, so a counter left over from a longer row cannot index past the end
     * of the current one.
     */
    final void draw(Graphics g, short[] appOffsets)
    {
        if (state[3] < 0)
            return;

        int turretX = params[0] + world.cameraOffset[6];
        int turretY = params[1] + world.cameraOffset[7];

        world.formula.drawFrame(g, frames[state[3]], turretX, turretY, Math.min(state[5], frames[state[3]].length - 1), -1, appOffsets);
    }
    
    /**
     * Unpacks one packed frame word. Every call zeroes offsets and sets frameDelay to 1; info then
     * picks what to read. Info 0 reads the delay from bits 26 to 29, info 1 the hitbox into
     * offsets, and info 2 four bytes into resultBytes. The result is 1, 2 or 4 for the part read.
     * It is 0 when decodeFrameInfo returns -1 or when the decoded value is 0.
     */
    private int decodeFrame(int entry, int frame, int info)
    {
        offsets[3] = offsets[2] = offsets[1] = offsets[0] = 0;
        
        frameDelay = 1;
        
        int value;
        
        byte count = 0;
        
        if ((value = world.formula.decodeFrameInfo(frames[entry][frame])) != -1)
        {
            switch (info)
            {
                case 0:
                {
                    frameDelay = (byte) ((value >> 26) & 0xF);
                    
                    count = 1;
                }break;
                
                case 1:
                {
                    // Bits 13 to 20 of the word select the hitbox for decodeValue; a result of 0
                    // means the frame has no hitbox.
                    value = world.formula.decodeValue((byte) (value >> 13));
                    
                    if (value != 0)
                    {
                        // Each byte is stored as its unsigned value minus 128, so 0x90 (144)
                        // becomes 16 and 0x70 (112) becomes -16, giving the range -128 to 127.
                        offsets[0] = (byte) ((((byte) (value >>> 24) - 128)));
                        offsets[1] = (byte) ((((byte) (value >> 16) - 128)));
                        offsets[2] = (byte) ((((byte) (value >> 8) - 128)));
                        offsets[3] = (byte) ((((byte) (value) - 128)));

                        count = 2;
                    }
                }break;
                
                case 2:
                {
                    value = world.formula.decodeValue((byte) (value));
                    
                    if (value != 0)
                    {
                        resultBytes[0] = (byte) ((((byte) (value >>> 24) - 128)));
                        resultBytes[1] = (byte) ((((byte) (value >> 16) - 128)));
                        resultBytes[2] = (byte) ((((byte) (value >> 8) - 128)));
                        resultBytes[3] = (byte) ((((byte) (value) - 128)));

                        count = 4;
                    }
                } break;
            }
        }
        
        return count;
    }


    
    /**
     * Computes one hit on enemy, applies it, and updates the enemy's state and the player's health
     * hint. color picks the critical rule and the resistance stat. Color 0 takes a share of the
     * enemy's own health, with no critical and no resistance; colors 1 to 5 use params[4] and the
     * resistances in stats[15] to stats[19].
     */
    private void dealDamage(Enemy enemy, byte frameInfo, short missResult, byte color)
    {
        // Tags the enemy with target's side; tick replaces this with state[13] after the call
        // returns.
        enemy.attributes[41] = target.attributes[13];

        // modResult is in tenths, so 10 means x1.0. A critical sets it to damageTable[1] +
        // skills[3][1]*3; for example, 15 + 3 = 18 gives x1.8.
        short modResult = 10;
        
        // The roll is compared with the player's critical chance below; color 0 ignores it.
        int dice = world.nextRandom(100);
        
        switch (color)
        {
            case 0:
            {                
                modResult = 10;
            }break;
            
            case 4:
            {
                // Color 4 adds skills[15][1]*10 to the chance. The roll compares random(100)
                // against hitChance + stats[8]/20 + bonuses[0].
                if (dice <= world.player.hitChance + (world.player.stats[8] / 20) + world.player.bonuses[0] + (world.player.skills[15][1] * 10))
                    modResult = (short) (world.damageTable[1] + world.player.skills[3][1] * 3);
            }break;
            
            default:
            {
                if (dice <= world.player.hitChance + (world.player.stats[8] / 20) + world.player.bonuses[0])
                    modResult = (short) (world.damageTable[1] + world.player.skills[3][1] * 3);
            }
        }
        
        // bonuses[9] is cleared on every hit; applyEffect sets it again afterwards for kind 15.
        enemy.bonuses[9] = 0;
        
        // Color 0 takes (5 + 5 per level of skill 11) percent of the enemy's current stats[3]: 200
        // at level 2 gives 200*15/100 = 30.
        if (color != 0)
            enemy.stats[13] = params[4];
        else
            enemy.stats[13] = (short) (enemy.stats[3] * (5 + world.player.skills[11][1] * 5) / 100);
        
        // modResult then scales the damage: 30 at x1.8 is 30*18/10 = 54.
        enemy.stats[13] = (short) ((enemy.stats[13] * modResult) / 10);
        
        byte resist = 0;

        switch (color)
        {
            case 1:
            {
                resist = Enemy.resistance(enemy.stats[15]);
            }break;
            
            case 2:
            {
                resist = Enemy.resistance(enemy.stats[16]);
            }break;
            
            case 3:
            {
                resist = Enemy.resistance(enemy.stats[17]);
            }break;
            
            case 4:
            {
                resist = Enemy.resistance(enemy.stats[18]);
            }break;
            
            case 5:
            {
                resist = Enemy.resistance(enemy.stats[19]);
            }break;
        }
        
        // resist works as a percentage: 54 with resist 20 leaves 54*80/100 = 43.
        enemy.stats[13] = (short) ((enemy.stats[13] * (100 - resist)) / 100);
        
        // The entry holds the damage, the length of sprite 1 in world.formula, and 1; each hit
        // adds one entry to activeEffects.
        short[] effect = {enemy.stats[13], (short) ((short[]) world.formula.sprites.elementAt(1)).length, 1};
            
        enemy.activeEffects.addElement(effect);

        // Enemies with attributes[10] 11 copy attributes 31 and 32 into 21 and 22 when hit.
        if (enemy.attributes[10] == 11)
        {
            enemy.attributes[21] = enemy.attributes[31];
            enemy.attributes[22] = enemy.attributes[32];
        }

        // Enemies with attributes[10] 10 or 13 keep their action on a hit that leaves health above
        // 0. All others are set to action 8 with attributes[42] reset.
        if (enemy.attributes[10] != 10 && enemy.attributes[10] != 13)
        {
            enemy.setAction(frameInfo, frameInfo, 8);

            enemy.attributes[42] = 0;
        }
        
        // An attributes[39] of 1 moves to 2 on being hit; other values stay.
        if (enemy.attributes[39] == 1)
            enemy.attributes[39] = 2;

        enemy.stats[3] -= enemy.stats[13];

        
        // Health is clamped at 0 and the hit state is forced even for attributes[10] 10 and 13.
        if (enemy.stats[3] <= 0)
        {
            enemy.stats[3] = 0;
           
            enemy.attributes[42]   =  0;
          
            enemy.setAction(frameInfo, frameInfo, 8);
        }
        
        // The first critical hit in the world (modResult above 10) sets world.firstHit and gives
        // this enemy attributes 43 and 45 the values 5 and 4. Color 0 never qualifies.
        if (!world.firstHit && modResult > 10)
        {
            world.firstHit = true;
            
            enemy.attributes[43] = 5;
            enemy.attributes[45] = 4;
        }

        //healthhints
        if (enemy.attributes[13] > 1)
        {
            {
                // Hints only follow enemies whose attributes[13] is above 1. The first such hit
                // records health stats[5] and stats[3] and three attributes, and sets hintTimer to
                // 30.
                if (!world.hintShown)
                {
                    world.hintShown = true;

                    world.player.hintTimer = 30;
                    world.player.lastHit[0] = enemy.stats[5];
                    world.player.lastHit[1] = enemy.stats[3];
                    world.player.lastHit[2] = enemy.attributes[5];
                    world.player.lastHit[3] = enemy.attributes[13];
                    world.player.lastHit[4] = enemy.attributes[24];
                }
                else
                {
                    // After the first hint, only hits on an enemy with the recorded attributes[13]
                    // refresh the timer and health.
                    if (enemy.attributes[13] == world.player.lastHit[3])
                    {
                        world.player.hintTimer = 30;
                        world.player.lastHit[1] = enemy.stats[3];
                    }
                }
            }
        }
    }
}
