package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Starts, steps and draws the skill effects (Turrets), and keeps the bag's room.
 */
final class Manager
{
    /** Distinct entries the bag holds: inventory entries plus stacked rows. */
    static final int BAG_SIZE = 20;

    private AppCanvas canvas;
    Turret[] turrets;
    /** Per effect index: its frames per direction and its flags. */
    private short[][][] effectFrames = new short[24][][];
    private int[] effectFlags = new int[24];

    Manager(AppCanvas owner)
    {
        canvas = owner;
        turrets = new Turret[8];
        for (int i = 0; i < turrets.length; i++)
            turrets[i] = new Turret(owner);
        // Effect rows: index | frame delay | step | probe width | probe height.
        Vector table = Formula.loadTable("/jdev/effects.txt");
        for (int row = 0; row <= table.size() / 2 - 2; row++) {
            int index = Formula.lookup(table, row, 0, 0, null, false);
            effectFrames[index] = canvas.formula.sheet("fx" + index);
            effectFlags[index] = Formula.lookup(table, row, 1, 0, null, false) | Formula.lookup(table, row, 2, 0, null, false) << 10
                | Formula.lookup(table, row, 3, 0, null, false) << 16 | Formula.lookup(table, row, 4, 0, null, false) << 24;
        }
    }

    /** Starts the skill's effect from the caster towards dir; effect 14 is the caster's own dash. */
    boolean castSkill(Enemy caster, byte[] skill, byte dir)
    {
        if (skill[1] <= 0 || skill[3] == 0)
            return false;
        int id = 0;
        while (caster.skills[id] != skill)
            id++;
        if (skill[3] == 14) {
            caster.attributes[42] = 0;
            caster.setAction(dir, dir, 13);
            return true;
        }
        return spawnEffect(caster.stats[0], caster.stats[1], dir, skill[3], id, caster);
    }

    boolean spawnEffect(int x, int y, int dir, int index, int skill, Enemy target)
    {
        for (int i = 0; i < turrets.length; i++) {
            if (turrets[i].state[3] == -1) {
                turrets[i].configure(x, y, effectFrames[index], effectFlags[index], index, dir, skill, target, ++Enemy.sourceTag);
                return true;
            }
        }
        return false;
    }

    boolean addItem(int id, int kind, int count, boolean unused)
    {
        GameScreen hero = canvas.player;
        if (count < 0 || (kind != 1 && hero.itemCounts[id][2] > 0))
            return true;
        int used = hero.inventoryItems.size();
        for (int i = 0; i < hero.itemCounts.length; i++)
            if (hero.itemCounts[i][2] > 0)
                used++;
        return used < BAG_SIZE;
    }

    /** The bought special attack: skill 16's effect at the hero. */
    void activateSpecial(byte dir)
    {
        spawnEffect(canvas.player.stats[0], canvas.player.stats[1], dir, 18, 16, canvas.player);
    }

    void tick()
    {
        for (int i = 0; i < turrets.length; i++)
            turrets[i].tick();
    }

    void draw(Graphics g)
    {
        g.setColor(0x66ccff);
        for (int i = 0; i < turrets.length; i++)
            turrets[i].draw(g, null);
    }

    void clear()
    {
        for (int i = 0; i < turrets.length; i++)
            turrets[i].state[3] = -1;
    }
}
