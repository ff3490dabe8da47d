import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen2 extends Canvas implements CommandListener, Runnable {
   public static boolean levelLoading = false;
   public static boolean showAltMarker = false;
   public static boolean needsRedraw = true;
   public static boolean partialRedraw = true;
   public static short topY;
   public static boolean[] levelCleared;
   public static Random random;
   public static int[] levelScores;
   public static int[] bestScores;
   public static byte worldIndex;
   public static byte stageIndex;
   public static byte levelNumber;
   public static byte selectedLevel;
   public static byte levelCode;
   public static Image backgroundImage = null;
   public static int fadeLevel;
   public static boolean fading;
   public static byte screenState;
   private MainMidlet app;
   public static Font font = MainMidlet.font;
   public static int lineHeight;
   private static int[] keyQueue;
   private static int queueHead;
   private static int queueTail;
   public static int maxProgress = 1;
   public static int progress;
   public static String infoText = null;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int contentWidth;
   public static int listHeight;
   public static int listWidth;
   public static int buttonY;
   public static Thread gameThread;
   private static int upgradeCellHeight;
   private static int upgradeCellWidth;
   public static long lastFrameTime;
   public static long stateStartTime;
   public static ListMenu mainMenu;
   public static ListMenu levelMenu;
   public static String[] levelMenuItems = new String[4];
   public static byte menuReturnState;
   public static short infoClipHeight;
   public static short infoTextWidth;
   public static short infoScrollMax;
   public static short infoScroll;
   public static short helpClipHeight;
   public static short helpTextWidth;
   public static short helpScrollMax;
   public static short helpScroll;
   public static short optionsClipHeight;
   public static short optionsTextWidth;
   public static short optionsScrollMax;
   public static short optionsScroll;
   public static byte aboutReturnState;
   public static short storyClipHeight;
   public static short storyTextWidth;
   public static short storyScrollMax;
   public static short storyScroll;
   public static ListMenu settingsMenu;
   public static String[] settingsItems = new String[2];
   public static byte pendingState;
   public static short levelsClipHeight;
   public static short levelsTextWidth;
   public static short levelsScrollMax;
   public static short levelsScroll;
   public static byte levelIndex;
   public static int slideX;
   public static int scrollX;
   public static byte mapPage;
   public static ListMenu helpMenu;
   public static ListMenu cheatMenu;
   public static long levelStartTime;
   public static long statsStartTime;
   public static short levelScroll;
   public static short levelScrollMax;
   public static short levelClipHeight;
   public static short levelTextWidth;
   public static byte worldCursor;
   public static short detailClipHeight;
   public static short detailTextWidth;
   public static short detailScrollMax;
   public static short detailScroll;
   public static short percentValue;
   public static short reserveValue;
   public static short selectionMax;
   public static short selectionIndex;
   public static byte[] slotTypes;
   public static byte slotCursor;
   public static int shakeTimer;
   public static byte lastMapPage;
   public static final Command[][] commandTable = new Command[25][2];
   public static int primaryPriority;
   public static int secondaryPriority;
   public static Command helpCommand;
   public static Command backCommand;
   public static Command selectCommand;
   public static Command exitCommand;
   public static Command blankCommand;
   public static Command leftSlotCommand;
   public static Command rightSlotCommand;
   public static Command leftCommand;
   public static Command rightCommand;
   public static boolean[] optionAvailable = new boolean[6];
   private Command softKeyLeft = null;
   private Command softKeyRight = null;
   public static short lineSpacing;
   public static short footerY;
   private static boolean splashShown = false;
   private Image loadingLogo = null;

   public GameScreen2(MainMidlet mainMidlet) {
      this.setFullScreenMode(true);
      this.app = mainMidlet;
      keyQueue = new int[6];
      queueHead = 0;
      queueTail = 0;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      centerX = screenWidth >> 1;
      contentWidth = screenWidth - 22;
      listHeight = screenHeight - 104;
      listWidth = contentWidth;
      buttonY = screenHeight - 85;
      footerY = (short)(screenHeight - lineSpacing);
      random = new Random();
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(MainMidlet.font);
      this.drawState(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if(screenState != 2) {
         needsRedraw = false;
         partialRedraw = false;
      }

      if(screenState == 2) {
         try {
            Thread.sleep(25L);
         } catch (Exception e) {
            return;
         }
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(!levelLoading && screenState != 23) {
         // soft key commands are queued as two reserved key codes
         int key = -1;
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

   public final void start() {
      this.serviceRepaints();
      gameThread = new Thread(this);
      GameScreen.introTimer = 2200;
      lastFrameTime = System.currentTimeMillis();
      if(screenState != 1) {
         this.setState((byte)1);
      }
      gameThread.start();

   }

   public final void keyPressed(int keyCode) {
      if(!levelLoading && screenState != 23) {
         Command command = null;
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

            if(key != 0) {
               this.enqueueKey(key);
            }

         }
      }
   }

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

   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   private void enqueueKey(int key) {
      if((queueTail + 1) % 6 != queueHead) {
         keyQueue[queueTail] = key;
         queueTail = (byte)((queueTail + 1) % 6);
      }

   }

   public final void hideNotify() {
      synchronized(MainMidlet.gameScreen) {
         if(screenState == 2 && GameScreen.layoutReady) {
            GameScreen.quitRequested = true;
         }

         if(!MainMidlet.paused) {
            MainMidlet.paused = true;
            ResourceLoader.setSuspended(true);
            InputHelper.stopAll();
            if(screenState == 1) {
               stateStartTime = System.currentTimeMillis() - stateStartTime;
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
            if(screenState == 1) {
               stateStartTime = System.currentTimeMillis() - stateStartTime;
               this.setState((byte)1);
            }
         }

         needsRedraw = true;
      }
   }

   public static final void initLayout() {
      lineSpacing = (short)lineHeight;
      GameScreen.menuLabelWidth = (byte)(font.stringWidth(StringTable.getString(1)) + 3);
      font.stringWidth(StringTable.getString(3));
      mainMenu = new ListMenu(13, contentWidth - 2, listHeight - 8, font);
      levelMenu = new ListMenu(13, contentWidth - 2, listHeight - lineHeight, font);
      settingsMenu = new ListMenu(13, contentWidth, listHeight - 8, font);
      helpMenu = new ListMenu(13, contentWidth, listHeight - 8, font);
      cheatMenu = new ListMenu(10, contentWidth - 1, listHeight - 8, font);
      mainMenu.setItems(new String[]{StringTable.getString(19), StringTable.getString(20), StringTable.getString(21), StringTable.getString(22), StringTable.getString(23), StringTable.getString(6)});
      levelMenu.setItems(levelMenuItems);
      MainMidlet.loadConfig();
      if(MainMidlet.frameRates[0] == 1) {
         settingsItems[0] = StringTable.getString(33);
         settingsItems[1] = StringTable.getString(36);
      } else {
         settingsItems[0] = StringTable.getString(34);
         settingsItems[1] = StringTable.getString(35);
      }

      if(MainMidlet.cheatsEnabled) {
         settingsMenu.setItems(settingsItems);
         helpMenu.setItems(new String[]{StringTable.getString(27), StringTable.getString(22), StringTable.getString(21), StringTable.getString(26), StringTable.getString(28)});
      } else {
         settingsMenu.setItems(settingsItems);
         helpMenu.setItems(new String[]{StringTable.getString(27), StringTable.getString(22), StringTable.getString(21), StringTable.getString(26)});
      }

      if(MainMidlet.cheatsEnabled) {
         cheatMenu.setItems(new String[]{StringTable.getString(29), StringTable.getString(30), "Unlock all levels"});
      }

   }

   public final void createCommands() {
      leftSlotCommand = new Command("", Command.SCREEN, 1000);
      rightSlotCommand = new Command("", Command.SCREEN, 2000);
      String placement;
      if((placement = this.app.getAppProperty("JAD_SK_PLACEMENT")) == null) {
         placement = "0";
      }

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

      helpCommand = new Command(StringTable.getString(1), Command.SCREEN, primaryPriority);
      backCommand = new Command(StringTable.getString(2), Command.SCREEN, secondaryPriority);
      selectCommand = new Command(StringTable.getString(3), Command.SCREEN, primaryPriority);
      new Command(StringTable.getString(4), Command.SCREEN, secondaryPriority);
      exitCommand = new Command(StringTable.getString(5), Command.SCREEN, secondaryPriority);
      blankCommand = new Command("", Command.SCREEN, primaryPriority);
      commandTable[2][1] = helpCommand;
      commandTable[3][0] = selectCommand;
      commandTable[4][1] = selectCommand;
      commandTable[4][0] = backCommand;
      levelMenuItems[0] = StringTable.getString(38);
      levelMenuItems[1] = StringTable.getString(18);
      levelMenuItems[2] = StringTable.getString(19);
      levelMenuItems[3] = StringTable.getString(20);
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

   public static final Command findCommand(int key, byte state) {
      if(key == Integer.MIN_VALUE) {
         return commandTable[state][0];
      } else {
         return key == -2147483647?commandTable[state][1]:null;
      }
   }

   public final void setState(byte newState) {
      queueHead = 0;
      queueTail = 0;
      Command command;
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

      this.onStateEntered();
      this.serviceRepaints();
      needsRedraw = true;
   }

   private void onStateEntered() {
      switch(screenState) {
      case 1:
         if(stateStartTime == 0L) {
            ScrollBanner.reset();
            MainMidlet.loadConfig();
            InputHelper.setSoundOn(MainMidlet.frameRates[0] != 0);
            InputHelper.playSound(131073);
            ScrollBanner.setScrollMax(3250);
            stateStartTime = System.currentTimeMillis();
            return;
         }
         break;
      case 2:
         GameScreen.quitRequested = false;
         GameScreen.lastTickTime = System.currentTimeMillis() - 1L;
         GameScreen.releaseImage(156, 0);
         System.gc();
         return;
      case 3:
         GameScreen.releaseGameImages();
         GameScreen.releasePieceImages();
         GameScreen.releaseStageImages();
         GameScreen.releaseIntroImage();
         mainMenu.scrollOffset = 0;
         mainMenu.selected = 0;
         return;
      case 4:
         levelMenu.scrollOffset = 0;
         levelMenu.selected = 0;
         return;
      case 9:
         settingsMenu.scrollOffset = 0;
         settingsMenu.selected = 0;
         return;
      case 12:
         levelIndex = 0;

         while(levelIndex < 39 && levelScores[levelIndex + 1] != -1) {
            ++levelIndex;
         }

         slideX = centerX;
         scrollX = 0;
         mapPage = (byte)(levelIndex / 10);
         return;
      case 13:
         helpMenu.scrollOffset = 0;
         helpMenu.selected = 0;
         return;
      case 15: {
         InputHelper.stopAll();
         levelScroll = 0;
         fadeLevel = 1000;
         fading = true;
         levelStartTime = System.currentTimeMillis();
         int lineStep = lineHeight;
         String text;
         if(GameScreen.score >= GameScreen.goalScore) {
            text = LevelData.levelDoneTexts[levelNumber - 1];
         } else {
            text = StringTable.getString(211);
         }

         levelTextWidth = (short)(MainMidlet.wrapText(text, listWidth - 5 - 8).length * lineStep);
         levelScrollMax = (short)((levelTextWidth - levelClipHeight) / lineStep);
         if(levelScrollMax < 0) {
            levelScrollMax = 0;
            return;
         }
         break;
      }
      case 16: {
         levelScroll = 0;
         fadeLevel = 1000;
         fading = true;
         GameScreen.loadPieceImages();
         statsStartTime = System.currentTimeMillis();
         int lineStep = lineHeight;
         levelTextWidth = (short)(MainMidlet.wrapText(LevelData.briefingTexts[levelNumber - 1], listWidth - 5 - 8).length * lineStep);
         levelScrollMax = (short)((levelTextWidth - levelClipHeight) / lineStep);
         if(levelScrollMax < 0) {
            levelScrollMax = 0;
         }

         InputHelper.stopAll();
         return;
      }
      case 17:
         worldCursor = 0;
         slideX = centerX;
         scrollX = 0;
         mapPage = 0;
         return;
      case 20: {
         slotCursor = 0;
         if(slotTypes == null) {
            slotTypes = new byte[3];
         }

         for(int i = 0; i < 6; ++i) {
            optionAvailable[i] = false;
         }

         int filled = 0;
         int extraSlots = 0;

         int table;
         for(int i = 0; i < 5 && (table = LevelData.challengeTables[worldIndex][stageIndex][7 + i]) != -1; ++i) {
            if(GameScreen.tables[table].mode == 7) {
               slotTypes[0] = 6;
               filled = 1;
               extraSlots = LevelData.challengeTables[worldIndex][stageIndex][6] - (i + 1);
               break;
            }
         }

         int available = 0;
         if(GameScreen.kitchenLevel < LevelData.cookTimes.length - 1) {
            optionAvailable[0] = true;
            ++available;
         }

         if(GameScreen.speedLevel < LevelData.walkSpeeds.length - 1) {
            optionAvailable[1] = true;
            ++available;
         }

         if(GameScreen.decorLevel < LevelData.decorLevels.length - 1) {
            optionAvailable[2] = true;
            ++available;
         }

         if(GameScreen.stageLevel < LevelData.stageTiers.length / 3 - 2) {
            optionAvailable[3] = true;
            ++available;
         }

         if(GameScreen.coffeeLevel < LevelData.coffeeTiers.length / 2 - 1) {
            optionAvailable[4] = true;
            ++available;
         }

         if(GameScreen.musicLevel < LevelData.patienceDrain.length - 1) {
            optionAvailable[5] = true;
            ++available;
         }

         // pick random distinct upgrades for the remaining slots
         while(available > 0 && filled < slotTypes.length) {
            int choice = randomInt(optionAvailable.length);
            if(optionAvailable[choice]) {
               slotTypes[filled] = (byte)choice;
               optionAvailable[choice] = false;
               ++filled;
               --available;
            }
         }

         if(filled + extraSlots == 1) {
            GameScreen.upgradesExhausted = true;
            if(GameScreen.pendingUpgrades > 1) {
               GameScreen.pendingUpgrades = 1;
            }
         }

         for(; filled < slotTypes.length; ++filled) {
            slotTypes[filled] = 7;
         }
         break;
      }
      case 22:
         GameScreen.releaseStageImages();
         levelIndex = (byte)(levelNumber - 2);
         slideX = centerX;
         scrollX = 0;
         mapPage = (byte)((levelNumber - 2) / 10);
         lastMapPage = (byte)(mapPage + 1);
         shakeTimer = 0;
         return;
      case 23:
         this.repaint();
         return;
      default:
         break;
      }

   }

   public final void processKeyQueue() {
      if(queueHead != queueTail) {
         int key = keyQueue[queueHead];
         queueHead = (byte)((queueHead + 1) % 6);
         byte nextState;
         if((nextState = this.mapKey(key)) != -1 && nextState != screenState) {
            this.setState(nextState);
         }
      }

   }

   public final void updateState() {
      byte nextState;
      if((nextState = this.tick()) != screenState) {
         this.setState(nextState);
      }

   }

   public final void addCommand(Command command) {
      if(command != null) {
         int priority = command.getPriority();
         if(priority == 1000 && command != leftSlotCommand) {
            this.softKeyLeft = command;
         } else if(priority == 2000 && command != rightSlotCommand) {
            this.softKeyRight = command;
         }

         this.repaint();
      }
   }

   public final void removeCommand(Command command) {
      if(this.softKeyLeft == command) {
         this.softKeyLeft = null;
      }

      if(this.softKeyRight == command) {
         this.softKeyRight = null;
      }

      this.repaint();
   }

   public final void setCommandListener(CommandListener listener) {
   }

   public static final void drawSoftButton(Graphics graphics, boolean leftSide, String label, int y, int textWidth, boolean filled) {
      int width = 2 + textWidth;
      int x = leftSide?1:screenWidth - (1 + width);
      if(filled) {
         MainMidlet.drawGradientBar(graphics, true, x, y, width, lineSpacing, 16746835, 16746835, 0, 1, 0);
      }

      graphics.setColor(0);
      drawTextAligned(label, x + width / 2, y, 17, graphics, false);
   }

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

   private void drawState(Graphics graphics) {
      switch(screenState) {
      case 0:
         return;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if(ScrollBanner.image != null) {
            ScrollBanner.render(graphics);
            return;
         }

         if(System.currentTimeMillis() - stateStartTime < 2500L) {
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
         drawBottomLeftBar(graphics, screenWidth - 1, 1, screenHeight - 1);
         return;
      case 3: {
         if(needsRedraw) {
            topY = (short)this.drawHeader(graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         short top = topY;
         this.drawHeader(graphics);
         mainMenu.paint(graphics, top);
         if(mainMenu.visibleRows < mainMenu.items.length) {
            drawScrollBar(mainMenu.originX + mainMenu.left - 2, top, mainMenu.scrollOffset, mainMenu.items.length - 1, mainMenu.width, graphics);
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
         drawTextAligned(StringTable.getString(22), levelMenu.originX + levelMenu.left - GameScreen.packedImage(119).getWidth() - 10, top, 24, graphics, true);
         int menuY = top + (lineHeight + 4);
         levelMenu.paint(graphics, menuY);
         if(levelMenu.visibleRows < levelMenu.items.length) {
            drawScrollBar(levelMenu.originX + levelMenu.left - 2, menuY - 15, levelMenu.scrollOffset, levelMenu.items.length - 1, levelMenu.width, graphics);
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
         graphics.setClip(0, textY, screenWidth, infoClipHeight);
         graphics.translate(0, -(infoScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(39), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, infoScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(infoScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, infoScroll, infoScrollMax, infoClipHeight, graphics);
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
         graphics.setClip(0, textY, screenWidth, helpClipHeight);
         graphics.translate(0, -(helpScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(40), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, helpScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(helpScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, helpScroll, helpScrollMax, helpClipHeight, graphics);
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
         graphics.setClip(0, textY, screenWidth, optionsClipHeight);
         graphics.translate(0, -(optionsScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(41), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, optionsScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(optionsScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, optionsScroll, optionsScrollMax, optionsClipHeight, graphics);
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
         graphics.setClip(0, textY, screenWidth, storyClipHeight);
         graphics.translate(0, -(storyScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(43, MainMidlet.appInfo), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, storyScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(storyScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY, storyScroll, storyScrollMax, storyClipHeight, graphics);
            return;
         }
         break;
      }
      case 9: {
         int top = 0;
         if(needsRedraw || partialRedraw) {
            top = this.drawHeader(graphics);
         }

         if(!needsRedraw && !partialRedraw) {
            break;
         }

         int y = top;
         drawTextAligned(StringTable.getString(21), settingsMenu.originX + settingsMenu.left - GameScreen.packedImage(119).getWidth() - 10, y, 24, graphics, true);
         y += lineHeight + 2;
         int labelX = settingsMenu.originX + settingsMenu.left - GameScreen.packedImage(119).getWidth() - 10;
         if(MainMidlet.frameRates[0] == 1) {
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
         graphics.setClip(0, textY, screenWidth, levelsClipHeight);
         graphics.translate(0, -(levelsScroll * lineHeight));
         graphics.setColor(16777215);
         MainMidlet.drawWrappedText(graphics, StringTable.getString(42), 17, textY, contentWidth - 8, 20);
         graphics.translate(0, levelsScroll * lineHeight);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(levelsScrollMax > 0) {
            drawScrollBar(13 + contentWidth - 2 - 2, textY - 15, levelsScroll, levelsScrollMax, levelsClipHeight, graphics);
            return;
         }
         break;
      }
      case 12: {
         int width = screenWidth;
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

            if(mapPage > 0) {
               graphics.drawImage(GameScreen.packedImage(145), 0, screenHeight >> 1, 6);
            }

            if(mapPage < 3 && levelScores[(mapPage + 1) * 10] != -1) {
               drawImageAt(graphics, GameScreen.packedImage(145), screenWidth, screenHeight >> 1, 10);
            }

            graphics.setColor(550251);
            int groundY = (screenHeight >> 1) + (screenHeight >> 2);
            graphics.fillRect(0, groundY, screenWidth, (screenHeight >> 2) + 1);
            graphics.setColor(16695123);
            graphics.fillRect(0, groundY - (screenHeight >> 3), screenWidth, screenHeight >> 3);
         }

         if(needsRedraw || partialRedraw) {
            int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
            int column = levelIndex % 10;
            graphics.setColor(6513498);
            graphics.drawLine(0, rowY, screenWidth, rowY);

            for(int i = 0; i < 10; ++i) {
               int level = levelIndex / 10 * 10 + i;
               if(levelScores[level] == -1) {
                  graphics.drawImage(GameScreen.packedImage(141), (width >> 1) / 10 + i * width / 10, rowY, 3);
               } else if(levelCleared[levelIndex / 10 * 10 + i]) {
                  graphics.drawImage(GameScreen.packedImage(143), (width >> 1) / 10 + i * width / 10, rowY, 3);
               } else {
                  graphics.drawImage(GameScreen.packedImage(142), (width >> 1) / 10 + i * width / 10, rowY, 3);
               }
            }

            graphics.drawImage(GameScreen.packedImage(144), (width >> 1) / 10 + column * width / 10, rowY, 3);
            graphics.setColor(0);
            int textY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3) - 15;
            if(levelCleared[levelIndex]) {
               int clearedY = textY + (screenHeight >> 3) - lineHeight;
               drawTextAligned(StringTable.getString(50), centerX, clearedY, 17, graphics, false);
               textY = clearedY - lineHeight;
            }

            if(levelScores[levelIndex] > 0) {
               drawTextAligned(StringTable.getString(54, new String[]{Integer.toString(levelScores[levelIndex])}), centerX, textY, 17, graphics, false);
            } else {
               drawTextAligned(StringTable.getString(54, new String[]{StringTable.getString(55)}), centerX, textY, 17, graphics, false);
            }

            int titleY = textY - lineHeight;
            switch(levelIndex / 10) {
            case 0:
               drawTextAligned(StringTable.getString(12) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            case 1:
               drawTextAligned(StringTable.getString(13) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            case 2:
               drawTextAligned(StringTable.getString(14) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            case 3:
               drawTextAligned(StringTable.getString(15) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
               break;
            default:
               break;
            }
         }

         drawBottomLeftBar(graphics, screenWidth - 1, 1, screenHeight - 1);
         drawBottomRightBar(graphics, 1, screenWidth - 1, screenHeight - 1);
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
         helpMenu.paint(graphics, menuY);
         if(helpMenu.visibleRows < helpMenu.items.length) {
            drawScrollBar(helpMenu.originX + helpMenu.left - 2, menuY - 5, helpMenu.scrollOffset, helpMenu.items.length, helpMenu.width, graphics);
         }
         return;
      }
      case 14: {
         if(needsRedraw) {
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
         int slide = (1000 - fadeLevel) * screenHeight / 1000 - (screenHeight >> 1);
         graphics.setColor(0);
         int boxY = slide - (screenHeight >> 1);
         boxY += 8;
         int y = boxY + GameScreen.packedImage(156).getHeight();
         drawDialogBox(13, y, listWidth, buttonY, graphics);
         graphics.drawImage(GameScreen.packedImage(156), centerX, y - 5, 33);
         int markerY = y - lineHeight;
         y += 5;
         graphics.setColor(16777215);
         if(fadeLevel == 0) {
            if(GameScreen.challengeMode) {
               drawTextAligned(StringTable.getString(129), centerX, y, 17, graphics, true);
               int textY = y + (lineHeight + 4);
               MainMidlet.drawWrappedText(graphics, StringTable.getString(130), 17, textY, listWidth - 8, 20);
               int goldY = textY + lineHeight;
               drawTextAligned(StringTable.getString(48) + GameScreen.score, centerX, goldY, 33, graphics, false);
            } else {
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

               int resultY = textY + (lineHeight + 4 + levelClipHeight);
               if(GameScreen.score >= GameScreen.expertScore && (GameScreen.score <= GameScreen.levelBest || GameScreen.levelBest <= 0)) {
                  drawTextAligned(StringTable.getString(50), centerX, resultY, 33, graphics, false);
               } else if(GameScreen.score > GameScreen.levelBest) {
                  drawTextAligned(StringTable.getString(51), centerX, resultY, 33, graphics, false);
               }

               int goldY = resultY + lineHeight;
               drawTextAligned(StringTable.getString(48) + GameScreen.score, centerX, goldY, 33, graphics, false);
               if(GameScreen.score >= GameScreen.goalScore) {
                  if(GameScreen.score >= GameScreen.expertScore) {
                     if(showAltMarker) {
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
         int slide = (1000 - fadeLevel) * screenHeight / 1000 - (screenHeight >> 1);
         graphics.setColor(0);
         int boxY = slide - (screenHeight >> 1);
         boxY += 8;
         int y = boxY + GameScreen.packedImage(156).getHeight();
         drawDialogBox(13, y, listWidth, buttonY, graphics);
         graphics.drawImage(GameScreen.packedImage(156), centerX, y - 5, 33);
         y += 5;
         graphics.setColor(16777215);
         if(fadeLevel == 0) {
            if(GameScreen.challengeMode) {
               drawTextAligned(StringTable.getString(31), centerX, y, 17, graphics, true);
               int textY = y + (lineHeight + 4);
               int clipHeight = (buttonY - 40) / lineHeight * lineHeight;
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

            int goalY = textY + (lineHeight + 4 + levelClipHeight);
            drawTextAligned(StringTable.getString(46) + GameScreen.goalScore, centerX, goalY, 33, graphics, false);
            int targetY = goalY + lineHeight;
            drawTextAligned(StringTable.getString(47) + GameScreen.expertScore, centerX, targetY, 33, graphics, false);
            return;
         }
         break;
      }
      case 17: {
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
            drawImageAt(graphics, GameScreen.packedImage(145), screenWidth, screenHeight >> 1, 10);
         }

         graphics.setColor(550251);
         int groundY = (screenHeight >> 1) + (screenHeight >> 2);
         graphics.fillRect(0, groundY, screenWidth, (screenHeight >> 2) + 1);
         graphics.setColor(16695123);
         graphics.fillRect(0, groundY - (screenHeight >> 3), screenWidth, screenHeight >> 3);
         int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
         graphics.setColor(12419369);
         int column = worldCursor % 3;
         int labelWidth = 0;
         switch(worldCursor % 3) {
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
         int scoreY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
         if(bestScores[worldCursor] > 0) {
            drawTextAligned(StringTable.getString(54, new String[]{Integer.toString(bestScores[worldCursor])}), centerX, scoreY, 17, graphics, false);
         } else {
            drawTextAligned(StringTable.getString(54, new String[]{StringTable.getString(55)}), centerX, scoreY, 17, graphics, false);
         }

         int titleY = scoreY - lineHeight;
         switch(worldCursor / 3) {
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

         drawBottomLeftBar(graphics, screenWidth - 1, 1, screenHeight - 1);
         drawBottomRightBar(graphics, 1, screenWidth - 1, screenHeight - 1);
         return;
      }
      case 20: {
         if(needsRedraw || partialRedraw) {
            GameScreen.drawScene(graphics);
            drawDialogBox(13, 13, screenWidth - 22, screenHeight - 46, graphics);
            graphics.setColor(16777215);
            drawTextAligned(StringTable.getString(56), centerX, 13, 17, graphics, true);
            int iconY = 13 + (lineHeight + 2);
            iconY += 2;
            iconY += 2;
            iconY += upgradeCellHeight;
            int iconX = centerX - upgradeCellWidth;

            for(int i = 0; i < slotTypes.length; ++i) {
               switch(slotTypes[i]) {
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

         int slotWidth = upgradeCellWidth;
         int slotHeight = upgradeCellHeight;
         int firstX = centerX - upgradeCellWidth * 3 / 2;
         int frameY = 13 + lineHeight;
         frameY += 2;
         frameY += 2;
         int frameX = firstX + slotCursor * slotWidth;
         graphics.setColor(16708967);
         graphics.drawRect(frameX + 1, frameY + 2, slotWidth - 2, slotHeight);
         graphics.drawRect(frameX, frameY + 3, slotWidth, slotHeight - 2);
         byte slotType = slotTypes[slotCursor];
         int textY = 8 + lineHeight + lineHeight + lineHeight + (upgradeCellHeight + 8);
         graphics.setColor(16777215);
         graphics.setClip(0, textY, screenWidth, detailClipHeight);
         graphics.translate(0, -(detailScroll * lineHeight));
         String description = "";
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
         detailTextWidth = (short)(MainMidlet.wrapText(description, contentWidth - 5 - 8).length * lineHeight);
         detailScrollMax = (short)((detailTextWidth - detailClipHeight) / lineHeight);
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
            int horizonY = (screenHeight >> 1) + (screenHeight >> 3) - 3;
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(GameScreen.variantImage(140, 0), scrollX, 0, 20);
            if(lastMapPage != mapPage) {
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
               if(shakeTimer >= 4000) {
                  if(shakeTimer < 6000) {
                     rise -= (shakeTimer - 4000) * rise / 2000;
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
               drawImageAt(graphics, GameScreen.packedImage(145), screenWidth, screenHeight >> 1, 10);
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

         int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
         int column = levelIndex % 10;
         graphics.setColor(6513498);
         graphics.drawLine(0, rowY, screenWidth, rowY);

         for(int i = 0; i < 10; ++i) {
            if(levelScores[levelIndex / 10 * 10 + i] == -1) {
               graphics.drawImage(GameScreen.packedImage(141), (width >> 1) / 10 + i * width / 10, rowY, 3);
            } else if(levelCleared[levelIndex / 10 * 10 + i]) {
               graphics.drawImage(GameScreen.packedImage(143), (width >> 1) / 10 + i * width / 10, rowY, 3);
            } else {
               graphics.drawImage(GameScreen.packedImage(142), (width >> 1) / 10 + i * width / 10, rowY, 3);
            }
         }

         graphics.drawImage(GameScreen.packedImage(144), (width >> 1) / 10 + column * width / 10, rowY, 3);
         graphics.setColor(0);
         int textY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3) - 15;
         if(levelCleared[levelIndex]) {
            int clearedY = textY + (screenHeight >> 3) - lineHeight;
            drawTextAligned(StringTable.getString(50), centerX, clearedY, 17, graphics, false);
            textY = clearedY - lineHeight;
         }

         if(levelScores[levelIndex] > 0) {
            drawTextAligned(StringTable.getString(54, new String[]{Integer.toString(levelScores[levelIndex])}), centerX, textY, 17, graphics, false);
         } else {
            drawTextAligned(StringTable.getString(54, new String[]{StringTable.getString(55)}), centerX, textY, 17, graphics, false);
         }

         int titleY = textY - lineHeight;
         switch(levelIndex / 10) {
         case 0:
            drawTextAligned(StringTable.getString(12) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         case 1:
            drawTextAligned(StringTable.getString(13) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         case 2:
            drawTextAligned(StringTable.getString(14) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         case 3:
            drawTextAligned(StringTable.getString(15) + StringTable.getString(16, new String[]{Integer.toString(levelIndex % 10 + 1)}), centerX, titleY, 17, graphics, false);
            break;
         default:
            break;
         }
         return;
      }
      case 23:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if(this.loadingLogo == null) {
            this.loadingLogo = ImageLoader.load(154, 0);
         }

         if(this.loadingLogo != null) {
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

         this.setState((byte)16);
         return;
      default:
         break;
      }

   }

   public static final void drawBottomLeftBar(Graphics graphics, int rightX, int leftX, int bottomY) {
      if(MainMidlet.onPlacement) {
         graphics.drawImage(GameScreen.packedImage(119), rightX, bottomY, 40);
      } else {
         graphics.drawImage(GameScreen.packedImage(119), leftX, bottomY, 36);
      }

   }

   public static final void drawBottomRightBar(Graphics graphics, int leftX, int rightX, int bottomY) {
      if(MainMidlet.onPlacement) {
         graphics.drawImage(GameScreen.packedImage(120), leftX, bottomY, 36);
      } else {
         graphics.drawImage(GameScreen.packedImage(120), rightX, bottomY, 40);
      }

   }

   private int drawHeader(Graphics graphics) {
      fillScreen(graphics, 14415359);
      drawPanel(graphics, 12179699, 14415359, 95);
      drawDialogBox(13, 90, contentWidth, listHeight, graphics);
      graphics.drawImage(GameScreen.packedImage(134), centerX, 0, 17);
      graphics.setColor(16777215);
      return 95;
   }

   private byte mapKey(int key) {
      Command command;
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
      case 2:
         if(key == Canvas.DOWN && selectionIndex != selectionMax) {
            ++selectionIndex;
            partialRedraw = true;
            break;
         }

         if(key == Canvas.UP && selectionIndex != 0) {
            --selectionIndex;
            partialRedraw = true;
            break;
         }

         if(key != Canvas.UP && key != Canvas.DOWN) {
            selectionIndex = 0;
            return GameScreen.handleKey(key, command);
         }
         break;
      case 3:
         if(command == exitCommand) {
            return 10;
         }

         if((item = mainMenu.onKey(key)) == "") {
            partialRedraw = true;
         }

         if(item == StringTable.getString(19)) {
            GameScreen.challengeMode = false;
            return 12;
         }

         if(item == StringTable.getString(20)) {
            GameScreen.challengeMode = true;
            return 17;
         }

         if(item == StringTable.getString(21)) {
            pendingState = 3;
            return 9;
         }

         if(item == StringTable.getString(22)) {
            menuReturnState = 3;
            return 4;
         }

         if(item == StringTable.getString(23)) {
            aboutReturnState = 3;
            storyScroll = 0;
            return 8;
         }

         if(item == StringTable.getString(6)) {
            return 10;
         }
         break;
      case 4:
         if(command == backCommand) {
            return menuReturnState;
         }

         if((item = levelMenu.onKey(key)) == "") {
            partialRedraw = true;
         }

         if(item == StringTable.getString(38)) {
            infoScroll = 0;
            return 5;
         }

         if(item == StringTable.getString(19)) {
            helpScroll = 0;
            return 6;
         }

         if(item == StringTable.getString(18)) {
            levelsScroll = 0;
            return 11;
         }

         if(item == StringTable.getString(20)) {
            optionsScroll = 0;
            return 7;
         }
         break;
      case 5:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && infoScroll != infoScrollMax) {
            ++infoScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && infoScroll != 0) {
            --infoScroll;
            partialRedraw = true;
         }
         break;
      case 6:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && helpScroll != helpScrollMax) {
            ++helpScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && helpScroll != 0) {
            --helpScroll;
            partialRedraw = true;
         }
         break;
      case 7:
         if(command == backCommand) {
            return 4;
         } else if(key == Canvas.DOWN && optionsScroll != optionsScrollMax) {
            ++optionsScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && optionsScroll != 0) {
            --optionsScroll;
            partialRedraw = true;
         }
         break;
      case 8:
         if(command == backCommand) {
            return aboutReturnState;
         } else if(key == Canvas.DOWN && storyScroll != storyScrollMax) {
            ++storyScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && storyScroll != 0) {
            --storyScroll;
            partialRedraw = true;
         }
         break;
      case 9:
         if(command == backCommand) {
            MainMidlet.loadConfig();
            refreshSettings();
            if(pendingState != -1) {
               return pendingState;
            }
         }

         if((item = settingsMenu.onKey(key)) == StringTable.getString(33) || item == StringTable.getString(34)) {
            return pendingState;
         }

         if(item == StringTable.getString(35) || item == StringTable.getString(36)) {
            toggleOption(0, true);
            MainMidlet.saveConfig();
            return pendingState;
         }

         if(item == "") {
            partialRedraw = true;
         }
         break;
      case 10:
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
         } else if(key == Canvas.DOWN && levelsScroll != levelsScrollMax) {
            ++levelsScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && levelsScroll != 0) {
            --levelsScroll;
            partialRedraw = true;
         }
         break;
      case 12:
         if(command == backCommand) {
            return 3;
         } else {
            if(key == Canvas.FIRE) {
               worldIndex = (byte)(levelIndex / 10);
               if(!GameScreen.challengeMode) {
                  levelNumber = (byte)(levelIndex + 1);
                  selectedLevel = levelNumber;
                  GameScreen.lives = 4;
                  GameScreen.maxLives = 4;
                  GameScreen.loadLevel(levelNumber);
                  return 16;
               }
            } else if(key == Canvas.RIGHT) {
               if(levelIndex < 39 && levelScores[levelIndex + 1] != -1) {
                  ++levelIndex;
               }

               needsRedraw = true;
               break;
            } else if(key == Canvas.LEFT) {
               if(levelIndex > 0) {
                  --levelIndex;
               }

               needsRedraw = true;
               break;
            } else if(key == Canvas.UP) {
               levelIndex -= 10;
               if(levelIndex < 0) {
                  levelIndex = 0;
               }

               needsRedraw = true;
               break;
            } else if(key == Canvas.DOWN) {
               int target;
               for(target = levelIndex; target < 39 && target - levelIndex < 10 && levelScores[target + 1] != -1; ++target) {
                  ;
               }

               levelIndex = (byte)target;
               needsRedraw = true;
            }
         }
         break;
      case 13:
         if(command == backCommand) {
            InputHelper.stopAll();
            InputHelper.playEffect(131078, 100);
            return 2;
         }

         if((item = helpMenu.onKey(key)) == "") {
            partialRedraw = true;
         }

         if(item == StringTable.getString(27)) {
            InputHelper.stopAll();
            InputHelper.playEffect(131078, 100);
            return 2;
         }

         if(item == StringTable.getString(21)) {
            pendingState = 13;
            return 9;
         }

         if(item == StringTable.getString(22)) {
            menuReturnState = 13;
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
               if(!GameScreen.challengeMode) {
                  GameScreen.score = GameScreen.goalScore;
                  GameScreen.finishLevel(true);
                  return 15;
               }

               GameScreen.addScore(GameScreen.goalScore - GameScreen.score);
            } else if(item == "Unlock all levels") {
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
         if(fadeLevel == 0) {
            if(key == Canvas.FIRE) {
               fading = false;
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
            worldIndex = (byte)(worldCursor / 3);
            mapPage = worldIndex;
            stageIndex = (byte)(worldCursor % 3);
            levelNumber = 1;
            selectedLevel = levelNumber;
            levelCode = (byte)(3 * worldIndex + stageIndex);
            GameScreen.startChallenge(worldIndex);
            return 16;
         }

         if(key == Canvas.RIGHT) {
            if(worldCursor < 11) {
               if(worldCursor % 3 == 2) {
                  if(levelScores[(worldCursor / 3 + 1) * 10 - 1] != -1) {
                     ++worldCursor;
                  }
               } else {
                  ++worldCursor;
               }
            }

            partialRedraw = true;
         } else if(key == Canvas.LEFT) {
            if(worldCursor > 0) {
               --worldCursor;
            }

            partialRedraw = true;
         } else if(key == Canvas.UP) {
            worldCursor -= 3;
            if(worldCursor < 0) {
               worldCursor = 0;
            }

            needsRedraw = true;
         } else if(key == Canvas.DOWN) {
            if(worldCursor + 3 >= 12) {
               worldCursor = 11;
            } else if(levelScores[(worldCursor / 3 + 1) * 10 - 1] != -1) {
               worldCursor += 3;
            }

            needsRedraw = true;
         }
         break;
      case 20:
         if(key == Canvas.FIRE) {
            detailScroll = 0;
            switch(slotTypes[slotCursor]) {
            case 0:
               ++GameScreen.kitchenLevel;
               break;
            case 1:
               ++GameScreen.speedLevel;
               GameScreen.moveSpeed = 20 * LevelData.walkSpeeds[GameScreen.speedLevel] / 100;
               break;
            case 2:
               ++GameScreen.decorLevel;
               break;
            case 3:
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
               if(GameScreen.musicLevel == 0) {
                  --GameScreen.maxVisible;
               }

               ++GameScreen.musicLevel;
               break;
            case 6: {
               int slot = -1;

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
               ++GameScreen.filledSlotCount;
               break;
            }
            default:
               break;
            }

            --GameScreen.pendingUpgrades;
            return 2;
         } else if(key == Canvas.LEFT) {
            detailScroll = 0;
            if(slotCursor > 0) {
               --slotCursor;
            }

            partialRedraw = true;
         } else if(key == Canvas.RIGHT) {
            detailScroll = 0;
            if(slotCursor < slotTypes.length - 1 && slotTypes[slotCursor + 1] != 7) {
               ++slotCursor;
            }

            partialRedraw = true;
         } else if(key == Canvas.DOWN && detailScroll != detailScrollMax) {
            ++detailScroll;
            partialRedraw = true;
         } else if(key == Canvas.UP && detailScroll != 0) {
            --detailScroll;
            partialRedraw = true;
         }

         GameScreen.releaseImage(153, 0);
         System.gc();
         break;
      case 21:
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

   private byte tick() {
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - lastFrameTime);
      lastFrameTime = now;
      switch(screenState) {
      case 1:
         if(!MainMidlet.paused) {
            if(ScrollBanner.image != null) {
               ScrollBanner.scroll(elapsed);
               if(ScrollBanner.scrollPos >= 3250) {
                  ScrollBanner.unloadImage();
                  stateStartTime = System.currentTimeMillis();
               }
               break;
            }

            this.repaint();
            this.serviceRepaints();
            if(System.currentTimeMillis() - stateStartTime > 5000L) {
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
         if(shakeTimer > 3000) {
            levelIndex = (byte)(levelNumber - 1);
            needsRedraw = true;
            if(shakeTimer > 10000) {
               GameScreen.loadLevel(levelNumber);
               return 16;
            }
         }

         shakeTimer += elapsed;
         // falls through to the map scrolling
      case 12:
      case 17: {
         int step = elapsed * screenWidth / 600;
         boolean movingRight = false;
         if(step == 0) {
            step = 1;
         }

         int targetPage;
         if(screenState != 12 && screenState != 22) {
            if(screenState == 17) {
               targetPage = worldCursor / 3;
            } else {
               targetPage = 0;
            }
         } else {
            targetPage = levelIndex / 10;
         }

         if(targetPage == mapPage) {
            if(slideX != centerX) {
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

         int offset = -(mapPage * pageShift) + (slideX - centerX) * pageShift / 440;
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
         int delta = (int)(current - levelStartTime);
         levelStartTime = current;
         if(fading) {
            if(fadeLevel > 0) {
               if(delta >= fadeLevel) {
                  fadeLevel = 0;
               } else {
                  fadeLevel -= delta;
               }

               needsRedraw = true;
            }
            break;
         }

         if(fadeLevel < 1000) {
            fadeLevel += delta;
            needsRedraw = true;
            break;
         }

         if(GameScreen.challengeMode) {
            return 3;
         }

         if(levelNumber > 40) {
            return 3;
         }

         if(GameScreen.score >= GameScreen.goalScore && (levelNumber - 1) % 10 == 0) {
            GameScreen.releaseStageImages();
            return 22;
         }

         if(levelNumber > 1) {
            ResourceLoader.release(5, 1 + (levelNumber - 2));
         }

         GameScreen.loadLevel(levelNumber);
         return 16;
      }
      case 16: {
         long current = System.currentTimeMillis();
         int delta = (int)(current - statsStartTime);
         statsStartTime = current;
         if(fading) {
            if(fadeLevel > 0) {
               if(delta >= fadeLevel) {
                  fadeLevel = 0;
               } else {
                  fadeLevel -= delta;
               }

               needsRedraw = true;
            }
            break;
         }

         if(fadeLevel < 1000) {
            fadeLevel += delta;
            needsRedraw = true;
            break;
         }

         InputHelper.stopAll();
         InputHelper.playEffect(131078, 100);
         return 2;
      }
      default:
         break;
      }

      return screenState;
   }

   public static final void drawTextAligned(String text, int x, int y, int anchor, Graphics graphics, boolean underline) {
      drawTextAligned(text, x, y, screenWidth, anchor, graphics, underline);
   }

   public static final void drawTextWithWidth(String text, int x, int y, int anchor, Graphics graphics, boolean underline, int color) {
      drawTextAlignedColor(text, x, y, screenWidth, anchor, graphics, underline, color);
   }

   public static final void drawTextAligned(String text, int x, int y, int width, int anchor, Graphics graphics, boolean underline) {
      drawTextAlignedColor(text, x, y, width, anchor, graphics, underline, 16777215);
   }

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
      if(underline) {
         graphics.setColor(16777215);
         graphics.fillRect(left, top + lineHeight, textWidth, 1);
      }

   }

   public static final void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if(backgroundImage != null) {
         graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
      }

   }

   public static final void drawPanel(Graphics graphics, int endColor, int startColor, int height) {
      MainMidlet.drawGradientBar(graphics, true, 0, 0, screenWidth, height, startColor, endColor, 0, 1, 0);
   }

   public static final void refreshSettings() {
      if(MainMidlet.frameRates[0] == 1) {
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

   public static final boolean toggleOption(int option, boolean playFeedback) {
      MainMidlet.frameRates[option] = (MainMidlet.frameRates[option] + 1) % 2;
      if(option == 0) {
         InputHelper.setSoundOn(MainMidlet.frameRates[option] != 0);
         if(MainMidlet.frameRates[option] == 0) {
            InputHelper.stopAll();
         } else if(playFeedback) {
            InputHelper.playSound(131080);
         }
      }

      switch(option) {
      case 0:
         if(MainMidlet.frameRates[option] == 1) {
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

   public static final int randomInt(int bound) {
      return abs(random.nextInt() % bound);
   }

   public static final int abs(int value) {
      return value < 0?-value:value;
   }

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
      if(screenState != 16 && screenState != 15 && screenState != 20 && screenState != 9 && screenState != 3) {
         drawBottomRightBar(graphics, left, left + width, y + height);
      }

      if(screenState != 8 && screenState != 5 && screenState != 6 && screenState != 7 && screenState != 11) {
         drawBottomLeftBar(graphics, left + width, left, y + height);
         return;
      }

      drawBottomRightBar(graphics, left, left + width, y + height);
   }

   public static final void computeLayout() {
      int lineStep = lineHeight;
      storyClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      storyTextWidth = (short)(MainMidlet.wrapText(StringTable.getString(43), contentWidth - 5 - 8).length * lineStep);
      storyScrollMax = (short)((storyTextWidth - storyClipHeight) / lineStep);
      if(storyScrollMax <= 0) {
         storyScrollMax = 1;
      }

      levelClipHeight = (short)((buttonY - 15 - lineStep * 4) / lineStep * lineStep);
      infoClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      infoTextWidth = (short)(MainMidlet.wrapText(StringTable.getString(39), contentWidth - 5 - 8).length * lineStep);
      infoScrollMax = (short)((infoTextWidth - infoClipHeight) / lineStep);
      if(infoScrollMax <= 0) {
         infoScrollMax = 1;
      }

      helpClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      helpTextWidth = (short)(MainMidlet.wrapText(StringTable.getString(40), contentWidth - 5 - 8).length * lineStep);
      helpScrollMax = (short)((helpTextWidth - helpClipHeight) / lineStep);
      if(helpScrollMax <= 0) {
         helpScrollMax = 0;
      }

      upgradeCellHeight = 58;
      upgradeCellWidth = 71;
      detailClipHeight = (short)((listHeight - 15 - upgradeCellHeight - lineStep * 0) / lineStep * lineStep);
      optionsClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      optionsTextWidth = (short)(MainMidlet.wrapText(StringTable.getString(41), contentWidth - 5 - 8).length * lineStep);
      optionsScrollMax = (short)((optionsTextWidth - optionsClipHeight) / lineStep);
      if(optionsScrollMax <= 0) {
         optionsScrollMax = 0;
      }

      levelsClipHeight = (short)((listHeight - 15 - lineStep * 2) / lineStep * lineStep);
      levelsTextWidth = (short)(MainMidlet.wrapText(StringTable.getString(42), contentWidth - 5 - 8).length * lineStep);
      levelsScrollMax = (short)((levelsTextWidth - levelsClipHeight) / lineStep);
      if(levelsScrollMax <= 0) {
         levelsScrollMax = 1;
      }

   }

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

   public static final void clearImages() {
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

   public static final void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor) {
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
   }

   public static final void drawImageFrame(Image image, int x, int y, int frame, int frameCount, int anchor, boolean unused, Graphics graphics) {
      int frameHeight = image.getHeight() / frameCount;
      graphics.drawRegion(image, 0, frame * frameHeight, image.getWidth(), frameHeight, Sprite.TRANS_MIRROR, x, y, anchor);
   }
}
