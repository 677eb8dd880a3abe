import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    /**
     * buffer used to build the label text before drawing it
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * doublebuffer that stores statics bits of the environment for redraw
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean fullRedraw = false;
    /**
     * true if the menu needs to be drawn over the top of the frame, false if not
     */
    private boolean menuOpen;
    private boolean levelWon;
    private short[][] positions;
    private short[] movingIndices;
    /**
     * spritesheet of marble states for drawing the marbles to the screen
     */
    //spritesheet
    SpriteSheet marbleSheet = null;
    //array of sprites to display
    private AnimatedSprite[] marbleSprites;
    /**
     * degrees to rotate per frame (5 frames of 18 make a 90 degree turn)
     */
    private int rotateStep = 18;
    /**
     * current frame of the rotation
     */
    private int rotateFrame = 0;
    /**
     * the rotation direction (1 == forward, -1 == turning back after hitting a wall)
     */
    private int rotateDir = 1;
    /**
     * whether or not the marble is rotating
     */
    private boolean rotating = false;
    /**
     * state to handle smooth rotational->linear transition
     */
    private boolean rotationDone = false;
    /**
     * game hud sprite sheet for gems and bars
     */
    private static SpriteSheet hudSheet = null;
    private static AnimatedSprite hudSprite;
    /**
     * start time in millis
     */
    static long startTime;
    /**
     * timer bar ratio
     * with 0 being full points, and 100 being down to 0 points
     */
    static long timeRatio;
    /**
     * time in millis when the game was paused
     */
    static long pauseStart;
    /**
     * total milliseconds the game has been paused during this level
     */
    static long pausedTotal;
    /**
     * current player score
     */
    static int score = 0;
    /**
     * true while the level is still in play (timer running, input accepted)
     */
    private boolean needsCheck;
    /**
     * controls whether any text is displayed
     */
    private boolean drawText = true;
    /**
     * menu to handle behaviour when the game is paused
     */
    public MenuScreen menuScreen;
    /**
     * the clipping region of the graphics buffer passed to paint()
     */
    int clipX, clipY, clipWidth, clipHeight;
    /**
     * the frame of the timer gem in the HUD
     */
    public int hudLevel = 1;
    /**
     * the frame of the timer bar to display
     */
    public int timerBarFrame = 0;
    /**
     * True if this is the first time the level is being played
     */
    public boolean firstRun = true;
    /**
     * true when the game is running (false when the game is being loaded/exited/stopped/etc);
     */
    public boolean running = true;
    /**
     * pixel offset of the bottom edge of the map
     */
    public int mapBase = 0;
    /**
     * the map of the level to be played
     */
    public TileMap map;

    /**
     * Constructs a new GameScreen that can be displayed on the device
     */
    public GameScreen(byte level) {
        super();
        //set the level to be played
        Engine.level = level;
    }

    /**
     * Loads up the GameScreen and any sprites that will be reused for every level
     */
    public final void enter() {
        running = false;
        try {
            //(re)set the progress bar for the load screen
            Engine.loadSteps = 7;
            Engine.loadStep = 0;
            //draw the loading screen
            Engine.backgroundImage = null;
            // Collects twice around a yield so the old image can be freed before the new one
            // loads.
            System.gc();
            Thread.yield();
            System.gc();
            Engine.backgroundImage = Image.createImage("/menuscreen.png");
            Engine.canvas.graphics.drawImage(Engine.backgroundImage, Engine.screenX, Engine.screenY, 0);
            Engine.repaintLoading();

            //create the backbuffer for the map tiles to be drawn onto
            backBuffer = Image.createImage(Engine.screenWidth, Engine.screenHeight);
            backGraphics = backBuffer.getGraphics();

            Engine.stepLoading();

            //load up the hud elements
            hudSheet = new SpriteSheet("/gamehud.csa3");
            hudSprite = new AnimatedSprite(hudSheet);
            hudSprite.play("timer");
            Engine.stepLoading();

            //load common graphics
            //load marble spritesheet
            marbleSheet = new SpriteSheet("/marbles.csa3");
            Engine.stepLoading();


            //construct the menu for the in-game menu screen
            menuScreen = new MenuScreen("menu", 8, false);
            //drop the menu images the in-game menu doesn't use
            menuScreen.sheet.images[0] = null;
            menuScreen.sheet.images[2] = null;
            menuScreen.sheet.images[3] = null;
            Engine.stepLoading();
            loadStrings("m", 3);
        } catch (Exception e) {
        }

        System.gc();
        Thread.yield();
        System.gc();
        //reset the running score and the restart count
        Engine.score = 0;
        Engine.restarts = 0;

        startLevel();

        running = true;
    }

    public final void exit() {

        if (Engine.cachedResource != null) {
            Engine.cachedResource = null;
        }
        if (hudSheet != null) {
            hudSheet = null;
        }
        if (hudSprite != null) {
            hudSprite = null;
        }
        //release the marbles
        if (marbleSheet != null) {
            marbleSheet = null;
        }
        //release the buffers
        if (backBuffer != null) {
            backBuffer = null;
        }
        if (backGraphics != null) {
            backGraphics = null;
        }
        textBuffer = null;
        Engine.backgroundImage = null;
        System.gc();
        Thread.yield();
        System.gc();
    }

    private void startLevel() {
        //clear the hint text
        Engine.topTenMessage.setLength(0);

        //set the loading progress
        Engine.loadStep = 4;
        Engine.repaintLoading();

        Engine.stepLoading();
        //try to load the map, if it exists
        if (!loadLevel(Engine.level)) {
            running = false;
            if (Engine.demoMode) {
                Engine.gameThread.showMenu((byte) 26);
            } else {
                // Beating the top high score leads to the score-entry menu (12) instead of the
                // main menu (0).
                if (Engine.score > Engine.highScores[0]) {
                    Engine.gameThread.showMenu((byte) 12);
                } else {
                    Engine.gameThread.showMenu((byte) 0);
                }
            }
            return;
        }

        // Unlocking only ever moves forward and never in demo mode.
        if (!Engine.demoMode && Engine.unlockedLevels < Engine.level) {
            Engine.unlockedLevels = Engine.level;
        }

        Engine.saveSettings();
        Engine.stepLoading();

        startTime = System.currentTimeMillis();
        //reset the total of paused millis
        pausedTotal = 0;
        Engine.stepLoading();
        // Every start after the first waits one second before play begins.
        if (!firstRun) {
            //delay for a second
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                System.out.println("Sleep Exception");
            }
        } else {
            firstRun = false;
        }
        Engine.beginPlay();

        //reset the transient score
        score = 0;
        //draw the initial map in the backbuffer to draw onto the graphics buffer
        drawMap(0, 0, map.width, map.height);
        //need to check upon first moving
        needsCheck = true;
        //gather the marbles touching the starting marble
        recruitNeighbors();

        //show the hint text
        Engine.topTenMessage.append(menuScreen.texts[24][0]);
    }

    public final void update() {
        if (running) {
            // Restarts the music after it stopped, but not while a menu is up.
            if (Engine.music.currentTrack == -1 && !menuOpen) {
                Engine.music.play(0, -1);
            }

            // While the menu is open, only the menu is ticked. The world, timer and input stay
            // frozen.
            if (menuOpen) {
                updateMenu();
                return;
            }

            //if the framework says the user wants to pause the game
            if (Engine.keyPressed(131072)) {
                //pause the game
                pause();
            }

            //update the timer bar ratio
            if (needsCheck) {
                // This is the percentage of the timer used, excluding paused time. Each percent
                // lasts settings[1] * 17 ms, so with 60 the bar empties after 102 s. settings[1]
                // must not be 0.
                timeRatio = ((System.currentTimeMillis() - startTime - pausedTotal) / (map.settings[1] * 17));
            }

            //if the menu asked for a restart
            if (menuScreen.restartRequested) {
                startLevel();
                Engine.restarts++;
                //track the highest restart count
                if (Engine.maxRestarts < Engine.restarts) {
                    Engine.maxRestarts = Engine.restarts;
                }
                menuScreen.restartRequested = false;
                return;
            } //handle a tutorial message for the current level
            else if (Engine.tutorialFlags[0] && Engine.levelNames[Engine.level - 1] == "t1") {
                menuScreen.optionIndex = 0; //select the matching option
                menuScreen.transitionTo(14); //show the menu
                suspend(); //pause the world
                Engine.tutorialFlags[0] = false; //only show it once
            } else if (Engine.tutorialFlags[1] && Engine.levelNames[Engine.level - 1] == "t2") {
                menuScreen.optionIndex = 1; //select the matching option
                menuScreen.transitionTo(14); //show the menu
                suspend(); //pause the world
                Engine.tutorialFlags[1] = false; //only show it once
            } else if (Engine.tutorialFlags[2] && Engine.levelNames[Engine.level - 1] == "t3") {
                menuScreen.optionIndex = 2; //select the matching option
                menuScreen.transitionTo(14); //show the menu
                suspend(); //pause the world
                Engine.tutorialFlags[2] = false; //only show it once
            }

            //the player asked to restart the level
            if (Engine.keyPressed(65536)) {
                //confirm through the menu while the restart count is low
                if (Engine.maxRestarts <= 3) {
                    //show the fail menu
                    menuScreen.optionIndex = 5; //select the matching option
                    menuScreen.transitionTo(15); //show the menu
                    suspend(); //pause the world
                } else {
                    startLevel();
                    Engine.restarts++;
                    //track the highest restart count
                    if (Engine.maxRestarts < Engine.restarts) {
                        Engine.maxRestarts = Engine.restarts;
                    }
                }
            }

            if (running) {
                updateMarbles();
            }
        }
    }

    private void handleInput() {
        int moveDirection = -1;
        //handle input to move the marbles if the user is actually trying to
        if (Engine.isKeyDown(2)) {
            moveDirection = 0;
            //adjust the target Y for all the marbles with positive IDs
            for (int i = 0; i < movingIndices.length; i++) {
                //adjust the target Y
                if (movingIndices[i] >= 0) {
                    positions[movingIndices[i]][3] -= map.tileSize;
                }
            }
        } else if (Engine.isKeyDown(64)) {
            moveDirection = 1;
            //adjust the target Y for all the marbles with positive IDs
            for (int i = 0; i < movingIndices.length; i++) {
                //adjust the target Y
                if (movingIndices[i] >= 0) {
                    positions[movingIndices[i]][3] += map.tileSize;
                }
            }
        } else if (Engine.isKeyDown(4)) {
            moveDirection = 2;
            //adjust the target X for all the marbles with positive IDs
            for (int i = 0; i < movingIndices.length; i++) {
                //adjust the target X
                if (movingIndices[i] >= 0) {
                    positions[movingIndices[i]][2] -= map.tileSize;
                }
            }
        } else if (Engine.isKeyDown(32)) {
            moveDirection = 3;
            //adjust the target X for all the marbles with positive IDs
            for (int i = 0; i < movingIndices.length; i++) {
                //adjust the target X
                if (movingIndices[i] >= 0) {
                    positions[movingIndices[i]][2] += map.tileSize;
                }
            }
        } else if (Engine.keyPressed(256)) {
            rotating = true;
            rotateDir = 1;
            rotateStep = 18;

            //set basic translation positions based on the location of the first marble in the map
            for (int i = 0; i < movingIndices.length; i++) {
                if (movingIndices[i] >= 0) {
                    // Rotates each marble 90 degrees about the first moving marble: an offset (dx,
                    // dy) becomes (-dy, dx). With a 16 px tile, leader at (57,57) and a marble at
                    // (73,57), the target is (57,73), so the marble on the right moves below,
                    // which is clockwise on screen. Slots 5 and 6 keep the start point that
                    // rotatePosition works from.
                    positions[movingIndices[i]][2] = (short) (-((positions[movingIndices[i]][1] - positions[movingIndices[0]][1])) + positions[movingIndices[0]][0]);
                    positions[movingIndices[i]][3] = (short) ((positions[movingIndices[i]][0] - positions[movingIndices[0]][0]) + positions[movingIndices[0]][1]);
                    positions[movingIndices[i]][5] = positions[movingIndices[i]][0];
                    positions[movingIndices[i]][6] = positions[movingIndices[i]][1];
                }
            }
        }
        //if there is any input and the player is being blocked
        if (targetBlocked()) {
            rotating = false;
            for (int i = 0; i < movingIndices.length; i++) {
                if (movingIndices[i] >= 0) {
                    positions[movingIndices[i]][2] = positions[movingIndices[i]][0];
                    positions[movingIndices[i]][3] = positions[movingIndices[i]][1];
                    //skip the slide animation
                    moveDirection = -1;
                }
            }
        }

        //update all the slide animations (if they need it)
        for (int i = 0; i < movingIndices.length; i++) {
            // A slide animation only restarts when the previous one has finished, so holding a key
            // does not reset it every tick.
            if (movingIndices[i] >= 0 && moveDirection >= 0 && marbleSprites[movingIndices[i]].isFinished()) {
                //reset the animation to the correct starting frame
                marbleSprites[movingIndices[i]].playIndex(moveDirection + (4 * (positions[movingIndices[i]][4] - 1)));
            }
        }
    }

    private boolean[] stepMove() {
        rotationDone = false;
        boolean[] results = {false, false};
        //the step X and Y to increment by
        int stepX = 0, stepY = 0;

        //if a rotation is in progress
        if (rotating) {
            //rotate the moving marbles around the first one
            for (int i = 0; i < movingIndices.length; i++) {
                if (movingIndices[i] >= 0) {
                    rotatePosition(i, (rotateStep) * rotateFrame);
                }
            }

            rotateFrame += rotateDir;
            //if the rotation needs to be ended
            if (rotateFrame >= 5 || rotateFrame < 0) {
                rotateFrame = 0;
                rotating = false;
                rotationDone = true;

                //set the base translation position of all the marbles
                for (int i = 0; i < movingIndices.length; i++) {
                    if (movingIndices[i] >= 0) {
                        positions[movingIndices[i]][0] = positions[movingIndices[i]][2];
                        positions[movingIndices[i]][1] = positions[movingIndices[i]][3];
                    }
                }
            }

            //if marble is going to collide with immovable tile
            if (touchesWall() && rotateDir > 0) {
                rotateDir = -rotateDir;

                //adjust all the targets
                for (int i = 0; i < movingIndices.length; i++) {
                    if (movingIndices[i] >= 0) {
                        short tempX = positions[movingIndices[i]][2];
                        short tempY = positions[movingIndices[i]][3];
                        // Applies the inverse turn to the targets: a target offset (a, b) becomes
                        // (b, -a). The target (57,73) from the forward turn maps back to (73,57),
                        // so the reversed rotation ends where it began.
                        positions[movingIndices[i]][2] = (short) ((tempY - positions[movingIndices[0]][1]) + positions[movingIndices[0]][0]);
                        positions[movingIndices[i]][3] = (short) (-(tempX - positions[movingIndices[0]][0]) + positions[movingIndices[0]][1]);
                        rotatePosition(i, (rotateStep) * rotateFrame);
                    }
                }
            }
        } else {
            //move until X matches
            if (positions[movingIndices[0]][0] <= positions[movingIndices[0]][2] - 2) {
                //move 2 pixels right
                stepX = 2;
            } else if (positions[movingIndices[0]][0] < positions[movingIndices[0]][2]) {
                //move 1 pixel right
                stepX = 1;
            } else if (positions[movingIndices[0]][0] >= positions[movingIndices[0]][2] + 2) {
                //move 2 pixels left
                stepX = -2;
            } else if (positions[movingIndices[0]][0] > positions[movingIndices[0]][2]) {
                //move 1 pixel left
                stepX = -1;
            } //move until Y matches
            else if (positions[movingIndices[0]][1] <= positions[movingIndices[0]][3] - 2) {
                //move 2 pixels down
                stepY = 2;
            } else if (positions[movingIndices[0]][1] < positions[movingIndices[0]][3]) {
                //move 1 pixel down
                stepY = 1;
            } else if (positions[movingIndices[0]][1] >= positions[movingIndices[0]][3] + 2) {
                //move 2 pixels up
                stepY = -2;
            } else if (positions[movingIndices[0]][1] > positions[movingIndices[0]][3]) {
                //move 1 pixel up
                stepY = -1;
            }

            //set translation steps for all the marbles
            for (int i = 0; i < movingIndices.length; i++) {
                if (movingIndices[i] >= 0) {
                    positions[movingIndices[i]][0] += stepX;
                    positions[movingIndices[i]][1] += stepY;
                }
            }
        }

        // results[0] is true while anything moved, while rotating, or on the tick a rotation ends.
        // The caller only reads input when it is false.
        if ((stepX == 0 && stepY == 0) && !rotating && !rotationDone) {
            results[0] = false;
        } else {
            results[0] = true;
        }
        // results[1] reports that the leader reached its target, or that a rotation just finished.
        // Only the leader is compared, because every moving marble receives the same step.
        if ((positions[movingIndices[0]][0] == positions[movingIndices[0]][2] && positions[movingIndices[0]][1] == positions[movingIndices[0]][3]) || rotationDone) {
            results[1] = true;
        } else {
            results[1] = false;
        }

        return results;
    }

    private boolean touchesWall() {
        //go through all the marbles
        for (int i = 0; i < movingIndices.length; i++) {
            //if a marble has a positive ID
            if (movingIndices[i] >= 0) {
                //if the marble is blocked in its new place
                if (isBlocked(positions[movingIndices[i]][0] + (map.tileSize / 2), positions[movingIndices[i]][1] + (map.tileSize / 2))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean targetBlocked() {
        //go through all the moving marbles
        for (int i = 0; i < movingIndices.length; i++) {
            if (movingIndices[i] >= 0) {
                if (isBlocked(positions[movingIndices[i]][2], positions[movingIndices[i]][3])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBlocked(int x, int y) {
        //the x,y of the target and the x,y of other tile
        int[] target = {0, 0}, tile = null;

        int isMoving = 0;

        //translate target to map coords
        target = toTileCoords(x, y);
        //if the marble is blocking part of the wall
        if (map.getRunValue((byte) 1, target[0], target[1]) == 4) {
            return true;
        }

        //go through all the marbles
        for (int i = 0; i < positions.length; i++) {
            //translate the other marble to map coords
            tile = toTileCoords(positions[i][0], positions[i][1]);
            //if the marble is blocking another marble
            if (tile[0] == target[0] && tile[1] == target[1]) {
                //check to make sure the blocking marble wasn't the active one just translated
                for (int j = 0; j < movingIndices.length; j++) {
                    if (movingIndices[j] == i) {
                        isMoving = 1;
                    }
                }

                //if not, then it was an immovable marble, so report collision
                if (isMoving == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void recruitNeighbors() {
        byte dir;
        // The group grows into higher slots while this loop runs, so newly added marbles are
        // scanned too. One call recruits a whole chain of touching marbles.
        for (byte j = 0; j < movingIndices.length; j++) {
            //if the moving marble ID is positive
            if (movingIndices[j] >= 0) {
                //look in all directions
                for (dir = 0; dir < 4; ++dir) {

                    //the X and Y of a potential marble
                    int tryX = 0, tryY = 0;
                    //try to get the X,Y of the marble
                    switch (dir) {
                        case 0: //left
                            tryX = positions[movingIndices[j]][0] - map.tileSize;
                            tryY = positions[movingIndices[j]][1];
                            break;
                        case 1: //up
                            tryX = positions[movingIndices[j]][0];
                            tryY = positions[movingIndices[j]][1] - map.tileSize;
                            break;
                        case 2: //right
                            tryX = positions[movingIndices[j]][0] + map.tileSize;
                            tryY = positions[movingIndices[j]][1];
                            break;
                        case 3: //down
                            tryX = positions[movingIndices[j]][0];
                            tryY = positions[movingIndices[j]][1] + map.tileSize;
                            break;
                    }
                    //go through all positions with IDs
                    for (byte i = 0; i < positions.length; i++) {
                        //check to see if there is a marble at the passed in position
                        boolean moving = false;
                        // Matches exact pixel positions only, so it is called when the group rests
                        // on tile-aligned spots.
                        if (positions[i][0] == tryX && positions[i][1] == tryY) {
                            for (int k = 0; k < movingIndices.length; k++) {
                                if (i == movingIndices[k]) {
                                    moving = true;
                                }
                            }

                            if (!moving) {
                                addMoving(i);
                            }
                        }
                    }
                }
            }
        }
    }

    private void rotatePosition(int i, int degrees) {
        //define cos and sin constants
        int cos = Engine.sineTable[degrees + 90];
        int sin = Engine.sineTable[degrees];
        int tx = (positions[movingIndices[i]][5] - positions[movingIndices[0]][0]);
        int ty = (positions[movingIndices[i]][6] - positions[movingIndices[0]][1]);

        //apply rotation matrix
        positions[movingIndices[i]][0] = (short) ((((cos * tx) - (sin * ty)) >> 16) + positions[movingIndices[0]][5]);
        positions[movingIndices[i]][1] = (short) ((((sin * tx) + (cos * ty)) >> 16) + positions[movingIndices[0]][6]);
    }

    private void addMoving(short marbleID) {
        //put the marble into the moving indices
        int i = 0;
        // A free slot always exists here. recruitNeighbors only adds a marble that is not yet
        // moving, so fewer than positions.length slots are used. Slots fill from 0 without gaps.
        for (i = 0; movingIndices[i] >= 0; i++) {
        }

        movingIndices[i] = marbleID;
        marbleSprites[movingIndices[i]].playIndex(8);
        // Each recruited marble is worth 100 points before the end-of-level bonus.
        score += 100;
    }

    private void updateMarbles() {
        //process any input & translation/rotation
        boolean[] moveResults;
        //if there was no translation
        if ((moveResults = stepMove())[0] == false) {
            //handle any user input
            if (needsCheck) {
                handleInput();
            }
        }
        //if we moved all the way over
        if ((moveResults[0] == true && moveResults[1] == true) && rotating == false) {
            //pick up any marbles now touching the moving group
            recruitNeighbors();
        }

        for (int i = 0; i < marbleSprites.length; i++) {
            // A finished recruit animation (8) returns to the marble's base animation for its
            // type.
            if (marbleSprites[i].isFinished() && marbleSprites[i].animation == 8) {
                //put the marble in the idle animation for its tile
                marbleSprites[i].playIndex(4 * (positions[i][4] - 1));
            }
            marbleSprites[i].advance();
        }

        boolean matchingAnim = true;
        boolean idle = true;
        boolean marblesExist = true;
        // The group counts as complete only when no slot is -1, meaning every marble on the map
        // has joined it.
        for (int i = 0; i < movingIndices.length; i++) {
            if (movingIndices[i] == -1) {
                marblesExist = false;
            }
        }

        if (marblesExist) {
            idle = true;
            matchingAnim = true;
            // Clearing this freezes the timer ratio and stops input for the rest of the level.
            needsCheck = false;
            //go through all the marbles on the board
            for (int i = 0; i < positions.length; i++) {
                //all the marbles' animations are idle, none are moving, sliding, etc
                if (marbleSprites[i].isFinished() == false && marbleSprites[i].animation == 9) {
                    idle = false;
                } else if (marbleSprites[i].isFinished() == false) {
                    matchingAnim = false;
                    idle = false;
                } else if (marbleSprites[i].animation != 9) {
                    idle = false;
                }
            }

            //once every animation has finished, switch all marbles to idle
            if (matchingAnim == true) {
                for (int i = 0; i < positions.length; i++) {
                    if (marbleSprites[i].animation != 9) {
                        //make the marble idle
                        marbleSprites[i].playIndex(9);
                    }
                }
            }

            //end the level
            if (idle == true) {
                //the number of points to gain for the time left
                int extraPoints = 0;
                //get the fraction of the key timing bar being removed representative of how much time is left
                long countdown = ((100 - timeRatio) * hudSheet.getWidth(timerBarFrame)) / 100;
                //marker rectangles on the timer bar
                short[][] gemCountSpan = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
                hudSheet.getRect(hudSprite.animation, hudSprite.frame, "x2", gemCountSpan[0]);
                hudSheet.getRect(hudSprite.animation, hudSprite.frame, "x3", gemCountSpan[1]);
                hudSheet.getRect(hudSprite.animation, hudSprite.frame, "x4", gemCountSpan[2]);
                //add points and show victory screen
                int gemLevel = 1;
                //levels whose name starts with 't' get no time bonus
                if (Engine.levelNames[Engine.level - 1].charAt(0) != 't') {
                    if (Engine.restarts >= 3) {
                        // From the third restart on, the bonus is the time left without a gem
                        // upgrade.
                        extraPoints = (int) (100 - timeRatio);
                    } //the time left is within the first marker
                    else if (countdown > 0 && countdown <= gemCountSpan[0][2]) {
                        gemLevel = 2;
                        //reward with some extra points (1 point per % of extra time left)
                        extraPoints = (int) (100 - timeRatio);
                    } //the time left is within the second marker
                    else if (countdown > gemCountSpan[0][2] && countdown <= gemCountSpan[1][2]) {
                        gemLevel = 3;
                        //reward with some extra points (1 point per % of extra time left)
                        extraPoints = (int) (100 - timeRatio) - 33;
                    } //the time left is within the third marker
                    else if (countdown > gemCountSpan[1][2] && countdown <= gemCountSpan[2][2]) {
                        gemLevel = 4;
                        //reward with some extra points (1 point per % of extra time left)
                        extraPoints = (int) (100 - timeRatio) - 66;
                    }

                    //add the speed bonus to the main score
                    score += extraPoints;
                    //scale the score by the level number
                    score += (score * Engine.level) / 10;
                }

                menuScreen.showLevelScore(25, score, (short) gemLevel);
                suspend();
            }
        }
    }

    public final void render(Graphics g) {
        //render the smooth loading progress
        if (Engine.loadStep < Engine.loadSteps && Engine.loadStep > 0) {
            Engine.drawProgress(g, (Engine.loadStep * 100) / Engine.loadSteps);
        } else if (running) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();

            if (fullRedraw) {
                fullRedraw = false;
                drawMap(0, 0, map.width, map.height);
            }

            g.drawImage(backBuffer, g.getClipX(), g.getClipY(), 0);

            //draw the menu area if it is needed
            if (menuOpen) {
                paintMenu(g);
            } else {
                //draw the timer
                paintTimer(g);
                //draw the marbles over the map
                for (int i = 0; i < marbleSprites.length; i++) {
                    marbleSprites[i].draw(g,
                            positions[i][0] + clipX,
                            positions[i][1] + clipY);
                }

                //draw the base class buttons like back/select etc
                Engine.drawButtons(g, clipX, clipY, clipWidth, clipHeight, clipX, clipY, clipWidth, clipHeight);
                //draw any text to the screen
                paintText(g);
            }
        }
    }

    private void paintText(Graphics g) {
        if (drawText) {
            textBuffer.setLength(0);
            //draw the left-hand label
            if (menuOpen) {
                if (!levelWon) {
                    textBuffer.append(Engine.softkeyLabels[0]);
                }
            } else {
                textBuffer.append(Engine.gameLabels[0]);
            }
            // Labels sit at the bottom corners, centred 6 px above the bottom edge.
            Engine.drawText(g, textBuffer, Engine.screenX + 5, Engine.screenY + Engine.screenHeight - 6 - (Engine.textFont.getHeight() >> 1), 0, Engine.textFont, Engine.textColor, true);
            textBuffer.setLength(0);
            //draw the right-hand label
            if (menuOpen) {
                if (levelWon) {
                    textBuffer.append(Engine.softkeyLabels[2]);
                }
            } else {
                textBuffer.append(Engine.softkeyLabels[5]);
            }
            Engine.drawText(g, textBuffer, Engine.screenX + Engine.screenWidth - Engine.textFont.stringWidth(textBuffer) - 5, Engine.screenY + Engine.screenHeight - 6 - (Engine.textFont.getHeight() >> 1), 0, Engine.textFont, Engine.textColor, true);
        }
    }

    private void paintTimer(Graphics g) {
        short[] barSpan = {0, 0, 0, 0};
        hudSheet.getRect(hudSprite.animation, hudSprite.frame, "timerbar", barSpan);

        //draw the timer
        hudSprite.draw(g, 0 + g.getClipX() + (g.getClipWidth() >> 1) - (hudSheet.getWidth(hudLevel) >> 1),
                0 + g.getClipY());
        //draw the timer bar if time is ticking
        if (timeRatio < 100 && Engine.restarts <= 3 && Engine.levelNames[Engine.level - 1].charAt(0) != 't') {
            //draw the timer bar
            hudSheet.drawFrameRegion(g, 0, timerBarFrame, 0 + g.getClipX() + (g.getClipWidth() >> 1) - (hudSheet.getWidth(timerBarFrame) >> 1),
                    0 + g.getClipY() + barSpan[1], 0, 0, (int) ((100 - timeRatio) * hudSheet.getWidth(timerBarFrame)) / 100, hudSheet.getHeight(timerBarFrame));
        }
    }

    private void paintMenu(Graphics g) {
        menuScreen.render(g, Engine.screenX + (Engine.screenWidth >> 1), Engine.screenY + (Engine.screenHeight >> 1));
    }

    private void updateMenu() {
        menuScreen.tick();
        if (menuScreen.quitRequested) {
            resumeGame();
        }
    }

    public final void pause() {
        if (!menuOpen) {
            //don't draw any text to the screen
            drawText = false;
            //draw the current frame into the back buffer
            render(backGraphics);
            //turn text back on
            drawText = true;

            //reset the menu and display it
            menuScreen.transitionTo(8);

            //remember when the pause started
            pauseStart = System.currentTimeMillis();
            menuOpen = true;

            Engine.music.stop();
        }
    }

    /**
     * Same as pause() but leaves the menu state alone; each caller opens its own menu first.
     */
    private void suspend() {
        if (!menuOpen) {
            drawText = false;
            render(backGraphics);
            drawText = true;

            pauseStart = System.currentTimeMillis();
            menuOpen = true;
            Engine.music.stop();
        }
    }

    private void resumeGame() {
        //redraw the map into the back buffer
        drawMap(0, 0, map.width, map.height);
        menuScreen.quitRequested = false;
        //track the total time the game is paused
        pausedTotal += System.currentTimeMillis() - pauseStart;
        menuOpen = false;
        Engine.music.play(0, -1);
        // A finished level advances here, with the restart count reset for the new level.
        if (menuScreen.showEndMessage) {
            Engine.restarts = 0;
            menuScreen.showEndMessage = false;
            Engine.level++;
            this.startLevel();
        }
    }

    private boolean loadLevel(byte level) {
        map = null;

        //unreference all loaded resources
        Engine.backgroundImage = null;
        System.gc();
        Thread.yield();
        System.gc();

        //unpack the map data
        try {
            if (map != null) {
                map = null;
            }

            //create the map
            map = new TileMap();
            //load the map file
            try {
                map.load(Engine.levelNames[(level - 1)] + ".ctm", true);
            } catch (ArrayIndexOutOfBoundsException e) {
                if (Engine.demoMode) {
                    return false;
                }
                //move on to the next level set when allowed
                else if (Engine.levelNames == Engine.introLevels) {
                    Engine.levelNames = Engine.firstLevelSet;
                    Engine.levelSetIndex = 1;
                    Engine.level = 1;
                    Engine.unlockedLevels = 1;
                    map.load(Engine.levelNames[(Engine.level) - 1] + ".ctm", true);
                } else if (Engine.levelNames == Engine.firstLevelSet && ((Engine.score >= 150000) || Engine.highScores[Engine.highScores.length - 1] > 150000)) {
                    Engine.levelNames = Engine.secondLevelSet;
                    Engine.levelSetIndex = 2;
                    Engine.level = 1;
                    Engine.unlockedLevels = 1;
                    map.load(Engine.levelNames[(Engine.level) - 1] + ".ctm", true);
                } else if (Engine.levelNames == Engine.secondLevelSet && ((Engine.score >= 200000) || Engine.highScores[Engine.highScores.length - 1] > 200000)) {
                    Engine.levelNames = Engine.thirdLevelSet;
                    Engine.levelSetIndex = 3;
                    Engine.level = 1;
                    Engine.unlockedLevels = 1;
                    map.load(Engine.levelNames[(Engine.level) - 1] + ".ctm", true);
                } else {
                    //no more maps to play
                    return false;
                }
            }

            //print out the resulting map

            for (int i = 0; i < map.width; i++) {
                for (int j = 0; j < map.height; j++) {
                    System.out.print(map.getCell(0, i, j) + ",");
                }
                System.out.println();
            }
            System.out.println(Engine.levelNames[(level) - 1]);
            //create exactly the same number of sprites needed
            initMarbles();
            // Bottom pixel edge of the map, including the 9 px top margin.
            mapBase = map.height * map.tileSize + 9;
            System.out.println("MAPBASE " + mapBase);
            return true;
        } //catch any errors and output the message
        catch (Exception e) {
            System.out.println("Exception Loading Map " + level + " Exception " + e);
            return false;
        }

    }

    private void initMarbles() {
        //release all the old marbles
        positions = null;
        movingIndices = null;
        if (marbleSprites != null) {
            for (int i = 0; i < marbleSprites.length; i++) {

                marbleSprites[i] = null;
            }
            marbleSprites = null;
        }
        int marblesFound = 0;

        //make sure everything is unreferenced
        System.gc();
        Thread.yield();
        System.gc();

        //determine how many marbles are needed
        for (byte x = 0; x < map.width; x++) {
            for (byte y = 0; y < map.height; y++) {
                //if the tile has a marble, add it to the collection
                switch (map.getRunValue((byte) 1, x, y)) {
                    case 1: //starting marble
                    case 2:
                        marblesFound++;
                        break;
                }
            }
        }

        //create the target arrays based on the lengh of the number of marbles
        positions = new short[marblesFound][7];
        movingIndices = new short[marblesFound];
        marbleSprites = new AnimatedSprite[marblesFound];
        // Reused as the slot index for the second pass.
        marblesFound = 0;
        //init the movingIDs
        for (int i = 0; i < movingIndices.length; i++) {
            // -1 marks a free slot. Every loop over the group skips negative entries.
            movingIndices[i] = -1;
        }

        //init all the marbles
        for (byte x = 0; x < map.width; x++) {
            for (byte y = 0; y < map.height; y++) {
                //if the tile has a marble, add it to the collection
                int marbleType;
                switch (marbleType = map.getRunValue((byte) 1, x, y)) {
                    case 1: //starting marble
                        // Falls through on purpose, so the starting marble also gets a sprite and
                        // a position. It always takes slot 0 of the moving group.
                        movingIndices[0] = (short) marblesFound;
                    case 2: //other idle marble
                        //intialize the marble and add it to the marble collection
                        marbleSprites[marblesFound] = new AnimatedSprite(marbleSheet);

                        // Current and target positions start equal, so nothing slides when the
                        // level loads. The 9 px margin matches toTileCoords.
                        positions[marblesFound][0] = positions[marblesFound][2] = (short) (map.tileSize * x + 9);
                        positions[marblesFound][1] = positions[marblesFound][3] = (short) (map.tileSize * y + 9);
                        positions[marblesFound][4] = (short) marbleType;
                        // Marble animations come in groups of four per type: type 1 uses 0 to 3
                        // and type 2 uses 4 to 7. Index 8 plays when a marble is recruited and 9
                        // is the final idle.
                        marbleSprites[marblesFound].playIndex((marbleType - 1) * 4);
                        //increment the marble iterator
                        marblesFound++;
                        break;
                }
            }
        }
    }

    private void drawMap(int startX, int startY, int sizeX, int sizeY) {
        clipX = backGraphics.getClipX();
        clipY = backGraphics.getClipY();

        //draw the background first
        switch (map.settings[0]) {
            case 0:
                backGraphics.setColor(255, 249, 161);
                break;
            case 1:
                backGraphics.setColor(255, 239, 191);
                break;
            case 2:
                backGraphics.setColor(254, 238, 187);
                break;
            case 3:
                backGraphics.setColor(255, 237, 187);
                break;
        }

        //if the entire map is getting drawn, clear the buffer with the color first
        if (startX == 0 && startY == 0 && sizeX == map.width && sizeY == map.height) {
            backGraphics.fillRect(backGraphics.getClipX(), backGraphics.getClipY(), backGraphics.getClipWidth(), Engine.screenHeight);
        }

        for (int y = startY; y < sizeY; y++) {
            for (int x = startX; x < sizeX; x++) {
                //get the current tile
                int tile = map.getCell(0, x, y);
                boolean isWall = false;
                //decide if we need to draw the terrain tiles
                switch (tile) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 47:
                    case 48:
                    case 67:
                    case 68:
                        isWall = true;
                        break;
                }
                //if this tile requires blending
                if (isWall) {
                    //draw the nearby terrain tiles
                    drawTile(tile, x, y);
                }

                //draw the decal tiles
                int[] tileSpan = {0, 0};
                int tileGrid = 0;

                //if the tile is found on the tileset
                if ((tileSpan = getTileOffset(map.tileImages[0], map.getCell(0, x, y), tileGrid = map.tileSize))[0] >= 0 && tileSpan[1] >= 0) {
                    Engine.drawImageRegion(backGraphics, map.tileImages[0], tileSpan[0],
                            tileSpan[1], map.tileSize, tileGrid,
                            9 + clipX + (map.tileSize * x), 9 + clipY + (map.tileSize * y), 0);
                }

            }
        }

        // Draws HUD sheet animation 1 along the bottom 12 px of the buffer.
        hudSheet.drawFrame(backGraphics, 1, 0, 0 + clipX, backGraphics.getClipHeight() - 12 + clipY);

        //Draw any bottom text here
        textBuffer.setLength(0);
        // The first character selects the level-type label and is removed from the shown name.
        // Names without a known prefix are shown whole under label 1.
        if (Engine.levelNames[Engine.level - 1].charAt(0) == 't') {
            textBuffer.append(Engine.levelTypeNames[0] + Engine.levelNames[Engine.level - 1].substring(1));
        } else if (Engine.levelNames[Engine.level - 1].charAt(0) == 's') {
            textBuffer.append(Engine.levelTypeNames[2] + Engine.levelNames[Engine.level - 1].substring(1));
        } else if (Engine.levelNames[Engine.level - 1].charAt(0) == 'e') {
            textBuffer.append(Engine.levelTypeNames[3] + Engine.levelNames[Engine.level - 1].substring(1));
        } else {
            textBuffer.append(Engine.levelTypeNames[1] + Engine.levelNames[Engine.level - 1]);
        }

        paintTimer(backGraphics);

        Engine.drawText(backGraphics, textBuffer,
                (clipX + (backGraphics.getClipWidth() >> 1)) - (Engine.textFont.stringWidth(textBuffer) >> 1),
                clipY + backGraphics.getClipHeight() - 6 - (Engine.textFont.getHeight() >> 1),
                0, Engine.textFont, Engine.textColor, true);
    }

    private void drawTile(int tile, int x, int y) {
        boolean[][] requestedTiles = {{false, false, false},
            {false, false, false},
            {false, false, false}};
        clipX = backGraphics.getClipX();
        clipY = backGraphics.getClipY();

        //select the neighbouring tiles to check
        switch (tile) {
            case 4:
                requestedTiles[0][0] = requestedTiles[0][1] = requestedTiles[0][2] = requestedTiles[1][0] = requestedTiles[1][2] = true;
                break;
            case 5:
                requestedTiles[2][0] = requestedTiles[2][1] = requestedTiles[2][2] = requestedTiles[1][0] = requestedTiles[1][2] = true;
                break;
            case 6:
                requestedTiles[0][0] = requestedTiles[1][0] = requestedTiles[2][0] = requestedTiles[0][1] = requestedTiles[2][1] = true;
                break;
            case 7:
                requestedTiles[0][2] = requestedTiles[1][2] = requestedTiles[2][2] = requestedTiles[0][1] = requestedTiles[2][1] = true;
                break;
            case 8: //all neighbours
                for (int i = 0; i < requestedTiles.length; i++) {
                    for (int j = 0; j < requestedTiles[i].length; j++) {
                        requestedTiles[i][j] = true;
                    }
                }
                break;
            case 47:
                requestedTiles[0][0] = requestedTiles[0][1] = requestedTiles[1][0] = true;
                break;
            case 48:
                requestedTiles[0][2] = requestedTiles[0][1] = requestedTiles[1][2] = true;
                break;
            case 67:
                requestedTiles[2][0] = requestedTiles[2][1] = requestedTiles[1][0] = true;
                break;
            case 68:
                requestedTiles[2][2] = requestedTiles[2][1] = requestedTiles[1][2] = true;
                break;
        }
        int tileGrid = -1;
        boolean useSolid = false;
        //check all the surroudning tiles
        for (int i = 0; i < requestedTiles.length; i++) {
            for (int j = 0; j < requestedTiles[i].length; j++) {
                int wallTile = 0;
                //if solid block is requested and the tile on map is wall
                if (requestedTiles[i][j] && ((wallTile = map.getCell(0, (x - 1) + j, (y - 1) + i)) == 208 || wallTile == 228)) {
                    useSolid = true;
                    tileGrid = 208;
                }
            }
        }

        //draw the wall tile block
        if (useSolid == true) {
            int[] tileSpan = {0, 0};
            //if the wall could be found on teh tilemap
            if ((tileSpan = getTileOffset(map.tileImages[0], tileGrid, tileGrid = map.tileSize))[0] >= 0 && tileSpan[1] >= 0) {
                //try to draw the final tile
                Engine.drawImageRegion(backGraphics, map.tileImages[0], tileSpan[0],
                        tileSpan[1], map.tileSize, tileGrid,
                        clipX + 9 + (map.tileSize * x), clipY + 9 + (map.tileSize * y), 0);
            }
        } //paint the grass
        else {
            int[] tileSpan = {0, 0};
            //if the grass could be found on teh tilemap
            if ((tileSpan = getTileOffset(map.tileImages[0], 206, tileGrid = map.tileSize))[0] >= 0 && tileSpan[1] >= 0) {
                //try to draw the final tile
                Engine.drawImageRegion(backGraphics, map.tileImages[0], tileSpan[0],
                        tileSpan[1], map.tileSize, tileGrid,
                        clipX + 9 + (map.tileSize * x), clipY + 9 + (map.tileSize * y), 0);
            }
        }
    }

    private static int[] getTileOffset(Image tilemap, int tile, int tileSize) {
        //find the top left of the picture;
        int[] xy = {-1, -1};
        // Tile numbers start at 1 and run row by row across the tileset. With 16 px tiles in a 256
        // px wide image, tile 20 is at (48,16). Tile 0 gives a negative x because % keeps the
        // sign, and it is reported as not found.
        xy[0] = ((tile - 1) * tileSize) % tilemap.getWidth();
        xy[1] = ((((tile - 1) * tileSize) / tilemap.getWidth()) * tileSize);

        //if either x or y is not a positive value the tile wasn't found
        if (xy[0] < 0 || xy[1] < 0) {
            xy[0] = xy[1] = -1;
        }
        return xy;
    }

    private int[] toTileCoords(int x, int y) {
        int[] tile = {0, 0};
        // Pixel positions include the 9 px map margin. With a 16 px tile, x = 57 gives (57 - 9) /
        // 16 = tile 3.
        tile[0] = (x - 9) / map.tileSize;
        tile[1] = (y - 9) / map.tileSize;
        return tile;
    }
}
