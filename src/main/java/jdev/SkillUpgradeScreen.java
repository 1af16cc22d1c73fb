/*
 * Runs the skill screen, which has four modes: a branch picker, a per-branch skill tree, a detail
 * list offering upgrade or shortcut actions, and a five-slot shortcut picker, all switched on the
 * inherited mode field. handleKey moves between modes and moves category, row and cursor using
 * neighbour tables read through Formula.lookup. At the end of each key, except Back in branch
 * mode, it recomputes slot from category and row and asks for a redraw. Upgrades write straight
 * into app.player.skills, skillPoints, bonuses and stats, then call buildSkillMenu to regenerate
 * the lines and notes arrays shown in mode 1. renderPanel draws the active mode and clears
 * app.dirtyFlags, so a redraw happens only after handleKey sets bit 1 again.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps its state in inherited fields: category (one of five branches), row (position inside a
 * branch tree), slot (skill index derived from both), cursor (shortcut slot 0 to 4), scroll,
 * menuIndex, and the lines/notes pair filled by buildSkillMenu.
 */
public final class SkillUpgradeScreen extends Screen {

    /**
     * Sets up list geometry once, so later changes to screen size are not picked up.
     */
    public SkillUpgradeScreen(AppCanvas app) {
        super(app);
        sprites = app.formula;
        // The frame width loses a 20-pixel margin on each side; for example, a frame of 300 leaves
        // 260.
        listWidth = (short) (measureFrame(2, 0, 2, 1, true) - 20 - 20);
        // Each list row takes 26 pixels, so 260 pixels fit 10 rows; this count limits scrolling in
        // mode 1.
        visibleRows = (byte) (listWidth / 26);
    }

    // mode 0: branch selection, 3: skill selection, 1: skill detail list, 2: shortcut key selection
    final void renderPanel(Graphics g) {
        // The final else covers mode 3 and any other value, so an unexpected mode draws the skill
        // tree.
        if (mode == 1) {
            drawFrame(g, 2, 1);
            drawLines(g, 2);
        } else if (mode == 2) {
            // Centres a 150 by 82 panel: on a 240-wide screen its left edge is 120 - 75 = 45.
            sprites.drawPanel(g, Formula.screenWidth / 2 - 70 - 5, Formula.screenHeight / 2 - 36, 150, 82, 0x130d0d, 18, 18, 1, 6, 0);
            for (int i = 0; i < 5; i++) {
                // Slot icons are 28 pixels apart; on a 240-wide screen they sit at x = 64, 92,
                // 120, 148 and 176.
                short x = (short) (Formula.screenWidth / 2 - 70 + 14 + i * 28);
                short y = (short) (Formula.screenHeight / 2 - 36 + 8 + 10);
                sprites.drawSprite(g, sprites.uiSprite, x, y, 5, i + 15, null);
                // A slot value of -1 means the slot is empty, so only the frame sprite is drawn.
                if (app.player.skillSlots[i] != -1) {
                    app.formula.drawSprite(g, app.formula.skillSprite, x, y, 1, app.player.skillSlots[i], null);
                }
                g.setColor(0x000000);
                if (i != 4) {
                    // Slot labels come from texts[55] to [58]. The fifth slot is labelled with
                    // the # key.
                    g.drawString(app.texts[55 + i], x - sprites.font.stringWidth(app.texts[55 + i]) / 2, y + 15, 0);
                } else {
                    g.drawString("#键", x - sprites.font.stringWidth("#键") / 2, y + 15, 0);
                }
                if (i == cursor) {
                    // Makes the cursor bob by 1 to 3 pixels and repeat every 6 ticks; at tick 7
                    // the offset is 3 % 3 + 1 = 1.
                    int z = (app.ticks[0] / 2) % 3 + 1;
                    sprites.drawSprite(g, sprites.cursorSprite, x + z, y + z, 5, 2, null);
                }
            }
            // Resets the clip to the whole screen so the soft-key labels below are not cut off by
            // the clip earlier drawing left behind.
            g.setClip(0, 0, Formula.screenWidth, Formula.screenHeight);
            Screen.drawSoftKeys(g, "确定", "返回", Formula.screenWidth / 2 - 70 + 3, Formula.screenHeight / 2 + 36 + 3, 0);
        } else if (mode == 0) {
            drawFrame(g, 2, 0);
            int vWidth = Formula.screenWidth;
            int vHeight = Formula.screenHeight;
            short[] p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 2, 2);
            // Right-aligns the skill-point text 15 pixels from the screen edge and centres it
            // vertically on frame point 2.
            Formula.drawOutlined(app.texts[0] + app.player.skillPoints, vWidth - 15 - sprites.font.stringWidth(app.texts[0] + app.player.skillPoints), p[1] - sprites.fontHeight / 2 + 2, g, 0xffff00, 0x383838);
            short cx = -1;
            short cy = -1;
            for (int i = 0; i < 5; i++) {
                // Walks the five branch anchors, frame points 16 to 20, and keeps only the one
                // matching category.
                short[] point = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 2, i + 16);
                if (i == category) {
                    cx = point[0];
                    cy = point[1];
                }
            }
            // No cursor is drawn when category matched none of the five anchors.
            if (cx != -1 && cy != -1) {
                int z = (app.ticks[0] / 2) % 3 + 1;
                sprites.drawSprite(g, sprites.cursorSprite, cx + 2 + z, cy + 2 + z, 5, 2, null);
            }
            String[] string = new String[1];
            string[0] = "";
            // The branch name comes from table row 22 + category, column 0; the suffix is then
            // appended to it.
            Formula.lookup(sprites.data, 22 + category, 0, 0, string, false);
            string[0] += "系技能";
            g.setColor(0xffff00);
            g.drawString(string[0], vWidth / 2, vHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.setClip(0, 0, vWidth, vHeight);
            drawPageArrows(g, 2, 13, 3);
            Screen.drawSoftKeys(g, "确定", "返回");
        } else {
            drawFrame(g, 6, 0);
            short cx = -1;
            short cy = -1;
            int vWidth = Formula.screenWidth;
            int vHeight = Formula.screenHeight;
            short[] p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 2, 2);
            Formula.drawOutlined(app.texts[0] + app.player.skillPoints, vWidth - 15 - sprites.font.stringWidth(app.texts[0] + app.player.skillPoints), p[1] - sprites.fontHeight / 2 + 2, g, 0xffff00, 0x383838);
            // Connects the tree nodes (frame points 14 to 18) with orange lines taken from the
            // same frame data used to place the icons.
            p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, 14);
            short y = p[1];
            p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, 18);
            g.setColor(0xffa600);
            g.drawLine(p[0], p[1], p[0], y);
            short x = p[0];
            short y1 = p[1];
            p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, 16);
            g.drawLine(p[0], p[1], p[0], y1);
            g.drawLine(p[0], y1, x, y1);
            p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, 17);
            y = p[1];
            p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, 15);
            g.drawLine(p[0], p[1], p[0], y);
            x = p[0];
            p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, 14);
            // Only categories 1 to 3 get the extra horizontal link from node 14.
            if (category > 0 && category < 4) {
                g.drawLine(p[0], p[1], x, p[1]);
            }
            // Categories 0 to 2 show four skills starting at category * 4; categories 3 and 4 show
            // five, starting at 12 or 17.
            if (category < 3) {
                for (int i = 0; i < 4; i++) {
                    p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, i + 14);
                    sprites.drawSprite(g, sprites.uiSprite, p[0], p[1], 7, 2, null);
                    sprites.drawSprite(g, sprites.skillSprite, p[0], p[1], 1, category * 4 + i, null);
                    // Draws the current level, skills[index][1], as a frame of the level sprite 17
                    // pixels left of and 10 pixels above the icon.
                    sprites.drawSprite(g, sprites.skillSprite, p[0] - 17, p[1] - 10, 6, app.player.skills[category * 4 + i][1], null);
                    if (i == row) {
                        cx = p[0];
                        cy = p[1];
                    }
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    p = sprites.framePoint(null, sprites.uiSprite, vWidth / 2, vHeight / 2, 6, i + 14);
                    sprites.drawSprite(g, sprites.uiSprite, p[0], p[1], 7, 2, null);
                    sprites.drawSprite(g, sprites.skillSprite, p[0], p[1], 1, (category == 3 ? 12 : 17) + i, null);
                    sprites.drawSprite(g, sprites.skillSprite, p[0] - 17, p[1] - 10, 6, app.player.skills[(category == 3 ? 12 : 17) + i][1], null);
                    if (i == row) {
                        cx = p[0];
                        cy = p[1];
                    }
                }
            }
            if (cx != -1 && cy != -1) {
                int z = (app.ticks[0] / 2) % 3 + 1;
                sprites.drawSprite(g, sprites.cursorSprite, cx + 2 + z, cy + 2 + z, 5, 2, null);
            }
            String[] stringDesc = new String[1];
            stringDesc[0] = "";
            // Writes the name of the highlighted skill at the bottom, using slot from the last key
            // handled.
            Formula.lookup(sprites.data, slot, 0, 0, stringDesc, false);
            g.setColor(0xffff00);
            g.drawString(stringDesc[0], vWidth / 2, vHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.setClip(0, 0, vWidth, vHeight);
            Screen.drawSoftKeys(g, "确定", "返回");
        }
        // Clears every dirty bit after the frame is drawn; handleKey sets bit 1 again.
        app.dirtyFlags = 0;
    }

    /**
     * Handles one key by mode, then recomputes slot and schedules a redraw. The digit codes are
     * the ASCII values of '1' to '8'.
     */
    final void handleKey(int keyCode) {
        switch (keyCode) {
            // Back steps out one level: detail to tree, shortcut picker to detail, tree to
            // branches.
            case -7:
                switch (mode) {
                    case 0:
                        // Returns at once, so the slot recomputation and redraw request at the end
                        // are skipped when leaving the screen.
                        goBack();
                        return;
                    case 1:
                        mode = 3;
                        break;
                    case 2:
                        // Puts the shortcut cursor back on the first slot before the next entry
                        // into mode 2.
                        cursor = 0;
                        mode = 1;
                        break;
                    case 3:
                        mode = 0;
                }

                sprites.refresh();
                break;
            // Confirm keys, including digit 5.
            case -6:
            case -5:
            case 53:
                if (mode == 0) {
                    // Entering a tree always starts on its first node.
                    mode = 3;
                    row = 0;
                } else if (mode == 3) {
                    // slot already matches category and row, because it was recomputed at the end
                    // of the previous key. The detail menu opens on action 0.
                    menuStyle = 8;
                    menuIndex = 0;
                    mode = 1;
                    buildSkillMenu();
                } else if (mode != 1) {
                    // The old binding is toggled before it is overwritten and the new one
                    // afterwards, so each toggle pairs with the skill it names.
                    app.skillEffects.toggle(app.player.skillSlots[cursor]);
                    app.player.skillSlots[cursor] = (byte) slot;
                    app.skillEffects.toggle(app.player.skillSlots[cursor]);

                    // Removes the same skill from other slots: binding skill 5 to slot 2 while
                    // slot 0 holds 5 clears slot 0 to -1.
                    for (int i = 0; i < 5; ++i) {
                        if (i != cursor && slot == app.player.skillSlots[i]) {
                            app.skillEffects.toggle(app.player.skillSlots[i]);
                            app.player.skillSlots[i] = -1;
                        }
                    }
                } else {
                    // Action 0 upgrades the skill and action 1 moves on to shortcut assignment.
                    // Every path in action 0 ends with a break, so it never falls into action 1.
                    switch (menuIndex) {
                        case 0: {
                            // Column 5 holds the prerequisite skill index, where 0 means there is
                            // none.
                            byte required = (byte) Formula.lookup(app.formula.data, slot, 5, 0, null, false);
                            // Slots 3, 7, 11, 15 and 20 are the branch skills, which are handled
                            // in the else part.
                            if (slot != 3 && slot != 7 && slot != 11 && slot != 15 && slot != 20) {
                                // A prerequisite counts as met only once it reaches level 5;
                                // otherwise its name is appended to the texts[95] message.
                                if (required != 0 && app.player.skills[required][1] < 5) {
                                    String[] requiredName = {""};
                                    Formula.lookup(app.formula.data, required, 0, 0, requiredName, false);
                                    MessageBox.get(app).show(app.texts[95] + requiredName[0], null, 2);
                                } else {
                                    // Level 5 is the cap; at 5 the flow falls through to the
                                    // texts[94] message.
                                    if (app.player.skills[slot][1] < 5) {
                                        if (app.player.skillPoints < 1) {
                                            // featureFlags[2] is set before the purchase request, so the
                                            // offer is made at most once while it stays 1. A
                                            // successful purchase adds 5 points, and the check
                                            // below then decides whether the upgrade proceeds.
                                            if (app.featureFlags[2] == 0) {
                                                app.featureFlags[2] = 1;
                                                if (app.tryUnlock(4, " IF5", 1, -1)) {
                                                    app.player.skillPoints += 5;
                                                }
                                            }
                                        }

                                        // With no points, even after any offer above, the
                                        // texts[93] message is shown and the level is left
                                        // unchanged.
                                        if (app.player.skillPoints < 1) {
                                            MessageBox.get(app).show(app.texts[93] + "1", null, 2);
                                            break;
                                        }

                                        // Only the first shortcut slot holding the skill is
                                        // toggled, once before and once after the level increment.
                                        for (int i = 0; i < 5; ++i) {
                                            if (slot == app.player.skillSlots[i]) {
                                                app.skillEffects.toggle(app.player.skillSlots[i]);
                                                break;
                                            }
                                        }

                                        ++app.player.skills[slot][1];

                                        for (int i = 0; i < 5; ++i) {
                                            if (slot == app.player.skillSlots[i]) {
                                                app.skillEffects.toggle(app.player.skillSlots[i]);
                                                break;
                                            }
                                        }

                                        // One point is spent per level.
                                        --app.player.skillPoints;
                                        // Skill 12 keeps the reduction of 2 per level of skill 13.
                                        byte value = (byte) (Formula.lookup(app.formula.data, slot, 4, 0, null, false) - (slot == 12 ? app.player.skills[13][1] << 1 : 0));
                                        // Example for slot 12: with column 4 at 10 and skill 13 at
                                        // level 3, [2] and [4] become 10 - 6 = 4. Slot 16 ignores
                                        // its own column and copies skill 12's [2], so the two
                                        // stay equal.
                                        if (slot != 16) {
                                            app.player.skills[slot][2] = value;
                                            app.player.skills[slot][4] = value;
                                        } else {
                                            app.player.skills[slot][4] = app.player.skills[slot][2] = app.player.skills[12][2];
                                        }

                                        // [3] takes column 1, and [5] takes column 8, the growth
                                        // percentage that buildSkillMenu also uses.
                                        app.player.skills[slot][3] = (byte) Formula.lookup(app.formula.data, slot, 1, 0, null, false);
                                        app.player.skills[slot][5] = (byte) Formula.lookup(app.formula.data, slot, 8, 0, null, false);
                                        // These stat bonuses apply again each time the level
                                        // rises. For example, three levels of slot 6 add 15 to
                                        // each of stats[7] to stats[9].
                                        if (slot == 2) {
                                            app.player.bonuses[0] += 2;
                                        }

                                        if (slot == 6) {
                                            for (int i = 0; i < 3; ++i) {
                                                app.player.stats[i + 7] += 5;
                                            }
                                        }

                                        if (slot == 10) {
                                            for (int i = 0; i < 5; ++i) {
                                                app.player.stats[i + 15] += 5;
                                            }
                                        }

                                        if (slot == 19) {
                                            app.player.stats[12] += 20;
                                        }

                                        // Raising skill 13 immediately lowers skill 12's [2] and
                                        // [4] by 2. Skill 16 is kept in step only once it has been
                                        // learned.
                                        if (slot == 13) {
                                            app.player.skills[12][4] = app.player.skills[12][2] = (byte) (app.player.skills[12][2] - 2);
                                            if (app.player.skills[16][1] > 0) {
                                                app.player.skills[16][4] = app.player.skills[16][2] = app.player.skills[12][4];
                                            }
                                        }

                                        // Rebuilds the detail lines so the new level and values
                                        // show at once.
                                        buildSkillMenu();
                                        break;
                                    }

                                    MessageBox.get(app).show(app.texts[94], null, 2);
                                }
                                break;
                            } else {
                                // branch skills need 15 points spent in their branch first
                                byte unlocked = 0;
                                switch (slot) {
                                    case 3:
                                        // Branch 0 sums skills 0 to 2. Since each is capped at 5,
                                        // the skill unlocks only when all three are maxed (5 + 5 +
                                        // 5 = 15).
                                        app.player.branchPoints[0] = (short) (app.player.skills[0][1] + app.player.skills[1][1] + app.player.skills[2][1]);
                                        if (app.player.branchPoints[0] >= 15) {
                                            unlocked = 1;
                                        }
                                        break;
                                    case 7:
                                        app.player.branchPoints[1] = (short) (app.player.skills[4][1] + app.player.skills[5][1] + app.player.skills[6][1]);
                                        if (app.player.branchPoints[1] >= 15) {
                                            unlocked = 1;
                                        }
                                        break;
                                    case 11:
                                        app.player.branchPoints[2] = (short) (app.player.skills[8][1] + app.player.skills[9][1] + app.player.skills[10][1]);
                                        if (app.player.branchPoints[2] >= 15) {
                                            unlocked = 1;
                                        }
                                        break;
                                    case 15:
                                        // Branches 3 and 4 sum four skills, leaving out their own
                                        // branch skill (15 or 20), so any mix totalling 15 out of
                                        // a possible 20 unlocks it.
                                        app.player.branchPoints[3] = (short) (app.player.skills[12][1] + app.player.skills[13][1] + app.player.skills[14][1] + app.player.skills[16][1]);
                                        if (app.player.branchPoints[3] >= 15) {
                                            unlocked = 1;
                                        }
                                        break;
                                    case 20:
                                        app.player.branchPoints[4] = (short) (app.player.skills[17][1] + app.player.skills[18][1] + app.player.skills[19][1] + app.player.skills[21][1]);
                                        if (app.player.branchPoints[4] >= 15) {
                                            unlocked = 1;
                                        }
                                }

                                // Same spending flow as ordinary skills, minus the slot-specific
                                // adjustments, none of which apply to slots 3, 7, 11, 15 or 20.
                                if (unlocked != 0) {
                                    if (app.player.skills[slot][1] < 5) {
                                        if (app.player.skillPoints < 1) {
                                            if (app.featureFlags[2] == 0) {
                                                app.featureFlags[2] = 1;
                                                if (app.tryUnlock(4, " IF5", 1, -1)) {
                                                    app.player.skillPoints += 5;
                                                }
                                            }
                                        }

                                        if (app.player.skillPoints < 1) {
                                            MessageBox.get(app).show(app.texts[93] + "1", null, 2);
                                            break;
                                        }

                                        for (int i = 0; i < 5; ++i) {
                                            if (slot == app.player.skillSlots[i]) {
                                                app.skillEffects.toggle(app.player.skillSlots[i]);
                                                break;
                                            }
                                        }

                                        ++app.player.skills[slot][1];

                                        for (int i = 0; i < 5; ++i) {
                                            if (slot == app.player.skillSlots[i]) {
                                                app.skillEffects.toggle(app.player.skillSlots[i]);
                                                break;
                                            }
                                        }

                                        --app.player.skillPoints;
                                        byte value = (byte) Formula.lookup(app.formula.data, slot, 4, 0, null, false);
                                        app.player.skills[slot][2] = value;
                                        app.player.skills[slot][4] = value;
                                        app.player.skills[slot][3] = (byte) Formula.lookup(app.formula.data, slot, 1, 0, null, false);
                                        app.player.skills[slot][5] = (byte) Formula.lookup(app.formula.data, slot, 8, 0, null, false);
                                        buildSkillMenu();
                                        break;
                                    }

                                    MessageBox.get(app).show(app.texts[94], null, 2);
                                    break;
                                } else {
                                    MessageBox.get(app).show("需要先在该系加满15点", null, 2);
                                    break;
                                }
                            }
                        }
                        case 1: {
                            // Type 5 skills cannot be bound, matching the type 5 label that
                            // buildSkillMenu uses.
                            byte skillType = Skill.typeOf((byte) slot);
                            if (skillType == 5) {
                                MessageBox.get(app).show("被动技能不能设置快捷", null, 2);
                            } else {
                                // Only a skill with at least one level opens the shortcut picker;
                                // otherwise the texts[96] message is shown.
                                if (app.player.skills[slot][1] > 0) {
                                    mode = 2;
                                    break;
                                }

                                MessageBox.get(app).show(app.texts[96], null, 2);
                            }
                        }
                    }
                }

                sprites.refresh();
                break;
            // Direction keys: the digits follow the keypad layout of 2, 4, 6 and 8, each paired
            // with one of the codes -1 to -4.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (mode == 0) {
                    String[] neighbours = new String[1];
                    neighbours[0] = "";
                    // Column 6 of branch row 22 + category holds slash-separated target indices.
                    // An empty entry leaves category unchanged.
                    Formula.lookup(sprites.data, 22 + category, 6, 0, neighbours, false);
                    if (!neighbours[0].equals("")) {
                        String[] targets = Formula.split(neighbours[0], '/');
                        // Code -2 or 8 takes index 0, -4 or 6 takes index 1, -1 or 2 takes index
                        // 2, and -3 or 4 takes index 3. The entry needs four parts whenever it is
                        // not empty.
                        if (keyCode != -4 && keyCode != 54) {
                            if (keyCode != -2 && keyCode != 56) {
                                if (keyCode != -1 && keyCode != 50) {
                                    category = (short) Integer.parseInt(targets[3]);
                                } else {
                                    category = (short) Integer.parseInt(targets[2]);
                                }
                            } else {
                                category = (short) Integer.parseInt(targets[0]);
                            }
                        } else {
                            category = (short) Integer.parseInt(targets[1]);
                        }
                    }
                } else if (mode == 3) {
                    String[] neighbours = new String[1];
                    neighbours[0] = "";
                    // Tree navigation reads rows 27 + row for four-skill branches and 31 + row for
                    // five-skill branches, so the two layouts have separate neighbour tables.
                    if (category < 3) {
                        Formula.lookup(sprites.data, 27 + row, 6, 0, neighbours, false);
                    } else {
                        Formula.lookup(sprites.data, 31 + row, 6, 0, neighbours, false);
                    }

                    if (!neighbours[0].equals("")) {
                        String[] targets = Formula.split(neighbours[0], '/');
                        if (keyCode != -4 && keyCode != 54) {
                            if (keyCode != -2 && keyCode != 56) {
                                if (keyCode != -1 && keyCode != 50) {
                                    row = (short) Integer.parseInt(targets[3]);
                                } else {
                                    row = (short) Integer.parseInt(targets[2]);
                                }
                            } else {
                                row = (short) Integer.parseInt(targets[0]);
                            }
                        } else {
                            row = (short) Integer.parseInt(targets[1]);
                        }
                    }
                } else if (mode == 2) {
                    // Moves across the five shortcut slots.
                    cursor = (byte) Formula.moveCursor(cursor, 5, keyCode, 1);
                } else {
                    // Lets isMoveCommand handle the key before scrolling.
                    isMoveCommand(keyCode);
                    // Scroll bound: 12 lines with 10 visible rows gives 12 + 1 - 10 = 3 positions.
                    scroll = (byte) Formula.moveCursor(scroll, lines.length + 1 - visibleRows, keyCode, 2);
                }

                sprites.refresh();
                break;
            // Digits 1 and 3 act only in mode 0, calling switchPage with the codes -3 and -4;
            // other modes just refresh.
            case 49:
                if (mode == 0) {
                    switchPage(-3, 2);
                }

                sprites.refresh();
                break;
            case 51:
                if (mode == 0) {
                    switchPage(-4, 2);
                }

                sprites.refresh();
        }

        // Example: category 2, row 3 gives slot 11; category 4, row 2 gives 17 + 2 = 19.
        if (category < 4) {
            slot = (short) (category * 4 + row);
        } else {
            slot = (short) (17 + row);
        }

        // Schedules a redraw, which renderPanel acknowledges by clearing app.dirtyFlags.
        Screen.redrawDelay = 4;
        app.dirtyFlags |= 1;
    }

    /**
     * Fills lines and notes, two parallel arrays with one note per line index, for the skill in
     * slot, and resets scroll to the top.
     */
    private void buildSkillMenu() {
        lines = null;
        notes = null;
        scroll = 0;
        byte skillType = Skill.typeOf((byte) slot);
        // Level 0 is treated as level 1 when computing values, so an unlearned skill still shows
        // its first-level numbers.
        byte level = app.player.skills[slot][1];
        if (level <= 0) {
            level = 1;
        }

        // Work buffers of 20 entries; only the first count entries are copied into lines.
        String[] infoLine = new String[20];
        notes = new String[20];
        // The header line has the form "0/slot/0/name", built from slot and the column 0 name.
        infoLine[0] = "0/" + slot + "/" + 0;
        String[] text = new String[1];
        text[0] = "";
        Formula.lookup(app.formula.data, slot, 0, 0, text, false);
        infoLine[0] += "/" + text[0];
        notes[0] = "";
        if (Skill.typeOf((byte) slot) != 5) {
            infoLine[1] = "#5" + app.texts[65];
        } else {
            infoLine[1] = "#5" + app.texts[66];
        }

        notes[1] = "";
        infoLine[2] = "#5" + app.texts[46];
        // The note beside the level label shows the real level, which may be 0.
        notes[2] = "" + app.player.skills[slot][1];
        byte count = 3;
        byte base = (byte) Formula.lookup(app.formula.data, slot, 2, 0, null, false);
        byte growth = (byte) Formula.lookup(app.formula.data, slot, 8, 0, null, false);
        // Worked example: base 20, growth 50 and level 3 give 20 + 20 * 2 * 50 / 100 = 40, and
        // perLevel gives 20 * 50 / 100 = 10, using integer division.
        short currentValue = (short) (base + base * (level - 1) * growth / 100);
        short perLevel = (short) (base * growth / 100);
        byte value;
        // Skill types below 5 get two extra rows, from columns 3 and 4.
        if (skillType < 5) {
            value = (byte) Formula.lookup(app.formula.data, slot, 3, 0, null, false);
            infoLine[count] = "#5" + app.texts[64];
            // Slots 16 and 21 show fixed figures of 150 and 120 instead of the scaled column 3
            // value.
            if (slot == 16) {
                notes[count] = "150";
            } else if (slot == 21) {
                notes[count] = "120";
            } else {
                notes[count] = "" + (value + value * (level - 1) * growth / 100);
            }

            ++count;
            value = (byte) Formula.lookup(app.formula.data, slot, 4, 0, null, false);
            infoLine[count] = "#5" + app.texts[67];
            if (slot != 12 && slot != 16) {
                notes[count] = "" + value;
            } else {
                // Slots 12 and 16 show column 4 reduced by 2 per level of skill 13, matching what
                // an upgrade stores.
                notes[count] = "" + (value - (app.player.skills[13][1] << 1));
            }

            ++count;
        }

        // Column 7 text is written into text[0], replacing the name, and the computed value is
        // appended to it.
        Formula.lookup(app.formula.data, slot, 7, 0, text, false);
        value = (byte) Formula.lookup(app.formula.data, slot, 2, 0, null, false);
        // The unit is chosen by slot: seconds for 9 and 13, points for 6, 10 and 19, multiples for
        // 7 and 20, and percent for all others.
        if (slot != 9 && slot != 13) {
            if (slot != 6 && slot != 10 && slot != 19) {
                if (slot != 7 && slot != 20) {
                    // The current value shows as 0 until the skill is learned, while the figures
                    // in brackets still show level 1 and the per-level step.
                    text[0] += (app.player.skills[slot][1] > 0 ? currentValue : 0) + "%。（1级为" + value + "%，每级增加" + perLevel + "%）";
                } else {
                    text[0] += (app.player.skills[slot][1] > 0 ? currentValue : 0) + "倍。（1级为" + value + "倍，每级增加" + perLevel + "倍）";
                }
            } else {
                text[0] += (app.player.skills[slot][1] > 0 ? currentValue : 0) + "点。（1级为" + value + "点，每级增加" + perLevel + "点）";
            }
        } else {
            text[0] += (app.player.skills[slot][1] > 0 ? currentValue : 0) + "秒。（1级为" + value + "秒，每级增加" + perLevel + "秒）";
        }

        short[] box = sprites.framePoint(null, sprites.uiSprite, Formula.screenWidth / 2, Formula.screenHeight / 2, 6, 3);
        // The wrap width is the screen width minus the frame's left inset on both sides; for
        // example, 240 - 2 * 20 = 200.
        String[] wrapped = app.formula.wrapText(text[0], Formula.screenWidth - (box[0] << 1), false, 0, true);

        for (int line = 0; line < wrapped.length; ++line) {
            // The '&' prefix marks continuation lines; they get empty notes.
            infoLine[count] = "&" + wrapped[line];
            notes[count] = "";
            ++count;
        }

        // lines is sized exactly to count, so its length sets the mode 1 scroll bound.
        lines = new String[count];

        for (int i = 0; i < lines.length; ++i) {
            lines[i] = infoLine[i];
        }

    }
}
