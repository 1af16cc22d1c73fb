/*
 * Controls a keyboard-driven character on the game screen. It turns key codes into movement,
 * attacks and skill casts, moves the character with collision checks, applies experience, items
 * and respawns, and draws the HUD. Each tick, update is called with a key: it recharges skill
 * cooldowns from wall-clock stamps, scrolls the message queue that addMessage fills, regenerates
 * the pools in stats[3] and stats[4], and then dispatches the key. Casting, paint and
 * pauseCooldowns share cooldownStamps and the skills[...][4] charge values. applyItem keeps
 * itemCounts, inventoryItems and unlockedFlags in step with canvas.manager.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Enemy
{
  private Formula state;
  /**
   * Six entries, but every loop in this class reads only indexes 0 to 4. A negative entry marks an
   * empty slot, and every read checks for it before indexing skills.
   */
  protected byte[] skillSlots;
  /**
   * One row per skill slot. Column 0 holds the millisecond time the cooldown started. Column 1
   * holds the elapsed time saved by pauseCooldowns(true).
   */
  private long[][] cooldownStamps;
  protected boolean firePressed;
  /**
   * Each element is a byte[4] of {id, kind, 1, value from column 1 of state.itemTable}, built by
   * applyItem.
   */
  protected Vector inventoryItems;
  protected byte[][] slotData;
  protected byte[][] itemCounts;
  protected byte gaugeStep;
  protected byte phase;
  /**
   * Holds {current experience, threshold for the next level}.
   */
  protected int[] progress;
  protected byte[] unlockedFlags;
  /**
   * Holds alternating elements: a message String, then an int[2] whose first value is its y
   * position.
   */
  private Vector floatingTexts;
  protected int points;
  protected short skillPoints;
  protected short[] branchPoints;
  protected short[] slotCounters;
  protected byte flashTimer;
  protected byte selectedIndex;
  protected byte stage;
  protected byte townIndex;
  protected byte[][] costTable;
  protected byte costScale;
  protected short filterMask;
  protected byte dropChance;
  protected byte[][] townTable;
  private boolean autoFire;

  public GameScreen(AppCanvas owner) {
    super(owner);
    // Both column values start at zero, so a freshly built screen has no cooldown in progress.
    this.cooldownStamps = new long[5][2];

    this.inventoryItems = new Vector();
    this.slotData = new byte[6][4];
    this.itemCounts = new byte[82][4];

    this.gaugeStep = 10;
    this.phase = 0;

    this.unlockedFlags = new byte[104];

    // The first threshold is 100. addExperience raises it on each level gained.
    this.progress = new int[] { 0, 100 };
    this.floatingTexts = new Vector();
    this.points = 0;
    this.skillPoints = 0;
    this.branchPoints = new short[5];
    this.slotCounters = new short[5];
    this.flashTimer = 0;
    this.selectedIndex = -1;
    this.stage = 0;
    this.townIndex = 0;

    this.costTable = new byte[][] { { 30, 20, 3, 3, 3 }, { 6, 4, 3, 6, 1 }, { 2, 8, 2, 2, 6 } };
    // Column 0 is the id matched by selectTown. Columns 0 to 2 are passed to world.enterMap on
    // respawn. Column 3 is set to 1 once the row is selected.
    this.townTable = new byte[][] { { 1, 5, 28, 2 }, { 12, 18, 13, 0 } };
    this.autoFire = true;
    // initialize(true) runs only after every field above has its starting value.
    this.state = owner.formula;
    initialize(true);
  }

  /**
   * Unless raw is set, the amount is multiplied by options[1] + 1. For example, 20 with options[1]
   * = 1 adds 40. The loop then converts surplus experience into as many level-ups as it covers.
   */
  final void addExperience(int amount, boolean raw) {
    if (!raw)
      this.progress[0] += amount * (this.state.options[1] + 1);
    else {
      this.progress[0] += amount;
    }
    while (this.progress[0] >= this.progress[1]) {
      // The one-time unlock attempt fires at level 25. featureFlags[6] is set before tryUnlock, so
      // a refusal is not asked again.
      if ((this.state.options[2] == 0) && (this.attributes[5] >= 25) && (canvas.featureFlags[3] == 0) && (canvas.featureFlags[6] == 0)) {
        canvas.featureFlags[6] = 1;
        if (canvas.tryUnlock(8, " IF12", 1, -1)) {
          canvas.featureFlags[3] = 1;
          this.points += 50000;
          this.state.options[2] = 1;
        }
      }
      // the level stays capped at 25 until the option is set
      if ((this.attributes[5] >= 25) && (this.state.options[2] != 1)) {
        // Holding the value one below the threshold both ends the loop and keeps the bar almost
        // full.
        this.progress[0] = (this.progress[1] - 1);
      } else {
        this.progress[0] -= this.progress[1];
        // The threshold grows by level × 10 + 100 per level. At level 3 with threshold 130, the
        // next threshold is 130 + 30 + 100 = 260.
        this.progress[1] = this.progress[1] + this.attributes[5] * 10 + 100;

        setLevel(this.attributes[5] + 1, 1, 1, true);

        this.attributes[47] = 9;
        canvas.player.skillPoints += 1;

        addMessage(canvas.texts[99] + this.attributes[5] + canvas.texts[100]);
      }
    }
  }

  final void resetState() {
    // Fresh arrays replace the old ones, so no earlier slot assignment or counter survives a
    // reset.
    this.skillSlots = new byte[6];
    this.slotCounters = new short[5];
    this.attributes[13] = 1;

    setLevel(1, 0, 0, false);

    this.phase = 0;
    // Only slot 0 starts filled, with skill 0. The other five are marked empty with -1.
    this.skillSlots[0] = 0;
    this.skillSlots[1] = -1;
    this.skillSlots[2] = -1;
    this.skillSlots[3] = -1;
    this.skillSlots[4] = -1;
    this.skillSlots[5] = -1;

    this.townIndex = 0;
  }

  final void selectTown(int id) {
    for (int i = 0; i < this.townTable.length; i++) {
      // An unknown id leaves townIndex unchanged. A match marks the row in column 3.
      if (id == this.townTable[i][0]) {
        this.townTable[i][3] = 1;
        this.townIndex = (byte)i;
        return;
      }
    }
  }

  final void respawn() {
    // Refills stats[3] and stats[4] from their caps in stats[5] and stats[6], as restoreStats and
    // update treat them.
    canvas.deathPending = false;
    this.cooldownStamps = new long[5][2];
    this.stats[3] = this.stats[5];
    this.stats[4] = this.stats[6];
    this.activeEffects.removeAllElements();
    // Clears bonuses[8] through bonuses[13].
    for (int i = 0; i < 6; i++)
      this.bonuses[(i + 8)] = 0;

    this.attributes[43] = 0;
    this.attributes[21] = this.attributes[31];
    this.attributes[22] = this.attributes[32];

    setAction(this.attributes[9], this.attributes[11], 0);
    // A successful tryUnlock revives the character on its current tile with a delay of 120.
    // Otherwise it pays an experience penalty and is sent back.
    if (canvas.tryUnlock(0, " IF1", 1, -1)) {
      canvas.placeAt(this.attributes[0], this.attributes[1], this.stats);
      canvas.player.delay = 120;
    }
    else
    {
      // Loses 6 to 10 percent of the threshold when nextRandom(5) yields 0 to 4. With threshold
      // 200 and a roll of 2, that is 200 × 8 / 100 = 16. The result is clamped at zero.
      this.progress[0] -= this.progress[1] * (canvas.nextRandom(5) + 6) / 100;
      if (this.progress[0] < 0)
        this.progress[0] = 0;

      // A nonzero map value sends the character to the town chosen by selectTown. Otherwise it is
      // moved to the tile stored in attributes[2] and attributes[3].
      if (canvas.getMapValue(2, 0, false) != 0) {
        canvas.world.enterMap(this.townTable[this.townIndex][0], this.townTable[this.townIndex][1], this.townTable[this.townIndex][2], canvas.player.attributes[9]);

        canvas.manager.spawnEffect(canvas.player.stats[0], canvas.player.stats[1], 0, 20, 80, null);
      } else {
        this.attributes[0] = this.attributes[2];
        this.attributes[1] = this.attributes[3];
        canvas.placeAt(this.attributes[2], this.attributes[3], this.stats);
      }
    }
  }

  /**
   * kind 4 treats id as a point amount. Kind 5 fills material rows at id + 18, and kind 6 fills
   * rows at id - 121; each is capped at 99 per row. Every other kind adds or removes one
   * inventoryItems entry. The result is false only when canvas.manager.addItem refuses; hitting
   * the cap shows texts[39] but still returns true.
   */
  final boolean applyItem(int id, int kind, int count) {
    String[] names = { "" };
    if (kind == 4) {
      this.points += id;
      addMessage(canvas.texts[41] + id);
    } else if (kind == 5) {
      // itemCounts has 82 rows, so this branch needs id within -18 to 63. The cap of 99 also keeps
      // the byte count in range.
      if (this.itemCounts[(id + 18)][2] + count > 99) {
        addMessage(canvas.texts[39]);
      }
      else {
        if (!canvas.manager.addItem(id + 18, 11, count, false)) {
          addMessage(canvas.texts[40]);
          return false;
        }

        this.itemCounts[(id + 18)][0] = (byte)(id + 18);
        this.itemCounts[(id + 18)][1] = 0;
        this.itemCounts[(id + 18)][2] += count;
        this.itemCounts[(id + 18)][3] = 11;
        Formula.lookup(canvas.formula.materialTable, id, 0, 0, names, false);
        if (count < 0) {
          addMessage(names[0] + count);
        } else {
          // Only gains from kind 5 advance quests. Losses and kind 6 items do not.
          updateQuests(id, count);
          addMessage(names[0] + "+" + count);
        }
      }
    } else if (kind == 6) {
      // This branch needs id within 121 to 202 to stay inside the 82 rows of itemCounts.
      if (this.itemCounts[(id - 121)][2] + count > 99) {
        addMessage(canvas.texts[39]);
      }
      else {
        if (!canvas.manager.addItem(id - 121, 10, count, false)) {
          addMessage(canvas.texts[40]);
          return false;
        }

        this.itemCounts[(id - 121)][0] = (byte)(id - 121);
        this.itemCounts[(id - 121)][1] = 0;
        this.itemCounts[(id - 121)][2] += count;
        this.itemCounts[(id - 121)][3] = 10;
        Formula.lookup(canvas.formula.itemTable, id, 0, 0, names, false);
        if (count < 0) {
          addMessage(names[0] + count);
        }
        else {
          addMessage(names[0] + "+" + count);
        }
      }
    } else {
      if (!canvas.manager.addItem(id, 1, 1, false)) {
        addMessage(canvas.texts[39]);
        return false;
      }

      Formula.lookup(canvas.formula.itemTable, id, 0, 0, names, false);
      if (count < 0) {
        // A negative count removes only the first entry whose id and kind both match.
        for (int i = 0; i < this.inventoryItems.size(); i++) {
          byte[] entry = (byte[])this.inventoryItems.elementAt(i);
          if ((id == entry[0]) && (kind == entry[1])) {
            this.inventoryItems.removeElementAt(i);
            break;
          }
        }
        addMessage(names[0] + count);
        return true;
      }

      byte[] entry = new byte[4];
      entry[0] = (byte)id;
      entry[1] = (byte)kind;

      entry[2] = 1;

      // Column 1 of state.itemTable is cached in the entry's last byte.
      entry[3] = (byte)Formula.lookup(this.state.itemTable, id, 1, 0, null, false);

      // Ids at or beyond the 104 flags are added but never marked.
      if (id < this.unlockedFlags.length) {
        this.unlockedFlags[id] = 1;
      }
      this.inventoryItems.addElement(entry);
      addMessage(names[0] + "+" + count);
    }
    return true;
  }

  private void addMessage(String text) {
    // Because elements are stored in pairs, size - 2 is the newest text. While it equals
    // texts[39], further messages are dropped.
    if ((this.floatingTexts.size() > 1) && (canvas.texts[39].equals(this.floatingTexts.elementAt(this.floatingTexts.size() - 2).toString())))
    {
      return;
    }

    // floating texts are stored in pairs: the text, then {y, color}
    int[] textInfo = new int[2];
    // Each queued message starts one lineHeight lower than the previous one. With two messages
    // queued and lineHeight 12, the third starts at screenHeight - 30 + 24.
    textInfo[0] = (Formula.screenHeight - 30 + this.floatingTexts.size() / 2 * this.state.lineHeight);
    textInfo[1] = 16777215;

    this.floatingTexts.addElement(text);
    this.floatingTexts.addElement(textInfo);
  }

  final void restoreStats(int id) {
    // Column 3 of the itemTable row at id + 121 is the amount. It is scaled by 10, so an amount of
    // 5 restores 50.
    byte amount = (byte)Formula.lookup(canvas.formula.itemTable, id + 121, 3, 0, null, false);

    // Ids below 3 restore stats[3]. All others restore stats[4]. Each is clamped to its cap.
    if (id < 3) {
      this.stats[3] += amount * 10;
      if (this.stats[3] > this.stats[5])
        this.stats[3] = this.stats[5];
    }
    else {
      this.stats[4] += amount * 10;
      if (this.stats[4] > this.stats[6])
        this.stats[4] = this.stats[6];
    }
  }

  /**
   * Type 0 compares canvas.player.points against amount × 100. Types 1 and 2 count item id with
   * different countItems flags. Any other type counts id + 7.
   */
  final boolean hasRequirement(int type, int id, int amount) {
    if (type == 0) {
      if (canvas.player.points >= amount * 100)
        return true;
    }
    else if (type == 1) {
      if (canvas.countItems(id, true, true) >= amount)
        return true;
    }
    else if (type == 2) {
      if (canvas.countItems(id, false, false) >= amount)
        return true;
    }
    else if (canvas.countItems(id + 7, false, false) >= amount) {
      return true;
    }
    return false;
  }

  final void update(int key, boolean refresh) {
    if (this.flashTimer > 0) {
      this.flashTimer = (byte)(this.flashTimer - 1);
      if (this.flashTimer <= 0) {
        canvas.flashing = false;
      }
    }
    // skills[s][2] is a cooldown in seconds and skills[s][4] the charge. A skill is ready when the
    // charge equals the cooldown. Here the charge is restored once cooldown × 1000 ms have passed
    // since the stamp.
    for (int i = 0; i < 5; i++) {
      if ((this.skillSlots[i] >= 0) && (this.skills[this.skillSlots[i]][4] < this.skills[this.skillSlots[i]][2]) && (System.currentTimeMillis() - this.cooldownStamps[i][0] >= this.skills[this.skillSlots[i]][2] * 1000))
      {
        this.skills[this.skillSlots[i]][4] = this.skills[this.skillSlots[i]][2];
      }

    }

    int fadeTop = Formula.screenHeight - 30 - 30;
    int[] textInfo;
    // Messages rise 3 pixels a tick. Below screenHeight - 30 only the position changes; above it
    // the second value is recomputed as well. A message is removed once it reaches fadeTop, 30
    // pixels higher.
    for (int j = 0; j < this.floatingTexts.size() / 2; j++) {
      canvas.dirtyFlags |= 1;
      textInfo = (int[])this.floatingTexts.elementAt((j << 1) + 1);
      if (textInfo[0] > fadeTop) {
        textInfo[0] -= 3;
        if (textInfo[0] < Formula.screenHeight - 30) {
          textInfo[1] = ((textInfo[0] - fadeTop) * 255 / 30 + 140);
        }
      }
      else {
        this.floatingTexts.removeElementAt(j << 1);
        this.floatingTexts.removeElementAt(j << 1);
      }
    }
    // Every tenth tick, bonuses[11] and bonuses[7] regenerate a percentage of each cap. With
    // stats[5] = 200 and bonuses[11] = 5, stats[3] gains 10, clamped to 200.
    if (canvas.ticks[0] % 10 == 0) {
      this.stats[3] += this.stats[5] * this.bonuses[11] / 100;
      this.stats[4] += this.stats[6] * this.bonuses[7] / 100;
      if (this.stats[3] > this.stats[5]) {
        this.stats[3] = this.stats[5];
      }
      if (this.stats[4] > this.stats[6]) {
        this.stats[4] = this.stats[6];
      }
    }
    // A key of 0 means no input. When refresh is set, any action other than 0 reverts to action 0
    // with the stored facing.
    if (key == 0) {
      canvas.dirtyFlags |= 1;
      if ((refresh) && (this.attributes[10] != 0)) {
        setAction(this.attributes[9], this.attributes[11], 0);
      }
      if ((this.attributes[10] == 10) || (this.attributes[10] == 11))
        this.halted = true;
    }
    else if ((this.attributes[10] != 8) && (this.attributes[10] != 5)) {
      int direction = -1;
      switch (key) {
      // 53 is the keypad '5' code. An attack starts only from actions 0 or 1, with the combo
      // counter in attributes[12] and attributes[42] reset.
      case -5:
      case 53:
        if (canAct()) {
          switch (this.attributes[10]) {
          case 0:
          case 1:
            this.attributes[12] = 0;
            this.attributes[42] = 0;
            setAction(this.attributes[9], this.attributes[11], 3);
            break;
          case 3:
            // The combo step advances only within the last four frames of the attack, and at most
            // once per press of fire. It wraps from 3 back to 0.
            if (this.attributes[6] > frames[this.attributes[7]].length - 4) {
              if (this.firePressed) {
                this.attributes[12]++;
                this.firePressed = false;
              }
              if (this.attributes[12] > 2) {
                this.attributes[12] = 0;
              }
            }
            break;
          default:
            break;
          }

          canvas.dirtyFlags |= 1;
        }

        this.state.clearInput();
        break;
      // The keypad codes 54, 52, 56 and 50 ('6', '4', '8', '2') map to directions 1, 3, 0 and 2.
      // They only take effect in the actions accepted by isMoveCommand.
      case -4:
      case 54:
        if (isMoveCommand(this.attributes[10])) {
          direction = 1;
        }
        break;
      case -3:
      case 52:
        if (isMoveCommand(this.attributes[10])) {
          direction = 3;
        }
        break;
      case -2:
      case 56:
        if (isMoveCommand(this.attributes[10])) {
          direction = 0;
        }
        break;
      case -1:
      case 50:
        if (isMoveCommand(this.attributes[10])) {
          direction = 2;
        }
        break;
      // Keypad '#' casts slot 4. Keys '1', '3', '7' and '9' below cast slots 0 to 3 by the same
      // steps. The skill must be charged and stats[4] must cover getSkillCost, unless autoFire is
      // false; in that case neither the cost check nor the deduction happens.
      case 35:
        if (this.skillSlots[4] >= 0) {
          if ((this.skills[this.skillSlots[4]][4] >= this.skills[this.skillSlots[4]][2]) && ((this.stats[4] >= getSkillCost(this.skillSlots[4])) || (!this.autoFire)))
          {
            if (canvas.manager.castSkill(this, this.skills[this.skillSlots[4]], this.attributes[9])) {
              this.attributes[44] = this.skillSlots[4];
              if (this.autoFire) {
                this.stats[4] -= getSkillCost(this.skillSlots[4]);
              }
              // After each cast, rollChance decides whether the next cast is charged for.
              this.autoFire = rollChance();

              // Stamping the time and zeroing the charge starts the cooldown that update and paint
              // measure.
              this.cooldownStamps[4][0] = System.currentTimeMillis();
              this.skills[this.skillSlots[4]][4] = 0;
            }
          }
        }
        canvas.dirtyFlags |= 1;
        this.state.clearInput();
        break;
      case 48:
        // Once featureFlags[4] is set, key '0' triggers the special. Before that it tries the
        // unlock and shows texts[104] on success.
        if (canvas.featureFlags[4] == 1)
          canvas.manager.activateSpecial(this.attributes[9]);
        else if (canvas.tryUnlock(11, " IF11", 1, -1)) {
          canvas.featureFlags[4] = 1;

          MessageBox.get(canvas).show(canvas.texts[104], null, 2);
        }

        canvas.dirtyFlags |= 1;
        this.state.clearInput();
        break;
      case 49:
        if (this.skillSlots[0] >= 0) {
          if ((this.skills[this.skillSlots[0]][4] >= this.skills[this.skillSlots[0]][2]) && ((this.stats[4] >= getSkillCost(this.skillSlots[0])) || (!this.autoFire)))
          {
            if (canvas.manager.castSkill(this, this.skills[this.skillSlots[0]], this.attributes[9])) {
              this.attributes[44] = this.skillSlots[0];
              if (this.autoFire) {
                this.stats[4] -= getSkillCost(this.skillSlots[0]);
              }
              this.autoFire = rollChance();

              this.cooldownStamps[0][0] = System.currentTimeMillis();
              this.skills[this.skillSlots[0]][4] = 0;
            }
          }
        }
        canvas.dirtyFlags |= 1;
        this.state.clearInput();
        break;
      case 51:
        if (this.skillSlots[1] >= 0) {
          if ((this.skills[this.skillSlots[1]][4] >= this.skills[this.skillSlots[1]][2]) && ((this.stats[4] >= getSkillCost(this.skillSlots[1])) || (!this.autoFire)))
          {
            if (canvas.manager.castSkill(this, this.skills[this.skillSlots[1]], this.attributes[9])) {
              this.attributes[44] = this.skillSlots[1];
              if (this.autoFire) {
                this.stats[4] -= getSkillCost(this.skillSlots[1]);
              }
              this.autoFire = rollChance();

              this.cooldownStamps[1][0] = System.currentTimeMillis();
              this.skills[this.skillSlots[1]][4] = 0;
            }
          }
        }
        canvas.dirtyFlags |= 1;
        this.state.clearInput();
        break;
      case 55:
        if (this.skillSlots[2] >= 0) {
          if ((this.skills[this.skillSlots[2]][4] >= this.skills[this.skillSlots[2]][2]) && ((this.stats[4] >= getSkillCost(this.skillSlots[2])) || (!this.autoFire)))
          {
            if (canvas.manager.castSkill(this, this.skills[this.skillSlots[2]], this.attributes[9])) {
              this.attributes[44] = this.skillSlots[2];
              if (this.autoFire) {
                this.stats[4] -= getSkillCost(this.skillSlots[2]);
              }
              this.autoFire = rollChance();

              this.cooldownStamps[2][0] = System.currentTimeMillis();
              this.skills[this.skillSlots[2]][4] = 0;
            }
          }
        }
        canvas.dirtyFlags |= 1;
        this.state.clearInput();
        break;
      case 57:
        if (this.skillSlots[3] >= 0) {
          if ((this.skills[this.skillSlots[3]][4] >= this.skills[this.skillSlots[3]][2]) && ((this.stats[4] >= getSkillCost(this.skillSlots[3])) || (!this.autoFire)))
          {
            if (canvas.manager.castSkill(this, this.skills[this.skillSlots[3]], this.attributes[9])) {
              this.attributes[44] = this.skillSlots[3];
              if (this.autoFire) {
                this.stats[4] -= getSkillCost(this.skillSlots[3]);
              }
              this.autoFire = rollChance();

              this.cooldownStamps[3][0] = System.currentTimeMillis();
              this.skills[this.skillSlots[3]][4] = 0;
            }
          }
        }
        canvas.dirtyFlags |= 1;
        this.state.clearInput();
        break;
      default:
        break;
      }

      // In actions 10 and 11, a direction sets the speed in attributes[22] (2 for action 10,
      // otherwise attributes[32]) and turns in place. Elsewhere, a new direction only turns.
      // Pressing the current direction starts walking (action 1) from frame 1.
      if (direction >= 0)
      {
        this.halted = false;
        if ((this.attributes[10] == 10) || (this.attributes[10] == 11)) {
          if (this.attributes[10] == 10)
            this.attributes[22] = 2;
          else {
            this.attributes[22] = this.attributes[32];
          }
          setAction(direction, direction, this.attributes[10]);
          canvas.dirtyFlags |= 1;
        } else if (this.attributes[9] != direction) {
          setAction(direction, direction, this.attributes[10]);
        } else if (this.attributes[10] != 1) {
          setAction(direction, direction, 1);
          this.attributes[6] = 1;
          canvas.dirtyFlags |= 1;
        }
      }
    }
  }

  private boolean rollChance()
  {
    // Shift binds tighter than <, so the bound is twice skills[18][1]. At level 10, a roll below
    // 20 returns false and makes the next cast free of cost.
    if (canvas.nextRandom(100) < this.canvas.player.skills[18][1] << 1)
      return false;
    return true;
  }

  private static boolean isMoveCommand(byte action) {
    if ((action == 0) || (action == 1) || (action == 10) || (action == 11) || (action == 2))
    {
      return true;
    }
    return false;
  }

  final void handleAction(int mode, byte kind) {
    // The speed is forced to 0 while halted, so collision and hit checks still run without
    // movement.
    byte speed = this.attributes[22];
    if (this.halted)
      speed = 0;
    short[] next = canvas.nextPosition(this.stats[0], this.stats[1], speed, this.attributes[9]);
    short nextX = next[0];
    short nextY = next[1];
    // Width and height come from bits 16–23 and 24–31 of packedSize.
    Enemy other = canvas.findCollider(nextX, nextY, this.packedSize >> 16 & 0xFF, this.packedSize >>> 24, this, true, null, 3);

    if ((other != null) && (other != this)) {
      // For mode 1 and kind 13, a collider with frames is queried again with final argument 2. A
      // hit switches to action 14. A miss clears other, which lets the move go ahead.
      if ((mode == 1) && (other.frames != null) && (kind == 13)) {
        other = canvas.findCollider(nextX, nextY, this.packedSize >> 16 & 0xFF, this.packedSize >>> 24, this, true, null, 2);

        if (other != null) {
          canvas.focus.active = false;
          this.attributes[42] = 0;
          setAction(this.attributes[9], this.attributes[11], 14);
        } else {
          other = null;
        }
      }
    }
    else if ((other != null) && (kind == 13)) {
      canvas.focus.active = false;
      this.attributes[42] = 0;
      setAction(this.attributes[9], this.attributes[11], 14);
    }

    // A hit is tested only on frames whose flag has bit 1 set. hitBox offsets are added to the
    // position to give a {left, top, right, bottom} area.
    if (((kind == 13) || (kind == 10)) && ((frameFlags(this.attributes[7], this.attributes[6], 1) >> 1 & 0x1) == 1)) {
      short[] area = new short[4];
      area[0] = (short)(this.hitBox[0] + this.stats[0]);
      area[1] = (short)(this.hitBox[1] + this.stats[1]);
      area[2] = (short)(this.hitBox[2] + this.stats[0]);
      area[3] = (short)(this.hitBox[3] + this.stats[1]);
      checkHit(area, kind, (byte) 1);
    }

    // The position and tile only change when nothing blocks the next step.
    if (other == null) {
      this.stats[0] = nextX;
      this.stats[1] = nextY;
      short[] tile = canvas.toTile(this.stats[0], this.stats[1], null, true);
      this.attributes[0] = (byte)tile[0];
      this.attributes[1] = (byte)tile[1];
      canvas.dirtyFlags |= 2;
    }
  }

  final void paint(Graphics g) {
    if (this.frames == null)
      return;
    this.state.drawSprite(g, this.state.uiSprites, 5, 0, 9, 0, null);
    this.state.drawSprite(g, this.state.uiSprites, 5, 0, 9, 1, null);

    // Both bars scale current over cap onto 47 pixels. 30 of 120 gives 47 × 30 / 120 = 11. The
    // clip arrays are {left, top, right, bottom}.
    int hpWidth = 47 * this.stats[3] / this.stats[5];
    short[] hpClip = { 5, 0, (short)(hpWidth + 5), 100 };
    int mpWidth = 47 * this.stats[4] / this.stats[6];
    short[] mpClip = { 5, 0, (short)(mpWidth + 5), 100 };
    this.state.drawSprite(g, this.state.uiSprites, 5, 0, 8, 0, mpClip);
    this.state.drawSprite(g, this.state.uiSprites, 5, 0, 8, 1, hpClip);

    this.canvas.formula.drawNumber(g, 7, 3, this.canvas.player.stats[3] + "", false, 6, 7);
    this.canvas.formula.drawNumber(g, 7, 18, this.canvas.player.stats[4] + "", false, 6, 7);

    // While flashTimer runs, a bar shows slotCounters[1] out of slotCounters[0]. It is 96 wide
    // when slotCounters[4] is 3 and 60 otherwise. With 60 and 3 of 4, the first frame fills 45
    // pixels and frame + 1 fills the rest.
    if (this.flashTimer > 0) {
      int barWidth = 60;
      int barFrame = 11;
      if (this.slotCounters[4] == 3) {
        barWidth = 96;
        barFrame = 13;
      }
      int filled = barWidth * this.slotCounters[1] / this.slotCounters[0];

      int barX = Formula.screenWidth / 2 - barWidth / 2;

      int barY = Formula.screenHeight - 50;
      short[] barClip = { (short)barX, (short)barY, (short)(barX + filled), (short)(barY + 13) };

      this.canvas.formula.drawSprite(g, this.canvas.formula.barSprites, barX, barY, barFrame, -1, barClip);

      barClip[0] = barClip[2];
      barClip[2] = (short)(Formula.screenWidth / 2 + barWidth / 2);
      this.canvas.formula.drawSprite(g, this.canvas.formula.barSprites, barX, barY, barFrame + 1, -1, barClip);

      g.setColor(16771328);
      g.drawLine(barX, barY - 1, barX + barWidth, barY - 1);
      g.drawLine(barX, barY + 13, barX + barWidth, barY + 13);
      this.canvas.formula.drawNumber(g, barX + 25, barY + 2, this.slotCounters[2] + "", false, 4, 7);
    }

    for (int k = 0; k < 3; k++) {
      this.state.drawSprite(g, this.state.uiSprites, Formula.screenWidth / 2, Formula.screenHeight / 2, 0, k, null);
    }

    g.setColor(3676431);
    g.fillRect(2, Formula.screenHeight - 6, Formula.screenWidth - 4, 4);

    g.setColor(16767544);
    g.fillRect(4, Formula.screenHeight - 5, Formula.screenWidth - 8, 2);

    g.setColor(4342338);
    // The full light strip is drawn first, then the unearned part is covered in the darker color.
    // With screenWidth 176 and 50 of 100, 168 × 50 / 100 = 84, so the dark part starts at x = 88.
    int expWidth = (Formula.screenWidth - 8) * this.progress[0] / this.progress[1];

    g.fillRect(expWidth + 4, Formula.screenHeight - 5, Formula.screenWidth - 8 - expWidth, 2);

    for (int k = 0; k < 5; k++) {
      if (this.skillSlots[k] >= 0) {
        this.canvas.formula.drawSprite(g, this.canvas.formula.uiSprites, 82 + k * 19, Formula.screenHeight - 23, 1, this.skillSlots[k], null);

        if (this.skills[this.skillSlots[k]][4] < this.skills[this.skillSlots[k]][2]) {
          // The elapsed cooldown becomes degrees: 2 s into a 4 s cooldown gives 180. The arc
          // covers the remaining 360 - sweep degrees, starting at 95.
          int sweep = (int)(System.currentTimeMillis() - this.cooldownStamps[k][0]) * 360 / (this.skills[this.skillSlots[k]][2] * 1000);

          // Clipping to the 15-pixel square limits the overlay to one icon. The full-screen clip
          // is restored right after.
          g.setClip(54 + k * 19 + 1 + 20, Formula.screenHeight - 20 - 10, 15, 15);

          g.setColor(1973790);
          g.fillArc(50 + k * 19 + 19, Formula.screenHeight - 25 - 12, 28, 28, 95, 360 - sweep);
          g.setClip(0, 0, Formula.screenWidth, Formula.screenHeight);
        }
      }
    }

    // Messages draw only inside the 30-pixel band above screenHeight - 30, and only once they have
    // risen to it.
    g.setClip(0, Formula.screenHeight - 30 - 30, Formula.screenWidth, 30);
    for (int k = 0; k < this.floatingTexts.size() / 2; k++) {
      int[] textInfo = (int[])this.floatingTexts.elementAt((k << 1) + 1);
      if (textInfo[0] <= Formula.screenHeight - 30) {
        Formula.drawOutlined(this.floatingTexts.elementAt(k << 1).toString(), 3, textInfo[0], g, 16776960, 0);
      }
    }

    g.setClip(0, 0, Formula.screenWidth, Formula.screenHeight);
  }

  final boolean canAct()
  {
    int mapValue;
    // Actions are refused when canvas.getMapValue(2, 0, false) is 1, 12 or 18.
    if (((mapValue = this.canvas.getMapValue(2, 0, false)) == 1) || (mapValue == 12) || (mapValue == 18))
    {
      return false;
    }
    return true;
  }

  final void dropRandomItem() {
    Vector candidates = new Vector();
    // A material row j is a candidate when bit filterMask of its column 4 is set.
    for (int j = 0; j <= this.state.materialTable.size() / 2 - 2; j++) {
      if ((Formula.lookup(this.state.materialTable, j, 4, 0, null, false) >> this.filterMask & 0x1) == 1)
        candidates.addElement(j + "");
    }
    if (candidates.size() > 0) {
      byte pick = (byte)this.canvas.nextRandom(candidates.size());
      // If nextRandom(10) yields 0 to 9, the drop happens in dropChance of 10 cases. A value of 3
      // gives a 3 in 10 chance.
      if (this.canvas.nextRandom(10) < this.dropChance)
        applyItem((byte)Integer.parseInt(candidates.elementAt(pick).toString()), 5, 1);
    }
  }

  private void updateQuests(int id, int count)
  {
    // Quest rows 11 to 15 use [0] for state (1 active, 2 done), [2] for the target id, [3] for the
    // amount needed and [4] for progress. Every path out of a match breaks, so only the first
    // matching row advances. notice becomes 9 only if it was 0.
    for (int i = 0; i < 5; i++)
      if ((this.canvas.quests[(i + 11)][0] == 1) && (id == this.canvas.quests[(i + 11)][2])) {
        this.canvas.quests[(i + 11)][4] += count;
        if (this.canvas.quests[(i + 11)][4] < this.canvas.quests[(i + 11)][3]) break;
        this.canvas.quests[(i + 11)][0] = 2;
        if (this.canvas.notice != 0) break;
        this.canvas.notice = 9; break;
      }
  }

  private short getSkillCost(int skillId)
  {
    // Skills 8 and 11 cost nothing while attributes[18] is 108. Skills 16 and 21 have fixed costs.
    if (((skillId != 8) && (skillId != 11)) || (this.attributes[18] != 108)) {
      if (skillId == 16)
        return 150;
      if (skillId == 21) {
        return 120;
      }
      byte baseCost = (byte)Formula.lookup(this.canvas.formula.data, skillId, 3, 0, null, false);

      byte growth = (byte)Formula.lookup(this.canvas.formula.data, skillId, 8, 0, null, false);

      // The cost grows growth percent per level above 1. Base 10, level 4 and growth 20 give 10 +
      // 10 × 3 × 20 / 100 = 16.
      return (short)(baseCost + baseCost * (this.canvas.player.skills[skillId][1] - 1) * growth / 100);
    }

    return 0;
  }

  /**
   * Only cooldowns still charging are touched. A pause saves the elapsed time in column 1. A
   * resume moves the start so that the same time counts as elapsed: 1500 ms saved and resumed at T
   * gives a start of T - 1500. A resume without an earlier pause uses whatever column 1 holds.
   */
  final void pauseCooldowns(boolean pause)
  {
    for (int i = 0; i < 5; i++)
      if ((this.skillSlots[i] >= 0) && (this.skills[this.skillSlots[i]][4] < this.skills[this.skillSlots[i]][2]))
        if (pause) {
          this.cooldownStamps[i][1] = (System.currentTimeMillis() - this.cooldownStamps[i][0]);
        } else
          this.cooldownStamps[i][0] = (System.currentTimeMillis() - this.cooldownStamps[i][1]);
  }
}
