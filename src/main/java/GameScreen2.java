/*
 * Runs the game's full-screen canvas as a numbered state machine. screenState decides what paint
 * draws, how a queued key is interpreted and which per-frame update runs, and each state may own
 * two soft-key commands in commandTable. Key presses and soft-key commands are pushed into a small
 * ring buffer. The thread started by start() loops: it takes at most one queued key through
 * mapKey, then calls tick, and it changes state through setState whenever either returns a
 * different number before repainting. setState clears pending keys, swaps the soft-key commands,
 * runs the entry setup in onStateEntered and forces a full redraw. Almost all data is static and
 * shared with GameScreen, MainMidlet, LevelData and the menus, and createCommands, initLayout and
 * computeLayout set up the commands, menus and scroll limits that the states read.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Acts both as the Canvas that receives key events and paint calls and as the Runnable for the
 * loop thread, so the event callbacks and the loop work on the same static fields.
 */
public final class GameScreen2 extends Canvas implements CommandListener, Runnable {
   /**
    * While this is true, keyPressed and commandAction drop all input, and state 24 paints a
    * waiting message instead of moving on to the briefing.
    */
   public static boolean levelLoading = false;
   /**
    * Chooses which of two marker images the results dialog shows when the score reaches the expert
    * mark.
    */
   public static boolean expertBefore = false;
   /**
    * needsRedraw asks for a full repaint that includes backgrounds. partialRedraw asks only for
    * the parts that change on a keypress, such as menu rows, scrolled text or cursors. drawState
    * skips a state's drawing when both are false, and paint clears both after drawing in every
    * state except 2.
    */
   public static boolean needsRedraw = true;
   public static boolean partialRedraw = true;
   /**
    * Bottom of the header area as returned by drawHeader. It is stored during a full redraw so
    * that menu states can place their rows at the same spot on partial redraws.
    */
   public static short topY;
   /**
    * Indexed by story level 0 to 39. A true entry draws the cleared icon on the map and adds an
    * extra text line below the level title.
    */
   public static boolean[] levelCleared;
   public static Random random;
   /**
    * Best score per story level, indexed 0 to 39. The value -1 marks a locked level: the map draws
    * it with the locked icon and the cursor cannot move onto it. Unlocking writes 0, and only
    * values above 0 are printed as a score.
    */
   public static int[] levelScores;
   /**
    * Best score per challenge entry, indexed by challengeCursor from 0 to 11.
    */
   public static int[] bestScores;
   public static byte worldIndex;
   public static byte stageIndex;
   /**
    * One-based story level number, so map index levelCursor corresponds to levelNumber levelCursor
    * + 1. LevelData text arrays are read at levelNumber - 1.
    */
   public static byte levelNumber;
   public static byte selectedLevel;
   public static byte levelCode;
   public static Image backgroundImage = null;
   /**
    * Dialog slide position, from 1000 with the box fully above the screen down to 0 with the box
    * in place. tick moves it by elapsed milliseconds, and the text inside the results and briefing
    * dialogs appears only at exactly 0.
    */
   public static int dialogSlide;
   /**
    * True while the dialog slides in. It turns false once the player dismisses the dialog and it
    * slides back out.
    */
   public static boolean dialogSlidingIn;
   /**
    * Current state number, 0 to 24. It is the row index into commandTable and the switch key in
    * drawState, mapKey, tick and onStateEntered.
    */
   public static byte screenState;
   private MainMidlet app;
   public static Font font = MainMidlet.font;
   public static int lineHeight;
   /**
    * Ring buffer of pending keys. queueHead is the next slot to read and queueTail the next slot
    * to write, and equal indices mean the buffer is empty. One slot always stays unused, so at
    * most five keys can wait at once.
    */
   private static int[] keyQueue;
   private static int queueHead;
   private static int queueTail;
   /**
    * Divisor in drawProgressBar. Its starting value of 1 keeps that division defined before a
    * total is assigned.
    */
   public static int maxProgress = 1;
   public static int progress;
   /**
    * Optional second caption line under the progress bar; null hides it.
    */
   public static String infoText = null;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int contentWidth;
   public static int listHeight;
   public static int listWidth;
   public static int dialogHeight;
   /**
    * The loop in run continues only while this field still refers to the thread running it.
    * Assigning another thread or null ends the old loop after its current pass.
    */
   public static Thread gameThread;
   private static int upgradeCellHeight;
   private static int upgradeCellWidth;
   public static long lastFrameTime;
   public static long splashStartTime;
   public static ListMenu mainMenu;
   public static ListMenu helpMenu;
   /**
    * Labels for helpMenu. createCommands writes them, and initLayout passes the array to
    * helpMenu.setItems.
    */
   public static String[] helpMenuItems = new String[4];
   public static byte helpReturnState;
   /**
    * Each group of four shorts describes one scrolling text screen: the clip height of the visible
    * window, the full wrapped text height, the largest scroll position in lines, and the current
    * scroll position in lines.
    */
   public static short howToPlayClipHeight;
   public static short howToPlayTextHeight;
   public static short howToPlayScrollMax;
   public static short howToPlayScroll;
   public static short storyHelpClipHeight;
   public static short storyHelpTextHeight;
   public static short storyHelpScrollMax;
   public static short storyHelpScroll;
   public static short challengeHelpClipHeight;
   public static short challengeHelpTextHeight;
   public static short challengeHelpScrollMax;
   public static short challengeHelpScroll;
   /**
    * State that the about screen returns to when it is closed with the back command.
    */
   public static byte aboutReturnState;
   public static short aboutClipHeight;
   public static short aboutTextHeight;
   public static short aboutScrollMax;
   public static short aboutScroll;
   public static ListMenu settingsMenu;
   public static String[] settingsItems = new String[2];
   public static byte settingsReturnState;
   public static short stationsHelpClipHeight;
   public static short stationsHelpTextHeight;
   public static short stationsHelpScrollMax;
   public static short stationsHelpScroll;
   /**
    * Zero-based index, 0 to 39, of the story level highlighted on the map. levelCursor / 10 is its
    * world page and levelCursor % 10 is its column in the row of ten.
    */
   public static byte levelCursor;
   /**
    * slideX is the horizontal centre of the current world image: centerX when settled, and up to
    * 110 pixels past either screen edge while the page changes. scrollX is the offset of the
    * background image, which tick derives from mapPage and slideX.
    */
   public static int slideX;
   public static int scrollX;
   /**
    * World page, 0 to 3, whose image is currently drawn. It can lag behind the cursor's page while
    * an image slides out.
    */
   public static byte mapPage;
   public static ListMenu pauseMenu;
   public static ListMenu cheatMenu;
   /**
    * Timestamps of the previous results and briefing ticks, used to advance dialogSlide by the
    * real time elapsed.
    */
   public static long resultsLastTick;
   public static long briefingLastTick;
   public static short levelScroll;
   public static short levelScrollMax;
   public static short levelClipHeight;
   public static short levelTextHeight;
   /**
    * Index 0 to 11 of the highlighted challenge entry. challengeCursor / 3 is the world and
    * challengeCursor % 3 is the stage within it.
    */
   public static byte challengeCursor;
   public static short detailClipHeight;
   public static short detailTextHeight;
   public static short detailScrollMax;
   public static short detailScroll;
   public static short messageClipHeight;
   public static short messageTextHeight;
   public static short messageScrollMax;
   public static short messageScroll;
   /**
    * The three upgrades offered in state 20. Codes 0 to 5 name an upgrade kind, 6 opens a table
    * and 7 marks an empty slot that the cursor cannot reach.
    */
   public static byte[] upgradeChoices;
   public static byte upgradeCursor;
   /**
    * Milliseconds spent in state 22, driving the cursor move, the rising world image and the
    * automatic level start.
    */
   public static int worldRevealTimer;
   /**
    * Page being revealed in state 22. drawState plays the rising animation only once mapPage has
    * reached it.
    */
   public static byte newWorldPage;
   /**
    * Per-state soft-key commands. Column 0 is reported as key Integer.MIN_VALUE and column 1 as
    * Integer.MIN_VALUE + 1. Which physical soft key shows each command depends on the command's
    * priority, not on its column. A null entry leaves that side without a command.
    */
   public static final Command[][] commandTable = new Command[25][2];
   /**
    * Priority given to the menu and select commands, while secondaryPriority goes to back and
    * exit. In addCommand, 1000 routes a command to the left soft key and 2000 to the right one,
    * and createCommands swaps the two values when JAD_SK_PLACEMENT is not 0.
    */
   public static int primaryPriority;
   public static int secondaryPriority;
   public static Command menuCommand;
   public static Command backCommand;
   public static Command selectCommand;
   public static Command exitCommand;
   public static Command blankCommand;
   /**
    * Empty placeholders carrying the two soft-key priorities. addCommand never stores them, so
    * adding one leaves its soft key empty.
    */
   public static Command leftSlotCommand;
   public static Command rightSlotCommand;
   /**
    * Placeholders that setState adds and removes for a side whose commandTable entry is null.
    */
   public static Command leftCommand;
   public static Command rightCommand;
   /**
    * Scratch flags for the six upgrade kinds, used while onStateEntered picks the upgrade choices.
    */
   public static boolean[] upgradeAvailable = new boolean[6];
   /**
    * Command fired by the left soft key, or null. addCommand sets it from the command's priority,
    * and removeCommand clears it.
    */
   private Command softKeyLeft = null;
   private Command softKeyRight = null;
   /**
    * Copy of lineHeight taken in initLayout, used as the height of soft buttons.
    */
   public static short lineSpacing;
   public static short footerY;
   /**
    * Set once the first splash image has been drawn, so that the second image is shown only after
    * the first has appeared.
    */
   private static boolean splashShown = false;
   private Image loadingLogo = null;

   /**
    * Full-screen mode is switched on before the size is read, so every derived layout value uses
    * the size reported in that mode.
    */
   public GameScreen2(MainMidlet mainMidlet) {
      this.setFullScreenMode(true);
      this.app = mainMidlet;
      // Six slots give a queue of five keys, because enqueueKey keeps one slot free to tell a full
      // buffer from an empty one.
      keyQueue = new int[6];
      queueHead = 0;
      queueTail = 0;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // Example for a 240 by 320 screen: centerX 120, contentWidth 218, listHeight 216, listWidth
      // 218 and dialogHeight 235.
      centerX = screenWidth >> 1;
      contentWidth = screenWidth - 22;
      listHeight = screenHeight - 104;
      listWidth = contentWidth;
      dialogHeight = screenHeight - 85;
      footerY = (short)(screenHeight - lineSpacing);
      random = new Random();
   }

   /**
    * Draws the current state and then resets the clip to the full screen, so the next paint starts
    * unclipped.
    */
   public final void paint(Graphics graphics) {
      graphics.setFont(MainMidlet.font);
      this.drawState(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Outside gameplay the redraw flags are consumed here, so later frames draw nothing until
      // input or tick raises them again. State 2 leaves them untouched and redraws its scene on
      // every frame.
      if(screenState != 2) {
         needsRedraw = false;
         partialRedraw = false;
      }

      // During gameplay each paint also pauses 25 ms, on top of the 20 ms sleep in run. An
      // interrupt ends the pause early.
      if(screenState == 2) {
         try {
            Thread.sleep(25L);
         } catch (Exception e) {
            return;
         }
      }

   }

   /**
    * Turns a soft-key command into one of two reserved key codes and queues it, so commands reach
    * mapKey through the same queue, one per frame, like ordinary keys.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(!levelLoading && screenState != 23) {
         // soft key commands are queued as two reserved key codes
         int key = -1;
         // Only the current state's row counts, so a command from another state is ignored.
         if(commandTable[screenState][0] == command) {
            key = Integer.MIN_VALUE;
         } else if(commandTable[screenState][1] == command) {
            key = -2147483647;
         }

         if(key != -1) {
            this.enqueueKey(key);
         }

      }
   }

   /**
    * Game loop. Each pass handles at most one queued key, advances the current state, requests a
    * repaint and waits until it is done, then sleeps 20 ms. Interrupts during the sleep are
    * ignored.
    */
   public final void run() {
      Thread current = Thread.currentThread();

      do {
         this.processKeyQueue();
         this.updateState();
         System.gc();
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(20L);
         } catch (Exception e) {
            ;
         }
      } while(current == gameThread);

   }

   /**
    * Creates the loop thread, sets GameScreen.introTimer to 2200, resets the frame clock so the
    * first tick measures from here, and enters state 1 before the thread starts.
    */
   public final void start() {
      this.serviceRepaints();
      gameThread = new Thread(this);
      GameScreen.introTimer = 2200;
      lastFrameTime = System.currentTimeMillis();
      // When the state is already 1, setState is skipped, so onStateEntered does not run a second
      // time.
      if(screenState != 1) {
         this.setState((byte)1);
      }
      gameThread.start();

   }

   /**
    * Soft keys are resolved to the command currently bound to that side and routed through
    * commandAction. Digit, star and pound keys are queued with their raw key codes, and every
    * other key is queued as its game action.
    */
   public final void keyPressed(int keyCode) {
      if(!levelLoading && screenState != 23) {
         Command command = null;
         // Both the negative and the positive forms of 6 and 7 count as the left and right soft
         // keys. When no command is bound to that side, the key code falls through to
         // getGameAction.
         if(keyCode == -6 || keyCode == 6) {
            if(this.softKeyLeft != null) {
               command = this.softKeyLeft;
            }
         } else if((keyCode == -7 || keyCode == 7) && this.softKeyRight != null) {
            command = this.softKeyRight;
         }

         if(command != null) {
            this.commandAction(command, this);
         } else {
            int key;
            if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
               key = keyCode;
            } else {
               key = this.getGameAction(keyCode);
            }

            // getGameAction returns 0 for keys without a game action, and those keys are dropped.
            if(key != 0) {
               this.enqueueKey(key);
            }

         }
      }
   }

   /**
    * Releases are not queued. They go straight to GameScreen, and only during gameplay once
    * GameScreen.layoutReady is set; every other state acts on presses alone.
    */
   public final void keyReleased(int keyCode) {
      int key;
      if(screenState == 2 && GameScreen.layoutReady) {
         if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
            key = keyCode;
         } else {
            key = this.getGameAction(keyCode);
         }

         GameScreen.keyReleased(key);
      }

   }

   /**
    * Auto-repeat counts as further presses, so holding a direction keeps moving cursors and
    * scrolling text.
    */
   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Appends to the ring buffer unless it is full. Example: with head 2 and tail 1, (1 + 1) % 6
    * equals the head, so the key is dropped instead of overwriting one that has not been read.
    */
   private void enqueueKey(int key) {
      if((queueTail + 1) % 6 != queueHead) {
         keyQueue[queueTail] = key;
         queueTail = (byte)((queueTail + 1) % 6);
      }

   }

   /**
    * When the canvas is hidden, gameplay gets GameScreen.quitRequested set. On the first hide the
    * app is also marked paused, resource loading is suspended and all sounds stop.
    */
   public final void hideNotify() {
      synchronized(MainMidlet.gameScreen) {
         if(screenState == 2 && GameScreen.layoutReady) {
            GameScreen.quitRequested = true;
         }

         if(!MainMidlet.paused) {
            MainMidlet.paused = true;
            ResourceLoader.setSuspended(true);
            InputHelper.stopAll();
            // During the splash, splashStartTime is turned from a start time into elapsed time,
            // and showNotify turns it back. Example: the splash started at 1000 and was hidden at
            // 3000, so 2000 is stored; shown again at 10000, the value becomes 8000 and the splash
            // resumes with 2000 ms already counted. Re-entering state 1 refreshes its commands,
            // and onStateEntered skips its setup because the value is not zero.
            if(screenState == 1) {
               splashStartTime = System.currentTimeMillis() - splashStartTime;
               this.setState((byte)1);
            }
         }

      }
   }

   public final void showNotify() {
      synchronized(MainMidlet.gameScreen) {
         if(MainMidlet.paused) {
            MainMidlet.paused = false;
            ResourceLoader.setSuspended(false);
            // This reverses the conversion made in hideNotify, restarting the splash clock minus
            // the time already shown.
            if(screenState == 1) {
               splashStartTime = System.currentTimeMillis() - splashStartTime;
               this.setState((byte)1);
            }
         }

         // Forces a full redraw, because partial redraws assume the previous frame is still on
         // screen.
         needsRedraw = true;
      }
   }

   /**
    * Builds the menus from lineHeight, contentWidth and listHeight, so those values must already
    * be set. The item lists are chosen from the saved configuration and the cheatsEnabled flag.
    */
   public static final void initLayout() {
      lineSpacing = (short)lineHeight;
      GameScreen.menuLabelWidth = (byte)(font.stringWidth(StringTable.getString(1)) + 3);
      font.stringWidth(StringTable.getString(3));
      // Menu heights are taken from listHeight so the menus fit inside the box drawn by
      // drawHeader. The help menu gives up one line to its title.
      mainMenu = new ListMenu(13, contentWidth - 2, listHeight - 8, font);
      helpMenu = new ListMenu(13, contentWidth - 2, listHeight - lineHeight, font);
      settingsMenu = new ListMenu(13, contentWidth, listHeight - 8, font);
      pauseMenu = new ListMenu(13, contentWidth, listHeight - 8, font);
      cheatMenu = new ListMenu(10, contentWidth - 1, listHeight - 8, font);
      mainMenu.setItems(new String[]{StringTable.getString(19), StringTable.getString(20), StringTable.getString(21), StringTable.getString(22), StringTable.getString(23), StringTable.getString(6)});
      helpMenu.setItems(helpMenuItems);
      MainMidlet.loadConfig();
      // Settings labels come in pairs: when setting 0 equals 1 the items are strings 33 and 36,
      // otherwise 34 and 35. mapKey uses these pairs to tell the return item from the toggle item.
      if(MainMidlet.settings[0] == 1) {
         settingsItems[0] = StringTable.getString(33);
         settingsItems[1] = StringTable.getString(36);
      } else {
         settingsItems[0] = StringTable.getString(34);
         settingsItems[1] = StringTable.getString(35);
      }

      // With cheats enabled, the pause menu gets a fifth item, string 28, which mapKey uses to
      // open the cheat menu.
      if(MainMidlet.cheatsEnabled) {
         settingsMenu.setItems(settingsItems);
         pauseMenu.setItems(new String[]{StringTable.getString(27), StringTable.getString(22), StringTable.getString(21), StringTable.getString(26), StringTable.getString(28)});
      } else {
         settingsMenu.setItems(settingsItems);
         pauseMenu.setItems(new String[]{StringTable.getString(27), StringTable.getString(22), StringTable.getString(21), StringTable.getString(26)});
      }

      if(MainMidlet.cheatsEnabled) {
         cheatMenu.setItems(new String[]{StringTable.getString(29), StringTable.getString(30), "Unlock all levels"});
      }

   }

   /**
    * Creates the shared commands and fills commandTable. States whose rows stay null get no
    * soft-key commands from setState.
    */
   public final void createCommands() {
      leftSlotCommand = new Command("", Command.SCREEN, 1000);
      rightSlotCommand = new Command("", Command.SCREEN, 2000);
      String placement;
      // A missing JAD_SK_PLACEMENT property counts as "0". Any other value, after trimming and
      // lower-casing, swaps the soft keys used by the select and menu commands.
      if((placement = this.app.getAppProperty("JAD_SK_PLACEMENT")) == null) {
         placement = "0";
      }

      // With placement 0, menu and select get priority 1000, which addCommand assigns to the left
      // soft key, and back and exit get 2000, the right one.
      if(placement.trim().toLowerCase().equals("0")) {
         primaryPriority = 1000;
         secondaryPriority = 2000;
         leftCommand = leftSlotCommand;
         rightCommand = rightSlotCommand;
      } else {
         primaryPriority = 2000;
         secondaryPriority = 1000;
         leftCommand = rightSlotCommand;
         rightCommand = leftSlotCommand;
      }

      menuCommand = new Command(StringTable.getString(1), Command.SCREEN, primaryPriority);
      backCommand = new Command(StringTable.getString(2), Command.SCREEN, secondaryPriority);
      selectCommand = new Command(StringTable.getString(3), Command.SCREEN, primaryPriority);
      new Command(StringTable.getString(4), Command.SCREEN, secondaryPriority);
      exitCommand = new Command(StringTable.getString(5), Command.SCREEN, secondaryPriority);
      blankCommand = new Command("", Command.SCREEN, primaryPriority);
      // Rows never assigned here, such as those of states 1, 22, 23 and 24, stay null. Row 14 is
      // filled only when cheats are enabled.
      commandTable[2][1] = menuCommand;
      commandTable[3][0] = selectCommand;
      commandTable[4][1] = selectCommand;
      commandTable[4][0] = backCommand;
      helpMenuItems[0] = StringTable.getString(38);
      helpMenuItems[1] = StringTable.getString(18);
      helpMenuItems[2] = StringTable.getString(19);
      helpMenuItems[3] = StringTable.getString(20);
      commandTable[5][0] = blankCommand;
      commandTable[5][1] = backCommand;
      commandTable[6][1] = blankCommand;
      commandTable[6][0] = backCommand;
      commandTable[7][1] = blankCommand;
      commandTable[7][0] = backCommand;
      commandTable[8][1] = blankCommand;
      commandTable[8][0] = backCommand;
      commandTable[9][0] = selectCommand;
      commandTable[10][1] = selectCommand;
      commandTable[10][0] = backCommand;
      commandTable[21][1] = selectCommand;
      commandTable[21][0] = backCommand;
      commandTable[11][1] = blankCommand;
      commandTable[11][0] = backCommand;
      commandTable[12][1] = selectCommand;
      commandTable[12][0] = backCommand;
      commandTable[13][1] = selectCommand;
      commandTable[13][0] = backCommand;
      commandTable[15][0] = selectCommand;
      commandTable[16][0] = selectCommand;
      commandTable[17][1] = selectCommand;
      commandTable[17][0] = backCommand;
      commandTable[20][1] = selectCommand;
      commandTable[20][0] = backCommand;
      if(MainMidlet.cheatsEnabled) {
         commandTable[14][1] = selectCommand;
         commandTable[14][0] = backCommand;
      }

   }

   /**
    * Maps the two reserved key codes back to the command in column 0 or 1 of the given state's
    * row. Any other key gives null, which is how mapKey tells ordinary keys from commands.
    */
   public static final Command findCommand(int key, byte state) {
      if(key == Integer.MIN_VALUE) {
         return commandTable[state][0];
      } else {
         return key == -2147483647?commandTable[state][1]:null;
      }
   }

   /**
    * Switches to a new state and attaches its soft-key commands. A null table entry adds the
    * matching placeholder, which leaves that soft key empty.
    */
   public final void setState(byte newState) {
      // Pending keys are discarded, so input meant for the previous state cannot act on the new
      // one.
      queueHead = 0;
      queueTail = 0;
      Command command;
      // The old state's commands are removed before screenState changes, because removeCommand
      // clears a soft key only when it holds exactly that command object.
      if((command = commandTable[screenState][0]) != null) {
         this.removeCommand(command);
      } else {
         this.removeCommand(leftCommand);
      }

      if((command = commandTable[screenState][1]) != null) {
         this.removeCommand(command);
      } else {
         this.removeCommand(rightCommand);
      }

      screenState = newState;
      if((command = commandTable[screenState][0]) != null) {
         this.addCommand(command);
      } else {
         this.addCommand(leftCommand);
      }

      if((command = commandTable[screenState][1]) != null) {
         this.addCommand(command);
      } else {
         this.addCommand(rightCommand);
      }

      // Entry setup runs after the new commands are attached. serviceRepaints then completes any
      // pending paint, and needsRedraw makes the next paint draw the new state in full.
      this.onStateEntered();
      this.serviceRepaints();
      needsRedraw = true;
   }

   /**
    * Setup done once on entering a state: it resets menu selections and scroll positions, places
    * the map cursors, measures dialog text and, for state 20, picks the upgrades to offer.
    */
   private void onStateEntered() {
      switch(screenState) {
      // Only the first entry, while splashStartTime is still 0, resets the banner, loads the
      // configuration, applies the sound setting, plays the opening sound and starts the splash
      // clock. Later re-entries from hideNotify and showNotify keep the running timer.
      case 1:
         if(splashStartTime == 0L) {
            ScrollBanner.reset();
            MainMidlet.loadConfig();
            InputHelper.setSoundOn(MainMidlet.settings[0] != 0);
            InputHelper.playSound(131073);
            ScrollBanner.setAnimationLength(3250);
            splashStartTime = System.currentTimeMillis();
            return;
         }
         break;
      case 2:
         GameScreen.quitRequested = false;
         // Sets GameScreen.lastTickTime one millisecond before now and releases image 156, which
         // is drawn only by the dialog states 15 and 16.
         GameScreen.lastTickTime = System.currentTimeMillis() - 1L;
         GameScreen.releaseImage(156, 0);
         System.gc();
         return;
      case 3:
         // Returning to the main menu releases the gameplay, piece, world and intro images, and
         // resets the menu to its first item.
         GameScreen.releaseGameImages();
         GameScreen.releasePieceImages();
         GameScreen.releaseWorldImages();
         GameScreen.releaseIntroImage();
         mainMenu.scrollOffset = 0;
         mainMenu.selected = 0;
         return;
      case 4:
         helpMenu.scrollOffset = 0;
         helpMenu.selected = 0;
         return;
      case 9:
         settingsMenu.scrollOffset = 0;
         settingsMenu.selected = 0;
         return;
      case 12:
         levelCursor = 0;

         // Moves the cursor to the last unlocked level by stepping while the next level is not -1,
         // stopping at index 39. Example: scores 5, 0, -1 stop the cursor at 1, and mapPage
         // becomes 1 / 10 = 0.
         while(levelCursor < 39 && levelScores[levelCursor + 1] != -1) {
            ++levelCursor;
         }

         slideX = centerX;
         scrollX = 0;
         mapPage = (byte)(levelCursor / 10);
         return;
      case 13:
         pauseMenu.scrollOffset = 0;
         pauseMenu.selected = 0;
         return;
      case 15: {
         InputHelper.stopAll();
         levelScroll = 0;
         // The dialog starts fully off screen and slides in, and tick measures its first step from
         // resultsLastTick.
         dialogSlide = 1000;
         dialogSlidingIn = true;
         resultsLastTick = System.currentTimeMillis();
         int lineStep = lineHeight;
         String text;
         // Shows the level-done text when the goal was reached and string 211 otherwise. The same
         // choice is made again when drawing.
         if(GameScreen.score >= GameScreen.goalScore) {
            text = LevelData.levelDoneTexts[levelNumber - 1];
         } else {
            text = StringTable.getString(211);
         }

         // The scroll limit counts whole lines hidden below the clip window. Example: 10 wrapped
         // lines of 15 pixels give 150; with a clip height of 150 the limit is 0, and with 90 it
         // is 4. A negative result is raised to 0.
         levelTextHeight = (short)(MainMidlet.wrapText(text, listWidth - 5 - 8).length * lineStep);
         levelScrollMax = (short)((levelTextHeight - levelClipHeight) / lineStep);
         if(levelScrollMax < 0) {
            levelScrollMax = 0;
            return;
         }
         break;
      }
      case 16: {
         levelScroll = 0;
         dialogSlide = 1000;
         dialogSlidingIn = true;
         GameScreen.loadPieceImages();
         briefingLastTick = System.currentTimeMillis();
         int lineStep = lineHeight;
         // Measures the briefing text of this level the same way as the results text, so
         // levelScrollMax limits the scrolling in state 16.
         levelTextHeight = (short)(MainMidlet.wrapText(LevelData.briefingTexts[levelNumber - 1], listWidth - 5 - 8).length * lineStep);
         levelScrollMax = (short)((levelTextHeight - levelClipHeight) / lineStep);
         if(levelScrollMax < 0) {
            levelScrollMax = 0;
         }

         InputHelper.stopAll();
         return;
      }
      case 17:
         // The challenge map always opens on the first entry and page 0, with the world image
         // settled at the centre.
         challengeCursor = 0;
         slideX = centerX;
         scrollX = 0;
         mapPage = 0;
         return;
      case 20: {
         upgradeCursor = 0;
         // The array is created once with three slots and reused on every later entry.
         if(upgradeChoices == null) {
            upgradeChoices = new byte[3];
         }

         for(int i = 0; i < 6; ++i) {
            upgradeAvailable[i] = false;
         }

         int filled = 0;
         int extraSlots = 0;

         int table;
         // Scans entries 7 to 11 of the current challenge row for table indices, stopping at the
         // first -1. A table whose mode is 7 takes slot 0 as choice 6, and extraSlots becomes
         // entry 6 minus the number of entries scanned. Example: with entry 6 equal to 3 and the
         // match at i = 1, extraSlots is 3 - 2 = 1.
         for(int i = 0; i < 5 && (table = LevelData.challengeTables[worldIndex][stageIndex][7 + i]) != -1; ++i) {
            if(GameScreen.tables[table].mode == 7) {
               upgradeChoices[0] = 6;
               filled = 1;
               extraSlots = LevelData.challengeTables[worldIndex][stageIndex][6] - (i + 1);
               break;
            }
         }

         // An upgrade kind is available while its level is below the top usable index of its
         // LevelData table. Stage tiers use length / 3 - 2 and coffee tiers use length / 2 - 1;
         // for example, 15 stage entries allow upgrades while stageLevel is below 3.
         int available = 0;
         if(GameScreen.kitchenLevel < LevelData.cookTimes.length - 1) {
            upgradeAvailable[0] = true;
            ++available;
         }

         if(GameScreen.speedLevel < LevelData.walkSpeeds.length - 1) {
            upgradeAvailable[1] = true;
            ++available;
         }

         if(GameScreen.decorLevel < LevelData.decorLevels.length - 1) {
            upgradeAvailable[2] = true;
            ++available;
         }

         if(GameScreen.stageLevel < LevelData.stageTiers.length / 3 - 2) {
            upgradeAvailable[3] = true;
            ++available;
         }

         if(GameScreen.coffeeLevel < LevelData.coffeeTiers.length / 2 - 1) {
            upgradeAvailable[4] = true;
            ++available;
         }

         if(GameScreen.musicLevel < LevelData.patienceDrain.length - 1) {
            upgradeAvailable[5] = true;
            ++available;
         }

         // pick random distinct upgrades for the remaining slots
         while(available > 0 && filled < upgradeChoices.length) {
            int choice = randomInt(upgradeAvailable.length);
            if(upgradeAvailable[choice]) {
               upgradeChoices[filled] = (byte)choice;
               upgradeAvailable[choice] = false;
               ++filled;
               --available;
            }
         }

         // When only one choice exists in total, the upgrades are marked exhausted and
         // pendingUpgrades is capped at 1. Example: every kind is maxed except speed and no table
         // matched, so filled is 1, extraSlots is 0, and the choices end as 1, 7, 7.
         if(filled + extraSlots == 1) {
            GameScreen.upgradesExhausted = true;
            if(GameScreen.pendingUpgrades > 1) {
               GameScreen.pendingUpgrades = 1;
            }
         }

         // Unused slots get code 7, which drawState leaves blank and the RIGHT key cannot move
         // onto.
         for(; filled < upgradeChoices.length; ++filled) {
            upgradeChoices[filled] = 7;
         }
         break;
      }
      case 22:
         GameScreen.releaseWorldImages();
         // levelNumber has already moved past the cleared level, so levelNumber - 2 is that
         // level's map index. Example: after clearing level 10, levelNumber is 11, the cursor is
         // 9, mapPage is 0 and newWorldPage is 1.
         levelCursor = (byte)(levelNumber - 2);
         slideX = centerX;
         scrollX = 0;
         mapPage = (byte)((levelNumber - 2) / 10);
         newWorldPage = (byte)(mapPage + 1);
         worldRevealTimer = 0;
         return;
      case 23:
         // The loading screen is painted as soon as it is entered, without waiting for the loop.
         this.repaint();
         return;
      default:
         break;
      }

   }

   /**
    * Takes the oldest queued key, if any, and lets mapKey act on it. Only one key is handled per
    * loop pass.
    */
   public final void processKeyQueue() {
      if(queueHead != queueTail) {
         int key = keyQueue[queueHead];
         queueHead = (byte)((queueHead + 1) % 6);
         byte nextState;
         // A result of -1 or the current state leaves the state unchanged, and setState runs only
         // for a real change.
         if((nextState = this.mapKey(key)) != -1 && nextState != screenState) {
            this.setState(nextState);
         }
      }

   }

   /**
    * Runs the time-based update of the current state and switches state when tick returns another
    * number.
    */
   public final void updateState() {
      byte nextState;
      if((nextState = this.tick()) != screenState) {
         this.setState(nextState);
      }

   }

   /**
    * Replaces the platform's command handling: a command is only recorded in softKeyLeft or
    * softKeyRight according to its priority, and keyPressed fires it from there. Null is ignored.
    */
   public final void addCommand(Command command) {
      if(command != null) {
         int priority = command.getPriority();
         // The placeholders are excluded from the check, so adding one of them leaves its soft key
         // empty.
         if(priority == 1000 && command != leftSlotCommand) {
            this.softKeyLeft = command;
         } else if(priority == 2000 && command != rightSlotCommand) {
            this.softKeyRight = command;
         }

         this.repaint();
      }
   }

   /**
    * Clears a soft key only when it holds this exact command; a command not currently bound
    * changes nothing.
    */
   public final void removeCommand(Command command) {
      if(this.softKeyLeft == command) {
         this.softKeyLeft = null;
      }

      if(this.softKeyRight == command) {
         this.softKeyRight = null;
      }

      this.repaint();
   }

   /**
    * Listener registration is ignored. Commands reach commandAction only through keyPressed.
    */
   public final void setCommandListener(CommandListener listener) {
   }

   /**
    * Draws a soft-key label in a bottom corner. The width is the text width plus 2, placed 1 pixel
    * from the left edge or ending 1 pixel before the right edge, with an optional gradient fill
    * behind the centred label. Example: on a 240-pixel screen, textWidth 30 on the right side
    * gives width 32 and x = 240 - 33 = 207.
    */
   public static final void drawSoftButton(Graphics graphics, boolean leftSide, String label, int y, int textWidth, boolean filled) {
      int width = 2 + textWidth;
      int x = leftSide?1:screenWidth - (1 + width);
      if(filled) {
         MainMidlet.drawGradientBar(graphics, true, x, y, width, lineSpacing, 16746835, 16746835, 0, 1, 0);
      }

      graphics.setColor(0);
      drawTextAligned(label, x + width / 2, y, 17, graphics, false);
   }

   /**
    * Draws a rounded track and then a fill proportional to progress / maxProgress, each one pixel
    * larger than the requested box on every side. Example: progress 3, maxProgress 10 and width
    * 200 give a 60-pixel fill. String 98 and, when set, infoText are centred below the bar.
    */
   public final void drawProgressBar(Graphics graphics, int x, int y, int width, int height) {
      int arc = height;
      graphics.setColor(2237081);
      graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, arc, arc);
      int filledWidth = progress * width / maxProgress;
      graphics.setColor(15906560);
      graphics.fillRoundRect(x - 1, y - 1, filledWidth + 2, height + 2, arc, arc);
      graphics.drawString(StringTable.getString(98), screenWidth / 2, y + height + 5, 17);
      if(infoText != null) {
         graphics.drawString(infoText, screenWidth >> 1, y + height + graphics.getFont().getHeight() + 5, 17);
      }

   }

   /**
    * Draws the current state. Most states draw backgrounds only when needsRedraw is set and their
    * changing parts when either flag is set; states 2 and 17 redraw fully on every paint.
    */
   private void drawState(Graphics graphics) {
      switch(screenState) {
      case 0:
         return;
      // Splash: the banner animation is drawn while its image is loaded. After that comes image
      // 132 for the first 2500 ms of the splash clock, then image 133 until tick moves on.
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if(ScrollBanner.image != null) {
            ScrollBanner.render(graphics);
            return;
         }

         if(System.currentTimeMillis() - splashStartTime < 2500L) {
            graphics.drawImage(GameScreen.variantImage(132, 0), centerX, screenHeight >> 1, 3);
            splashShown = true;
            return;
         }

         if(splashShown) {
            graphics.drawImage(GameScreen.variantImage(133, 0), centerX, screenHeight >> 1, 3);
            return;
         }
         break;
      case 2:
         GameScreen.drawScene(graphics);
         drawLeftSoftKeyMarker(graphics, screenWidth - 1, 1, screenHeight - 1);
         return;
      case 3: {
         // A full redraw repaints the header and records its bottom in topY. Partial redraws reuse
         // topY for the menu position.
         if(needsRedraw) {
            topY = (short)this.drawHeader(graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         short top = topY;
         this.drawHeader(graphics);
         mainMenu.paint(graphics, top);
         // A scroll bar is drawn only when the items do not all fit in the visible rows.
         if(mainMenu.visibleRows < mainMenu.items.length) {
            drawScrollBar(mainMenu.originX + mainMenu.areaWidth - 2, top, mainMenu.scrollOffset, mainMenu.items.length - 1, mainMenu.height, graphics);
         }
         return;
      }
      case 4: {
         if(needsRedraw) {
            topY = (short)this.drawHeader(graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         this.drawHeader(graphics);
         short top = topY;
         graphics.setColor(16777215);
         // The title is right-aligned to end left of the soft-key marker image, 10 pixels short of
         // it.
         drawTextAligned(StringTable.getString(22), helpMenu.originX + helpMenu.areaWidth - GameScreen.packedImage(119).getWidth() - 10, top, 24, graphics, true);
         int menuY = top + (lineHeight + 4);
         helpMenu.paint(graphics, menuY);
         if(helpMenu.visibleRows < helpMenu.items.length) {
            drawScrollBar(helpMenu.originX + helpMenu.areaWidth - 2, menuY - 15, helpMenu.scrollOffset, helpMenu.items.length - 1, helpMenu.height, graphics);
         }
         return;
      }
      case 5: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(38), centerX, top, 17, graphics, true);
         int textY = top + (lineHeight + 4);
         graphics.setClip(0, textY, screenWidth, howToPlayClipHeight);
         graphics.translate(0, -(howToPlayScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(39), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, howToPlayScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // The bar is drawn only when the text is taller than the window.
         if(howToPlayScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, howToPlayScroll, howToPlayScrollMax, howToPlayClipHeight, graphics);
            return;
         }
         break;
      }
      case 6: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(19), centerX, top, 17, graphics, true);
         int textY = top + (lineHeight + 4);
         graphics.setClip(0, textY, screenWidth, storyHelpClipHeight);
         graphics.translate(0, -(storyHelpScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(40), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, storyHelpScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(storyHelpScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, storyHelpScroll, storyHelpScrollMax, storyHelpClipHeight, graphics);
            return;
         }
         break;
      }
      case 7: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(20), centerX, top, 17, graphics, true);
         int textY = top + (lineHeight + 4);
         graphics.setClip(0, textY, screenWidth, challengeHelpClipHeight);
         graphics.translate(0, -(challengeHelpScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(41), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, challengeHelpScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(challengeHelpScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, challengeHelpScroll, challengeHelpScrollMax, challengeHelpClipHeight, graphics);
            return;
         }
         break;
      }
      case 8: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(23), centerX, top, 17, graphics, true);
         int textY = top + (lineHeight + 4);
         graphics.setClip(0, textY, screenWidth, aboutClipHeight);
         graphics.translate(0, -(aboutScroll * lineHeight));
         graphics.setColor(16777215);
         // The about text is string 43 filled with MainMidlet.appInfo.
         MainMidlet.drawWrappedText(graphics, StringTable.getString(43, MainMidlet.appInfo), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, aboutScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(aboutScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY, aboutScroll, aboutScrollMax, aboutClipHeight, graphics);
            return;
         }
         break;
      }
      case 9: {
         int top = 0;
         // The header is drawn only on a redraw; otherwise top stays 0, but the check below then
         // skips the rest anyway.
         if(needsRedraw || partialRedraw) {
            top = this.drawHeader(graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int y = top;
         drawTextAligned(StringTable.getString(21), settingsMenu.originX + settingsMenu.areaWidth - GameScreen.packedImage(119).getWidth() - 10, y, 24, graphics, true);
         y += lineHeight + 2;
         int labelX = settingsMenu.originX + settingsMenu.areaWidth - GameScreen.packedImage(119).getWidth() - 10;
         // A status line combines string 32 with string 44 when setting 0 equals 1 and with string
         // 45 otherwise, and sits two lines above the menu.
         if(MainMidlet.settings[0] == 1) {
            drawTextAligned(StringTable.getString(32) + StringTable.getString(44), labelX, y, 24, graphics, false);
         } else {
            drawTextAligned(StringTable.getString(32) + StringTable.getString(45), labelX, y, 24, graphics, false);
         }

         y += lineHeight << 1;
         settingsMenu.paint(graphics, y);
         return;
      }
      case 10: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(5), centerX, top, 17, graphics, true);
         // The confirmation text is placed halfway down the list area. Example: listHeight 216 and
         // lineHeight 15 put it 100 pixels below the header.
         int textY = top + (listHeight - lineHeight >> 1);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(7), centerX, textY, contentWidth - 8, 17);
         break;
      }
      case 11: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(18), centerX, top, 17, graphics, true);
         int textY = top + (lineHeight + 4);
         graphics.setClip(0, textY, screenWidth, stationsHelpClipHeight);
         graphics.translate(0, -(stationsHelpScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(42), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, stationsHelpScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(stationsHelpScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, stationsHelpScroll, stationsHelpScrollMax, stationsHelpClipHeight, graphics);
            return;
         }
         break;
      }
      case 12: {
         int width = screenWidth;
         // A full redraw paints the sky colour, the background at scrollX and the current page's
         // world image with its bottom centre at slideX. Example: on a 320-pixel screen the image
         // bottom sits at 160 + 40 - 3 = 197.
         if(needsRedraw) {
            graphics.setColor(5545580);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(GameScreen.variantImage(140, 0), scrollX, 0, 20);
            switch(mapPage) {
            case 0:
               graphics.drawImage(GameScreen.packedImage(136), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
               break;
            case 1:
               graphics.drawImage(GameScreen.packedImage(137), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
               break;
            case 2:
               graphics.drawImage(GameScreen.packedImage(138), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
               break;
            case 3:
               graphics.drawImage(GameScreen.packedImage(139), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
               break;
            default:
               break;
            }

            // A left arrow appears on any page after the first. The mirrored right arrow appears
            // only when the next world's first level, index (mapPage + 1) * 10, is unlocked.
            if(mapPage > 0) {
               graphics.drawImage(GameScreen.packedImage(145), 0, screenHeight >> 1, 6);
            }

            if(mapPage < 3 && levelScores[(mapPage + 1) * 10] != -1) {
               drawImageMirrored(graphics, GameScreen.packedImage(145), screenWidth, screenHeight >> 1, 10);
            }

            graphics.setColor(550251);
            // The ground covers the bottom quarter of the screen, with a band one eighth of the
            // screen high just above it.
            int groundY = (screenHeight >> 1) + (screenHeight >> 2);
            graphics.fillRect(0, groundY, screenWidth, (screenHeight >> 2) + 1);
            graphics.setColor(16695123);
            graphics.fillRect(0, groundY - (screenHeight >> 3), screenWidth, screenHeight >> 3);
         }

         if(needsRedraw || partialRedraw) {
            // Example: a 320-pixel screen puts the row at 160 + 40 + 20 + 1 = 221.
            int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
            int column = levelCursor % 10;
            graphics.setColor(6513498);
            graphics.drawLine(0, rowY, screenWidth, rowY);

            // The row shows the ten levels of the cursor's world, which can differ from mapPage
            // while an image slides. Each icon is centred in its tenth of the width: on a
            // 240-pixel screen the centres are 12 + i * 24, from 12 to 228.
            for(int i = 0; i < 10; ++i) {
               int level = levelCursor / 10 * 10 + i;
               if(levelScores[level] == -1) {
                  graphics.drawImage(GameScreen.packedImage(141), (width >> 1) / 10 + i * width / 10, rowY, 3);
               } else if(levelCleared[levelCursor / 10 * 10 + i]) {
                  graphics.drawImage(GameScreen.packedImage(143), (width >> 1) / 10 + i * width / 10, rowY, 3);
               } else {
                  graphics.drawImage(GameScreen.packedImage(142), (width >> 1) / 10 + i * width / 10, rowY, 3);
               }
            }

            // The cursor icon is drawn over the level at column levelCursor % 10.
            graphics.drawImage(GameScreen.packedImage(144), (width >> 1) / 10 + column * width / 10, rowY, 3);
            graphics.setColor(0);
            // Text stacks upward from textY. Example with height 320 and lineHeight 15: a level
            // not cleared shows its score at 265 and its title at 250; a cleared level adds string
            // 50 at 290 and moves the score to 275 and the title to 260.
            int textY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3) - 15;
            if(levelCleared[levelCursor]) {
               int clearedY = textY + (screenHeight >> 3) - lineHeight;
               drawTextAligned(StringTable.getString(50), centerX, clearedY, 17, graphics, false);
               textY = clearedY - lineHeight;
            }

            // A score of 0 counts as no score, and string 54 is filled with string 55 instead of a
            // number.
            if(levelScores[levelCursor] > 0) {
               drawTextAligned(StringTable.getString(54, new String[]{Integer.toString(levelScores[levelCursor])}), centerX, textY, 17, graphics, false);
            } else {
               drawTextAligned(StringTable.getString(54, new String[]{StringTable.getString(55)}), centerX, textY, 17, graphics, false);
            }

            int titleY = textY - lineHeight;
            // The title joins the world name, strings 12 to 15, with string 16 filled with the
            // level number within the world, levelCursor % 10 + 1.
            switch(levelCursor / 10) {
            case 0:
               drawTextAligned(StringTable.getString(12) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            case 1:
               drawTextAligned(StringTable.getString(13) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            case 2:
               drawTextAligned(StringTable.getString(14) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            case 3:
               drawTextAligned(StringTable.getString(15) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            default:
               break;
            }
         }

         drawLeftSoftKeyMarker(graphics, screenWidth - 1, 1, screenHeight - 1);
         drawRightSoftKeyMarker(graphics, 1, screenWidth - 1, screenHeight - 1);
         return;
      }
      case 13: {
         if(needsRedraw) {
            topY = (short)this.drawHeader(graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         short top = topY;
         this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(37), centerX, top, 17, graphics, true);
         int menuY = top + (lineHeight + 4);
         pauseMenu.paint(graphics, menuY);
         if(pauseMenu.visibleRows < pauseMenu.items.length) {
            // Unlike the main and help menus, this bar is given items.length as its maximum and
            // starts 5 pixels above the menu.
            drawScrollBar(pauseMenu.originX + pauseMenu.areaWidth - 2, menuY - 5, pauseMenu.scrollOffset, pauseMenu.items.length, pauseMenu.height, graphics);
         }
         return;
      }
      case 14: {
         if(needsRedraw) {
            // The game scene and the box behind the cheat menu are drawn only on a full redraw;
            // partial redraws repaint the menu rows alone at a quarter of the screen height.
            GameScreen.drawScene(graphics);
            drawDialogBox(9, 8, contentWidth, listHeight, graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         cheatMenu.paint(graphics, screenHeight >> 2);
         return;
      }
      case 15: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         GameScreen.drawScene(graphics);
         // Turns dialogSlide into a vertical offset. Example with height 320: at 1000 the box top
         // is at -320 + 8 = -312, at 500 it is -152, and at 0 it is 8, its resting place. The
         // banner image sits above the box, whose top is pushed down by the banner's height.
         int slide = (1000 - dialogSlide) * screenHeight / 1000 - (screenHeight >> 1);
         graphics.setColor(0);
         int boxY = slide - (screenHeight >> 1);
         boxY += 8;
         int y = boxY + GameScreen.packedImage(156).getHeight();
         drawDialogBox(13, y, listWidth, dialogHeight, graphics);
         graphics.drawImage(GameScreen.packedImage(156), centerX, y - 5, 33);
         // markerY is one line above the box top, where the result marker image is placed against
         // the right edge.
         int markerY = y - lineHeight;
         y += 5;
         graphics.setColor(16777215);
         // Text is drawn only once the dialog has fully arrived, so nothing is shown while it
         // moves.
         if(dialogSlide == 0) {
            if(GameScreen.challengeMode) {
               drawTextAligned(StringTable.getString(129), centerX, y, 17, graphics, true);
               int textY = y + (lineHeight + 4);
               MainMidlet.drawWrappedText(graphics, StringTable.getString(130), 17, textY, listWidth - 8, 20);
               int scoreY = textY + lineHeight;
               drawTextAligned(StringTable.getString(48) + GameScreen.score, centerX, scoreY, 33, graphics, false);
            } else {
               // The heading shows the level number within its world. Example: levelNumber 13
               // shows 3.
               drawTextAligned(StringTable.getString(16, new String[]{Integer.toString((levelNumber - 1) % 10 + 1)}), centerX, y, 17, graphics, true);
               int textY = y + (lineHeight + 4);
               graphics.setClip(0, textY, screenWidth, levelClipHeight);
               graphics.translate(0, -(levelScroll * lineHeight));
               graphics.setColor(16777215);
               if(GameScreen.score >= GameScreen.goalScore) {
                  MainMidlet.drawWrappedText(graphics, LevelData.levelDoneTexts[levelNumber - 1], 17, textY, listWidth - 8, 20);
               } else {
                  MainMidlet.drawWrappedText(graphics, StringTable.getString(211), 17, textY, listWidth - 8, 20);
               }

               graphics.translate(0, levelScroll * lineHeight);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if(levelScrollMax > 0) {
                  drawScrollBar(13 + listWidth - 2 - 2, textY, levelScroll, levelScrollMax, levelClipHeight, graphics);
               }

               // Result lines go below the scroll window, whose height is fixed at levelClipHeight
               // whatever the text length.
               int resultY = textY + (lineHeight + 4 + levelClipHeight);
               // String 50 appears when the expert mark is reached and the score does not beat a
               // positive previous best. String 51 appears when the score beats the previous best
               // without that, and otherwise no line is shown.
               if(GameScreen.score >= GameScreen.expertScore && (GameScreen.score <= GameScreen.levelBest || GameScreen.levelBest <= 0)) {
                  drawTextAligned(StringTable.getString(50), centerX, resultY, 33, graphics, false);
               } else if(GameScreen.score > GameScreen.levelBest) {
                  drawTextAligned(StringTable.getString(51), centerX, resultY, 33, graphics, false);
               }

               int scoreY = resultY + lineHeight;
               drawTextAligned(StringTable.getString(48) + GameScreen.score, centerX, scoreY, 33, graphics, false);
               // When the goal is reached, the marker is image 129 below the expert mark, and
               // image 131 or 130 at or above it, depending on expertBefore.
               if(GameScreen.score >= GameScreen.goalScore) {
                  if(GameScreen.score >= GameScreen.expertScore) {
                     if(expertBefore) {
                        graphics.drawImage(GameScreen.variantImage(131, 0), screenWidth, markerY, 10);
                     } else {
                        graphics.drawImage(GameScreen.variantImage(130, 0), screenWidth, markerY, 10);
                     }
                  } else {
                     graphics.drawImage(GameScreen.variantImage(129, 0), screenWidth, markerY, 10);
                  }
               }
            }
         }
         return;
      }
      case 16: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         GameScreen.drawScene(graphics);
         int slide = (1000 - dialogSlide) * screenHeight / 1000 - (screenHeight >> 1);
         graphics.setColor(0);
         int boxY = slide - (screenHeight >> 1);
         boxY += 8;
         int y = boxY + GameScreen.packedImage(156).getHeight();
         drawDialogBox(13, y, listWidth, dialogHeight, graphics);
         graphics.drawImage(GameScreen.packedImage(156), centerX, y - 5, 33);
         y += 5;
         graphics.setColor(16777215);
         if(dialogSlide == 0) {
            if(GameScreen.challengeMode) {
               drawTextAligned(StringTable.getString(31), centerX, y, 17, graphics, true);
               int textY = y + (lineHeight + 4);
               // The clip for the challenge briefing is rounded down to whole lines. Example:
               // dialogHeight 235 and lineHeight 15 give (195 / 15) * 15 = 195.
               int clipHeight = (dialogHeight - 40) / lineHeight * lineHeight;
               graphics.setClip(0, textY, screenWidth, clipHeight);
               graphics.translate(0, -(levelScroll * lineHeight));
               graphics.setColor(16777215);
               MainMidlet.drawWrappedText(graphics, StringTable.getString(128), 17, textY, listWidth - 8, 20);
               graphics.translate(0, levelScroll * lineHeight);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if(levelScrollMax > 0) {
                  drawScrollBar(13 + listWidth - 2 - 2, textY, levelScroll, levelScrollMax, levelClipHeight + 40, graphics);
               }
               return;
            }

            drawTextAligned(StringTable.getString(16, new String[]{Integer.toString((levelNumber - 1) % 10 + 1)}), centerX, y, 17, graphics, true);
            int textY = y + (lineHeight + 4);
            graphics.setClip(0, textY, screenWidth, levelClipHeight);
            graphics.translate(0, -(levelScroll * lineHeight));
            graphics.setColor(16777215);
            MainMidlet.drawWrappedText(graphics, LevelData.briefingTexts[levelNumber - 1], 17, textY, listWidth - 8, 20);
            graphics.translate(0, levelScroll * lineHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if(levelScrollMax > 0) {
               drawScrollBar(13 + listWidth - 2 - 2, textY, levelScroll, levelScrollMax, levelClipHeight, graphics);
            }

            // The goal and expert scores from GameScreen are listed below the scroll window.
            int goalY = textY + (lineHeight + 4 + levelClipHeight);
            drawTextAligned(StringTable.getString(46) + GameScreen.goalScore, centerX, goalY, 33, graphics, false);
            int targetY = goalY + lineHeight;
            drawTextAligned(StringTable.getString(47) + GameScreen.expertScore, centerX, targetY, 33, graphics, false);
            return;
         }
         break;
      }
      case 17: {
         // Repainted in full on every paint, with the same sky, world image, arrows and ground as
         // the level map.
         int columnWidth = screenWidth / 3;
         graphics.setColor(5545580);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(GameScreen.variantImage(140, 0), scrollX, 0, 20);
         switch(mapPage) {
         case 0:
            graphics.drawImage(GameScreen.packedImage(136), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
            break;
         case 1:
            graphics.drawImage(GameScreen.packedImage(137), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
            break;
         case 2:
            graphics.drawImage(GameScreen.packedImage(138), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
            break;
         case 3:
            graphics.drawImage(GameScreen.packedImage(139), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
            break;
         default:
            break;
         }

         if(mapPage > 0) {
            graphics.drawImage(GameScreen.packedImage(145), 0, screenHeight >> 1, 6);
         }

         if(mapPage < 3 && levelScores[(mapPage + 1) * 10] != -1) {
            drawImageMirrored(graphics, GameScreen.packedImage(145), screenWidth, screenHeight >> 1, 10);
         }

         graphics.setColor(550251);
         int groundY = (screenHeight >> 1) + (screenHeight >> 2);
         graphics.fillRect(0, groundY, screenWidth, (screenHeight >> 2) + 1);
         graphics.setColor(16695123);
         graphics.fillRect(0, groundY - (screenHeight >> 3), screenWidth, screenHeight >> 3);
         int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
         graphics.setColor(12419369);
         // The highlight box is sized to the selected stage label plus 5 pixels and centred in its
         // third of the width. Example: a 240-pixel screen has 80-pixel columns centred at 40, 120
         // and 200, so a 45-pixel label in column 1 fills from x 98.
         int column = challengeCursor % 3;
         int labelWidth = 0;
         switch(challengeCursor % 3) {
         case 0:
            labelWidth = font.stringWidth(StringTable.getString(9));
            break;
         case 1:
            labelWidth = font.stringWidth(StringTable.getString(10));
            break;
         case 2:
            labelWidth = font.stringWidth(StringTable.getString(11));
            break;
         default:
            break;
         }

         labelWidth += 5;
         int labelHeight = lineHeight + 6;
         graphics.fillRect((columnWidth >> 1) + columnWidth * column - (labelWidth >> 1), rowY - (labelHeight >> 1) + 2, labelWidth, labelHeight - 3);
         graphics.drawRect((columnWidth >> 1) + columnWidth * column - (labelWidth >> 1) - 2, rowY - (labelHeight >> 1), labelWidth + 3, labelHeight);
         drawTextAligned(StringTable.getString(9), columnWidth >> 1, rowY, 3, graphics, false);
         drawTextAligned(StringTable.getString(10), (columnWidth >> 1) + columnWidth, rowY, 3, graphics, false);
         drawTextAligned(StringTable.getString(11), (columnWidth >> 1) + (columnWidth << 1), rowY, 3, graphics, false);
         graphics.setColor(0);
         // The best score shown belongs to the selected entry; 0 shows string 55 instead of a
         // number.
         int scoreY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
         if(bestScores[challengeCursor] > 0) {
            drawTextAligned(StringTable.getString(54, new String[]{Integer.toString(bestScores[challengeCursor])}), centerX, scoreY, 17, graphics, false);
         } else {
            drawTextAligned(StringTable.getString(54, new String[]{StringTable.getString(55)}), centerX, scoreY, 17, graphics, false);
         }

         int titleY = scoreY - lineHeight;
         // The title joins the world name for challengeCursor / 3 with string 17.
         switch(challengeCursor / 3) {
         case 0:
            drawTextAligned(StringTable.getString(12) + StringTable.getString(17), centerX, titleY, 17, graphics, false);
            break;
         case 1:
            drawTextAligned(StringTable.getString(13) + StringTable.getString(17), centerX, titleY, 17, graphics, false);
            break;
         case 2:
            drawTextAligned(StringTable.getString(14) + StringTable.getString(17), centerX, titleY, 17, graphics, false);
            break;
         case 3:
            drawTextAligned(StringTable.getString(15) + StringTable.getString(17), centerX, titleY, 17, graphics, false);
            break;
         default:
            break;
         }

         drawLeftSoftKeyMarker(graphics, screenWidth - 1, 1, screenHeight - 1);
         drawRightSoftKeyMarker(graphics, 1, screenWidth - 1, screenHeight - 1);
         return;
      }
      case 20: {
         if(needsRedraw || partialRedraw) {
            GameScreen.drawScene(graphics);
            drawDialogBox(13, 13, screenWidth - 22, screenHeight - 46, graphics);
            graphics.setColor(16777215);
            drawTextAligned(StringTable.getString(56), centerX, 13, 17, graphics, true);
            // Icons sit on a line three pixels a side below the title, one cell high. Example:
            // lineHeight 15 puts their bottom at 13 + 17 + 4 + 58 = 92, and the level labels are
            // drawn from there downward.
            int iconY = 13 + (lineHeight + 2);
            iconY += 2;
            iconY += 2;
            iconY += upgradeCellHeight;
            // Icons start one cell left of centre and step one cell right. Example: centerX 120
            // and cell width 71 put them at 49, 120 and 191.
            int iconX = centerX - upgradeCellWidth;

            for(int i = 0; i < upgradeChoices.length; ++i) {
               switch(upgradeChoices[i]) {
               case 0:
                  graphics.drawImage(GameScreen.variantImage(148, 0), iconX, iconY, 33);
                  drawTextAligned(StringTable.getString(57, new String[]{Integer.toString(GameScreen.kitchenLevel + 1)}), iconX, iconY, 17, graphics, false);
                  break;
               case 1:
                  graphics.drawImage(GameScreen.variantImage(150, 0), iconX, iconY, 33);
                  drawTextAligned(StringTable.getString(57, new String[]{Integer.toString(GameScreen.speedLevel + 1)}), iconX, iconY, 17, graphics, false);
                  break;
               case 2:
                  graphics.drawImage(GameScreen.variantImage(151, 0), iconX, iconY, 33);
                  drawTextAligned(StringTable.getString(57, new String[]{Integer.toString(GameScreen.decorLevel + 1)}), iconX, iconY, 17, graphics, false);
                  break;
               case 3:
                  graphics.drawImage(GameScreen.variantImage(149, 0), iconX, iconY, 33);
                  drawTextAligned(StringTable.getString(57, new String[]{Integer.toString(GameScreen.stageLevel + 1)}), iconX, iconY, 17, graphics, false);
                  break;
               case 4:
                  graphics.drawImage(GameScreen.variantImage(146, 0), iconX, iconY, 33);
                  drawTextAligned(StringTable.getString(57, new String[]{Integer.toString(GameScreen.coffeeLevel + 1)}), iconX, iconY, 17, graphics, false);
                  break;
               case 5:
                  graphics.drawImage(GameScreen.variantImage(147, 0), iconX, iconY, 33);
                  drawTextAligned(StringTable.getString(57, new String[]{Integer.toString(GameScreen.musicLevel + 1)}), iconX, iconY, 17, graphics, false);
                  break;
               // A table choice has no level label, and code 7 draws nothing, leaving an empty
               // cell.
               case 6:
                  graphics.drawImage(GameScreen.variantImage(152, 0), iconX, iconY, 33);
                  break;
               default:
                  break;
               }

               iconX += upgradeCellWidth;
            }

            int lineY = iconY + lineHeight;
            lineY += 2;
            graphics.drawLine(9, lineY, contentWidth, lineY);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         // The selection frame starts one and a half cells left of centre. Example: centerX 120
         // gives firstX 120 - 106 = 14, so the frames start at 14, 85 and 156, around the icon
         // centres.
         int slotWidth = upgradeCellWidth;
         int slotHeight = upgradeCellHeight;
         int firstX = centerX - upgradeCellWidth * 3 / 2;
         int frameY = 13 + lineHeight;
         frameY += 2;
         frameY += 2;
         int frameX = firstX + upgradeCursor * slotWidth;
         graphics.setColor(16708967);
         graphics.drawRect(frameX + 1, frameY + 2, slotWidth - 2, slotHeight);
         graphics.drawRect(frameX, frameY + 3, slotWidth, slotHeight - 2);
         byte slotType = upgradeChoices[upgradeCursor];
         // Example: lineHeight 15 and cell height 58 place the description at 8 + 45 + 66 = 119.
         int textY = 8 + lineHeight + lineHeight + lineHeight + (upgradeCellHeight + 8);
         graphics.setColor(16777215);
         graphics.setClip(0, textY, screenWidth, detailClipHeight);
         graphics.translate(0, -(detailScroll * lineHeight));
         String description = "";
         // The description depends on the selected kind and its current level. A level outside the
         // listed cases leaves the text empty.
         switch(slotType) {
         case 0:
            switch(GameScreen.kitchenLevel) {
            case 0:
               description = StringTable.getString(82);
               break;
            case 1:
               description = StringTable.getString(83);
               break;
            case 2:
               description = StringTable.getString(84);
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(GameScreen.speedLevel) {
            case 0:
               description = StringTable.getString(79);
               break;
            case 1:
               description = StringTable.getString(80);
               break;
            case 2:
               description = StringTable.getString(81);
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(GameScreen.decorLevel) {
            case 0:
               description = StringTable.getString(88);
               break;
            case 1:
               description = StringTable.getString(89);
               break;
            case 2:
               description = StringTable.getString(90);
               break;
            default:
               break;
            }
            break;
         case 3:
            switch(GameScreen.stageLevel) {
            case 0:
               description = StringTable.getString(75);
               break;
            case 1:
               description = StringTable.getString(76);
               break;
            case 2:
               description = StringTable.getString(77);
               break;
            case 3:
               description = StringTable.getString(78);
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(GameScreen.coffeeLevel) {
            case 0:
               description = StringTable.getString(72);
               break;
            case 1:
               description = StringTable.getString(73);
               break;
            case 2:
               description = StringTable.getString(74);
               break;
            default:
               break;
            }
            break;
         case 5:
            switch(GameScreen.musicLevel) {
            case 0:
               description = StringTable.getString(85);
               break;
            case 1:
               description = StringTable.getString(86);
               break;
            case 2:
               description = StringTable.getString(87);
               break;
            default:
               break;
            }
            break;
         case 6:
            description = StringTable.getString(91);
            break;
         default:
            break;
         }

         MainMidlet.drawWrappedText(graphics, description, 16, textY, contentWidth - 8, 20);
         graphics.translate(0, detailScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // The scroll limit is recomputed on each paint from the text actually shown, since it
         // changes with the selected slot. Example: 12 lines of 15 pixels in a 135-pixel window
         // give (180 - 135) / 15 = 3.
         detailTextHeight = (short)(MainMidlet.wrapText(description, contentWidth - 5 - 8).length * lineHeight);
         detailScrollMax = (short)((detailTextHeight - detailClipHeight) / lineHeight);
         if(detailScrollMax <= 0) {
            detailScrollMax = 0;
         }

         if(detailScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY, detailScroll, detailScrollMax, detailClipHeight, graphics);
         }
         return;
      }
      case 21: {
         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int top = this.drawHeader(graphics);
         drawTextAligned(StringTable.getString(24), centerX, top, 17, graphics, true);
         int textY = top + (listHeight - lineHeight >> 1);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(25), centerX, textY, contentWidth - 8, 17);
         return;
      }
      case 22: {
         int width = screenWidth;
         if(needsRedraw) {
            graphics.setColor(5545580);
            // horizonY is the same bottom line used for the world image on the map, and the reveal
            // clips to it.
            int horizonY = (screenHeight >> 1) + (screenHeight >> 3) - 3;
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(GameScreen.variantImage(140, 0), scrollX, 0, 20);
            // Until the slide has reached the new page, the old page's image is drawn as it slides
            // at slideX.
            if(newWorldPage != mapPage) {
               switch(mapPage) {
               case 0:
                  graphics.drawImage(GameScreen.packedImage(136), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
                  break;
               case 1:
                  graphics.drawImage(GameScreen.packedImage(137), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
                  break;
               case 2:
                  graphics.drawImage(GameScreen.packedImage(138), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
                  break;
               case 3:
                  graphics.drawImage(GameScreen.packedImage(139), slideX, (screenHeight >> 1) + (screenHeight >> 3) - 3, 33);
                  break;
               default:
                  break;
               }
            } else {
               // the new world image rises from below the horizon
               int rise = horizonY * 2;
               if(worldRevealTimer >= 4000) {
                  if(worldRevealTimer < 6000) {
                     rise -= (worldRevealTimer - 4000) * rise / 2000;
                  } else {
                     rise = 0;
                  }
               }

               graphics.setClip(0, 0, screenWidth, horizonY);
               switch(mapPage) {
               case 0:
                  graphics.drawImage(GameScreen.packedImage(136), slideX, horizonY + rise, 33);
                  break;
               case 1:
                  graphics.drawImage(GameScreen.packedImage(137), slideX, horizonY + rise, 33);
                  break;
               case 2:
                  graphics.drawImage(GameScreen.packedImage(138), slideX, horizonY + rise, 33);
                  break;
               case 3:
                  graphics.drawImage(GameScreen.packedImage(139), slideX, horizonY + rise, 33);
                  break;
               default:
                  break;
               }

               graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            if(mapPage > 0) {
               graphics.drawImage(GameScreen.packedImage(145), 0, screenHeight >> 1, 6);
            }

            if(mapPage < 3 && levelScores[(mapPage + 1) * 10] != -1) {
               drawImageMirrored(graphics, GameScreen.packedImage(145), screenWidth, screenHeight >> 1, 10);
            }

            graphics.setColor(550251);
            int groundY = (screenHeight >> 1) + (screenHeight >> 2);
            graphics.fillRect(0, groundY, screenWidth, (screenHeight >> 2) + 1);
            graphics.setColor(16695123);
            graphics.fillRect(0, groundY - (screenHeight >> 3), screenWidth, screenHeight >> 3);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         // The level row and texts use the same layout as the level map, following levelCursor as
         // tick moves it to the new level.
         int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
         int column = levelCursor % 10;
         graphics.setColor(6513498);
         graphics.drawLine(0, rowY, screenWidth, rowY);

         for(int i = 0; i < 10; ++i) {
            if(levelScores[levelCursor / 10 * 10 + i] == -1) {
               graphics.drawImage(GameScreen.packedImage(141), (width >> 1) / 10 + i * width / 10, rowY, 3);
            } else if(levelCleared[levelCursor / 10 * 10 + i]) {
               graphics.drawImage(GameScreen.packedImage(143), (width >> 1) / 10 + i * width / 10, rowY, 3);
            } else {
               graphics.drawImage(GameScreen.packedImage(142), (width >> 1) / 10 + i * width / 10, rowY, 3);
            }
         }

         graphics.drawImage(GameScreen.packedImage(144), (width >> 1) / 10 + column * width / 10, rowY, 3);
         graphics.setColor(0);
         int textY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3) - 15;
         if(levelCleared[levelCursor]) {
            int clearedY = textY + (screenHeight >> 3) - lineHeight;
            drawTextAligned(StringTable.getString(50), centerX, clearedY, 17, graphics, false);
            textY = clearedY - lineHeight;
         }

         if(levelScores[levelCursor] > 0) {
            drawTextAligned(StringTable.getString(54, new String[]{Integer.toString(levelScores[levelCursor])}), centerX, textY, 17, graphics, false);
         } else {
            drawTextAligned(StringTable.getString(54, new String[]{StringTable.getString(55)}), centerX, textY, 17, graphics, false);
         }

         int titleY = textY - lineHeight;
         switch(levelCursor / 10) {
         case 0:
            drawTextAligned(StringTable.getString(12) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         case 1:
            drawTextAligned(StringTable.getString(13) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         case 2:
            drawTextAligned(StringTable.getString(14) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         case 3:
            drawTextAligned(StringTable.getString(15) + StringTable.getString(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         default:
            break;
         }
         return;
      }
      case 23:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // The logo is loaded once on first draw and kept in loadingLogo afterwards. If loading
         // gives null, only the black screen shows and the next paint tries again.
         if(this.loadingLogo == null) {
            this.loadingLogo = ImageLoader.load(154, 0);
         }

         if(this.loadingLogo != null) {
            // Centres the logo and the bar as a group. Example: screen height 320 and logo height
            // 60 put the bar at 200 and the logo top at 70.
            int goalMark = (screenHeight + this.loadingLogo.getHeight() >> 1) + 10;
            graphics.drawImage(this.loadingLogo, screenWidth >> 1, goalMark - this.loadingLogo.getHeight() >> 1, 17);
            this.drawProgressBar(graphics, 10, goalMark, screenWidth - 20, 10);
         }
         return;
      case 24:
         if(levelLoading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            drawTextAligned(StringTable.getString(98), screenWidth >> 1, screenHeight >> 1, 17, graphics, false);
            return;
         }

         // Leaves the wait for the briefing as soon as levelLoading turns false, switching state
         // from within paint.
         this.setState((byte)16);
         return;
      default:
         break;
      }

   }

   /**
    * Draws image 119 at the bottom corner of the left soft key: at leftX anchored bottom-left, or
    * at rightX anchored bottom-right when MainMidlet.softKeysSwapped is set.
    */
   public static final void drawLeftSoftKeyMarker(Graphics graphics, int rightX, int leftX, int bottomY) {
      if(MainMidlet.softKeysSwapped) {
         graphics.drawImage(GameScreen.packedImage(119), rightX, bottomY, 40);
      } else {
         graphics.drawImage(GameScreen.packedImage(119), leftX, bottomY, 36);
      }

   }

   /**
    * Mirror of drawLeftSoftKeyMarker for image 120: bottom-right at rightX normally, bottom-left
    * at leftX when the soft keys are swapped.
    */
   public static final void drawRightSoftKeyMarker(Graphics graphics, int leftX, int rightX, int bottomY) {
      if(MainMidlet.softKeysSwapped) {
         graphics.drawImage(GameScreen.packedImage(120), leftX, bottomY, 36);
      } else {
         graphics.drawImage(GameScreen.packedImage(120), rightX, bottomY, 40);
      }

   }

   /**
    * Paints the shared backdrop of menu and text screens: the fill with the optional background
    * image, a 95-pixel gradient band, the content box from y 90 and image 134 centred at the top.
    * It returns 95 as the y where content begins and leaves the colour white.
    */
   private int drawHeader(Graphics graphics) {
      fillScreen(graphics, 14415359);
      drawPanel(graphics, 12179699, 14415359, 95);
      drawDialogBox(13, 90, contentWidth, listHeight, graphics);
      graphics.drawImage(GameScreen.packedImage(134), centerX, 0, 17);
      graphics.setColor(16777215);
      return 95;
   }

   /**
    * Interprets one queued key for the current state and returns the state to switch to, or the
    * current state to stay. Along the way it updates cursors, scroll positions and game values and
    * raises the redraw flags.
    */
   private byte mapKey(int key) {
      Command command;
      // The select command becomes FIRE, so menus treat it like the fire key. The command itself
      // is kept for the back and exit checks below.
      if((command = findCommand(key, screenState)) == selectCommand) {
         key = Canvas.FIRE;
      }

      // number keys act as directions outside the game itself
      if(screenState != 2) {
         if(key == Canvas.KEY_NUM5) {
            key = Canvas.FIRE;
         } else if(key == Canvas.KEY_NUM2) {
            key = Canvas.UP;
         } else if(key == Canvas.KEY_NUM8) {
            key = Canvas.DOWN;
         } else if(key == Canvas.KEY_NUM4) {
            key = Canvas.LEFT;
         } else if(key == Canvas.KEY_NUM6) {
            key = Canvas.RIGHT;
         }
      }

      String item;
      switch(screenState) {
      // Up and down scroll the message text while there is room. Any other key resets that scroll,
      // and GameScreen.handleKey decides the next state.
      case 2:
         if(key == Canvas.DOWN && messageScroll != messageScrollMax) {
            ++messageScroll;
            partialRedraw = true;
            break;
         }

         if(key == Canvas.UP && messageScroll != 0) {
            --messageScroll;
            partialRedraw = true;
            break;
         }

         if(key != Canvas.UP && key != Canvas.DOWN) {
            messageScroll = 0;
            return GameScreen.handleKey(key, command);
         }
         break;
      case 3:
         if(command == exitCommand) {
            return 10;
         }

         // Items are matched with ==, which compares String identity, so a match needs onKey to
         // hand back the same object that StringTable.getString returns here. An empty string
         // means only the selection moved.
         if((item = mainMenu.onKey(key)) == "") {
            partialRedraw = true;
         }

         // String 19 clears challengeMode and opens the level map, and string 20 sets it and opens
         // the challenge map. Settings, help and about record 3 as the state to return to.
         if(item == StringTable.getString(19)) {
            GameScreen.challengeMode = false;
            return 12;
         }

         if(item == StringTable.getString(20)) {
            GameScreen.challengeMode = true;
            return 17;
         }

         if(item == StringTable.getString(21)) {
            settingsReturnState = 3;
            return 9;
         }

         if(item == StringTable.getString(22)) {
            helpReturnState = 3;
            return 4;
         }

         if(item == StringTable.getString(23)) {
            aboutReturnState = 3;
            aboutScroll = 0;
            return 8;
         }

         if(item == StringTable.getString(6)) {
            return 10;
         }
         break;
      case 4:
         // Back returns to whichever state opened the help menu, the main menu or the pause menu.
         if(command == backCommand) {
            return helpReturnState;
         }

         if((item = helpMenu.onKey(key)) == "") {
            partialRedraw = true;
         }

         // Each help item resets the scroll of its text screen before opening it.
         if(item == StringTable.getString(38)) {
            howToPlayScroll = 0;
            return 5;
         }

         if(item == StringTable.getString(19)) {
            storyHelpScroll = 0;
            return 6;
         }

         if(item == StringTable.getString(18)) {
            stationsHelpScroll = 0;
            return 11;
         }

         if(item == StringTable.getString(20)) {
            challengeHelpScroll = 0;
            return 7;
         }
         break;
      case 5:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && howToPlayScroll != howToPlayScrollMax) {
            ++howToPlayScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && howToPlayScroll != 0) {
            --howToPlayScroll;
            partialRedraw = true;
         }
         break;
      case 6:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && storyHelpScroll != storyHelpScrollMax) {
            ++storyHelpScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && storyHelpScroll != 0) {
            --storyHelpScroll;
            partialRedraw = true;
         }
         break;
      case 7:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && challengeHelpScroll != challengeHelpScrollMax) {
            ++challengeHelpScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && challengeHelpScroll != 0) {
            --challengeHelpScroll;
            partialRedraw = true;
         }
         break;
      case 8:
         if(command == backCommand) {
            return aboutReturnState;
         } else if(key == Canvas.DOWN && aboutScroll != aboutScrollMax) {
            ++aboutScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && aboutScroll != 0) {
            --aboutScroll;
            partialRedraw = true;
         }
         break;
      case 9:
         // Back reloads the saved configuration and rebuilds the labels before returning.
         if(command == backCommand) {
            MainMidlet.loadConfig();
            refreshSettings();
            if(settingsReturnState != -1) {
               return settingsReturnState;
            }
         }

         // The first item of either label pair only returns. The second toggles setting 0, saves
         // the configuration and returns.
         if((item = settingsMenu.onKey(key)) == StringTable.getString(33) || item == StringTable.getString(34)) {
            return settingsReturnState;
         }

         if(item == StringTable.getString(35) || item == StringTable.getString(36)) {
            toggleOption(0, true);
            MainMidlet.saveConfig();
            return settingsReturnState;
         }

         if(item == "") {
            partialRedraw = true;
         }
         break;
      case 10:
         // Select or fire ends the application, and back returns to the main menu.
         if(command != selectCommand && key != Canvas.FIRE) {
            if(command == backCommand) {
               return 3;
            }
         } else {
            this.app.destroyApp(true);
         }
         break;
      case 11:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && stationsHelpScroll != stationsHelpScrollMax) {
            ++stationsHelpScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && stationsHelpScroll != 0) {
            --stationsHelpScroll;
            partialRedraw = true;
         }
         break;
      case 12:
         if(command == backCommand) {
            return 3;
         } else {
            // Fire starts the highlighted story level with 4 lives, loads it and opens its
            // briefing. In challenge mode fire does nothing here.
            if(key == Canvas.FIRE) {
               worldIndex = (byte)(levelCursor / 10);
               if(!GameScreen.challengeMode) {
                  levelNumber = (byte)(levelCursor + 1);
                  selectedLevel = levelNumber;
                  GameScreen.lives = 4;
                  GameScreen.maxLives = 4;
                  GameScreen.loadLevel(levelNumber);
                  return 16;
               }
            } else if(key == Canvas.RIGHT) {
               // Right moves only onto an unlocked level, so the cursor never passes the first
               // locked one.
               if(levelCursor < 39 && levelScores[levelCursor + 1] != -1) {
                  ++levelCursor;
               }

               needsRedraw = true;
               break;
            } else if(key == Canvas.LEFT) {
               if(levelCursor > 0) {
                  --levelCursor;
               }

               needsRedraw = true;
               break;
            } else if(key == Canvas.UP) {
               // Up jumps a world back and clamps at 0. Example: cursor 7 becomes -3, then 0.
               levelCursor -= 10;
               if(levelCursor < 0) {
                  levelCursor = 0;
               }

               needsRedraw = true;
               break;
            } else if(key == Canvas.DOWN) {
               int target;
               // Down advances up to ten levels but stops before the first locked one. Example:
               // cursor 3 with levels up to index 8 unlocked ends at 8.
               for(target = levelCursor; target < 39 && target - levelCursor < 10 && levelScores[target + 1] != -1; ++target) {
                  ;
               }

               levelCursor = (byte)target;
               needsRedraw = true;
            }
         }
         break;
      case 13:
         // Back and string 27 both resume play: sounds stop, the looped sound restarts and the
         // state returns to 2.
         if(command == backCommand) {
            InputHelper.stopAll();
            InputHelper.playLooped(131078, 100);
            return 2;
         }

         if((item = pauseMenu.onKey(key)) == "") {
            partialRedraw = true;
         }

         if(item == StringTable.getString(27)) {
            InputHelper.stopAll();
            InputHelper.playLooped(131078, 100);
            return 2;
         }

         if(item == StringTable.getString(21)) {
            settingsReturnState = 13;
            return 9;
         }

         if(item == StringTable.getString(22)) {
            helpReturnState = 13;
            return 4;
         }

         if(item == StringTable.getString(26)) {
            return 21;
         }

         if(MainMidlet.cheatsEnabled && item == StringTable.getString(28)) {
            return 14;
         }
         break;
      case 14:
         // Without cheats this state ignores every key.
         if(!MainMidlet.cheatsEnabled) {
            break;
         } else if(command == backCommand) {
            return 13;
         } else {
            if((item = cheatMenu.onKey(key)) == "") {
               partialRedraw = true;
            }

            if(item == StringTable.getString(29)) {
               GameScreen.endlessPatience = !GameScreen.endlessPatience;
            } else if(item == StringTable.getString(30)) {
               // In story mode the score is set to the goal and the level finishes straight into
               // the results. In challenge mode the missing points are added instead.
               if(!GameScreen.challengeMode) {
                  GameScreen.score = GameScreen.goalScore;
                  GameScreen.finishLevel(true);
                  return 15;
               }

               GameScreen.addScore(GameScreen.goalScore - GameScreen.score);
            } else if(item == "Unlock all levels") {
               // Every locked level among the 40 becomes unlocked with a score of 0.
               for(int i = 0; i < 40; ++i) {
                  if(levelScores[i] == -1) {
                     levelScores[i] = 0;
                  }
               }
            }

            needsRedraw = true;
         }
         break;
      case 15:
      case 16:
         // Keys act only once the dialog has fully arrived. Fire starts the slide out, and up and
         // down scroll its text.
         if(dialogSlide == 0) {
            if(key == Canvas.FIRE) {
               dialogSlidingIn = false;
               // On a won results screen, the next level, index levelNumber, is unlocked if still
               // locked and the game is saved, then levelNumber advances. Example: winning level
               // 10 unlocks index 10 and sets levelNumber to 11. Winning level 40 goes straight
               // back to the main menu.
               if(screenState == 15 && GameScreen.score >= GameScreen.goalScore) {
                  if(levelNumber < 40) {
                     if(levelScores[levelNumber] == -1) {
                        if(!GameScreen.challengeMode) {
                           levelScores[levelNumber] = 0;
                        }

                        MainMidlet.saveGame();
                     }

                     ++levelNumber;
                     break;
                  }

                  return 3;
               }
               break;
            }

            if(key == Canvas.DOWN && levelScroll != levelScrollMax) {
               ++levelScroll;
               partialRedraw = true;
               break;
            }

            if(key == Canvas.UP && levelScroll != 0) {
               --levelScroll;
               partialRedraw = true;
            }
         }
         break;
      case 17:
         if(command == backCommand) {
            return 3;
         }

         if(key == Canvas.FIRE) {
            // Fire starts the selected challenge. Example: cursor 7 gives world 2, stage 1 and
            // levelCode 7.
            worldIndex = (byte)(challengeCursor / 3);
            mapPage = worldIndex;
            stageIndex = (byte)(challengeCursor % 3);
            levelNumber = 1;
            selectedLevel = levelNumber;
            levelCode = (byte)(3 * worldIndex + stageIndex);
            GameScreen.startChallenge(worldIndex);
            return 16;
         }

         // Moving within a world is free. Crossing into the next world from a last stage needs the
         // current world's last level unlocked; from cursor 2 that is levelScores[9].
         if(key == Canvas.RIGHT) {
            if(challengeCursor < 11) {
               if(challengeCursor % 3 == 2) {
                  if(levelScores[(challengeCursor / 3 + 1) * 10 - 1] != -1) {
                     ++challengeCursor;
                  }
               } else {
                  ++challengeCursor;
               }
            }

            partialRedraw = true;
         } else if(key == Canvas.LEFT) {
            if(challengeCursor > 0) {
               --challengeCursor;
            }

            partialRedraw = true;
         } else if(key == Canvas.UP) {
            challengeCursor -= 3;
            if(challengeCursor < 0) {
               challengeCursor = 0;
            }

            needsRedraw = true;
         } else if(key == Canvas.DOWN) {
            // Down from the last world clamps to entry 11. Otherwise it needs the same unlock as
            // crossing worlds to the right.
            if(challengeCursor + 3 >= 12) {
               challengeCursor = 11;
            } else if(levelScores[(challengeCursor / 3 + 1) * 10 - 1] != -1) {
               challengeCursor += 3;
            }

            needsRedraw = true;
         }
         break;
      case 20:
         // Fire applies the selected upgrade, uses up one pending upgrade and returns to gameplay.
         if(key == Canvas.FIRE) {
            detailScroll = 0;
            switch(upgradeChoices[upgradeCursor]) {
            case 0:
               ++GameScreen.kitchenLevel;
               break;
            case 1:
               ++GameScreen.speedLevel;
               // Walking speed becomes 20 times the new walkSpeeds entry divided by 100. Example:
               // an entry of 150 gives 30.
               GameScreen.moveSpeed = 20 * LevelData.walkSpeeds[GameScreen.speedLevel] / 100;
               break;
            case 2:
               ++GameScreen.decorLevel;
               break;
            case 3:
               // The first stage upgrade creates station 4. When stageLevel is already at its top,
               // the state stays 20 and no pending upgrade is used. The coffee upgrade below
               // follows the same pattern with station 1.
               if(GameScreen.stageLevel == 0) {
                  GameScreen.stations[4] = new Slot((byte)15, (byte)1);
               }

               if(GameScreen.stageLevel < LevelData.stageTiers.length / 3 - 2) {
                  ++GameScreen.stageLevel;
                  break;
               }

               return 20;
            case 4:
               if(GameScreen.coffeeLevel == 0) {
                  GameScreen.stations[1] = new Slot((byte)6, (byte)4);
               }

               if(GameScreen.coffeeLevel < LevelData.coffeeTiers.length / 2 - 1) {
                  ++GameScreen.coffeeLevel;
                  break;
               }

               return 20;
            case 5:
               // The first music upgrade also lowers GameScreen.maxVisible by one.
               if(GameScreen.musicLevel == 0) {
                  --GameScreen.maxVisible;
               }

               ++GameScreen.musicLevel;
               break;
            case 6: {
               int slot = -1;

               // Finds the first challenge table entry with mode 7, as onStateEntered did; if none
               // exists, nothing opens.
               for(int i = 0; i < 5; ++i) {
                  int table;
                  if((table = LevelData.challengeTables[worldIndex][stageIndex][7 + i]) != -1 && GameScreen.tables[table].mode == 7) {
                     slot = i;
                     break;
                  }
               }

               if(slot == -1) {
                  break;
               }

               // The seat count comes from entry 12 + slot of the same challenge row. The table is
               // replaced by a new Slot numbered table + 8 with that many seats, and
               // openTableCount grows.
               int count = LevelData.challengeTables[worldIndex][stageIndex][12 + slot];
               byte[] seatTypes = new byte[count];
               byte[] seatLevels = new byte[count];

               for(int i = 0; i < 6; ++i) {
                  if(i < count) {
                     seatTypes[i] = 0;
                     seatLevels[i] = 0;
                  }
               }

               int table = LevelData.challengeTables[worldIndex][stageIndex][7 + slot];
               GameScreen.tables[table] = new Slot((byte)(table + 8), seatTypes, seatLevels);
               ++GameScreen.openTableCount;
               break;
            }
            default:
               break;
            }

            --GameScreen.pendingUpgrades;
            return 2;
         } else if(key == Canvas.LEFT) {
            detailScroll = 0;
            if(upgradeCursor > 0) {
               --upgradeCursor;
            }

            partialRedraw = true;
         } else if(key == Canvas.RIGHT) {
            detailScroll = 0;
            // Right stops before an empty slot of code 7, so the cursor stays on real choices.
            if(upgradeCursor < upgradeChoices.length - 1 && upgradeChoices[upgradeCursor + 1] != 7) {
               ++upgradeCursor;
            }

            partialRedraw = true;
         } else if(key == Canvas.DOWN && detailScroll != detailScrollMax) {
            ++detailScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && detailScroll != 0) {
            --detailScroll;
            partialRedraw = true;
         }

         // After any key other than fire in this state, image 153 is released and a collection
         // requested.
         GameScreen.releaseImage(153, 0);
         System.gc();
         break;
      case 21:
         // Select or fire abandons the game for the main menu with its sound, and back returns to
         // the pause menu.
         if(command != selectCommand && key != Canvas.FIRE) {
            if(command == backCommand) {
               return 13;
            }
         } else {
            InputHelper.stopAll();
            InputHelper.playSound(131074);
            return 3;
         }
         break;
      case 22:
         // Fire skips the rest of the world reveal and loads the level at once.
         if(key == Canvas.FIRE) {
            GameScreen.loadLevel(levelNumber);
            return 16;
         }
         break;
      default:
         break;
      }

      return screenState;
   }

   /**
    * Advances the current state by the time since the previous call and returns the state to
    * switch to. It handles the splash timing, the map slide and parallax, the dialog slides and
    * the world reveal.
    */
   private byte tick() {
      long now = System.currentTimeMillis();
      // Elapsed milliseconds since the previous tick, shared by the splash banner and the map
      // slide.
      int elapsed = (int)(now - lastFrameTime);
      lastFrameTime = now;
      switch(screenState) {
      case 1:
         if(!MainMidlet.paused) {
            // While the banner image is loaded it animates. Once it reaches 3250 ms it is unloaded
            // and the splash clock restarts for the two splash images.
            if(ScrollBanner.image != null) {
               ScrollBanner.advance(elapsed);
               if(ScrollBanner.animationTime >= 3250) {
                  ScrollBanner.unloadImage();
                  splashStartTime = System.currentTimeMillis();
               }
               break;
            }

            this.repaint();
            this.serviceRepaints();
            // After 5000 ms of splash images, both are released and the main menu opens with its
            // sound.
            if(System.currentTimeMillis() - splashStartTime > 5000L) {
               GameScreen.releaseImage(132, 0);
               GameScreen.releaseImage(133, 0);
               System.gc();
               InputHelper.stopAll();
               InputHelper.playSound(131074);
               return 3;
            }
         }
         break;
      case 2:
         return GameScreen.updateFrame();
      case 22:
         // Timeline of the reveal: after 3000 ms the cursor moves to the new level, which makes
         // the map slide to its page. After 10000 ms the level loads and its briefing opens.
         if(worldRevealTimer > 3000) {
            levelCursor = (byte)(levelNumber - 1);
            needsRedraw = true;
            if(worldRevealTimer > 10000) {
               GameScreen.loadLevel(levelNumber);
               return 16;
            }
         }

         worldRevealTimer += elapsed;
         // falls through to the map scrolling
      case 12:
      case 17: {
         // The slide covers one screen width in about 600 ms and moves at least 1 pixel per tick.
         // Example: 20 ms on a 240-pixel screen gives 8 pixels.
         int step = elapsed * screenWidth / 600;
         boolean movingRight = false;
         if(step == 0) {
            step = 1;
         }

         // The target page follows the level cursor on the level map and in the reveal, and the
         // challenge cursor on the challenge map.
         int targetPage;
         if(screenState != 12 && screenState != 22) {
            if(screenState == 17) {
               targetPage = challengeCursor / 3;
            } else {
               targetPage = 0;
            }
         } else {
            targetPage = levelCursor / 10;
         }

         if(targetPage == mapPage) {
            if(slideX != centerX) {
               // On the right page, slideX eases back to the centre and snaps to it once the
               // remaining distance is smaller than one step.
               if(step > abs(centerX - slideX)) {
                  slideX = centerX;
               } else if(slideX > centerX) {
                  slideX -= step;
                  movingRight = false;
               } else {
                  slideX += step;
                  movingRight = true;
               }

               needsRedraw = true;
            }
         } else {
            // When going to a higher page, the image slides left until it is 110 pixels past the
            // left edge. The old image is then released, and the next page enters from 110 pixels
            // beyond the right edge. Going lower mirrors this.
            if(targetPage > mapPage) {
               slideX -= step;
               if(slideX < -110) {
                  switch(mapPage) {
                  case 0:
                     GameScreen.releaseImage(136, 0);
                     break;
                  case 1:
                     GameScreen.releaseImage(137, 0);
                     break;
                  case 2:
                     GameScreen.releaseImage(138, 0);
                     break;
                  case 3:
                     GameScreen.releaseImage(139, 0);
                     break;
                  default:
                     break;
                  }

                  slideX = screenWidth + 110;
                  ++mapPage;
               }

               movingRight = false;
            } else {
               slideX += step;
               if(slideX > screenWidth + 110) {
                  switch(mapPage) {
                  case 0:
                     GameScreen.releaseImage(136, 0);
                     break;
                  case 1:
                     GameScreen.releaseImage(137, 0);
                     break;
                  case 2:
                     GameScreen.releaseImage(138, 0);
                     break;
                  case 3:
                     GameScreen.releaseImage(139, 0);
                     break;
                  default:
                     break;
                  }

                  slideX = -110;
                  --mapPage;
               }

               movingRight = true;
            }

            needsRedraw = true;
         }

         // background parallax follows the sliding world image
         int pageShift = GameScreen.variantImage(140, 0).getWidth() >> 2;
         if(screenWidth > pageShift) {
            pageShift = (GameScreen.variantImage(140, 0).getWidth() - screenWidth) / 3;
         }

         // The background shifts by pageShift per page plus a share of the image's distance from
         // the centre.
         int offset = -(mapPage * pageShift) + (slideX - centerX) * pageShift / 440;
         // scrollX follows offset only in the direction of travel. Example with pageShift 186 and
         // centerX 120: at slideX -110 on page p the offset is -186p - 97, and after the wrap to
         // page p + 1 at slideX 350 it is -186p - 89. That would jump back 8 pixels, so scrollX
         // keeps -97.
         if(movingRight) {
            if(offset > scrollX) {
               scrollX = offset;
            }
         } else if(offset < scrollX) {
            scrollX = offset;
         }
         break;
      }
      case 15: {
         long current = System.currentTimeMillis();
         int delta = (int)(current - resultsLastTick);
         resultsLastTick = current;
         // Sliding in lowers dialogSlide by the real elapsed time and snaps to 0. Sliding out
         // raises it until 1000, and only then is the next state chosen.
         if(dialogSlidingIn) {
            if(dialogSlide > 0) {
               if(delta >= dialogSlide) {
                  dialogSlide = 0;
               } else {
                  dialogSlide -= delta;
               }

               needsRedraw = true;
            }
            break;
         }

         if(dialogSlide < 1000) {
            dialogSlide += delta;
            needsRedraw = true;
            break;
         }

         // Challenge results and a levelNumber past 40 return to the main menu.
         if(GameScreen.challengeMode) {
            return 3;
         }

         if(levelNumber > 40) {
            return 3;
         }

         // A win that moves levelNumber to the first level of a new world opens the reveal.
         // Example: winning level 10 gives levelNumber 11, and (11 - 1) % 10 is 0.
         if(GameScreen.score >= GameScreen.goalScore && (levelNumber - 1) % 10 == 0) {
            GameScreen.releaseWorldImages();
            return 22;
         }

         // Before loading, ResourceLoader entry 1 + (levelNumber - 2) of group 5 is released; for
         // levelNumber 5 that is entry 4.
         if(levelNumber > 1) {
            ResourceLoader.release(5, 1 + (levelNumber - 2));
         }

         // A lost level leaves levelNumber unchanged, so the same level reloads; a won one loads
         // the next.
         GameScreen.loadLevel(levelNumber);
         return 16;
      }
      case 16: {
         long current = System.currentTimeMillis();
         int delta = (int)(current - briefingLastTick);
         briefingLastTick = current;
         if(dialogSlidingIn) {
            if(dialogSlide > 0) {
               if(delta >= dialogSlide) {
                  dialogSlide = 0;
               } else {
                  dialogSlide -= delta;
               }

               needsRedraw = true;
            }
            break;
         }

         // After the briefing slides out, the looped sound starts and gameplay begins.
         if(dialogSlide < 1000) {
            dialogSlide += delta;
            needsRedraw = true;
            break;
         }

         InputHelper.stopAll();
         InputHelper.playLooped(131078, 100);
         return 2;
      }
      default:
         break;
      }

      return screenState;
   }

   /**
    * Convenience forms that fill in the screen width as the wrap width and white as the colour.
    */
   public static final void drawTextAligned(String text, int x, int y, int anchor, Graphics graphics, boolean underline) {
      drawTextAligned(text, x, y, screenWidth, anchor, graphics, underline);
   }

   public static final void drawTextColor(String text, int x, int y, int anchor, Graphics graphics, boolean underline, int color) {
      drawTextAlignedColor(text, x, y, screenWidth, anchor, graphics, underline, color);
   }

   public static final void drawTextAligned(String text, int x, int y, int width, int anchor, Graphics graphics, boolean underline) {
      drawTextAlignedColor(text, x, y, width, anchor, graphics, underline, 16777215);
   }

   /**
    * Positions text by hand from the MIDP anchor bits, then draws it top-left through
    * drawWrappedText, so text wider than width wraps onto more lines. Example: 60-pixel text at x
    * 120 with anchor 17 starts at 90; anchor 33 moves it up one lineHeight so the line ends at y.
    */
   public static final void drawTextAlignedColor(String text, int x, int y, int width, int anchor, Graphics graphics, boolean underline, int color) {
      graphics.setColor(color);
      int textWidth = font.stringWidth(text);
      int left = x;
      int top = y;
      if((anchor & 1) == 1) {
         left -= textWidth >> 1;
      } else if((anchor & 8) == 8) {
         left -= textWidth;
      }

      if((anchor & 2) == 2) {
         top -= lineHeight >> 1;
      } else if((anchor & 32) == 32) {
         top -= lineHeight;
      }

      MainMidlet.drawWrappedText(graphics, text, left, top, width, 20);
      // The underline is a 1-pixel white line one lineHeight below the top, as wide as the
      // unwrapped text.
      if(underline) {
         graphics.setColor(16777215);
         graphics.fillRect(left, top + lineHeight, textWidth, 1);
      }

   }

   /**
    * Fills the screen with a colour and, when backgroundImage is set, centres it on top.
    */
   public static final void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if(backgroundImage != null) {
         graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
      }

   }

   /**
    * Draws a full-width gradient band from the top of the screen, height pixels tall.
    */
   public static final void drawPanel(Graphics graphics, int endColor, int startColor, int height) {
      MainMidlet.drawGradientBar(graphics, true, 0, 0, screenWidth, height, startColor, endColor, 0, 1, 0);
   }

   /**
    * Rebuilds the settings labels from setting 0, using the same pairs as initLayout, and passes
    * them to the menu once it exists.
    */
   public static final void refreshSettings() {
      if(MainMidlet.settings[0] == 1) {
         settingsItems[0] = StringTable.getString(33);
         settingsItems[1] = StringTable.getString(36);
      } else {
         settingsItems[0] = StringTable.getString(34);
         settingsItems[1] = StringTable.getString(35);
      }

      if(settingsMenu != null) {
         settingsMenu.setItems(settingsItems);
      }

   }

   /**
    * Flips a setting between 0 and 1: (0 + 1) % 2 is 1 and (1 + 1) % 2 is 0. For option 0 the
    * sound follows the new value; turning it off stops all sounds, and turning it on plays a sound
    * when playFeedback is true. It returns true in every case.
    */
   public static final boolean toggleOption(int option, boolean playFeedback) {
      MainMidlet.settings[option] = (MainMidlet.settings[option] + 1) % 2;
      if(option == 0) {
         InputHelper.setSoundOn(MainMidlet.settings[option] != 0);
         if(MainMidlet.settings[option] == 0) {
            InputHelper.stopAll();
         } else if(playFeedback) {
            InputHelper.playSound(131080);
         }
      }

      switch(option) {
      case 0:
         if(MainMidlet.settings[option] == 1) {
            settingsItems[0] = StringTable.getString(33);
            settingsItems[1] = StringTable.getString(36);
         } else {
            settingsItems[0] = StringTable.getString(34);
            settingsItems[1] = StringTable.getString(35);
         }
         break;
      default:
         break;
      }

      if(settingsMenu != null) {
         settingsMenu.setItems(settingsItems);
      }

      return true;
   }

   /**
    * Returns a value from 0 to bound - 1. Java's remainder keeps the sign of the dividend, so a
    * negative draw such as -7 % 6 = -1 becomes 1 through abs. Its magnitude is always below bound,
    * so abs cannot overflow here.
    */
   public static final int randomInt(int bound) {
      return abs(random.nextInt() % bound);
   }

   /**
    * Integer.MIN_VALUE comes back unchanged, because its negation overflows.
    */
   public static final int abs(int value) {
      return value < 0?-value:value;
   }

   /**
    * Draws a framed box centred horizontally. It widens the box by 2 and tiles its edges, then
    * adds soft-key markers at its bottom corners according to the current state, keeping the
    * caller's colour and resetting the clip. Example: width 218 on a 240-pixel screen starts at 10
    * and spans 220 pixels.
    */
   public static final void drawDialogBox(int x, int y, int width, int height, Graphics graphics) {
      int previousColor = graphics.getColor();
      int left = screenWidth - width >> 1;
      graphics.setColor(550251);
      --left;
      width += 2;
      graphics.fillRect(left, y, width, height);
      graphics.drawImage(GameScreen.packedImage(125), left + 1, y, 40);
      graphics.drawImage(GameScreen.packedImage(126), left + width - 1, y, 36);
      graphics.drawImage(GameScreen.packedImage(123), left + 1, y + height, 24);
      graphics.drawImage(GameScreen.packedImage(124), left + width - 1, y + height, 20);
      int tileWidth = GameScreen.packedImage(127).getWidth();
      int tileHeight = GameScreen.packedImage(128).getHeight();
      int columns = width / tileWidth;
      int tileX = left;
      // The tile loops run one extra time, and the clip trims the overhang. Example: with 16-pixel
      // tiles, 220 / 16 = 13 gives 14 tiles covering 224 pixels, cut back to 220.
      graphics.setClip(tileX, 0, width, screenHeight);

      for(; columns >= 0; --columns) {
         graphics.drawImage(GameScreen.packedImage(127), tileX, y, 36);
         graphics.drawImage(GameScreen.packedImage(127), tileX, y + height, 20);
         tileX += tileWidth;
      }

      int rows = height / tileHeight;
      int tileY = y;
      graphics.setClip(0, tileY, screenWidth, height);

      for(; rows >= 0; --rows) {
         graphics.drawImage(GameScreen.packedImage(128), left, tileY, 24);
         graphics.drawImage(GameScreen.packedImage(128), left + width, tileY, 20);
         tileY += tileHeight;
      }

      graphics.setColor(previousColor);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The right marker is left out in states 3, 9, 15, 16 and 20. The help text states 5, 6, 7,
      // 8 and 11 get a right marker in place of the left one.
      if(screenState != 16 && screenState != 15 && screenState != 20 && screenState != 9 && screenState != 3) {
         drawRightSoftKeyMarker(graphics, left, left + width, y + height);
      }

      if(screenState != 8 && screenState != 5 && screenState != 6 && screenState != 7 && screenState != 11) {
         drawLeftSoftKeyMarker(graphics, left + width, left, y + height);
         return;
      }

      drawRightSoftKeyMarker(graphics, left, left + width, y + height);
   }

   /**
    * Derives the scroll windows and limits of the text screens from lineHeight, listHeight,
    * dialogHeight and contentWidth, so those must be set first. Each window is rounded down to
    * whole lines. Example: listHeight 216 and lineHeight 15 give (216 - 15 - 30) / 15 * 15 = 165.
    */
   public static final void computeLayout() {
      int lineStep = lineHeight;
      aboutClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      aboutTextHeight = (short)(MainMidlet.wrapText(StringTable.getString(43), contentWidth - 5 - 8).length * lineStep);
      aboutScrollMax = (short)((aboutTextHeight - aboutClipHeight) / lineStep);
      if(aboutScrollMax <= 0) {
         aboutScrollMax = 1;
      }

      // Example: dialogHeight 235 and lineHeight 15 give a results and briefing window of (235 -
      // 15 - 60) / 15 * 15 = 150.
      levelClipHeight = (short)((dialogHeight - 15 - lineStep * 4) / lineStep * lineStep);
      howToPlayClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      howToPlayTextHeight = (short)(MainMidlet.wrapText(StringTable.getString(39), contentWidth - 5 - 8).length * lineStep);
      howToPlayScrollMax = (short)((howToPlayTextHeight - howToPlayClipHeight) / lineStep);
      if(howToPlayScrollMax <= 0) {
         howToPlayScrollMax = 1;
      }

      storyHelpClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      storyHelpTextHeight = (short)(MainMidlet.wrapText(StringTable.getString(40), contentWidth - 5 - 8).length * lineStep);
      storyHelpScrollMax = (short)((storyHelpTextHeight - storyHelpClipHeight) / lineStep);
      if(storyHelpScrollMax <= 0) {
         storyHelpScrollMax = 0;
      }

      // The upgrade cell size is fixed at 71 by 58 pixels whatever the screen size, and the detail
      // window takes what remains below one cell.
      upgradeCellHeight = 58;
      upgradeCellWidth = 71;
      detailClipHeight = (short)((listHeight - 15 - upgradeCellHeight - lineStep * 0) / lineStep * lineStep);
      challengeHelpClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      challengeHelpTextHeight = (short)(MainMidlet.wrapText(StringTable.getString(41), contentWidth - 5 - 8).length * lineStep);
      challengeHelpScrollMax = (short)((challengeHelpTextHeight - challengeHelpClipHeight) / lineStep);
      if(challengeHelpScrollMax <= 0) {
         challengeHelpScrollMax = 0;
      }

      stationsHelpClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      stationsHelpTextHeight = (short)(MainMidlet.wrapText(StringTable.getString(42), contentWidth - 5 - 8).length * lineStep);
      stationsHelpScrollMax = (short)((stationsHelpTextHeight - stationsHelpClipHeight) / lineStep);
      if(stationsHelpScrollMax <= 0) {
         stationsHelpScrollMax = 1;
      }

   }

   /**
    * Draws a 2-pixel track and thumb. With a maximum above 1, the thumb is height / maxPosition
    * tall and reaches the bottom at the maximum. Example: height 150 and maximum 5 give a 30-pixel
    * thumb at 0 for position 0 and at 120 for position 5. With a maximum of 1 or less, a
    * half-height thumb sits at the top for position 0 and at the bottom otherwise.
    */
   public static final void drawScrollBar(int x, int y, int position, int maxPosition, int height, Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(x, y, 2, height);
      graphics.setColor(16777215);
      int thumbHeight;
      int thumbY;
      if(maxPosition > 1) {
         thumbHeight = height / maxPosition;
         thumbY = position * (height - thumbHeight) / maxPosition;
      } else {
         thumbHeight = height / 2;
         if(position == 0) {
            thumbY = 0;
         } else {
            thumbY = height / 2;
         }
      }

      graphics.fillRect(x, y + thumbY, 2, thumbHeight);
   }

   /**
    * Releases the four world images, the arrow, background and header images and image -1, then
    * requests a collection.
    */
   public static final void releaseMapImages() {
      GameScreen.releaseImage(136, 0);
      GameScreen.releaseImage(137, 0);
      GameScreen.releaseImage(138, 0);
      GameScreen.releaseImage(139, 0);
      GameScreen.releaseImage(145, 0);
      GameScreen.releaseImage(-1, 0);
      GameScreen.releaseImage(140, 0);
      GameScreen.releaseImage(134, 0);
      System.gc();
   }

   public static final void drawImageMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
      // Draws the whole image mirrored left to right at the given anchor; the map uses it to make
      // a right arrow from the left one.
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
   }

   /**
    * Treats the image as a vertical strip of equal frames and draws one of them mirrored. Example:
    * a 120-pixel image with 4 frames gives 30-pixel frames, and frame 2 starts at row 60.
    */
   public static final void drawFrameMirrored(Image image, int x, int y, int frame, int frameCount, int anchor, boolean unused, Graphics graphics) {
      int frameHeight = image.getHeight() / frameCount;
      graphics.drawRegion(image, 0, frame * frameHeight, image.getWidth(), frameHeight, Sprite.TRANS_MIRROR, x, y, anchor);
   }
}
