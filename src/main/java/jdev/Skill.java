package jdev;

/**
 * Skill kinds.
 */
final class Skill
{
    /** Per skill: 1..4 active (the attack stat 7..10 its effect reads), 5 passive. */
    private static final byte[] TYPES = { 1, 1, 5, 5, 2, 2, 5, 2, 3, 5, 5, 3, 4, 5, 5, 5, 4, 1, 5, 5, 5, 1 };

    static byte typeOf(byte skill)
    {
        return skill >= 0 && skill < TYPES.length ? TYPES[skill] : 5;
    }
}
