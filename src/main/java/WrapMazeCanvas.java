/*
 * Runs a full-screen MIDP tile game on a 35 × 35 grid that wraps at every edge: the player walks
 * it collecting gems and placing bombs among five ghosts, over eight days. One thread in run()
 * steps the state held in gameState about every 100 ms, repaints synchronously, then handles at
 * most one buffered key. paint() draws the current state and also moves several states forward
 * itself, so update, paint and key code must stay in step. The grid, player, ghosts and bombs are
 * int arrays shared by all three, with wrapIndex, wrapDelta and isOutOfRange turning coordinates
 * around the edges. The day reached is kept as one short in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas and game loop in one object. keyPressed and keyReleased only record the key; every
 * reaction happens on the game thread through handleKey. gameState starts at 0, whose paint uses
 * no game arrays, and initArrays only runs later from the loading state, so the arrays and images
 * are null until then.
 */
class WrapMazeCanvas extends FullCanvas implements Runnable {
   private Aden midlet;
   /**
    * Small plain system font, set at the start of every paint; its stringWidth and getHeight
    * centre the day-won text.
    */
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Thread gameThread;
   private RecordStore recordStore;
   private Image[] images;
   private Random random = new Random();
   private Image menuImage;
   private final String okText = "OK！";
   /**
    * Indexed by level. level stays 0..7 whenever a day-start screen is shown, because stateDayWon
    * sends level 8 to the ending instead.
    */
   private final String[] dayLabels = new String[]{"第一天", "第二天", "第三天", "第四天", "第五天", "第六天", "第七天", "第八天"};
   private final String failText = "哎！失败了";
   /**
    * Fixed screen size; all layout, including the view geometry built in the constructor, comes
    * from these values and not from the canvas size.
    */
   private final int screenWidth = 176;
   private final int screenHeight = 208;
   private final int introX = 80;
   private final int introY = 94;
   private final int titleY = 25;
   /**
    * Values stored in gameState. The splash, intro, credits, stats and help screens come in pairs:
    * paint draws the first state once and moves to its wait or done state, and a key there moves
    * on.
    */
   private final int stateCreditsWait = 36;
   private final int stateCredits = 35;
   private final int stateIntroWait = 34;
   private final int stateIntro = 33;
   private final int stateSplashWait = 32;
   private final int stateSplash = 31;
   private final int stateMainMenu = 21;
   private final int stateMenu = 1;
   private final int stateLoading = 2;
   private final int stateNewDay = 3;
   private final int stateFour = 4;
   private final int statePlaying = 5;
   private final int stateGameOver = 6;
   private final int stateFifteen = 15;
   private final int stateStats = 120;
   private final int stateStatsDone = 121;
   private final int stateHelp = 131;
   private final int stateHelpDone = 132;
   private final int stateSound = 11;
   private final int stateSoundOptions = 111;
   private final int stateDayWon = 7;
   private final int stateDayStart = 8;
   private final int stateEndingText = 9;
   private final int stateEnding = 91;
   private final int stateEndingTwo = 92;
   private final int stateEndingThree = 93;
   private final int fifteenValue = 15;
   private final int stateTen = 10;
   final int dirUp = 0;
   final int dirDown = 1;
   final int dirLeft = 2;
   final int dirRight = 3;
   final int frameFour = 4;
   final int frameFive = 5;
   final int frameSix = 6;
   final int frameFive2 = 5;
   final int zeroIndex = 0;
   final int oneIndex = 1;
   final int twoIndex = 2;
   final int threeIndex = 3;
   final int zeroIndexAlt = 0;
   final int oneIndexAlt = 1;
   final int threeIndexAlt = 3;
   final int tenValue = 10;
   final int fourValue = 4;
   final int sixValue = 6;
   final int zeroValue = 0;
   final int eightValue = 8;
   final int twentyFourValue = 24;
   final int twentyFiveValue = 25;
   final int twentySevenValue = 27;
   final int twentyEightValue = 28;
   final int twentyNineValue = 29;
   final int thirtyValue = 30;
   final int thirtyOneValue = 31;
   final int thirtyThreeValue = 33;
   final int seventeenValue = 17;
   final int twentyOneValue = 21;
   final int thirtySixValue = 36;
   final int fortySixValue = 46;
   final int fortySevenValue = 47;
   final int fortyEightValue = 48;
   final int fortyNineValue = 49;
   final int fiftyFourValue = 54;
   final int fiftyFiveValue = 55;
   final int fiftySixValue = 56;
   final int twentyThreeValue = 23;
   final int fiftyEightValue = 58;
   /**
    * Cells indexed [y][x], 35 per side. 0 is empty and 1 is a wall, the only value that blocks
    * movement. 2 and 3 are blocks that a blast's last stage, like walls, may turn into a gem. 4 to
    * 6 are gems worth 1 to 3 and 7 is a life; values above 7 are not drawn.
    */
   private int[][] mazeGrid;
   // [0] x, [1] y, [2] lives, [3] hit by blast, [4] facing, [5] invulnerable, [6] invulnerability timer
   private int[] playerState;
   // [0] x, [1] y, [2] carried gem, [3] sprite index
   private int[][] ghosts;
   // [0] x, [1] y, [2] exploding, [3] blast stage, [4] and [5] trigger flags
   private int[][] bombs;
   /**
    * One entry for each sprite drawn this frame, at most six (the player and five ghosts): [0]
    * image index, [1] x and [2] y of the left-bottom anchor.
    */
   private int[][] drawQueue;
   private int drawCount;
   /**
    * Indexes into drawQueue in ascending y, filled by sortDrawQueue.
    */
   private int[] drawOrder;
   /**
    * Indexed [lives][facing]; the playing paint adds tileSet × 4 for the second animation frame.
    * collectAt caps lives at 3, which keeps the first index in range.
    */
   int[][] playerFrames = new int[][]{{58, 59, 60, 61}, {58, 59, 60, 61}, {16, 1, 18, 19}, {0, 1, 2, 3}};
   /**
    * Maps cell value 1..7 to an image index. The second row swaps the images for values 2 and 3,
    * so those cells animate when tileSet flips.
    */
   int[][] tileFrames = new int[][]{{24, 25, 26, 27, 28, 29, 30}, {24, 26, 25, 27, 28, 29, 30}};
   /**
    * 0 resume, 1 back to the main menu, 2 quit; moved by up and down in state 25.
    */
   private int pauseSelection;
   /**
    * 0 new game, 1 best result, 2 sound, 3 help, 4 quit, in the order handleKey acts on them.
    */
   private int mainMenuSelection;
   /**
    * Frames spent in stateDayStart or stateDayWon. Both leave once it passes 15, so each screen
    * lasts 16 frames, about 1.6 s.
    */
   private int stateTimer;
   private int lastKey;
   private boolean keyHeld;
   /**
    * Frames to wait before the next buffered key is handled. It is set to 4 when a key is handled
    * and counted down in the same pass, so a held key repeats every fourth frame, about 400 ms.
    */
   private int keyCooldown;
   /**
    * Set by keyPressed and cleared by run once the key has been released, whether or not it was
    * handled.
    */
   private boolean keyPending;
   /**
    * Starts at 0, the opening splash drawn by paint.
    */
   private int gameState;
   /**
    * Zero-based day index; targetScore is 30 + 10 × level, and the record store keeps the highest
    * level reached.
    */
   private int level;
   /**
    * Counts paints of the opening splash and the loading screen.
    */
   int frameCounter = 0;
   Image titleImage;
   Image sloganImage;
   private boolean soundOn = true;
   /**
    * Grid side length. Coordinates run 0..34, and several methods hard-code 34 as the last index.
    */
   private final int mazeSize = 35;
   private final int mazeSizeCopy = 35;
   /**
    * Start coordinate of the player on both axes, and the fold threshold used in wrapDelta.
    */
   private final int mazeHalf = 17;
   private final int mazeHalfCopy = 17;
   private int cellWidth = 16;
   private int cellHeight = 16;
   /**
    * Cells drawn on each side of the player: 10 columns and 12 rows with the current sizes.
    */
   private int viewCols;
   private int viewRows;
   private int visibleCols;
   private int visibleRows;
   /**
    * Pixel position of the first drawn column and row; negative, because more cells are drawn than
    * fit on screen.
    */
   private int gridOriginX;
   private int gridOriginY;
   /**
    * Left-bottom pixel of the player's cell, 80 and 111 with the current sizes. Other sprites are
    * placed at wrapDelta × cell size away from it.
    */
   private int drawOriginX;
   private int drawOriginY;
   private int nextState;
   /**
    * Highest level reached, as read from the record store.
    */
   private int bestScore;
   /**
    * Gem value collected this day, compared against targetScore in run.
    */
   private int collected;
   private int targetScore;
   /**
    * 0 or 1. It flips every second playing frame and picks alternate tile images and sprite
    * frames; sprites add tileSet × 4.
    */
   private int tileSet;
   /**
    * Flips on each playing paint; also alternates idle bombs between images 31 and 32.
    */
   private int frameToggle;
   private int ghostTimer;
   /**
    * Set when another ghost already stands on a wandering ghost's target cell; reset before each
    * ghost moves.
    */
   private int collisionFlag = 0;
   /**
    * [0] units, [1] tens, [2] hundreds (0 or 1), [3] the value below 100; filled by splitDigits.
    */
   private int[] scoreDigits;
   private int pickupFlag = 0;
   private int blinkFlag = 0;
   /**
    * Set to 1 by paint when lives reach 0. After that the player is hidden, ghosts only wander and
    * cause no hits, and the next key returns to the menu.
    */
   private int loseFlag;
   /**
    * Grid cell shown at the top-left of the drawn area, set by updateViewOffset.
    */
   private int viewRow;
   private int viewCol;
   /**
    * Set in run when the target is met; paint switches to stateDayWon when it sees it.
    */
   private boolean roundWon;
   private int menuDelay;
   /**
    * Tone data for startSound, which playSound(0) plays on blasts and hits.
    */
   private byte[] startSoundData = new byte[]{2, 74, 58, 64, 4, 0, 11, 30, 78, -123, -32, 78, -123, -32, 0};
   /**
    * Tone data for moveSound, which playSound(1) plays when a bomb is placed or an item picked up.
    */
   private byte[] moveSoundData = new byte[]{2, 74, 58, 64, 4, 0, 9, 28, -126, 53, 43, 80, 0};
   private Sound startSound;
   private Sound moveSound;

   public WrapMazeCanvas(Aden midlet) {
      // For the width, (176 - 16) >> 1 is 80, a multiple of 16, so viewCols is 160 / 16 = 10.
      // visibleCols is then 21, gridOriginX is (176 - 336) / 2 = -80, and drawOriginX is -80 + 160
      // = 80, so the player's cell covers pixels 80..95 around the centre at 88. The height gives
      // viewRows 12, visibleRows 25, gridOriginY -96 and drawOriginY 111, the bottom pixel row of
      // the centre cell. When the half-width is not a multiple of the cell, the half-view is
      // rounded up instead.
      this.viewCols = (this.screenWidth - this.cellWidth >> 1) % this.cellWidth == 0 ? (this.screenWidth - this.cellWidth) / this.cellWidth : (this.screenWidth - this.cellWidth >> 1) / this.cellWidth + 1;
      this.viewRows = (this.screenHeight - this.cellHeight >> 1) % this.cellHeight == 0 ? (this.screenHeight - this.cellHeight) / this.cellHeight : (this.screenHeight - this.cellHeight >> 1) / this.cellHeight + 1;
      this.visibleCols = this.viewCols * 2 + 1;
      this.visibleRows = this.viewRows * 2 + 1;
      this.gridOriginX = (this.screenWidth - this.cellWidth * this.visibleCols) / 2;
      this.gridOriginY = (this.screenHeight - this.cellHeight * this.visibleRows) / 2;
      this.drawOriginX = this.gridOriginX + this.viewCols * this.cellWidth;
      this.drawOriginY = this.gridOriginY + this.viewRows * this.cellHeight + this.cellHeight - 1;
      this.tileSet = 0;
      // Both sounds are built once here; playSound reuses them for the rest of the game.
      this.startSound = new Sound(this.startSoundData, Sound.FORMAT_TONE);
      this.moveSound = new Sound(this.moveSoundData, Sound.FORMAT_TONE);
      this.midlet = midlet;
   }

   /**
    * Allocates all game state and loads the images. It runs once, from the loading state, so every
    * later state may assume these arrays exist.
    */
   private void initArrays() {
      this.playerState = new int[7];
      this.mazeGrid = new int[this.mazeSize][this.mazeSize];
      this.ghosts = new int[5][4];
      this.bombs = new int[10][6];
      this.scoreDigits = new int[4];
      this.drawOrder = new int[6];
      this.drawQueue = new int[6][3];
      this.loadImages(58);
   }

   public final void startThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Drops references to the two sounds and the thread object.
    */
   public final void releaseResources() {
      this.startSound = null;
      this.moveSound = null;
      this.gameThread = null;
   }

   /**
    * Each pass applies the update for gameState and then repaints with serviceRepaints, so the
    * state changes paint makes land in the same pass. It then handles one buffered key and sleeps
    * out the rest of 100 ms; a pass that takes longer does not sleep. Any exception is printed and
    * ends the loop, which stops the thread.
    */
   public final void run() {
      // Set when a fleeing ghost finds its way shut. It carries into that ghost's wander step,
      // which then keeps the side direction just chosen instead of drawing a random one, and it is
      // reset there.
      boolean ghostBlocked = false;

      while(true) {
         try {
            long frameStart = this.currentTime();
            switch(this.gameState) {
            case stateMenu:
               // Paint moves on to the main menu in this same pass; this case only resets the day
               // count.
               this.level = 0;
               break;
            case stateLoading:
               // The loading screen is drawn before initArrays, because loading the images takes a
               // while. frameCounter is 1 at this point, which is what paint needs to draw the
               // logo.
               this.repaint();
               this.serviceRepaints();
               this.initArrays();
               this.gameState = this.stateSplash;
               break;
            case stateNewDay: {
               // Stores the day reached if it beats the stored one. level counts the days already
               // finished, so level 0 at the start of a new game never overwrites the stored
               // value.
               this.bestScore = this.loadScore();
               this.saveScore(this.level, this.bestScore);
               this.nextState = this.stateSplashWait;
               this.blinkFlag = 0;
               this.pickupFlag = 0;
               this.roundWon = false;
               this.loseFlag = 0;
               this.ghostTimer = 0;
               // The player starts in the centre cell with 3 lives, facing a random way and not
               // invulnerable.
               this.playerState[0] = this.mazeHalf;
               this.playerState[1] = this.mazeHalf;
               this.playerState[2] = 3;
               this.playerState[3] = 0;
               this.playerState[4] = this.randomInt(4);
               this.playerState[5] = 0;
               this.playerState[6] = 0;
               this.collected = 0;
               int gemCount = 0;

               // Rows are filled top-down. While gemCount is below 30 + 10 × level + 20 (50 on day
               // one), a cell is nonzero only when randomInt(10) is 9, about one time in ten, and
               // then takes 0..6; a gem of value v adds v - 1 to gemCount. After the budget is
               // met, every later cell gets only 0..3, and only when three coin flips all give 1
               // (one in eight), so no further gems are placed.
               for(int row = 0; row < this.mazeSize; ++row) {
                  for(int col = 0; col < this.mazeSize; ++col) {
                     if (gemCount < 30 + 10 * this.level + 20) {
                        this.mazeGrid[row][col] = this.randomInt(7) * (this.randomInt(10) / 9);
                        if (this.mazeGrid[row][col] >= 4 && this.mazeGrid[row][col] <= 6) {
                           gemCount += this.mazeGrid[row][col] - 1;
                        }
                     } else {
                        this.mazeGrid[row][col] = this.randomInt(4) * this.randomInt(2) * this.randomInt(2) * this.randomInt(2);
                        if (row == this.playerState[1] && col == this.playerState[0]) {
                           this.mazeGrid[row][col] = 0;
                        }
                     }
                  }
               }

               // One life item is placed at column 3, row 3 each day. The start cell is cleared
               // afterwards, so the player never starts on a wall or an item.
               this.mazeGrid[3][3] = 7;
               this.mazeGrid[this.playerState[1]][this.playerState[0]] = 0;
               // Gem value needed to finish the day: 30 on day one, rising by 10 to 100 on day
               // eight.
               this.targetScore = 30 + 10 * this.level;

               for(int g = 0; g < 5; ++g) {
                  // Ghosts start in columns and rows 0..32, re-rolled until the cell is neither a
                  // wall nor the player's cell.
                  this.ghosts[g][0] = this.randomInt(33);
                  this.ghosts[g][1] = this.randomInt(33);

                  while(this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] == 1 || this.ghosts[g][0] == this.playerState[0] && this.ghosts[g][1] == this.playerState[1]) {
                     this.ghosts[g][0] = this.randomInt(33);
                     this.ghosts[g][1] = this.randomInt(33);
                  }

                  this.ghosts[g][2] = 0;
                  // The direction code doubles as the sprite index: 8 moves +x, 9 -y, 10 -x, 11
                  // +y.
                  this.ghosts[g][3] = this.randomInt(4) + 8;
               }

               for(int b = 0; b < 10; ++b) {
                  // An x of -1 marks the slot as free for addBomb; the other flags start cleared.
                  this.bombs[b][0] = -1;
                  this.bombs[b][1] = -1;
                  this.bombs[b][2] = 0;
                  this.bombs[b][3] = 0;
                  this.bombs[b][4] = 0;
                  this.bombs[b][5] = 0;
               }

               this.gameState = this.stateDayStart;
               this.stateTimer = 0;
               break;
            }
            case statePlaying:
               // Winning is checked before the ghosts move. Paint sees roundWon in this same pass
               // and switches to stateDayWon, so level is raised only once.
               if (this.collected >= this.targetScore) {
                  this.roundWon = true;
                  ++this.level;
                  this.stateTimer = 0;
               }

               // Invulnerability lasts the 10 frames set on a hit, about one second.
               if (this.playerState[5] == 1) {
                  --this.playerState[6];
                  if (this.playerState[6] <= 0) {
                     this.playerState[5] = 0;
                  }
               }

               // A ghost more than 8 columns from the player is pulled back: any carried gem is
               // dropped on its current cell, then it is put 5 columns to a random side. If that
               // cell is a wall, both axes are re-rolled 4..6 cells away on the same side until a
               // free cell turns up. The row case below works the same way.
               for(int g = 0; g < 5; ++g) {
                  if (this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 8)) {
                     if (this.ghosts[g][2] != 0) {
                        this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] = this.ghosts[g][2];
                        this.ghosts[g][2] = 0;
                     }

                     int direction = this.randomInt(2) == 0 ? -1 : 1;
                     // With the player at x 32 and direction +1, wrapIndex(37) gives column 2.
                     this.ghosts[g][0] = this.wrapIndex(this.playerState[0] + direction * 5);

                     while(this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] == 1) {
                        this.ghosts[g][0] = this.wrapIndex(this.playerState[0] + direction * (4 + this.randomInt(3)));
                        this.ghosts[g][1] = this.wrapIndex(this.playerState[1] + direction * (4 + this.randomInt(3)));
                     }
                  } else if (this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 8)) {
                     if (this.ghosts[g][2] != 0) {
                        this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] = this.ghosts[g][2];
                        this.ghosts[g][2] = 0;
                     }

                     int direction = this.randomInt(2) == 0 ? -1 : 1;
                     this.ghosts[g][1] = this.wrapIndex(this.playerState[1] + direction * 5);

                     while(this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] == 1) {
                        this.ghosts[g][0] = this.wrapIndex(this.playerState[0] + direction * (4 + this.randomInt(3)));
                        this.ghosts[g][1] = this.wrapIndex(this.playerState[1] + direction * (4 + this.randomInt(3)));
                     }
                  }
               }

               // Bombs that fall out of reach are discarded: more than 10 columns away, or more
               // than 10 rows away while flag [4] is 0, because || binds looser than &&.
               for(int b = 0; b < 10; ++b) {
                  if (this.isOutOfRange(this.bombs[b][0], this.playerState[0], 10) || this.isOutOfRange(this.bombs[b][1], this.playerState[1], 10) && this.bombs[b][4] == 0) {
                     this.bombs[b][0] = -1;
                     this.bombs[b][1] = -1;
                  }
               }

               // Ghosts act only when ghostTimer is 0. It is reset to 15 and counts down once per
               // frame, so ghosts move about every 1.5 s.
               if (this.ghostTimer == 0) {
                  this.ghostTimer = 15;

                  // Each ghost in turn chases or flees when it is close and in line with the
                  // player, otherwise wanders, and then reacts to a bomb, the player or a gem on
                  // its new cell.
                  for(int g = 0; g < 5; ++g) {
                     this.collisionFlag = 0;
                     if (this.loseFlag == 0) {
                        // A ghost chases when it is within 4 cells on both axes and carries
                        // nothing. In the player's row it steps toward the player's column; in the
                        // player's column it steps toward the player's row. At column or row 34
                        // (or 0) the step wraps to the other edge. The step is skipped if the
                        // target is a wall or holds another ghost.
                        if (!this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 4) && !this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 4) && this.ghosts[g][2] == 0) {
                           if (this.playerState[1] == this.ghosts[g][1]) {
                              // With the player at x 1 and the ghost at x 33, isAheadWrapped
                              // treats the ghost as at -2. The ghost faces 8 and, being below 34,
                              // steps to 34.
                              if (this.isAheadWrapped(this.playerState[0], this.ghosts[g][0])) {
                                 this.ghosts[g][3] = 8;
                                 if (this.ghosts[g][0] < 34) {
                                    if (this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0] + 1] != 1 && !this.isGhostAt(this.ghosts[g][1], this.ghosts[g][0] + 1)) {
                                       ++this.ghosts[g][0];
                                    }
                                 } else if (this.mazeGrid[this.wrapIndex(this.ghosts[g][1])][this.wrapIndex(this.ghosts[g][0] + 1)] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1]), this.wrapIndex(this.ghosts[g][0] + 1))) {
                                    this.ghosts[g][0] = 0;
                                 }
                              } else {
                                 this.ghosts[g][3] = 10;
                                 if (this.ghosts[g][0] > 0) {
                                    if (this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0] - 1] != 1 && !this.isGhostAt(this.ghosts[g][1], this.ghosts[g][0] - 1)) {
                                       --this.ghosts[g][0];
                                    }
                                 } else if (this.mazeGrid[this.wrapIndex(this.ghosts[g][1])][this.wrapIndex(this.ghosts[g][0] - 1)] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1]), this.wrapIndex(this.ghosts[g][0] - 1))) {
                                    this.ghosts[g][0] = 34;
                                 }
                              }
                           } else if (this.playerState[0] == this.ghosts[g][0]) {
                              if (this.isAheadWrapped(this.playerState[1], this.ghosts[g][1])) {
                                 this.ghosts[g][3] = 11;
                                 if (this.ghosts[g][1] < 34) {
                                    if (this.mazeGrid[this.ghosts[g][1] + 1][this.ghosts[g][0]] != 1 && !this.isGhostAt(this.ghosts[g][1] + 1, this.ghosts[g][0])) {
                                       ++this.ghosts[g][1];
                                    }
                                 } else if (this.mazeGrid[this.wrapIndex(this.ghosts[g][1] + 1)][this.wrapIndex(this.ghosts[g][0])] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1] + 1), this.wrapIndex(this.ghosts[g][0]))) {
                                    this.ghosts[g][1] = 0;
                                 }
                              } else {
                                 this.ghosts[g][3] = 9;
                                 if (this.ghosts[g][1] > 0) {
                                    if (this.mazeGrid[this.ghosts[g][1] - 1][this.ghosts[g][0]] != 1 && !this.isGhostAt(this.ghosts[g][1] - 1, this.ghosts[g][0])) {
                                       --this.ghosts[g][1];
                                    }
                                 } else if (this.mazeGrid[this.wrapIndex(this.ghosts[g][1] - 1)][this.wrapIndex(this.ghosts[g][0])] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1] - 1), this.wrapIndex(this.ghosts[g][0]))) {
                                    this.ghosts[g][1] = 34;
                                 }
                              }
                           }
                        } else if (!this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 4) && !this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 4) && this.ghosts[g][2] != 0) {
                           // ghost carrying a gem flees from the player
                           if (this.playerState[1] == this.ghosts[g][1]) {
                              // Fleeing mirrors the chase: the ghost steps away from the player.
                              // If a wall or a ghost is in the way, it sets ghostBlocked and turns
                              // to a random side direction (9 or 11 in a row, 8 or 10 in a
                              // column), which the wander step then tries.
                              if (this.isAheadWrapped(this.playerState[0], this.ghosts[g][0])) {
                                 this.ghosts[g][3] = 10;
                                 if (this.ghosts[g][0] > 0) {
                                    if (this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0] - 1] != 1 && !this.isGhostAt(this.ghosts[g][1], this.ghosts[g][0] - 1)) {
                                       --this.ghosts[g][0];
                                    } else {
                                       ghostBlocked = true;
                                       this.ghosts[g][3] = 9 + this.randomInt(2) * 2;
                                    }
                                 } else if (this.ghosts[g][0] == 0 && this.mazeGrid[this.wrapIndex(this.ghosts[g][1])][this.wrapIndex(this.ghosts[g][0] - 1)] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1]), this.wrapIndex(this.ghosts[g][0] - 1))) {
                                    this.ghosts[g][0] = 34;
                                 }
                              } else {
                                 this.ghosts[g][3] = 8;
                                 if (this.ghosts[g][0] < 34) {
                                    if (this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0] + 1] != 1 && !this.isGhostAt(this.ghosts[g][1], this.ghosts[g][0] + 1)) {
                                       ++this.ghosts[g][0];
                                    } else {
                                       ghostBlocked = true;
                                       this.ghosts[g][3] = 9 + this.randomInt(2) * 2;
                                    }
                                 } else if (this.ghosts[g][0] == 34 && this.mazeGrid[this.wrapIndex(this.ghosts[g][1])][this.wrapIndex(this.ghosts[g][0] + 1)] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1]), this.wrapIndex(this.ghosts[g][0] + 1))) {
                                    this.ghosts[g][0] = 0;
                                 }
                              }
                           } else if (this.playerState[0] == this.ghosts[g][0]) {
                              if (this.isAheadWrapped(this.playerState[1], this.ghosts[g][1])) {
                                 this.ghosts[g][3] = 9;
                                 if (this.ghosts[g][1] > 0) {
                                    if (this.mazeGrid[this.ghosts[g][1] - 1][this.ghosts[g][0]] != 1 && !this.isGhostAt(this.ghosts[g][1] - 1, this.ghosts[g][0])) {
                                       --this.ghosts[g][1];
                                    } else {
                                       ghostBlocked = true;
                                       this.ghosts[g][3] = 8 + this.randomInt(2) * 2;
                                    }
                                 }

                                 // This test follows the one above instead of being its else, so a
                                 // ghost that has just stepped from row 1 to row 0 may also wrap
                                 // to row 34 in the same tick.
                                 if (this.ghosts[g][1] == 0 && this.mazeGrid[this.wrapIndex(this.ghosts[g][1] - 1)][this.wrapIndex(this.ghosts[g][0])] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1] - 1), this.ghosts[g][0])) {
                                    this.ghosts[g][1] = 34;
                                 }
                              } else {
                                 this.ghosts[g][3] = 11;
                                 if (this.ghosts[g][1] < 34) {
                                    if (this.mazeGrid[this.ghosts[g][1] + 1][this.ghosts[g][0]] != 1 && !this.isGhostAt(this.ghosts[g][1] + 1, this.ghosts[g][0])) {
                                       ++this.ghosts[g][1];
                                    } else {
                                       ghostBlocked = true;
                                       this.ghosts[g][3] = 8 + this.randomInt(2) * 2;
                                    }
                                 }

                                 // As in the row 0 case, a ghost that has just reached row 34 may
                                 // also wrap to row 0 in this tick.
                                 if (this.ghosts[g][1] == 34 && this.mazeGrid[this.wrapIndex(this.ghosts[g][1] + 1)][this.wrapIndex(this.ghosts[g][0])] != 1 && !this.isGhostAt(this.wrapIndex(this.ghosts[g][1] + 1), this.wrapIndex(this.ghosts[g][0]))) {
                                    this.ghosts[g][1] = 0;
                                 }
                              }
                           }
                        }
                     }

                     // otherwise wander in a random (or the newly chosen) direction
                     if ((this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 4) || this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 4)) && this.ghosts[g][2] == 0 || this.ghosts[g][0] != this.playerState[0] && this.ghosts[g][1] != this.playerState[1] && this.ghosts[g][2] == 0 || ghostBlocked || this.loseFlag == 1) {
                        // Wandering applies to ghosts that carry nothing and are far away or out
                        // of line, to a blocked fleeing ghost, and to every ghost once the player
                        // has lost. A carrier that is far away or out of line does not move at
                        // all. Without ghostBlocked a fresh random direction is drawn.
                        if (!ghostBlocked) {
                           this.ghosts[g][3] = this.randomInt(4) + 8;
                        }

                        ghostBlocked = false;
                        // Wander steps never wrap, because each case needs the ghost to be away
                        // from the edge it moves toward. A wall or another ghost on the target
                        // cell keeps the ghost in place for this tick.
                        switch(this.ghosts[g][3]) {
                        case 8:
                           if (this.ghosts[g][0] < 34 && this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0] + 1] != 1) {
                              for(int other = 0; other < 5; ++other) {
                                 if (other != g && this.ghosts[g][0] + 1 == this.ghosts[other][0] && this.ghosts[g][1] == this.ghosts[other][1]) {
                                    this.collisionFlag = 1;
                                 }
                              }

                              if (this.collisionFlag == 0) {
                                 ++this.ghosts[g][0];
                              }
                           }
                           break;
                        case 9:
                           if (this.ghosts[g][1] > 0 && this.mazeGrid[this.ghosts[g][1] - 1][this.ghosts[g][0]] != 1) {
                              for(int other = 0; other < 5; ++other) {
                                 if (other != g && this.ghosts[g][0] == this.ghosts[other][0] && this.ghosts[g][1] - 1 == this.ghosts[other][1]) {
                                    this.collisionFlag = 1;
                                 }
                              }

                              if (this.collisionFlag == 0) {
                                 --this.ghosts[g][1];
                              }
                           }
                           break;
                        case 10:
                           if (this.ghosts[g][0] > 0 && this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0] - 1] != 1) {
                              for(int other = 0; other < 5; ++other) {
                                 if (other != g && this.ghosts[g][0] - 1 == this.ghosts[other][0] && this.ghosts[g][1] == this.ghosts[other][1]) {
                                    this.collisionFlag = 1;
                                 }
                              }

                              if (this.collisionFlag == 0) {
                                 --this.ghosts[g][0];
                              }
                           }
                           break;
                        case 11:
                           if (this.ghosts[g][1] < 34 && this.mazeGrid[this.ghosts[g][1] + 1][this.ghosts[g][0]] != 1) {
                              for(int other = 0; other < 5; ++other) {
                                 if (other != g && this.ghosts[g][0] == this.ghosts[other][0] && this.ghosts[g][1] + 1 == this.ghosts[other][1]) {
                                    this.collisionFlag = 1;
                                 }
                              }

                              if (this.collisionFlag == 0) {
                                 ++this.ghosts[g][1];
                              }
                           }
                           break;
                        default:
                           break;
                        }
                     }

                     // A ghost ending on an idle bomb sets it off: [2] starts the blast that paint
                     // draws, and [4] and [5] stop it being set off again. Only the first matching
                     // bomb is set off.
                     for(int b = 0; b < 10; ++b) {
                        if (this.ghosts[g][0] == this.bombs[b][0] && this.ghosts[g][1] == this.bombs[b][1] && this.bombs[b][2] == 0 && this.bombs[b][4] == 0 && this.bombs[b][5] == 0) {
                           this.bombs[b][2] = 1;
                           this.bombs[b][4] = 1;
                           this.bombs[b][5] = 1;
                           this.playSound(0);
                           break;
                        }
                     }

                     // The chase steps do not exclude the player's cell, so this is how a hit
                     // happens; the player's own moves refuse cells that hold a ghost. A hit costs
                     // a life and starts 10 frames of invulnerability.
                     if (this.loseFlag == 0 && this.playerState[0] == this.ghosts[g][0] && this.playerState[1] == this.ghosts[g][1] && this.playerState[5] == 0) {
                        --this.playerState[2];
                        this.playerState[5] = 1;
                        this.playerState[6] = 10;
                        this.playSound(0);
                     }

                     // A ghost with nothing in hand takes a gem (4..6) from its cell. It drops the
                     // gem again when it is pulled back or thrown by a blast; life items (7) are
                     // left where they are.
                     if (this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] >= 4 && this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] <= 6 && this.ghosts[g][2] == 0) {
                        this.ghosts[g][2] = this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]];
                        this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] = 0;
                     }
                  }
               }

               if (this.ghostTimer > 0) {
                  --this.ghostTimer;
               }
               break;
            case stateDayWon:
               // Shows the OK screen for 16 frames, then starts the next day. After the eighth day
               // it stores 8 and shows the ending instead.
               ++this.stateTimer;
               if (this.stateTimer > 15) {
                  this.gameState = this.stateNewDay;
                  if (this.level >= 8) {
                     this.gameState = this.stateEndingText;
                     this.saveScore(8, this.bestScore);
                  }
               }
               break;
            case stateDayStart:
               ++this.stateTimer;
               // The day label and the starting layout are shown for 16 frames before play begins.
               if (this.stateTimer > 15) {
                  this.gameState = this.statePlaying;
               }
               break;
            default:
               break;
            }

            this.repaint();
            this.serviceRepaints();
            // Keys are handled after paint, so handleKey sees the state that is on screen. A key
            // tapped and released while the cooldown runs is dropped, because keyPending is
            // cleared once keyHeld is false.
            if (this.keyPending && this.keyCooldown == 0) {
               this.keyCooldown = 4;
               this.handleKey();
            }

            if (!this.keyHeld) {
               this.keyPending = false;
            }

            if (this.keyCooldown > 0) {
               --this.keyCooldown;
            }

            long elapsed = this.currentTime() - frameStart;
            if (elapsed < 100) {
               Thread.sleep(100 - elapsed);
            }
         } catch (Exception e) {
            System.out.println("run error" + e);
            return;
         }
      }
   }

   /**
    * The top-left cell of the view is the player minus the half-view, wrapped once. For a player
    * at x 3 that is 3 - 10 = -7, plus 35, column 28.
    */
   void updateViewOffset() {
      this.viewCol = this.playerState[0] - this.viewCols < 0 ? this.playerState[0] - this.viewCols + this.mazeSize : this.playerState[0] - this.viewCols;
      this.viewRow = this.playerState[1] - this.viewRows < 0 ? this.playerState[1] - this.viewRows + this.mazeSize : this.playerState[1] - this.viewRows;
   }

   /**
    * Swaps indices instead of drawQueue rows, so drawQueue is left as filled. Only the first
    * drawCount entries are ordered.
    */
   void sortDrawQueue() {
      for(int i = 0; i < this.drawCount; ++i) {
         this.drawOrder[i] = i;
      }

      // order sprites by their y coordinate so lower ones are drawn on top
      for(int i = 0; i < this.drawCount; ++i) {
         for(int j = i + 1; j < this.drawCount; ++j) {
            if (this.drawQueue[this.drawOrder[i]][2] > this.drawQueue[this.drawOrder[j]][2]) {
               int swap = this.drawOrder[i];
               this.drawOrder[i] = this.drawOrder[j];
               this.drawOrder[j] = swap;
            }
         }
      }
   }

   /**
    * Draws the state in gameState. For one-shot screens it advances gameState right after drawing,
    * so each such screen is drawn once and then waits for a key. Playing and day-start frames
    * redraw everything on each call, and the block at the end adds the score and lives over them.
    * An exception is printed and leaves the frame as drawn so far.
    */
   protected final void paint(Graphics graphics) {
      try {
         graphics.setFont(this.font);
         switch(this.gameState) {
         // The opening splash runs over 20 paints. The slogan is revealed through a clip that
         // grows 10 pixels each frame, the title image joins it from paint 12, and at paint 20
         // both images are dropped and loading starts. frameCounter then ends at 1, which the
         // loading screen checks for.
         case 0:
            if (this.frameCounter == 0) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               this.titleImage = this.loadImage("monternet");
               this.sloganImage = this.loadImage("slogan");
               graphics.setClip(28, 105, this.frameCounter * 10, 20);
               graphics.drawImage(this.sloganImage, 28, 105, 20);
            } else if (this.frameCounter >= 20) {
               this.gameState = this.stateLoading;
               this.titleImage = null;
               this.sloganImage = null;
               this.frameCounter = 0;
            } else if (this.frameCounter >= 12) {
               graphics.drawImage(this.titleImage, 27, 30, 20);
               graphics.drawImage(this.sloganImage, 28, 105, 20);
            } else {
               graphics.setClip(28, 105, this.frameCounter * 10, 20);
               graphics.drawImage(this.sloganImage, 28, 105, 20);
            }

            ++this.frameCounter;
            break;
         case stateMenu:
            this.level = 0;
            // The menu background is loaded, drawn once and released; the main-menu state
            // afterwards only redraws the bottom entry.
            this.menuImage = this.loadImage("menu");
            graphics.drawImage(this.menuImage, 0, 0, 20);
            this.menuImage = null;
            this.gameState = this.stateMainMenu;
            this.menuDelay = 0;
            break;
         case stateLoading:
            // The logo is drawn only on the first loading paint; the counter then moves past 1.
            if (this.frameCounter == 1) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               this.titleImage = this.loadImage("sohulogo");
               graphics.drawImage(this.titleImage, 28, this.titleY, 20);
               this.titleImage = null;
               ++this.frameCounter;
            }
            break;
         case statePlaying: {
            // Backdrop image 48 covers the screen. Then a 21 × 25 block of cells around the player
            // is drawn, starting from viewRow and viewCol and wrapping column and row back to 0
            // past 34. Anchor 4 | 32 is LEFT | BOTTOM, so y starts at the bottom pixel row of the
            // first cell.
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.images[48], 0, 0, 20);
            this.viewRow = 0;
            this.viewCol = 0;
            this.updateViewOffset();
            int row = this.viewRow;
            int y = this.gridOriginY + this.cellHeight - 1;

            for(int r = 0; r < this.visibleRows; ++r) {
               int col = this.viewCol;
               int x = this.gridOriginX;

               for(int c = 0; c < this.visibleCols; ++c) {
                  if (this.mazeGrid[row][col] != 0 && this.mazeGrid[row][col] <= 7) {
                     // Cell values 1..7 pick an image through tileFrames for the current tileSet.
                     graphics.drawImage(this.images[this.tileFrames[this.tileSet][this.mazeGrid[row][col] - 1]], x, y, 4 | 32);
                  }

                  if (++col >= this.mazeSize) {
                     col = 0;
                  }

                  x += this.cellWidth;
               }

               if (++row >= this.mazeSize) {
                  row = 0;
               }

               y += this.cellHeight;
            }

            this.drawCount = 0;
            // tileSet flips on every second frame, every 200 ms.
            this.frameToggle ^= 1;
            if (this.frameToggle == 1) {
               this.tileSet ^= 1;
            }

            if (this.loseFlag == 0) {
               // While invulnerable, the player is drawn only on every second frame so it blinks.
               // blinkFlag alternates the visible frames.
               if (this.playerState[5] == 0) {
                  // The player sprite comes from playerFrames by lives and facing, at the fixed
                  // centre position.
                  this.drawQueue[this.drawCount][0] = this.playerFrames[this.playerState[2]][this.playerState[4]] + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY;
                  ++this.drawCount;
               } else if (this.blinkFlag == 1) {
                  this.drawQueue[this.drawCount][0] = this.playerFrames[this.playerState[2]][this.playerState[4]] + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY;
                  ++this.drawCount;
                  this.blinkFlag = 0;
               } else {
                  this.blinkFlag = 1;
               }
            }

            // Ghosts inside the drawn area are queued at their wrapped offset from the player. For
            // the player at x 33 and a ghost at x 1, wrapDelta gives +3, so the ghost is drawn at
            // 80 + 48 = 128.
            for(int g = 0; g < 5; ++g) {
               if (!this.isOutOfRange(this.ghosts[g][0], this.playerState[0], this.viewCols) && !this.isOutOfRange(this.ghosts[g][1], this.playerState[1], this.viewRows)) {
                  this.drawQueue[this.drawCount][0] = this.ghosts[g][3] + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX + this.wrapDelta(this.playerState[0], this.ghosts[g][0]) * this.cellWidth;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY + this.wrapDelta(this.playerState[1], this.ghosts[g][1]) * this.cellHeight;
                  ++this.drawCount;
               }
            }

            this.sortDrawQueue();

            for(int i = 0; i < this.drawCount; ++i) {
               // Image 17 is drawn one pixel lower under each sprite, before the sprite itself.
               graphics.drawImage(this.images[17], this.drawQueue[this.drawOrder[i]][1], this.drawQueue[this.drawOrder[i]][2] + 1, 4 | 32);
               graphics.drawImage(this.images[this.drawQueue[this.drawOrder[i]][0]], this.drawQueue[this.drawOrder[i]][1], this.drawQueue[this.drawOrder[i]][2], 4 | 32);
            }

            for(int b = 0; b < 10; ++b) {
               // bombs[b][0] >= 0 skips free slots; a bomb that is exploding is drawn by
               // explodeBomb instead.
               if (!this.isOutOfRange(this.bombs[b][0], this.playerState[0], this.viewCols) && !this.isOutOfRange(this.bombs[b][1], this.playerState[1], this.viewRows) && this.bombs[b][2] == 0 && this.bombs[b][0] >= 0) {
                  graphics.drawImage(this.images[31 + this.frameToggle], this.drawOriginX + this.wrapDelta(this.playerState[0], this.bombs[b][0]) * this.cellWidth, this.drawOriginY + this.wrapDelta(this.playerState[1], this.bombs[b][1]) * this.cellHeight, 4 | 32);
               }
            }

            // Blasts advance one stage per paint, so how fast they progress follows the repaints,
            // not the update in run.
            for(int b = 0; b < 10; ++b) {
               if (this.bombs[b][2] == 1) {
                  this.explodeBomb(b, graphics);
               }
            }

            // The loss is detected here in paint, not in run.
            if (this.playerState[2] <= 0) {
               this.loseFlag = 1;
               graphics.setColor(255, 255, 255);
            }

            if (this.loseFlag != 0) {
               graphics.setColor(0, 0, 255);
               graphics.drawString(this.failText, 88, 104, 1 | 16);
            }

            if (this.roundWon) {
               this.gameState = this.stateDayWon;
            }
            break;
         }
         case stateGameOver:
            graphics.setColor(0);
            graphics.drawString("game over", 30, 30, 20);
            break;
         case stateDayWon:
            graphics.setColor(255, 0, 255);
            // The text is centred using the font's width and height.
            graphics.drawString(this.okText, this.screenWidth - this.font.stringWidth(this.okText) >> 1, this.screenHeight - this.font.getHeight() >> 1, 20);
            break;
         case stateDayStart: {
            // Laid out like the playing frame. Tiles use image 23 + value, the tileSet-0 mapping,
            // and tileSet does not flip in this state. The player sprite is image facing + tileSet
            // × 4. Ghosts are shown only within 4 cells, and carriers use a sprite 8 higher.
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.images[48], 0, 0, 20);
            this.viewRow = 0;
            this.viewCol = 0;
            this.updateViewOffset();
            int row = this.viewRow;
            int y = this.gridOriginY + this.cellHeight - 1;

            for(int r = 0; r < this.visibleRows; ++r) {
               int col = this.viewCol;
               int x = this.gridOriginX;

               for(int c = 0; c < this.visibleCols; ++c) {
                  if (this.mazeGrid[row][col] != 0 && this.mazeGrid[row][col] <= 7) {
                     graphics.drawImage(this.images[23 + this.mazeGrid[row][col]], x, y, 4 | 32);
                  }

                  if (++col >= this.mazeSize) {
                     col = 0;
                  }

                  x += this.cellWidth;
               }

               if (++row >= this.mazeSize) {
                  row = 0;
               }

               y += this.cellHeight;
            }

            this.drawCount = 0;
            if (this.loseFlag == 0) {
               if (this.playerState[5] == 0) {
                  this.drawQueue[this.drawCount][0] = this.playerState[4] + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY;
                  ++this.drawCount;
               } else if (this.blinkFlag == 1) {
                  this.drawQueue[this.drawCount][0] = this.playerState[4] + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY;
                  ++this.drawCount;
                  this.blinkFlag = 0;
               } else {
                  this.blinkFlag = 1;
               }
            }

            for(int g = 0; g < 5; ++g) {
               if (!this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 4) && !this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 4) && this.ghosts[g][2] == 0) {
                  this.drawQueue[this.drawCount][0] = this.ghosts[g][3] + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX + this.wrapDelta(this.playerState[0], this.ghosts[g][0]) * this.cellWidth;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY + this.wrapDelta(this.playerState[1], this.ghosts[g][1]) * this.cellHeight;
                  ++this.drawCount;
               } else if (!this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 4) && !this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 4) && this.ghosts[g][2] != 0) {
                  this.drawQueue[this.drawCount][0] = this.ghosts[g][3] + 8 + this.tileSet * 4;
                  this.drawQueue[this.drawCount][1] = this.drawOriginX + this.wrapDelta(this.playerState[0], this.ghosts[g][0]) * this.cellWidth;
                  this.drawQueue[this.drawCount][2] = this.drawOriginY + this.wrapDelta(this.playerState[1], this.ghosts[g][1]) * this.cellHeight;
                  ++this.drawCount;
               }
            }

            this.sortDrawQueue();

            for(int i = 0; i < this.drawCount; ++i) {
               graphics.drawImage(this.images[17], this.drawQueue[this.drawOrder[i]][1], this.drawQueue[this.drawOrder[i]][2] + 1, 4 | 32);
               graphics.drawImage(this.images[this.drawQueue[this.drawOrder[i]][0]], this.drawQueue[this.drawOrder[i]][1], this.drawQueue[this.drawOrder[i]][2], 4 | 32);
            }

            graphics.setColor(16776960);
            // level is 0..7 here; see dayLabels.
            graphics.drawString(this.dayLabels[this.level], 88, 104, 1 | 16);
            break;
         }
         // The ending text is drawn once; stateEnding then returns to the menu on any key.
         case stateEndingText:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(65280);
            graphics.drawString("终于收集到了所有", 39, 5, 20);
            graphics.drawString("的宝石,要赶快去", 39, 25, 20);
            graphics.drawString("阻止魔王的行动才", 39, 45, 20);
            graphics.drawString("行... ... ...", 39, 65, 20);
            graphics.drawString("完", 82, 85, 20);
            this.gameState = this.stateEnding;
            break;
         // There is no break, so the option text is also drawn in the same paint as the
         // background.
         case stateSound:
            this.menuImage = this.loadImage("menu");
            graphics.drawImage(this.menuImage, 0, 0, 20);
            this.menuImage = null;
            this.gameState = this.stateSoundOptions;
         case stateSoundOptions:
            graphics.setColor(255, 255, 0);
            graphics.drawString("声音", this.screenWidth - this.font.stringWidth("声音") >> 1, 40, 20);
            // The current choice is drawn in red and the other in white.
            if (this.soundOn) {
               graphics.setColor(255, 0, 0);
               graphics.drawString("开", 30, 60, 20);
               graphics.setColor(255, 255, 255);
               graphics.drawString("关", 134, 60, 20);
            } else {
               graphics.setColor(255, 255, 255);
               graphics.drawString("开", 30, 60, 20);
               graphics.setColor(255, 0, 0);
               graphics.drawString("关", 134, 60, 20);
            }
            break;
         case stateMainMenu:
            // Only the selected main-menu entry is shown, over image 55 at the bottom of the
            // screen.
            graphics.drawImage(this.images[55], 88, 191, 1 | 16);
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (this.mainMenuSelection == 0) {
               graphics.drawString("开始", 88, 192, 1 | 16);
            } else if (this.mainMenuSelection == 1) {
               graphics.drawString("最高分", 88, 192, 1 | 16);
            } else if (this.mainMenuSelection == 2) {
               graphics.drawString("声音", 88, 192, 1 | 16);
            } else if (this.mainMenuSelection == 3) {
               graphics.drawString("帮助", 88, 192, 1 | 16);
            } else if (this.mainMenuSelection == 4) {
               graphics.drawString("退出", 88, 192, 1 | 16);
            }
            break;
         // In the pause overlay, each entry is cut from image 56, or 57 for the selected one. A
         // clip is set and the image offset so the wanted slice falls inside it; the middle entry
         // is built from two slices.
         case 25: {
            graphics.setColor(0, 0, 255);
            int highlighted = 0;
            graphics.setClip(56, 77, 63, 16);
            if (this.pauseSelection == 0) {
               highlighted = 1;
            }

            graphics.drawImage(this.images[56 + highlighted], 56, 77, 20);
            graphics.setClip(64, 95, 15, 16);
            highlighted = 0;
            if (this.pauseSelection == 1) {
               highlighted = 1;
            }

            graphics.drawImage(this.images[56 + highlighted], 0, 95, 20);
            graphics.setClip(79, 95, 32, 16);
            graphics.drawImage(this.images[56 + highlighted], 48, 95, 20);
            graphics.setClip(57, 113, 64, 16);
            highlighted = 0;
            if (this.pauseSelection == 2) {
               highlighted = 1;
            }

            graphics.drawImage(this.images[56 + highlighted], -25, 113, 20);
            break;
         }
         // The splash image is drawn once, then the wait state holds it until a key.
         case stateSplash:
            this.menuImage = this.loadImage("100");
            graphics.drawImage(this.menuImage, 0, 0, 20);
            this.menuImage = null;
            this.gameState = this.stateSplashWait;
            break;
         case stateIntro:
            this.menuImage = this.loadImage("intr");
            graphics.drawImage(this.menuImage, 0, 0, 20);
            this.menuImage = null;
            this.gameState = this.stateIntroWait;
            break;
         case stateCredits:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(255, 255, 0);
            graphics.drawString("蓝海游戏代理发行", 14, 57, 20);
            graphics.drawString("http://games.example", 12, 97, 20);
            graphics.drawString("support@games.example", 12, 132, 20);
            graphics.drawString("010-55500000", 12, 158, 20);
            graphics.setColor(16777215);
            graphics.drawString("发行商网站：", 32, 81, 20);
            graphics.drawString("客服电子邮件：", 32, 113, 20);
            graphics.drawString("客服电话", 32, 143, 20);
            this.gameState = this.stateCreditsWait;
            break;
         // The gem total is the sum of the daily targets 20 + 10 × day for days 1..bestScore. With
         // bestScore 2 it is 30 + 40 = 70, which matches targetScore 30 + 10 × level for levels 0
         // and 1.
         case stateStats: {
            this.menuImage = this.loadImage("intr");
            graphics.drawImage(this.menuImage, 0, 0, 20);
            this.menuImage = null;
            graphics.setColor(0);
            graphics.fillRect(0, 17, this.screenWidth, 163);
            graphics.setColor(255, 255, 255);
            int gems = 0;

            for(int day = 1; day <= this.bestScore; ++day) {
               gems += 20 + 10 * day;
            }

            graphics.drawString("阿顿" + this.bestScore + "天，", 20, 40, 20);
            if (this.bestScore == 0) {
               graphics.drawString("收集0颗宝石。", 20, 70, 20);
            } else {
               graphics.drawString("收集" + gems + "颗宝石。", 20, 70, 20);
            }

            this.gameState = this.stateStatsDone;
            break;
         }
         case stateHelp:
            this.menuImage = this.loadImage("score");
            graphics.drawImage(this.menuImage, 0, 0, 20);
            graphics.setColor(0);
            graphics.fillRect(0, 180, this.screenWidth, 28);
            this.menuImage = null;
            this.gameState = this.stateHelpDone;
            break;
         default:
            break;
         }

         // Target and collected counts are shown with digit images 36..45; splitDigits handles
         // values up to 199. Target 110 gives digits 1, 1, 0 at x 152, 160, 168 and separator
         // image 46 at 144. Without a hundreds digit the separator sits at 152. Collected is
         // right-aligned just left of the separator, with leading zeros dropped.
         if (this.gameState == this.stateDayStart || this.gameState == this.statePlaying) {
            this.splitDigits(this.targetScore);
            if (this.scoreDigits[2] > 0) {
               graphics.drawImage(this.images[36 + this.scoreDigits[2]], 152, 5, 20);
            }

            graphics.drawImage(this.images[36 + this.scoreDigits[1]], 160, 5, 20);
            graphics.drawImage(this.images[36 + this.scoreDigits[0]], 168, 5, 20);
            graphics.drawImage(this.images[46], 152 - this.scoreDigits[2] * 8, 5, 20);
            this.splitDigits(this.collected);
            if (this.targetScore >= 100) {
               if (this.scoreDigits[2] > 0) {
                  graphics.drawImage(this.images[36 + this.scoreDigits[2]], 120, 5, 20);
                  graphics.drawImage(this.images[36 + this.scoreDigits[1]], 128, 5, 20);
               } else if (this.scoreDigits[1] > 0) {
                  graphics.drawImage(this.images[36 + this.scoreDigits[1]], 128, 5, 20);
               }

               graphics.drawImage(this.images[36 + this.scoreDigits[0]], 136, 5, 20);
            } else {
               if (this.scoreDigits[2] > 0) {
                  graphics.drawImage(this.images[36 + this.scoreDigits[2]], 128, 5, 20);
                  graphics.drawImage(this.images[36 + this.scoreDigits[1]], 136, 5, 20);
               } else if (this.scoreDigits[1] > 0) {
                  graphics.drawImage(this.images[36 + this.scoreDigits[1]], 136, 5, 20);
               }

               graphics.drawImage(this.images[36 + this.scoreDigits[0]], 144, 5, 20);
            }

            // One life icon every 15 pixels from the left edge.
            for(int life = 0; life < this.playerState[2]; ++life) {
               graphics.drawImage(this.images[30], life * 15, 5, 20);
            }
         }
      } catch (Exception e) {
         System.out.println("image error " + e);
      }

   }

   /**
    * Only clears keyHeld. A key already buffered is still handled once, and run then clears
    * keyPending.
    */
   protected final void keyReleased(int keyCode) {
      this.keyHeld = false;
   }

   /**
    * Runs on the game thread for the key in lastKey. -1 to -4 are the Nokia up, down, left and
    * right keys, -5 the centre select key, and -6 and -7 the left and right soft keys. 50, 52, 53,
    * 54 and 56 are the keypad digits 2, 4, 5, 6 and 8.
    */
   private void handleKey() {
      switch(this.gameState) {
      case statePlaying:
         // After a loss, any key returns to the menu.
         if (this.loseFlag != 0) {
            this.gameState = this.stateMenu;
         }

         // The left soft key leaves the day straight for the main menu.
         if (this.lastKey == -6) {
            this.gameState = this.stateMenu;
            break;
         }

         // Fire or 5 places a bomb on the cell the player faces (0 is +x, 1 is -y, 2 is -x, 3 is
         // +y), wrapping at the edges. The cell must hold no wall, item, ghost or bomb. addBomb
         // takes x then y, unlike the is...At helpers, which take y then x.
         if ((this.lastKey == -5 || this.lastKey == 53) && this.loseFlag == 0) {
            switch(this.playerState[4]) {
            case 0:
               if (this.playerState[0] < 34) {
                  if (!this.isTreasureAt(this.playerState[1], this.playerState[0] + 1) && !this.isWallAt(this.playerState[1], this.playerState[0] + 1) && !this.isGhostAt(this.playerState[1], this.playerState[0] + 1) && !this.isBombAt(this.playerState[1], this.playerState[0] + 1)) {
                     this.addBomb(this.playerState[0] + 1, this.playerState[1]);
                  }
               } else if (!this.isTreasureAt(this.playerState[1], 0) && !this.isWallAt(this.playerState[1], 0) && !this.isGhostAt(this.playerState[1], 0) && !this.isBombAt(this.playerState[1], 0)) {
                  this.addBomb(0, this.playerState[1]);
               }
               break;
            case 1:
               if (this.playerState[1] > 0) {
                  if (!this.isTreasureAt(this.playerState[1] - 1, this.playerState[0]) && !this.isWallAt(this.playerState[1] - 1, this.playerState[0]) && !this.isGhostAt(this.playerState[1] - 1, this.playerState[0]) && !this.isBombAt(this.playerState[1] - 1, this.playerState[0])) {
                     this.addBomb(this.playerState[0], this.playerState[1] - 1);
                  }
               } else if (!this.isTreasureAt(34, this.playerState[0]) && !this.isWallAt(34, this.playerState[0]) && !this.isGhostAt(34, this.playerState[0]) && !this.isBombAt(34, this.playerState[0])) {
                  this.addBomb(this.playerState[0], 34);
               }
               break;
            case 2:
               if (this.playerState[0] > 0) {
                  if (!this.isTreasureAt(this.playerState[1], this.playerState[0] - 1) && !this.isWallAt(this.playerState[1], this.playerState[0] - 1) && !this.isGhostAt(this.playerState[1], this.playerState[0] - 1) && !this.isBombAt(this.playerState[1], this.playerState[0] - 1)) {
                     this.addBomb(this.playerState[0] - 1, this.playerState[1]);
                  }
               } else if (!this.isTreasureAt(this.playerState[1], 34) && !this.isWallAt(this.playerState[1], 34) && !this.isGhostAt(this.playerState[1], 34) && !this.isBombAt(this.playerState[1], 34)) {
                  this.addBomb(34, this.playerState[1]);
               }
               break;
            case 3:
               if (this.playerState[1] < 34) {
                  if (!this.isTreasureAt(this.playerState[1] + 1, this.playerState[0]) && !this.isWallAt(this.playerState[1] + 1, this.playerState[0]) && !this.isGhostAt(this.playerState[1] + 1, this.playerState[0]) && !this.isBombAt(this.playerState[1] + 1, this.playerState[0])) {
                     this.addBomb(this.playerState[0], this.playerState[1] + 1);
                  }
               } else if (!this.isTreasureAt(0, this.playerState[0]) && !this.isWallAt(0, this.playerState[0]) && !this.isGhostAt(0, this.playerState[0]) && !this.isBombAt(0, this.playerState[0])) {
                  this.addBomb(this.playerState[0], 0);
               }
               break;
            default:
               break;
            }
         }

         if (this.loseFlag == 0) {
            // Each move sets the facing even when blocked. It steps only if the target is neither
            // a wall nor a ghost, then collects what is there. Afterwards any idle bomb on the
            // player's cell is set off, since walking onto a bomb is allowed. The left move from x
            // above 0 also requires flag [4] to be 0; the other moves do not check it.
            if (this.lastKey == -3 || this.lastKey == 52) {
               this.playerState[4] = 2;
               if (this.playerState[0] > 0) {
                  if (!this.isWallAt(this.playerState[1], this.playerState[0] - 1) && !this.isGhostAt(this.playerState[1], this.playerState[0] - 1)) {
                     --this.playerState[0];
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0 && this.bombs[b][4] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               } else {
                  if (!this.isWallAt(this.playerState[1], 34) && !this.isGhostAt(this.playerState[1], 34)) {
                     this.playerState[0] = 34;
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               }
            }

            if (this.lastKey == -4 || this.lastKey == 54) {
               this.playerState[4] = 0;
               if (this.playerState[0] < 34) {
                  if (!this.isWallAt(this.playerState[1], this.playerState[0] + 1) && !this.isGhostAt(this.playerState[1], this.playerState[0] + 1)) {
                     ++this.playerState[0];
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               } else {
                  if (!this.isWallAt(this.playerState[1], 0) && !this.isGhostAt(this.playerState[1], 0)) {
                     this.playerState[0] = 0;
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               }
            }

            if (this.lastKey == -1 || this.lastKey == 50) {
               this.playerState[4] = 1;
               if (this.playerState[1] > 0) {
                  if (!this.isWallAt(this.playerState[1] - 1, this.playerState[0]) && !this.isGhostAt(this.playerState[1] - 1, this.playerState[0])) {
                     --this.playerState[1];
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               } else {
                  if (!this.isWallAt(34, this.playerState[0]) && !this.isGhostAt(34, this.playerState[0])) {
                     this.playerState[1] = 34;
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               }
            }

            if (this.lastKey == -2 || this.lastKey == 56) {
               this.playerState[4] = 3;
               if (this.playerState[1] < 34) {
                  if (!this.isWallAt(this.playerState[1] + 1, this.playerState[0]) && !this.isGhostAt(this.playerState[1] + 1, this.playerState[0])) {
                     ++this.playerState[1];
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               } else {
                  if (!this.isWallAt(0, this.playerState[0]) && !this.isGhostAt(0, this.playerState[0])) {
                     this.playerState[1] = 0;
                     this.collectAt();
                  }

                  for(int b = 0; b < 10; ++b) {
                     if (this.playerState[0] == this.bombs[b][0] && this.playerState[1] == this.bombs[b][1] && this.bombs[b][2] == 0) {
                        this.bombs[b][2] = 1;
                        this.bombs[b][4] = 1;
                        this.bombs[b][5] = 1;
                        this.playSound(0);
                        break;
                     }
                  }
               }
            }

            // The right soft key opens the pause overlay, state 25.
            if (this.lastKey == -7) {
               this.gameState = 25;
            }
         }
         break;
      case stateMainMenu:
         // Select, the left soft key or 5 opens the chosen entry. A new game goes to stateNewDay,
         // which reads the best score itself, while the stats entry reads it here before drawing.
         if (this.lastKey == -5 || this.lastKey == -6 || this.lastKey == 53) {
            switch(this.mainMenuSelection) {
            case 0:
               this.gameState = this.stateNewDay;
               break;
            case 1:
               this.gameState = this.stateStats;
               this.bestScore = this.loadScore();
               break;
            case 2:
               this.gameState = this.stateSound;
               break;
            case 3:
               this.gameState = this.stateHelp;
               break;
            case 4:
               this.midlet.quit();
               break;
            default:
               break;
            }
         }

         // Left and right cycle through entries 0..4 and wrap at both ends.
         if (this.lastKey == -3 || this.lastKey == 52) {
            if (this.mainMenuSelection == 0) {
               this.mainMenuSelection = 4;
            } else {
               --this.mainMenuSelection;
            }

            this.menuDelay = -3;
         }

         if (this.lastKey == -4 || this.lastKey == 54) {
            if (this.mainMenuSelection == 4) {
               this.mainMenuSelection = 0;
            } else {
               ++this.mainMenuSelection;
            }

            this.menuDelay = 3;
         }
         break;
      case 25:
         // Select or either soft key acts on the highlighted pause entry. Going back to the menu
         // also resets the selection to resume.
         if ((this.lastKey == -5 || this.lastKey == -6 || this.lastKey == -7) && this.pauseSelection == 0) {
            this.gameState = this.statePlaying;
         }

         if ((this.lastKey == -5 || this.lastKey == -6 || this.lastKey == -7) && this.pauseSelection == 1) {
            this.pauseSelection = 0;
            this.gameState = this.stateMenu;
         }

         if ((this.lastKey == -5 || this.lastKey == -6 || this.lastKey == -7) && this.pauseSelection == 2) {
            this.midlet.quit();
         }

         // Down and up move through the three pause entries and wrap at both ends.
         if (this.lastKey == -2) {
            if (this.pauseSelection == 2) {
               this.pauseSelection = 0;
            } else {
               ++this.pauseSelection;
            }
         }

         if (this.lastKey == -1) {
            if (this.pauseSelection == 0) {
               this.pauseSelection = 2;
            } else {
               --this.pauseSelection;
            }
         }
         break;
      case stateSplashWait:
         // Select, either soft key or 5 moves to the next opening screen.
         if (this.lastKey == -5 || this.lastKey == -6 || this.lastKey == 53 || this.lastKey == -7) {
            this.gameState = this.stateIntro;
         }
         break;
      case stateIntroWait:
         if (this.lastKey == -5 || this.lastKey == -6 || this.lastKey == 53 || this.lastKey == -7) {
            this.gameState = this.stateCredits;
         }
         break;
      case stateCreditsWait:
         if (this.lastKey == -5 || this.lastKey == -6 || this.lastKey == 53 || this.lastKey == -7) {
            this.gameState = this.stateMenu;
         }
         break;
      // Any key leaves the ending.
      case stateEnding:
         this.gameState = this.stateMenu;
         break;
      case stateSoundOptions:
         // Left turns sound on and right turns it off. Select, 5 or a soft key returns to the
         // menu.
         if (this.lastKey == -3 || this.lastKey == 52) {
            this.soundOn = true;
         }

         if (this.lastKey == -4 || this.lastKey == 54) {
            this.soundOn = false;
         }

         if (this.lastKey == -5 || this.lastKey == -7 || this.lastKey == -6 || this.lastKey == 53) {
            this.gameState = this.stateMenu;
         }
         break;
      // Any key leaves the stats and help screens.
      case stateStatsDone:
         this.gameState = this.stateMenu;
         break;
      case stateHelpDone:
         this.gameState = this.stateMenu;
         break;
      default:
         break;
      }

   }

   /**
    * Called on the UI thread. It only records the key, which run handles on its next pass once the
    * cooldown allows; a second press before then replaces lastKey.
    */
   protected final void keyPressed(int keyCode) {
      this.keyPending = true;
      this.keyHeld = true;
      this.lastKey = keyCode;
   }

   /**
    * Loads 66 images. Entries 0..53 are PNGs stored back to back in the /data resource; it is read
    * whole into a buffer of the exact total size and cut by the lengths below. Entry 54 is a
    * flipped copy of 47, 55..57 are separate files, and 58..65 come from files 60..67. If any step
    * throws, the images after the failing one stay null and the index reached is printed.
    */
   private void loadImages(int count) {
      int index = 0;
      this.images = new Image[66];

      try {
         InputStream stream = this.getClass().getResourceAsStream("/data");
         byte[] data = new byte[34527];
         // readFully throws if the resource is shorter than the buffer, and then no image is
         // loaded.
         new DataInputStream(stream).readFully(data);
         int offset = 0;
         stream.close();
         // byte length of each PNG packed one after another in /data
         int[] sizes = new int[]{502, 368, 500, 427, 457, 363, 463, 423, 526, 403, 529, 507, 526, 405, 530, 515, 437, 173, 441, 401, 429, 239, 433, 406, 464, 612, 611, 472, 472, 472, 250, 592, 588, 406, 509, 570, 209, 211, 216, 213, 209, 208, 211, 207, 209, 213, 214, 201, 14189, 281, 305, 265, 270, 275};

         for(index = 0; index < sizes.length; ++index) {
            // Each image starts where the previous one ended, so the order of sizes must match the
            // order in /data.
            this.images[index] = Image.createImage(data, offset, sizes[index]);
            offset += sizes[index];
         }

         // Image 54 is image 47 drawn with flag 8192 (horizontal flip in Nokia DirectGraphics).
         this.images[54] = DirectUtils.createImage(16, 20, 0);
         DirectUtils.getDirectGraphics(this.images[54].getGraphics()).drawImage(this.images[47], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
         // Image 55 is the main-menu strip; 56 and 57 are the plain and highlighted pause-menu
         // strips.
         this.images[55] = Image.createImage("/55.png");
         this.images[56] = Image.createImage("/56.png");
         this.images[57] = Image.createImage("/57.png");

         for(index = 0; index < 8; ++index) {
            // Entries 58..61 are the player frames that playerFrames uses for 0 and 1 lives.
            this.images[58 + index] = Image.createImage("/" + (60 + index) + ".png");
         }

         System.gc();
      } catch (Exception e) {
         System.out.println("error image " + index);
      }
   }

   /**
    * Plays only when sound is on and neither sound is playing, so a new sound is skipped, not
    * queued, while another plays. 0 plays startSound (blasts and hits); any other value plays
    * moveSound (bomb placed, item picked up).
    */
   private void playSound(int sound) {
      if (this.soundOn && this.startSound.getState() == Sound.SOUND_STOPPED && this.moveSound.getState() == Sound.SOUND_STOPPED) {
         if (sound == 0) {
            this.startSound.play(1);
         } else {
            this.moveSound.play(1);
         }
      }

   }

   /**
    * Uses the first free slot (x below 0). With all 10 slots taken, nothing is placed and no sound
    * plays.
    */
   private final void addBomb(int x, int y) {
      for(int b = 0; b < 10; ++b) {
         if (this.bombs[b][0] < 0) {
            this.bombs[b][0] = x;
            this.bombs[b][1] = y;
            this.playSound(1);
            return;
         }
      }

   }

   /**
    * Takes y first, then x; it checks all five ghosts, including any that are not drawn.
    */
   private final boolean isGhostAt(int y, int x) {
      boolean found = false;

      for(int g = 0; g < 5; ++g) {
         if (this.ghosts[g][0] == x && this.ghosts[g][1] == y) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Runs one stage of a blast over the 3 × 3 cells around the bomb, wrapping at the edges, and
    * draws image 33 + stage on each cell. Stage 0 clears items (4..7) and can hurt the player
    * once. Stage 2 throws ghosts in the area to a random free cell and turns walls and blocks
    * (1..3) into a gem or empty. After stage 2 the slot is freed.
    */
   private final void explodeBomb(int bomb, Graphics graphics) {
      for(int y = this.bombs[bomb][1] - 1; y <= this.bombs[bomb][1] + 1; ++y) {
         for(int x = this.bombs[bomb][0] - 1; x <= this.bombs[bomb][0] + 1; ++x) {
            if (this.bombs[bomb][3] == 0 && this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] >= 4 && this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] <= 7) {
               this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] = 0;
            }

            if (this.bombs[bomb][3] == 2) {
               for(int g = 0; g < 5; ++g) {
                  if (this.ghosts[g][0] == this.wrapIndex(x) && this.ghosts[g][1] == this.wrapIndex(y)) {
                     this.ghosts[g][0] = this.randomInt(33);
                     this.ghosts[g][1] = this.randomInt(33);

                     // The new cell must not be a wall and must be more than 4 cells from the
                     // player on at least one axis.
                     while(this.mazeGrid[this.ghosts[g][1]][this.ghosts[g][0]] == 1 || !this.isOutOfRange(this.ghosts[g][0], this.playerState[0], 4) && !this.isOutOfRange(this.ghosts[g][1], this.playerState[1], 4)) {
                        this.ghosts[g][0] = this.randomInt(33);
                        this.ghosts[g][1] = this.randomInt(33);
                     }

                     if (this.ghosts[g][2] != 0) {
                        // A carried gem is dropped on the blast cell where the ghost stood, not
                        // where it lands.
                        this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] = this.ghosts[g][2];
                        this.ghosts[g][2] = 0;
                     }
                  }
               }
            }

            // playerState[3] stops one blast stage from hitting twice, and it is cleared when any
            // bomb finishes. The hit costs a life only if the player is not already invulnerable.
            if (this.bombs[bomb][3] == 0 && this.playerState[0] == this.wrapIndex(x) && this.playerState[1] == this.wrapIndex(y) && this.playerState[3] == 0) {
               this.playerState[3] = 1;
               if (this.playerState[5] == 0) {
                  --this.playerState[2];
                  this.playerState[6] = 10;
                  this.playerState[5] = 1;
               }
            }
         }
      }

      // set off neighbouring bombs in a chain
      for(int y = this.bombs[bomb][1] - 1; y <= this.bombs[bomb][1] + 1; ++y) {
         // Idle bombs in the area are chained by calling this method at once. Setting [4] before
         // the call keeps the recursion from coming back to a bomb already in the chain, and the
         // bomb that started it is skipped by its [2]. Only [4] and [5] are set, so this call runs
         // one stage of the chained bomb; paint's blast loop advances only bombs whose [2] is 1.
         for(int x = this.bombs[bomb][0] - 1; x <= this.bombs[bomb][0] + 1; ++x) {
            for(int other = 0; other < 10; ++other) {
               if (other != bomb && this.bombs[other][0] == this.wrapIndex(x) && this.bombs[other][1] == this.wrapIndex(y) && this.bombs[other][2] == 0 && this.bombs[other][4] == 0) {
                  this.bombs[other][4] = 1;
                  this.bombs[other][5] = 1;
                  this.explodeBomb(other, graphics);
               }
            }
         }
      }

      for(int y = this.bombs[bomb][1] - 1; y <= this.bombs[bomb][1] + 1; ++y) {
         for(int x = this.bombs[bomb][0] - 1; x <= this.bombs[bomb][0] + 1; ++x) {
            if (this.bombs[bomb][3] == 2 && (this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] == 3 || this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] == 2 || this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] == 1)) {
               // Each of these cells becomes empty or a gem 4..6, with even odds. The player's
               // cell is forced back to 0.
               this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] = (this.randomInt(3) + 4) * this.randomInt(2);
               if (this.wrapIndex(y) == this.playerState[1] && this.wrapIndex(x) == this.playerState[0]) {
                  this.mazeGrid[this.wrapIndex(y)][this.wrapIndex(x)] = 0;
               }
            }

            graphics.drawImage(this.images[33 + this.bombs[bomb][3]], this.drawOriginX + this.wrapDelta(this.playerState[0], this.wrapIndex(x)) * this.cellWidth, this.drawOriginY + this.wrapDelta(this.playerState[1], this.wrapIndex(y)) * this.cellHeight, 4 | 32);
         }
      }

      // Stages 0 and 1 move on to the next stage and clear [4]. Stage 2 resets the slot to free
      // and clears the player's hit flag.
      if (this.bombs[bomb][3] < 2) {
         ++this.bombs[bomb][3];
         this.bombs[bomb][4] = 0;
      } else {
         this.playerState[3] = 0;
         this.bombs[bomb][3] = 0;
         this.bombs[bomb][2] = 0;
         this.bombs[bomb][0] = -1;
         this.bombs[bomb][1] = -1;
         this.bombs[bomb][4] = 0;
         this.bombs[bomb][5] = 0;
      }

   }

   /**
    * Takes y first, then x. Free slots hold -1 and so never match a grid cell.
    */
   private final boolean isBombAt(int y, int x) {
      boolean found = false;

      for(int b = 0; b < 10; ++b) {
         if (this.bombs[b][0] == x && this.bombs[b][1] == y) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Only value 1 blocks, so cells 2 and 3 can be walked through.
    */
   private final boolean isWallAt(int y, int x) {
      return this.mazeGrid[y][x] == 1;
   }

   /**
    * Compares two coordinates as if the edges joined, but only when a is in 0..3 and b in 31..34,
    * or the reverse. For a = 1 and b = 33, b becomes -2 and the result is true. Elsewhere it is a
    * plain a > b; every pair within 4 cells that crosses an edge falls in those bands, and the
    * ghost code calls it only within 4 cells.
    */
   private final boolean isAheadWrapped(int a, int b) {
      if (a >= 0 && a <= 3 && b <= 34 && b >= 31) {
         b -= this.mazeSize;
      }

      if (a >= 31 && a <= 34 && b <= 3 && b >= 0) {
         a -= this.mazeSize;
      }

      return a > b;
   }

   /**
    * This is a wrapped distance check with a shift of 35. For example, value=1, center=33,
    * range=4: 33 > 1 - 4 + 35, so center becomes -2, the distance is 3, and the value is inside.
    */
   private final boolean isOutOfRange(int value, int center, int range) {
      int originalCenter = center;
      if (originalCenter < value + range - this.mazeSize) {
         center += this.mazeSize;
      }

      if (originalCenter > value - range + this.mazeSize) {
         center -= this.mazeSize;
      }

      return Math.abs(value - center) > range;
   }

   /**
    * Also true for the life item (7), so bombs cannot be placed on it either.
    */
   private final boolean isTreasureAt(int y, int x) {
      return this.mazeGrid[y][x] >= 4 && this.mazeGrid[y][x] <= 7;
   }

   /**
    * Folds a coordinate that is at most one grid length outside 0..34: -1 becomes 34 and 35
    * becomes 0. Values below -35 or above 69 stay out of range.
    */
   private final int wrapIndex(int value) {
      int wrapped = value;
      if (value < 0) {
         wrapped = this.mazeSize + value;
      } else if (value > 34) {
         wrapped = value - this.mazeSize;
      }

      return wrapped;
   }

   /**
    * Gems 4, 5 and 6 add 1, 2 and 3 to collected (value - 3). A life item adds a life up to 3 and
    * is used up even at 3 lives. Called after each move that succeeds.
    */
   private final void collectAt() {
      if (this.mazeGrid[this.playerState[1]][this.playerState[0]] >= 4 && this.mazeGrid[this.playerState[1]][this.playerState[0]] <= 6) {
         this.pickupFlag = 1;
         this.playSound(1);
         this.collected += this.mazeGrid[this.playerState[1]][this.playerState[0]] - 4 + 1;
         this.mazeGrid[this.playerState[1]][this.playerState[0]] = 0;
      }

      if (this.mazeGrid[this.playerState[1]][this.playerState[0]] == 7) {
         this.pickupFlag = 1;
         this.playSound(1);
         if (this.playerState[2] < 3) {
            ++this.playerState[2];
         }

         this.mazeGrid[this.playerState[1]][this.playerState[0]] = 0;
      }

   }

   /**
    * Signed shortest step from one coordinate to another around the 35-cell ring. From 33 to 1 it
    * gives 1 - 33 + 35 = 3, and from 1 to 33 it gives -3; a difference of exactly 17 is not
    * folded.
    */
   private int wrapDelta(int from, int to) {
      int delta;
      if (from - to > this.mazeHalf) {
         delta = to - from + this.mazeSize;
      } else if (from - to < -this.mazeHalf) {
         delta = to - from - this.mazeSize;
      } else {
         delta = to - from;
      }

      return delta;
   }

   /**
    * Only one hundred is split off, so values must stay below 200. 130 gives hundreds 1, tens 3,
    * units 0.
    */
   private void splitDigits(int value) {
      if (value >= 100) {
         this.scoreDigits[2] = 1;
         this.scoreDigits[3] = value - 100;
      } else {
         this.scoreDigits[2] = 0;
         this.scoreDigits[3] = value;
      }

      this.scoreDigits[1] = this.scoreDigits[3] / 10;
      this.scoreDigits[0] = this.scoreDigits[3] % 10;
   }

   /**
    * Clears the sign bit of a random int, so the remainder lies in 0..bound-1; bound must be
    * positive.
    */
   private int randomInt(int bound) {
      return (this.random.nextInt() << 1 >>> 1) % bound;
   }

   private long currentTime() {
      return System.currentTimeMillis();
   }

   /**
    * Adds a first record holding the short 0 to an empty store, so loadScore can read record 1;
    * record IDs in a new store start at 1. On failure the store is closed and the field set to
    * null.
    */
   private void createDefaultRecord() {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
         byte[] data;
         try {
            dataStream.writeShort(0);
            data = byteStream.toByteArray();
            dataStream.close();
         } catch (IOException e) {
            throw new RecordStoreException();
         }

         this.recordStore.addRecord(data, 0, data.length);
      } catch (RecordStoreException e) {
         if (this.recordStore != null) {
            try {
               this.recordStore.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }

            this.recordStore = null;
         }

      }
   }

   /**
    * Writes score as a short into record 1 only when it exceeds best, opening the store if needed,
    * and closes it afterwards. Record 1 has to exist already, which loadScore ensures. A
    * RecordStoreException from writing is ignored.
    */
   private void saveScore(int score, int best) {
      if (score > best) {
         byte[] data;
         try {
            try {
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
               DataOutputStream dataStream = new DataOutputStream(byteStream);
               dataStream.writeShort(score);
               data = byteStream.toByteArray();
               dataStream.close();
            } catch (IOException e) {
               throw new RecordStoreException();
            }

            if (this.recordStore == null) {
               this.recordStore = RecordStore.openRecordStore("yiluzhuisha", true);
               this.recordStore.setRecord(1, data, 0, data.length);
            } else {
               this.recordStore.setRecord(1, data, 0, data.length);
            }
         } catch (RecordStoreException e) {
         }

         try {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Opens the store, creating it if needed, makes sure record 1 exists, and reads its short. It
    * returns 0 when the store cannot be opened, when the record is empty, or when reading fails.
    * On the normal path the store is closed before returning.
    */
   private int loadScore() {
      short score = 0;

      try {
         this.recordStore = RecordStore.openRecordStore("yiluzhuisha", true);
         if (this.recordStore.getNumRecords() == 0) {
            this.createDefaultRecord();
         }

         byte[] record = this.recordStore.getRecord(1);
         if (record != null) {
            try {
               ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
               DataInputStream dataStream = new DataInputStream(byteStream);
               score = dataStream.readShort();
               dataStream.close();
            } catch (IOException e) {
            }
         }

         this.recordStore.closeRecordStore();
         this.recordStore = null;
         return score;
      } catch (RecordStoreException e) {
         return score;
      }
   }

   /**
    * Loads /name.png and returns null if the image cannot be created. Drawing a null image throws
    * in paint, where the exception is caught and printed.
    */
   private final Image loadImage(String name) {
      Image image;
      try {
         image = Image.createImage("/" + name + ".png");
      } catch (Exception e) {
         image = null;
      }

      return image;
   }
}
