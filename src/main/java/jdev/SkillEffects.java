package jdev;

/**
 * Effects that last while a skill sits on a shortcut: the stances of skills 7 and 8.
 */
final class SkillEffects
{
    private AppCanvas canvas;
    private boolean[] on = new boolean[22];

    SkillEffects(AppCanvas owner)
    {
        canvas = owner;
    }

    void toggle(int skill)
    {
        if (skill < 0)
            return;
        on[skill] = !on[skill];
        if (skill == 7 || skill == 8) {
            byte[] attributes = canvas.player.attributes;
            if (on[skill])
                attributes[18] = (byte) (100 + skill);
            else if (attributes[18] == 100 + skill)
                attributes[18] = 0;
        }
    }
}
