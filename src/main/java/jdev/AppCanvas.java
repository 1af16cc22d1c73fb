/*
 * Runs a small action game on a full-screen canvas. run() loops about every 60 ms through step(),
 * repaint() and serviceRepaints(). Key events only close the message box, feed the open menu, open
 * the skill menu or record the held key in formula.key. step() advances the hero, then each
 * monster (rewarding those that just reached zero HP), then the manager, then handles death,
 * respawn and map exits, and recomputes the camera offset that paint() adds to every world
 * coordinate. The hero is entity -1 and monsters are enemies 0..n-1, so entity loops start at -1.
 * Formula is built before the hero, since Enemy.initialize reads canvas.formula.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import billing.BillingService;

/**
 * The game world and its loop: keys, steps, paint.
 */
public final class AppCanvas extends Canvas implements Runnable
{
    /** {dx, dy} for 0 down, 1 right, 2 up, 3 left. */
    static final byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    /**
     * Tile size in pixels: tile n spans pixels n*16 to n*16+15, and toTile divides back.
     */
    static final int TILE = 16;
    /**
     * Map number passed to world.enterMap by the constructor, together with 10, 10, 0.
     */
    static final int START_MAP = 2;

    GameScreen player;
    Formula formula;
    Manager manager;
    World world;
    Focus focus;
    SkillEffects skillEffects;
    Vector enemies;
    String[] texts;
    byte[] featureFlags;
    byte[][] quests;
    byte notice;
    /**
     * ticks[0] counts every step; paint() and the camera shake use its low bits to alternate
     * between steps.
     */
    int[] ticks;
    int dirtyFlags;
    boolean flashing;
    /**
     * Set when the hero's HP first reaches zero, so the death action is started only once.
     */
    boolean deathPending;
    /**
     * Only entries 6 and 7 are written here: the x and y pixel offsets from map to screen.
     */
    short[] cameraOffset;
    byte[] damageTable;
    boolean firstHit;
    boolean hintShown;

    /** The open menu, null while playing. */
    Screen menu;
    boolean running;
    /**
     * Steps left before the hero respawns, counted down from 25.
     */
    private int deathTicks;
    private Random random = new Random();

    public AppCanvas()
    {
        // Full-screen mode is set before reading the size, so the sizes read next are those of the
        // full screen.
        setFullScreenMode(true);
        Formula.screenWidth = getWidth();
        Formula.screenHeight = getHeight();
        enemies = new Vector();
        featureFlags = new byte[8];
        quests = new byte[16][5];
        ticks = new int[2];
        cameraOffset = new short[8];
        damageTable = new byte[] { 10, 15 };
        texts = Formula.readLines("/jdev/texts.txt");
        formula = new Formula(this);
        world = new World(this);
        manager = new Manager(this);
        focus = new Focus();
        skillEffects = new SkillEffects(this);
        player = new GameScreen(this);
        player.resetState();
        world.enterMap(START_MAP, 10, 10, 0);
    }

    /** Asks the billing service to charge code; nothing else passes it. */
    boolean tryUnlock(int item, String code, int count, int x)
    {
        // The result is whatever charge() returns; x is not used.
        return BillingService.get().charge(item, code, count);
    }

    int nextRandom(int n)
    {
        // The unsigned shift clears the sign bit, so the remainder always lands in 0..n-1; n of
        // zero or less gives 0.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    void placeAt(int tileX, int tileY, short[] stats)
    {
        // The centre pixel of a tile: tile 3 gives 3*16 + 8 = 56.
        stats[0] = (short) (tileX * TILE + TILE / 2);
        stats[1] = (short) (tileY * TILE + TILE / 2);
    }

    int getMapValue(int index, int unused, boolean raw)
    {
        return world.mapValues[index];
    }

    int countItems(int id, boolean entries, boolean unused)
    {
        // Without entries this returns the stored count in itemCounts[id][2]; with entries it
        // counts inventory entries whose first byte is id.
        if (!entries)
            return player.itemCounts[id][2];
        int count = 0;
        for (int i = 0; i < player.inventoryItems.size(); i++)
            if (((byte[]) player.inventoryItems.elementAt(i))[0] == id)
                count++;
        return count;
    }

    short[] nextPosition(short x, short y, int speed, int dir)
    {
        // No bounds check here; findCollider rejects positions off the map. For example, dir 1,
        // speed 3 and (40, 40) give (43, 40).
        return new short[] { (short) (x + DIRECTIONS[dir][0] * speed), (short) (y + DIRECTIONS[dir][1] * speed) };
    }

    /**
     * For a w x h box centred at (x, y): self when it leaves the map, else an active entity other
     * than self that it overlaps (with an effect, only those of the other side that it has not
     * hit yet), else null.
     */
    Enemy findCollider(int x, int y, int w, int h, Enemy self, boolean unused, Turret effect, int layer)
    {
        // Integer halves: w = 14 at x = 50 gives 43..57; an odd width loses one pixel.
        short[] box = { (short) (x - w / 2), (short) (y - h / 2), (short) (x + w / 2), (short) (y + h / 2) };
        // Map size is mapValues[1] by mapValues[3] tiles. Returning self makes an off-map box look
        // blocked to callers that only test for null.
        if (box[0] < 0 || box[1] < 0 || box[2] > world.mapValues[1] * TILE || box[3] > world.mapValues[3] * TILE)
            return self;
        // Starting at -1 includes the hero.
        for (int i = -1; i < enemies.size(); i++) {
            Enemy other = entity(i);
            if (other == self || !other.active || other.isIdle(true))
                continue;
            // With an effect, the effect's side in state[12] is skipped, and so is any target
            // whose last hit tag (attributes[41]) equals the effect's tag in state[13].
            if (effect != null && (other.side() == effect.state[12] || other.attributes[41] == effect.state[13]))
                continue;
            if (other.contains(box))
                return other;
        }
        return null;
    }

    /** Entity i: -1 the hero, else monster i. */
    Enemy entity(int i)
    {
        return i < 0 ? player : (Enemy) enemies.elementAt(i);
    }

    short[] toTile(int x, int y, short[] out, boolean unused)
    {
        if (out == null)
            out = new short[2];
        out[0] = (short) (x / TILE);
        out[1] = (short) (y / TILE);
        return out;
    }

    public void run()
    {
        running = true;
        // Loops until running is cleared or the thread is interrupted.
        while (running) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // The frame budget is 60 ms: work that took 52 ms leaves 8 ms of sleep, and 58 ms
            // leaves 2, raised to the 5 ms minimum.
            long rest = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One step of the game. */
    void step()
    {
        // The tick counter advances even while a menu or box freezes play, so blinking keeps
        // going.
        ticks[0]++;
        if (Screen.redrawDelay > 0)
            Screen.redrawDelay--;
        MessageBox box = MessageBox.get(this);
        // Notice 9 waits until no box is shown, then shows text 101 once and is cleared.
        if (notice == 9 && !box.isShown()) {
            box.show(texts[101], null, 2);
            notice = 0;
        }
        // An open menu or message box pauses the whole world.
        if (menu != null || box.isShown())
            return;
        // A key release stops walking; attacks, hits and dashes play to their end.
        player.update(formula.key, player.attributes[10] == 1);
        byte action = player.attributes[10];
        // Actions 1, 10, 11 and 13 are driven by handleAction each step.
        if (action == 1 || action == 10 || action == 11 || action == 13)
            player.handleAction(1, action);
        player.step();
        for (int i = 0; i < enemies.size(); i++) {
            Enemy monster = (Enemy) enemies.elementAt(i);
            monster.step();
            // reward() sets action 5, so each death is rewarded once; the check skips monsters
            // already lying dead.
            if (monster.stats[3] <= 0 && monster.attributes[10] != 5)
                reward(monster);
        }
        manager.tick();
        // On death the hero plays action 5 for 25 steps (about 1.5 s at 60 ms) before respawning.
        if (player.stats[3] <= 0 && !deathPending) {
            deathPending = true;
            deathTicks = 25;
            player.setAction(player.attributes[9], player.attributes[11], 5);
        } else if (deathPending && --deathTicks <= 0) {
            player.respawn();
        }
        // Exits are looked up by the hero's tile and are not taken while dying.
        short[] exit = world.exitAt(player.attributes[0], player.attributes[1]);
        if (exit != null && !deathPending)
            world.enterMap(exit[2], exit[3], exit[4], exit[5]);
        cameraOffset[6] = (short) center(Formula.screenWidth, world.mapValues[1] * TILE, player.stats[0]);
        cameraOffset[7] = (short) center(Formula.screenHeight, world.mapValues[3] * TILE, player.stats[1]);
        // Camera shake moves x by +3 and -3 on alternate steps until focus.step runs out.
        if (focus.stage == 1) {
            cameraOffset[6] += (ticks[0] & 1) == 0 ? 3 : -3;
            if (--focus.step <= 0)
                focus.stage = 0;
        }
    }

    /**
     * A map narrower than the view is centred. Otherwise the point at is centred, clamped to the
     * map edges: with view 240 and size 480, at 100 gives 0, at 300 gives -180, and at 400 gives
     * -240.
     */
    private static int center(int view, int size, int at)
    {
        if (size <= view)
            return (view - size) / 2;
        int offset = view / 2 - at;
        return offset > 0 ? 0 : offset < view - size ? view - size : offset;
    }

    /** A dead monster's experience, drop and gold; it lies dead, then returns. */
    private void reward(Enemy monster)
    {
        // attributes[24] is the monster's row in world.monsters; columns 10, 12, 13 and 11 give
        // experience, filter mask, drop chance and the value applied with mode 4.
        int row = monster.attributes[24];
        player.addExperience(Formula.lookup(world.monsters, row, 10, 0, null, false), false);
        player.filterMask = (short) Formula.lookup(world.monsters, row, 12, 0, null, false);
        player.dropChance = (byte) Formula.lookup(world.monsters, row, 13, 0, null, false);
        player.dropRandomItem();
        player.applyItem(Formula.lookup(world.monsters, row, 11, 0, null, false), 4, 0);
        monster.setAction(monster.attributes[9], monster.attributes[11], 5);
        // Enemy.step revives the monster after these 200 steps (about 12 s).
        monster.delay = 200;
    }

    protected void keyPressed(int keyCode)
    {
        MessageBox box = MessageBox.get(this);
        // Keys go to the first of: shown box, open menu, the -6 key that opens the skill menu,
        // then play input.
        if (box.isShown()) {
            box.close();
        } else if (menu != null) {
            menu.handleKey(keyCode);
        } else if (keyCode == -6) {
            player.pauseCooldowns(true);
            menu = new SkillUpgradeScreen(this);
        } else {
            // -5 or the 5 key (code 53) also marks fire, which the hero reads apart from the held
            // key.
            if (keyCode == -5 || keyCode == 53)
                player.firePressed = true;
            formula.key = keyCode;
        }
        repaint();
    }

    protected void keyReleased(int keyCode)
    {
        // Only the held key clears it, so releasing an older key while another is held keeps
        // walking.
        if (formula.key == keyCode)
            formula.key = 0;
    }

    protected void paint(Graphics g)
    {
        int w = Formula.screenWidth;
        int h = Formula.screenHeight;
        g.setClip(0, 0, w, h);
        g.setFont(formula.font);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int ox = cameraOffset[6];
        int oy = cameraOffset[7];
        int kind = world.mapValues[2];
        // Three map kinds use the other ground colour.
        g.setColor(kind == 1 || kind == 12 || kind == 18 ? 0x3a3a28 : 0x1e4620);
        g.fillRect(ox, oy, world.mapValues[1] * TILE, world.mapValues[3] * TILE);
        g.setColor(0x2c5a2e);
        // Grid lines are drawn every 4 tiles, including both far edges.
        for (int x = 0; x <= world.mapValues[1]; x += 4)
            g.drawLine(ox + x * TILE, oy, ox + x * TILE, oy + world.mapValues[3] * TILE);
        for (int y = 0; y <= world.mapValues[3]; y += 4)
            g.drawLine(ox, oy + y * TILE, ox + world.mapValues[1] * TILE, oy + y * TILE);
        g.setColor(0x4060ff);
        for (int i = 0; i < world.exits.length; i++)
            g.fillRect(ox + world.exits[i][0] * TILE + 2, oy + world.exits[i][1] * TILE + 2, TILE - 4, TILE - 4);
        for (int i = -1; i < enemies.size(); i++) {
            Enemy e = entity(i);
            // The hero blinks grey while delay > 0, switching every 2 ticks via bit 2; monsters
            // with attributes[39] == 1 are light red.
            g.setColor(e == player ? (player.delay > 0 && (ticks[0] & 2) == 0 ? 0x808080 : 0xffffff) : e.attributes[39] == 1 ? 0xff9090 : 0xff2020);
            if (e.attributes[10] == 5)
                g.setColor(0x606060);
            formula.drawFrame(g, e.frames[e.attributes[7]], e.stats[0] + ox, e.stats[1] + oy, e.attributes[6], 0, null);
        }
        manager.draw(g);
        for (int i = -1; i < enemies.size(); i++) {
            Enemy e = entity(i);
            for (int k = 0; k < e.activeEffects.size(); k++) {
                // Each effect is {value, remaining ticks, ...}; adding the ticks to y makes the
                // number rise as they count down.
                short[] number = (short[]) e.activeEffects.elementAt(k);
                Formula.drawOutlined(String.valueOf(number[0]), e.stats[0] + ox - 6, e.stats[1] + oy - e.height - 12 + number[1], g,
                    e == player ? 0xff4040 : 0xffff00, 0);
            }
        }
        // Target bar for the last monster hit: lastHit[4] is its row, [2] its level, [1] over [0]
        // its HP share, so 30 of 120 fills 20 of 80 pixels. A zero maximum draws no fill.
        if (player.hintTimer > 0) {
            String[] name = { "" };
            Formula.lookup(world.monsters, player.lastHit[4], 0, 0, name, false);
            Formula.drawOutlined(name[0] + " Lv" + player.lastHit[2], w / 2 - 40, 2, g, 0xffffff, 0);
            g.setColor(0x600000);
            g.fillRect(w / 2 - 40, formula.fontHeight + 3, 80, 4);
            g.setColor(0xff2020);
            g.fillRect(w / 2 - 40, formula.fontHeight + 3, player.lastHit[0] > 0 ? 80 * player.lastHit[1] / player.lastHit[0] : 0, 4);
        }
        player.paint(g);
        // An open menu blacks out the world before drawing its panel.
        if (menu != null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            menu.renderPanel(g);
        }
        // The clip is reset so the message box is never cut by a clip left over from the menu.
        g.setClip(0, 0, w, h);
        MessageBox.get(this).paint(g);
    }
}
