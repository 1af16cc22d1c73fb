package jdev;

/**
 * What the view follows: while stage is 1 the canvas shakes the view for step ticks.
 */
final class Focus
{
    boolean active;
    byte stage;
    byte step;
}
