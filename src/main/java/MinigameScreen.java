/*
 * Holds the shared static state and helpers behind every minigame screen, alongside abstract
 * lifecycle hooks that each concrete screen supplies. initStage and initRound allocate the
 * per-stage and per-round arrays. updateHint, showMessage and the caption methods pace the intro
 * and outro with the shared tick counter. setupResults totals and stores the score, queues reward
 * items and starts a results state machine in mode, which updateResults and drawResults step each
 * frame until mode 5 closes the box. A separate phase machine in isScreenDone and
 * advanceCursorStep walks Board through captioned steps until finished is set. The bar target
 * limit is written only by findSegment, so findSegment must run before the results bar is
 * animated.
 */
import javax.microedition.lcdui.Graphics;

abstract class MinigameScreen implements GameConfig {
   private static Board screen = null;
   private static int queueSize;
   /**
    * Holds up to five reward item ids that mode 3 hands out one per key press; queueSize counts
    * the filled entries and queueIndex is the next one to show.
    */
   private static int[] queue;
   private static int queueIndex;
   private static String message;
   /**
    * Chosen result level, set by showMessage and reset to -1 by resetCounters; it picks the item
    * count in setupResults and the text 134 + level under the full bar.
    */
   private static int level;
   static int ticks = 0;
   static int kind;
   static int mode;
   static Cell[] cells = null;
   static Actor[] icons = null;
   /**
    * Four popup slots held in parallel arrays; a slot is live while its timer is above zero.
    */
   private static int[] popupTimers = new int[4];
   private static int[] popupValues = new int[4];
   private static int[] popupX = new int[4];
   private static int[] popupY = new int[4];
   private static String caption;
   public static boolean inputLocked = false;
   static int currentScore;
   private static int bestScore;
   private static boolean promptShown;
   private static int timeLimit;
   static int world;
   static int[] values;
   private static int variant;
   static int[] thresholds;
   static int unit;
   static int score = 0;
   static int slot = -1;
   private static int pos;
   static int stepSize;
   /**
    * Step of the Board sequence: advanceCursorStep moves it forward, and any value past 4 ends the
    * sequence.
    */
   private static int phase;
   static int[] choices;
   static int cursorY = -1;
   static int progress = 0;
   static int cursorX = -1;
   static boolean ready = false;
   static int cost = 0;
   private static int total;
   /**
    * Set by initStage and by the last sequence step; while it is true, the Board pause, resume,
    * busy and draw calls are skipped.
    */
   private static boolean finished;
   /**
    * Target fill of the results bar from 0 to 100, written only by findSegment.
    */
   private static int limit;
   static int hitCount;
   static int bonus;
   /**
    * Indexed as layout[world][slot] with 14 worlds and 5 slots; a non-null entry is a pair whose
    * element 1 playLayoutEffect passes on as a sound id.
    */
   private static int[][][] layout = new int[][][]{{null, {0, 0}, null, null, {0, 0}}, {{0, 0}, null, null, null, null}, {null, null, null, null, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}, null, {0, 0}}, {null, null, {0, 0}, null, null}, {null, null, null, null, {0, 0}}, {null, null, {0, 0}, {0, 0}, null}, {{0, 0}, {0, 0}, null, null, null}, {{0, 0}, {0, 0}, null, null, {0, 0}}, {null, null, null, {0, 0}, null}, {null, null, {0, 0}, null, null}, {null, null, null, {0, 0}, null}, {null, {0, 0}, {0, 0}, {0, 0}, null}, {{0, 0}, null, null, {0, 0}, null}};
   private static int barWidth;
   private static Actor[] items;
   /**
    * Frame counter shared by the hint, caption, results and blink prompt code; each of those
    * phases resets it when it starts.
    */
   static int tick = 0;

   public abstract void onExit();

   public abstract void renderScene(Graphics graphics);

   public abstract void onEnter();

   public abstract void updateLogic();

   public abstract void drawOverlay(Graphics graphics, int x, int y);

   /**
    * Maps a minigame sound kind to a MainScreen sound, each played with argument 1: 0 plays 6, 3
    * plays 7, and 1, 2 or any other value plays 5. The parameter kind shadows the static field of
    * the same name.
    */
   public static void playSfx(int kind, boolean playDefault) {
      switch (kind) {
         case 0:
            MainScreen.playSfx(6, 1);
            break;
         case 1:
         default:
            MainScreen.playSfx(5, 1);
            break;
         case 2:
            MainScreen.playSfx(5, 1);
            break;
         case 3:
            MainScreen.playSfx(7, 1);
      }

   }

   /**
    * Empty default hooks that a subclass may override.
    */
   void onPause() {
   }

   void onSelect(int index) {
   }

   void onBegin() {
   }

   void clearChoices() {
      choices = null;
   }

   /**
    * No bounds check is made, so an index outside the array set up by initStage throws, and
    * calling this before initStage throws a NullPointerException.
    */
   Cell getCell(int index) {
      return cells[index];
   }

   /**
    * world must be 0..13 and slot 0..4 before this is called; slot starts at -1, which would throw
    * an index exception.
    */
   static void playLayoutEffect(int index) {
      int[] effect;
      if ((effect = layout[world][slot]) != null) {
         MainScreen.playSfx(effect[1], -1);
      }

   }

   private static boolean isKind(int value) {
      return kind == value;
   }

   /**
    * Allocates count cells and icons and sets finished so that no Board call runs until the
    * sequence restarts. Integer division runs before the multiply: world 1 gives 33 / 3 = 11
    * units, worlds 4, 5, 7, 9 and 11 give 2, world 13 gives 0, and every other world gives 1.
    */
   static void initStage(int count) {
      finished = true;
      cells = null;
      icons = null;
      cells = new Cell[count];
      icons = new Actor[count];
      int base = 3;
      MainScreen.scene.clearChoices();
      switch (world) {
         case 1:
            base = 33;
            break;
         case 4:
         case 5:
         case 7:
         case 9:
         case 11:
            base = 6;
            break;
         case 6:
         case 8:
         case 12:
         default:
            base = 3;
            break;
         case 10:
            base = 3;
            break;
         case 13:
            base = 0;
      }

      stepSize = base / 3 * unit;
   }

   /**
    * Nulls each element so the Cell and Actor objects can be collected, but keeps the cells and
    * icons arrays themselves at their current length.
    */
   static void releaseArrays() {
      if (cells != null) {
         for(int i = 0; i < cells.length; ++i) {
            cells[i] = null;
         }
      }

      if (icons != null) {
         for(int i = 0; i < icons.length; ++i) {
            icons[i] = null;
         }
      }

      screen = null;
      values = null;
      thresholds = null;
      items = null;
   }

   /**
    * level -1 leaves setupResults on its default item count until showMessage sets a real level.
    */
   static void resetCounters() {
      currentScore = 0;
      bestScore = 0;
      score = 0;
      tick = 0;
      ready = false;
      level = -1;

      for(int i = 0; i < popupTimers.length; ++i) {
         popupTimers[i] = 0;
      }

      hitCount = 0;
   }

   /**
    * values is sized to count and later summed by getTotal. queue has room for exactly five
    * entries, so setupResults may add at most five rewards per round.
    */
   static void initRound(int count) {
      ready = false;
      progress = 0;
      ticks = 0;
      values = new int[count];
      queue = new int[5];

      for(int i = 0; i < 5; ++i) {
         queue[i] = -1;
      }

      queueSize = 0;
   }

   /**
    * tick advances on every call, and sound 0 plays on the call that sees tick == SEGMENT. The
    * result turns true once tick had reached 2 * SEGMENT - 1 before the increment; with SEGMENT =
    * 10, the sound plays at tick 10 and true first comes back when tick is 19.
    */
   static boolean updateHint() {
      if (tick % SEGMENT == 0) {
         switch(tick / SEGMENT) {
            case 1:
               MainScreen.playSfx(0, 1);
               break;
            default:
               return tick++ >= (SEGMENT << 1) - 1;
         }
      }

      return tick++ >= (SEGMENT << 1) - 1;
   }

   /**
    * The text is empty at tick 0, shows text 304 during the first segment, shows text 130 up to
    * tick 2 * SEGMENT, and is empty after that.
    */
   static void drawHint(Graphics graphics) {
      MainScreen.fillRect(graphics, 0, 70, 176, 80, 0, true);
      String text = "";
      if (tick == 0) {
         text = "";
      } else if (tick < SEGMENT) {
         text = MainScreen.text(304);
      } else if (tick <= SEGMENT << 1) {
         text = MainScreen.text(130);
      }

      MainScreen.titleText.setStyle(1);
      MainScreen.titleText.drawText(graphics, text, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Type 1 uses variant 2, type 2 uses variant 3, and any other type uses variant 0 for levels 2
    * and 3 and variant 1 otherwise. The message is text 31 + variant, so type 0 at level 3 shows
    * text 31. Every branch resets tick and schedules setNext(7, 4).
    */
   static void showMessage(int type, int newLevel) {
      level = newLevel;
      switch (type) {
         case 1:
            variant = 2;
            tick = 0;
            message = MainScreen.text(31 + variant);
            MainScreen.showText(message, MainScreen.titleText);
            MainScreen.setNext(7, 4);
            break;
         case 2:
            variant = 3;
            tick = 0;
            message = MainScreen.text(31 + variant);
            MainScreen.showText(message, MainScreen.titleText);
            MainScreen.setNext(7, 4);
            break;
         default:
            switch (newLevel) {
               case 2:
               case 3:
                  variant = 0;
                  break;
               default:
                  variant = 1;
            }

            tick = 0;
            message = MainScreen.text(31 + variant);
            MainScreen.showText(message, MainScreen.titleText);
            MainScreen.setNext(7, 4);
      }

   }

   static boolean isCaptionDone() {
      // Because && short-circuits, tick only counts once MainScreen.captionShown is true; the
      // method returns true when tick was already above HOLD_FRAMES before the increment.
      if (MainScreen.captionShown && tick++ > HOLD_FRAMES) {
         return true;
      }

      return false;
   }

   static void drawCaption(Graphics graphics) {
      MainScreen.drawCaption(graphics, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
   }

   static void setupResults() {
      timeLimit = 100;
      tick = 0;
      // Kind 1 only clears hitCount. Every other kind gets item 0 in a count set by level: 0 gives
      // 40, 1 gives 60, 2 gives 80, 3 gives 100, and any other level, -1 included, gives 20.
      if (isKind(1)) {
         hitCount = 0;
      } else {
         int itemCount;
         switch (level) {
            case 0:
               itemCount = 40;
               break;
            case 1:
               itemCount = 60;
               break;
            case 2:
               itemCount = 80;
               break;
            case 3:
               itemCount = 100;
               break;
            default:
               itemCount = 20;
         }

         MainScreen.showItem(0, itemCount, false);
      }

      // Kinds 1 and 3 queue nothing. Other kinds append rewards to the queue that initRound
      // emptied.
      if (!isKind(3) && !isKind(1)) {
         if (choices != null) {
            // World 8 queues every choice that is not -1, in array order, so choices must hold at
            // most five such entries.
            if (world == 8) {
               for(int i = 0; i < choices.length; ++i) {
                  if (choices[i] != -1) {
                     queue[queueSize++] = choices[i];
                  }
               }
            } else {
               int choiceIndex;
               if (choices == null) {
                  choiceIndex = -1;
               } else {
                  int pick;
                  // Kinds 0 and 2 pick index level - 2. With three choices, level 3 gives 1 % 3 =
                  // 1, while level 0 gives -2 % 3 = -2 because Java's % keeps the sign, so nothing
                  // is queued. choices must be non-empty here, since % by zero throws.
                  switch (kind) {
                     case 0:
                     case 2:
                        pick = level - 2;
                        break;
                     case 3:
                        if (GameEngine.randomInt(0, 100) < 50) {
                           pick = 0;
                        } else {
                           pick = 1;
                        }
                        break;
                     default:
                        pick = -1;
                  }

                  choiceIndex = pick % choices.length;
               }

               if (choiceIndex >= 0) {
                  queue[queueSize++] = choices[choiceIndex];
               }
            }
         }
      } else {
         queueSize = 0;
      }

      // For kinds 0 and 2, the sum of values becomes lastScores[world] and raises
      // bestScores[world] when larger; values {3, 4} against a best of 5 store 7 in both. The four
      // records are saved only when a record slot and store exist.
      switch (kind) {
         case 0:
         case 2:
            int best = MainScreen.bestScores[world];
            int sum = 0;

            for(int i = 0; i < values.length; ++i) {
               sum += values[i];
            }

            if (sum > best) {
               best = sum;
            }

            MainScreen.bestScores[world] = best;
            MainScreen.lastScores[world] = sum;
            if (MainScreen.recordSlot != -1 && MainScreen.recordStore != null) {
               MainScreen.saveRecord(0, slot, world, values, -1, -1, -1, null, -1);
               MainScreen.saveRecord(1, slot, world, null, level, -1, -1, null, -1);
               MainScreen.saveRecord(4, slot, world, null, level, -1, -1, null, -1);
               MainScreen.saveRecord(5, slot, world, null, -1, -1, -1, null, bestScore);
            }
            break;
         case 3:
            MainScreen.setCursor(cursorX, cursorY);
            break;
         case 4:
            MainScreen.updateCounter(getTotal(), level);
      }

      MainScreen.stopSound();
      MainScreen.updateCounter(getTotal(), level);
      // The closing jingle depends on MainScreen.won: sound 9 when it is true, sound 8 otherwise.
      if (MainScreen.won) {
         MainScreen.playSfx(9, 1);
      } else {
         MainScreen.playSfx(8, 1);
      }

      // Builds four markers for the bar, takes the bar width from frame 70 of widgets[4], and
      // starts pos at 0 so the bar fills up from empty in mode 2.
      items = new Actor[4];

      for(int i = 0; i < 4; ++i) {
         items[i] = new Actor(MainScreen.widgets[4], 0, 0, 0);
      }

      barWidth = MainScreen.widgets[4].getWidth(70);
      pos = 0;
      MainScreen.setBox(110, -1, -1);
      mode = 2;
   }

   /**
    * Steps the box and tick each frame, then acts on mode. Only mode 5 can return true, once
    * stepBox reports that the box has finished closing.
    */
   static boolean updateResults() {
      boolean done = false;
      MainScreen.stepBox();
      ++tick;
      switch (mode) {
         case 0:
            if (MainScreen.keyPressed(4)) {
               finishRound();
            }
            break;
         case 1:
         default:
            break;
         case 2:
            // pos climbs by 5 per frame and is clamped to limit; with limit 47 it goes 45 and then
            // 47. Key 4 is accepted only once the bar is full.
            if (pos == limit) {
               if (MainScreen.keyPressed(4) && pos == limit) {
                  // For kind 4, a busy selected slot ends the round at once. Otherwise the slot is
                  // claimed on a win, a caption is wrapped to 156 pixels, and mode 4 shows it in
                  // the box.
                  if (isKind(4)) {
                     inputLocked = true;
                     if (kind != 4 || MainScreen.busy(MainScreen.selectedRow, MainScreen.selectedCol)) {
                        finishRound();
                     } else {
                        if (MainScreen.won) {
                           MainScreen.claimSlot(MainScreen.selectedRow, MainScreen.selectedCol);
                           // A win picks text 313 when the selected row is the current turn and
                           // 315 otherwise. A loss picks 332 at turn 0 on difficulty 3, and 314 or
                           // 316 in every other case.
                           caption = MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(MainScreen.selectedRow == MainScreen.turn ? 313 : 315), 156);
                        } else if (MainScreen.turn == 0 && MainScreen.difficulty == 3) {
                           caption = MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(332), 156);
                        } else {
                           caption = MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(MainScreen.selectedRow == MainScreen.turn ? 314 : 316), 156);
                        }

                        MainScreen.setBox(110, 0, 100);
                        mode = 4;
                     }
                  } else {
                     // Every other kind opens the box for 180 and moves to mode 0, which waits for
                     // key 4 before calling finishRound.
                     MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(317), 156);
                     MainScreen.setBox(110, 0, 180);
                     mode = 0;
                  }
               }
            } else {
               pos += 5;
               if (pos > limit) {
                  pos = limit;
               } else if (pos < 0) {
                  pos = 0;
               }
            }

            for(int i = 0; i < 4; ++i) {
               if (i == 3) {
                  // 176 - barWidth >> 1 parses as (176 - barWidth) / 2, the bar's left edge. With
                  // barWidth 120, markers 0 to 2 sit at x 35, 75 and 115, and marker 3 sits at 28
                  // + 357 / 3 = 147.
                  items[i].setPos((176 - barWidth >> 1) + (i * barWidth - 3) / 3, 180);
               } else {
                  items[i].setPos((176 - barWidth >> 1) + i * barWidth / 3 + 7, 180);
               }

               // A marker lights up while pos is in its third: 0 covers 0..32, 1 covers 33..65 and
               // 2 covers 66..99. For marker 3 the bound is 100 * 100 / 3, so it lights only at
               // pos 100; pos 70 shows marker 2 with animation 29 and the others with 23 + i.
               if (pos >= i * 100 / 3 && pos < (i + 1 == 4 ? 100 : i + 1) * 100 / 3) {
                  items[i].setAnim(i + 27, -1, false);
               } else {
                  items[i].setAnim(i + 23, -1, false);
               }
            }
            break;
         case 3:
            // Each press of key 4 shows the next queued item with count 1; after the last one,
            // advancePhase starts the closing.
            if (MainScreen.keyPressed(4)) {
               if (queueIndex < queueSize) {
                  MainScreen.showItem(queue[queueIndex], 1, false);
                  ++queueIndex;
                  break;
               }

               advancePhase();
            }
            break;
         case 4:
            // Mode 4 also ends when MainScreen.pending turns nonzero, without waiting for a key.
            if (MainScreen.keyPressed(4) || MainScreen.pending != 0) {
               finishRound();
            }
            break;
         case 5:
            done = MainScreen.stepBox();
      }

      return done;
   }

   static void drawResults(Graphics graphics) {
      MainScreen.fillRect(graphics, 0, 0, 176, 220);
      switch (mode) {
         case 0:
            if (tick > timeLimit) {
               drawBlinkPrompt(graphics, 88, 215);
            }
            break;
         case 1:
         default:
            break;
         case 2:
            MainScreen.widgets[4].draw(graphics, 69, 88, 195, 0);
            // Frame 69 is the empty bar. Frame 70, the full bar, is clipped to pos percent of
            // barWidth plus 3, so barWidth 120 at pos 50 shows 63 pixels; the clip is then reset
            // to the full 176 by 220 screen.
            graphics.setClip(176 - barWidth >> 1, 0, pos * barWidth / 100 + 3, 220);
            MainScreen.widgets[4].draw(graphics, 70, 88, 195, 0);
            graphics.setClip(0, 0, 176, 220);

            for(int i = 0; i < 4; ++i) {
               items[i].draw(graphics, 0, 0);
               items[i].endFrame();
            }

            if (pos == limit) {
               MainScreen.textWidget.setStyle(1);
               MainScreen.textWidget.drawText(graphics, MainScreen.text(134 + level), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
               MainScreen.textWidget.setStyle(0);
            }

            if (limit == pos) {
               drawBlinkPrompt(graphics, 88, 215);
            }
            break;
         case 3:
            // Two lines of text are stacked one line height apart, starting at y 60.
            int lineHeight = MainScreen.textWidget.getHeight() + MainScreen.textWidget.getLineGap();
            MainScreen.textWidget.drawText(graphics, MainScreen.text(148), 88, 60, Graphics.HCENTER | Graphics.TOP);
            MainScreen.textWidget.drawText(graphics, MainScreen.text(149), 88, lineHeight + 60, Graphics.HCENTER | Graphics.TOP);
            drawBlinkPrompt(graphics, 88, 215);
            break;
         case 4:
            // The caption is hidden while boxState is 1. Its line gap is widened by 2 only for
            // this draw and then restored.
            if (MainScreen.boxState != 1) {
               MainScreen.textWidget.setStyle(0);
               int gap = MainScreen.textWidget.getLineGap();
               MainScreen.textWidget.setLineGap(gap + 2);
               MainScreen.textWidget.drawText(graphics, caption, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
               MainScreen.textWidget.setLineGap(gap);
            }

            drawBlinkPrompt(graphics, 88, 215);
            MainScreen.updateCounter(getTotal(), level);
            // At turn 0 on difficulty 3 with nothing pending after a win, text 148 is drawn at y
            // 40 when hasExtra is set, leaving the centre for text 328 when hasBonus is also set;
            // without hasExtra it is centred instead.
            if (MainScreen.turn == 0 && MainScreen.difficulty == 3 && MainScreen.pending == 0 && MainScreen.hasExtra && MainScreen.won) {
               MainScreen.textWidget.drawOutlined(graphics, MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(148), 156), 88, 40, Graphics.HCENTER | Graphics.VCENTER);
            } else if (MainScreen.turn == 0 && MainScreen.difficulty == 3 && MainScreen.pending == 0 && MainScreen.won) {
               MainScreen.textWidget.drawOutlined(graphics, MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(148), 156), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (MainScreen.turn == 0 && MainScreen.difficulty == 3 && MainScreen.pending == 0 && MainScreen.hasExtra && MainScreen.won && MainScreen.hasBonus) {
               MainScreen.textWidget.setStyle(0);
               MainScreen.textWidget.drawOutlined(graphics, MainScreen.wrapText(MainScreen.textWidget, MainScreen.text(328), 156), 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            }
      }

   }

   /**
    * A non-empty reward queue first goes through mode 3, starting at index 0 with a sound and an
    * open box; otherwise the closing begins at once.
    */
   private static void finishRound() {
      if (queueSize > 0) {
         queueIndex = 0;
         MainScreen.playSfx(0, 1);
         MainScreen.setBox(110, 0, 100);
         mode = 3;
      } else {
         advancePhase();
      }

   }

   /**
    * Shrinks the box from its current height when that height is not negative. Mode 5 then lets
    * updateResults return true once stepBox is done.
    */
   private static void advancePhase() {
      if (MainScreen.boxHeight >= 0) {
         MainScreen.setBox(110, MainScreen.boxHeight, 0);
      }

      mode = 5;
   }

   /**
    * Kinds 0 and 2 offer the panel only when wallet[0] covers cost, and kind 4 offers it only
    * after a loss; other kinds never show it.
    */
   static void openPrompt() {
      tick = 0;
      promptShown = false;
      switch (kind) {
         case 0:
         case 2:
            promptShown = MainScreen.wallet[0] >= cost;
            break;
         case 1:
         case 3:
         default:
            break;
         case 4:
            promptShown = !MainScreen.won;
      }

      if (promptShown) {
         MainScreen.openPanel(73, true, false);
      }

   }

   /**
    * Returns true when there is no prompt or when answer 1 is picked. Answer 0 pays cost, so a
    * wallet of 120 with cost 50 drops to 70, schedules setNext(7, 0) and still returns false.
    */
   static boolean handlePrompt() {
      if (promptShown) {
         if (MainScreen.pollSelect()) {
            if (MainScreen.pollResult == 0) {
               MainScreen.wallet[0] -= cost;
               MainScreen.setNext(7, 0);
            } else if (MainScreen.pollResult == 1) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   static void drawPromptIfShown(Graphics graphics) {
      if (promptShown) {
         MainScreen.drawPanel(graphics);
      }

   }

   /**
    * Each kind starts its own transition; kinds other than 0 to 4 start none.
    */
   static void leaveMinigame() {
      switch (kind) {
         case 0:
         case 2:
         case 3:
            MainScreen.startTransition(16, 6, 0, 1, false, true);
            break;
         case 1:
            MainScreen.startTransition(10, 10, 0, 4, false, true);
            break;
         case 4:
            MainScreen.startTransition(16, 13, 0, 8, false, true);
      }

   }

   // Blinking prompt at the bottom of the screen; the position arguments are not used.
   private static void drawBlinkPrompt(Graphics graphics, int x, int y) {
      // The prompt is visible on 5 of every 10 ticks, and tick wraps to 0 after passing 50 while
      // it is visible.
      if (tick % 10 < 5) {
         MainScreen.textWidget.drawText(graphics, MainScreen.text(29), 88, 215, Graphics.HCENTER | Graphics.BOTTOM);
         if (tick > 50) {
            tick = 0;
         }
      }

   }

   static void addPopup(int value, int x, int y) {
      int index;
      // A popup is dropped when findFree returns -1, meaning no slot has a zero timer.
      if ((index = MainScreen.findFree(popupTimers, 0)) != -1) {
         MainScreen.textWidget.setText(String.valueOf(value));
         int halfWidth = Cell.width >> 1;
         int halfHeight = Cell.height >> 1;
         // Keeps the number on screen: x stays within half a cell of both edges, and y stays at
         // least halfHeight + 30 and at most 220. With a Cell.height of 20, y is raised to at
         // least 40.
         if (x < halfWidth) {
            x = halfWidth;
         } else if (x + halfWidth > 176) {
            x = 176 - halfWidth;
         }

         if (y - 30 < halfHeight) {
            y = halfHeight + 30;
         } else if (y > 220) {
            y = 220;
         }

         popupTimers[index] = 15;
         popupValues[index] = value;
         popupX[index] = x;
         popupY[index] = y;
      }

   }

   /**
    * Each live popup is drawn 15 pixels above its y, then moves up 1 pixel and loses one frame of
    * its timer, so it lasts 15 draws. Values above zero use style 0 and all others use style 1,
    * and the caller's style is restored afterwards.
    */
   static void drawPopups(Graphics graphics) {
      int previousStyle = MainScreen.textWidget.getStyle();

      for(int i = 0; i < 4; ++i) {
         if (popupTimers[i] > 0) {
            MainScreen.textWidget.setStyle(popupValues[i] > 0 ? 0 : 1);
            MainScreen.textWidget.drawText(graphics, String.valueOf(popupValues[i]), popupX[i], popupY[i] - 15, Graphics.HCENTER | Graphics.VCENTER);
            --popupTimers[i];
            --popupY[i];
         }
      }

      MainScreen.textWidget.setStyle(previousStyle);
   }

   static boolean isScreenDone() {
      // Phases 0 and 4 advance once MainScreen stops running. The return value is finished, which
      // becomes true only after phase 4 advances.
      switch (phase) {
         case 0:
         case 4:
            if (!MainScreen.isRunning()) {
               advanceCursorStep();
            }
            break;
         case 1:
         case 3:
            if (!MainScreen.isRunning()) {
               // From phase 1, reaching the end moves on to 2 with the first board slot selected.
               // Otherwise phase is forced to 3 and advanced to 4, and this world's build level
               // count goes up by one.
               if (phase == 1) {
                  if (MainScreen.atEnd()) {
                     advanceCursorStep();
                     selectFirstItem();
                  } else {
                     phase = 3;
                     advanceCursorStep();
                     ++MainScreen.buildLevelInfo[world];
                  }
               } else if (phase == 3) {
                  if (MainScreen.atEnd()) {
                     phase = 1;
                     advanceCursorStep();
                     selectFirstItem();
                  } else {
                     advanceCursorStep();
                  }
               }
            }
            break;
         case 2:
            if (!MainScreen.isRunning()) {
               // Phase 2 waits either for key 6, which jumps to 4 through phase 3, or for a
               // completed board, which advances to 3.
               if (MainScreen.keyPressed(6)) {
                  phase = 3;
                  advanceCursorStep();
               } else if (Board.isComplete()) {
                  advanceCursorStep();
               }
            }
            break;
         default:
            return finished;
      }

      return finished;
   }

   /**
    * Once finished is set, whether by initStage or by the last step, these calls leave Board alone
    * and isScreenBusy reports false.
    */
   static void pauseScreen() {
      if (!finished) {
         Board.pause();
      }

   }

   static void resumeScreen() {
      if (!finished) {
         Board.resume();
      }

   }

   static boolean isScreenBusy() {
      if (finished) {
         return false;
      }

      return Board.isBusy();
   }

   private static void selectFirstItem() {
      // Selects the board item whose index is stored in Board.slots[0].
      Board.selectIndex(Board.slots[0]);
   }

   static boolean isFinished() {
      return finished;
   }

   /**
    * Does nothing once finished. Otherwise it increments phase and shows that step's text: phases
    * 1 and 3 as titles (162 and 170), phases 0 and 4 as subtitles (171 and 161), and phase 2 with
    * no text. Any phase past 4 finishes, releases Board and cleans up.
    */
   private static void advanceCursorStep() {
      if (!finished) {
         String text = null;
         boolean asTitle = false;
         switch (++phase) {
            case 0:
               text = MainScreen.text(171);
               break;
            case 1:
               text = MainScreen.text(162);
               asTitle = true;
               break;
            case 2:
               break;
            case 3:
               text = MainScreen.text(170);
               asTitle = true;
               break;
            case 4:
               text = MainScreen.text(161);
               break;
            default:
               finished = true;
               Board.release();
               MainScreen.cleanup();
         }

         if (text != null) {
            if (asTitle) {
               MainScreen.showTitle(text);
            } else {
               MainScreen.showSubtitle(text);
            }
         }

      }
   }

   /**
    * Phase 2 always draws Board, while phases 0, 1, 3 and 4 draw it only when drawBoard is set;
    * nothing is drawn once finished. drawScreen passes false, so it draws only in phase 2.
    */
   static void drawScreenLayer(Graphics graphics, boolean drawBoard) {
      if (!finished) {
         switch (phase) {
            case 0:
            case 1:
            case 3:
            case 4:
               if (drawBoard) {
                  Board.draw(graphics);
               }
               break;
            case 2:
               Board.draw(graphics);
         }

      }
   }

   static void drawScreen(Graphics graphics) {
      drawScreenLayer(graphics, false);
   }

   static void drawStatus(Graphics graphics) {
      // Screen 3 shows HUD item 23 only when a record store exists, paired with 61. Screen 9 in
      // phase 2 shows 35 while MainScreen is not running, and all other cases clear both items.
      if (MainScreen.currentScreen == 3) {
         MainScreen.setHud(MainScreen.recordStore == null ? -1 : 23, 61);
      } else if (MainScreen.currentScreen == 9 && phase == 2) {
         MainScreen.setHud(-1, MainScreen.isRunning() ? -1 : 35);
      } else {
         MainScreen.setHud(-1, -1);
      }

   }

   static String formatTime(int frames) {
      // The time runs at 12 frames per second: 1500 frames give 125000 ms, which is 2 minutes 5
      // seconds, or "02:05". frames * 1000 is computed in int before widening, so it wraps for
      // more than 2147483 frames. Minutes are capped at 59.
      long millis = frames * 1000 / 12;
      long minutes = millis / 1000L / 60L;
      long seconds = (millis - minutes * 1000L * 60L) / 1000L;
      if (minutes > 59L) {
         minutes = 59L;
      }

      StringBuffer buffer = new StringBuffer(10);
      if (minutes < 10L) {
         buffer.append("0");
      }

      buffer.append(minutes).append(":");
      if (seconds < 10L) {
         buffer.append("0");
      }

      buffer.append(seconds);
      return buffer.toString();
   }

   static int computeReward(int type, int amount) {
      // Only type 3 with amount 6 is changed, to 15; every other pair returns amount unchanged.
      if (type == 3 && amount == 6) {
         return 15;
      } else {
         return amount;
      }
   }

   /**
    * Keeps the running maximum; setupResults saves bestScore as record 5.
    */
   static void updateBestScore() {
      if (currentScore > bestScore) {
         bestScore = currentScore;
      }

   }

   /**
    * Writes the sum into the total field as well as returning it. values must already exist from
    * initRound.
    */
   static int getTotal() {
      total = 0;

      for(int i = 0; i < values.length; ++i) {
         total += values[i];
      }

      return total;
   }

   // Finds the highest of the four thresholds reached and sets the bar fill (0..100) for it.
   static int findSegment(int value, int[] thresholds) {
      int segment = 0;
      limit = 0;

      // segment ends as the last index whose threshold value reaches. With ascending thresholds
      // this is the highest one reached, and a value below thresholds[0] leaves it at 0.
      for(int i = 0; i < 4; ++i) {
         if (value >= thresholds[i]) {
            segment = i;
         }
      }

      switch (segment) {
         case -1:
            limit = 0;
            break;
         case 3:
            limit = 100;
            break;
         default: {
            // Interpolates within that third. With thresholds {0, 100, 200, 300} and value 150,
            // segment is 1, start is 33, span is 33, and limit is 33 + 50 * 33 / 100 = 49.
            // Adjacent thresholds must differ, or the division throws.
            int start = segment * 100 / 3;
            int span = (segment + 1) * 100 / 3 - segment * 100 / 3;
            limit = start + (value - thresholds[segment]) * span / (thresholds[segment + 1] - thresholds[segment]);
            break;
         }
      }

      // A value below thresholds[0] gives a negative limit, which is raised to 0 here.
      limit = limit > 100 ? 100 : (limit < 0 ? 0 : limit);
      return segment;
   }
}
