package jdev;

import java.util.Vector;

/**
 * The maps and their monsters: which map the hero is on, its exits, and entering another.
 */
final class World
{
    private AppCanvas canvas;
    /** Rows: id | name | kind | width | height | exits "tileX,tileY,map,toX,toY,dir;..." | monsters "row,tileX,tileY,routeX,routeY;...". */
    Vector maps;
    /** Rows: name | level | HP | attack | speed | resistances 1..5 | exp | gold | drop bit | drop chance of 10 | passive. */
    Vector monsters;
    /** The current map: {id, width, kind, height}. */
    int[] mapValues = new int[4];
    /** The current map's exits: {tileX, tileY, map, toX, toY, dir}. */
    short[][] exits = new short[0][];

    World(AppCanvas owner)
    {
        canvas = owner;
        maps = Formula.loadTable("/jdev/maps.txt");
        monsters = Formula.loadTable("/jdev/monsters.txt");
    }

    void enterMap(int map, int tileX, int tileY, int dir)
    {
        int row = 0;
        while (Formula.lookup(maps, row, 0, 0, null, false) != map)
            row++;
        mapValues[0] = map;
        mapValues[1] = Formula.lookup(maps, row, 3, 0, null, false);
        mapValues[2] = Formula.lookup(maps, row, 2, 0, null, false);
        mapValues[3] = Formula.lookup(maps, row, 4, 0, null, false);
        canvas.enemies.removeAllElements();
        canvas.manager.clear();
        exits = records(row, 5);
        short[][] spawns = records(row, 6);
        for (int i = 0; i < spawns.length; i++) {
            short[] spawn = spawns[i];
            Enemy monster = new Enemy(canvas);
            monster.initialize(false);
            int kind = spawn[0];
            monster.attributes[24] = (byte) kind;
            monster.attributes[13] = (byte) (kind + 2);
            monster.attributes[5] = (byte) Formula.lookup(monsters, kind, 1, 0, null, false);
            monster.stats[3] = monster.stats[5] = (short) Formula.lookup(monsters, kind, 2, 0, null, false);
            for (int k = 7; k < 12; k++)
                monster.stats[k] = (short) Formula.lookup(monsters, kind, 3, 0, null, false);
            monster.attributes[21] = monster.attributes[22] = monster.attributes[31] = monster.attributes[32] = (byte) Formula.lookup(monsters, kind, 4, 0, null, false);
            for (int k = 0; k < 5; k++)
                monster.stats[15 + k] = (short) Formula.lookup(monsters, kind, 5 + k, 0, null, false);
            monster.attributes[39] = (byte) Formula.lookup(monsters, kind, 14, 0, null, false);
            monster.route = new short[] { spawn[1], spawn[2], spawn[3], spawn[4] };
            place(monster, spawn[1], spawn[2], 0);
            canvas.enemies.addElement(monster);
        }
        place(canvas.player, tileX, tileY, dir);
        canvas.player.selectTown(map);
        canvas.dirtyFlags |= 3;
    }

    /** The exit on that tile, or null. */
    short[] exitAt(int tileX, int tileY)
    {
        for (int i = 0; i < exits.length; i++)
            if (exits[i][0] == tileX && exits[i][1] == tileY)
                return exits[i];
        return null;
    }

    private void place(Enemy entity, int tileX, int tileY, int dir)
    {
        entity.attributes[0] = entity.attributes[2] = (byte) tileX;
        entity.attributes[1] = entity.attributes[3] = (byte) tileY;
        canvas.placeAt(tileX, tileY, entity.stats);
        entity.setAction(dir, dir, 0);
    }

    /** A map row's cell of records "a,b,...;a,b,...", as numbers. */
    private short[][] records(int row, int col)
    {
        String[] text = { "" };
        Formula.lookup(maps, row, col, 0, text, false);
        String[] list = text[0].length() > 0 ? Formula.split(text[0], ';') : new String[0];
        short[][] out = new short[list.length][];
        for (int i = 0; i < list.length; i++) {
            String[] cells = Formula.split(list[i], ',');
            out[i] = new short[cells.length];
            for (int k = 0; k < cells.length; k++)
                out[i][k] = Short.parseShort(cells[k].trim());
        }
        return out;
    }
}
