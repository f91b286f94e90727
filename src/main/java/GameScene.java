/*
 * Runs a throwing minigame in which the player sweeps an aim arrow, then picks a power, and the
 * ball flies to a point in the aim zone and falls, possibly bouncing or sliding along stored
 * paths, until it lands on one of seven scoring targets or drops out. updateLogic switches on the
 * current screen and, on the play screen, steps a ball state machine: 2 aim, 3 launch animation, 4
 * flight, 5 fall, 6 scoring animation, 7 bounce. renderScene draws from the same static state.
 * Positions and speeds are fixed-point with 8 fraction bits. onEnter must have loaded cells[0] to
 * cells[5] before screen 0 reads zones, targets and paths from them, and nextThrow resets the
 * state for each throw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends MinigameScreen {
    /**
     * A ground colour read under the ball in states 5 and 6 picks the drawing layer equal to its
     * index here; a colour not in the list leaves the ball on layer 5.
     */
    private static int[] layerColors = {16711935, 65280, 16776960, 65535, 255, 16711680};
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Fixed-point bottom edge of zone 1; during flight, gravity is added only while the ball is at
     * or above this y.
     */
    private static int gravityLimitY;
    /**
     * Fixed-point top edge of zone 1; a falling ball below it loses the throw.
     */
    private static int fallLimitY;
    /**
     * Five rows of four ints, used as x, y, width, height: zone 0 is the throw start, zone 1 gives
     * the y limits, and zone 2 is the aim and bounce area.
     */
    private static int[][] zones;
    /**
     * Indexed by the target hit and added to values[0].
     */
    private static int[] targetScores = {100, 50, 100, 40, 30, 20, 10};
    private static int targetCount = 7;
    private static int[][] targets;
    /**
     * Offset of each path's first point in the point list of cells[0], read with
     * getPointX/getPointY.
     */
    private static int[] pathStart;
    private static int[] pathLength;
    /**
     * Trigger rectangle for each path; a falling ball inside one starts following that path.
     */
    private static int[][] pathRegions;
    /**
     * Fixed-point bounds of zone 2, which map aim angle and power to the landing point.
     */
    private static int aimLeft;
    private static int aimRight;
    private static int aimTop;
    private static int aimBottom;
    private static Actor ball;
    private static Actor livesActor;
    private static int lives;
    private static int posX;
    private static int posY;
    private static int targetX;
    private static int targetY;
    private static int velX;
    private static int velY;
    private static int state;
    private static int currentLayer;
    private static int groundColor;
    private static int hitTarget;
    private static int pathIndex;
    private static int pathStep;
    /**
     * Set when the flight ended off every target and the ball took a random bounce; it enables the
     * random scoring animations.
     */
    private static boolean bounced;
    private static int arcHeight;
    private static int maxPower;
    /**
     * 0 while the angle sweeps, 1 while the power swings, 2 once released.
     */
    private static int aimPhase;
    /**
     * Fixed-point, swinging between -30*256 and 30*256; its sign picks which side of the pivot the
     * arrow points.
     */
    private static int aimAngle;
    private static int angleDir;
    private static int powerDir;
    private static int markerX;
    private static int markerY;
    private static int power;
    private static int pivotX;
    private static int pivotY;
    /**
     * Fixed-point triangle for the arrow head: the tip, then two back corners.
     */
    private static int[][] arrow;
    private static Actor markerActor;
    private static int scrollFlag;
    private static int scrollY;
    /**
     * Cached background drawn at bufferedScroll; a value of -1 forces a redraw on the next render.
     */
    private static Image backBuffer = null;
    private static int bufferedScroll = -1;

    /**
     * Advances one frame of the screen flow: 0 sets up the round and goes to 2, 2 shows the hint
     * until done and goes to 3, 3 plays, 4 waits for the caption, 5 shows results, and 8 handles
     * the closing prompt.
     */
    public final void updateLogic() {
        switch (MainScreen.currentScreen) {
            case 0: {
                MinigameScreen.initRound(1);

                // Load collision zones
                zones = new int[5][];
                for (int zc = 0; zc < 5; zc++) {
                    zones[zc] = new int[4];
                    // Row zc of table 0 fills the four ints of zone zc.
                    MinigameScreen.cells[0].copyRow(0, zc, zones[zc], 0);
                }

                mapWidth = MinigameScreen.cells[0].getWidth(0);
                mapHeight = MinigameScreen.cells[0].getHeight(0);
                // Example: zone 1 with y 150 and height 20 gives 170 << 8 = 43520.
                gravityLimitY = (zones[1][1] + zones[1][3]) << 8;
                fallLimitY = zones[1][1] << 8;

                // Load targets
                targets = new int[targetCount][];
                for (int zc = 0; zc < targetCount; zc++) {
                    targets[zc] = new int[4];
                    MinigameScreen.cells[0].copyRow(7, zc, targets[zc], 0);
                }

                // Load slide paths
                pathRegions = new int[7 + 59][];
                pathLength = new int[7 + 59];
                pathStart = new int[7 + 59];
                // point starts past all entries of tables 0 to 7, so each path's start is the
                // running sum of the lengths before it; path pt is stored in table pt + 8.
                int point = 0;
                for (int si = 0; si < 8; si++)
                    point += MinigameScreen.cells[0].getLength(si);

                for (int pt = 0; pt < 7 + 59; pt++) {
                    pathRegions[pt] = new int[4];
                    MinigameScreen.cells[0].copyRow(pt + 8, 0, pathRegions[pt], 0);
                    pathLength[pt] = MinigameScreen.cells[0].getLength(pt + 8);
                    pathStart[pt] = point;
                    point += pathLength[pt];
                }

                ball = new Actor(MinigameScreen.cells[2], 0, 0, 2);
                livesActor = new Actor(MinigameScreen.cells[2], 0, 0, 2);

                aimLeft = zones[2][0] << 8;
                aimRight = (zones[2][0] + zones[2][2]) << 8;
                aimTop = zones[2][1] << 8;
                aimBottom = (zones[2][1] + zones[2][3]) << 8;

                int[] aimConfig = new int[4];
                MinigameScreen.cells[1].copyRow(11, 0, aimConfig, 0);
                // The fourth value of row 0 in table 11 of cells[1] sets the largest power, which
                // is also the arrow length.
                maxPower = aimConfig[3] << 8;

                arrow = new int[3][2];
                markerActor = new Actor(MinigameScreen.cells[2], 0, 0, 2);

                lives = 8;
                MainScreen.setSpacing(2);
                // nextThrow reads zones, the actors and maxPower, so it must run after all of them
                // are set.
                nextThrow();

                MainScreen.setNext(7, 2);
                if (MinigameScreen.inputLocked) {
                    MinigameScreen.playSfx(MinigameScreen.slot, true);
                    MinigameScreen.inputLocked = false;
                }
                break;
            }

            case 2:
                if (MinigameScreen.updateHint()) {
                    MinigameScreen.tick = 0;
                    MainScreen.setNext(7, 3);
                }
                break;

            case 3: {
                if (MinigameScreen.inputLocked) {
                    MinigameScreen.playSfx(MinigameScreen.slot, true);
                    MinigameScreen.inputLocked = false;
                }

                switch (state) {
                    case 0: // intro animation
                        // State 0 waits for the ball animation to end.
                        if (ball.isFinished()) {
                            state = 1;
                        }
                        break;

                    case 1: // scroll up to the start
                        // Scrolls up 6 pixels per frame until the view reaches the top, then
                        // enters aiming.
                        if (scrollY <= 0) {
                            scrollY = 0;
                            state = 2;
                            ball.setAnim(0, -1, false);
                        } else {
                            scrollY -= 6;
                        }
                        break;

                    case 2: { // aim
                        int thrown = 0;
                        switch (aimPhase) {
                            case 0:
                                // Moves 3 steps per frame; starting at 0, it reaches 30*256 after
                                // 10 frames and reverses.
                                aimAngle += angleDir * 3 * 256;
                                if (angleDir > 0 && aimAngle >= 30 * 256) {
                                    aimAngle = 30 * 256;
                                    angleDir = -1;
                                } else if (angleDir < 0 && aimAngle <= -30 * 256) {
                                    aimAngle = -30 * 256;
                                    angleDir = 1;
                                }
                                updateArrow();
                                // The first press of key 4 locks the angle.
                                if (MainScreen.keyPressed(4))
                                    startPowerPhase();
                                break;
                            case 1:
                                // Power starts at maxPower and falls by 5*256 per frame, reversing
                                // at 0 and at maxPower.
                                power += powerDir * 5 * 256;
                                if (powerDir < 0 && power <= 0) {
                                    power = 0;
                                    powerDir = 1;
                                } else if (powerDir > 0 && power >= maxPower) {
                                    power = maxPower;
                                    powerDir = -1;
                                }
                                int[] marker = projectPoint(power, angleOf(aimAngle));
                                markerX = marker[0];
                                markerY = marker[1];
                                if (MainScreen.keyPressed(4))
                                    aimPhase = 2;
                                break;
                            default:
                                thrown = 1;
                                break;
                        }
                        if (thrown != 0) {
                            MainScreen.playSfx(0, 1);
                            int halfWidth = aimRight - aimLeft >> 1;
                            // 7680 is 30*256, so a full angle reaches the edge of the aim zone.
                            // Example: halfWidth 17920 and aimAngle 3840 give an offset of 8960,
                            // that is 35 pixels right of centre.
                            targetX = aimLeft + halfWidth + halfWidth * aimAngle / 7680;
                            // Full power aims at the top of zone 2 and zero power at its bottom.
                            targetY = aimBottom - (aimBottom - aimTop) * power / maxPower;
                            arcHeight = Math.max(1, fallLimitY - targetY >> 1);
                            // Launch speed from v = sqrt(2 * g * h), with g = 768 per frame and h
                            // the fixed-point height from gravityLimitY to the target.
                            velY = -GameEngine.sqrt((GameEngine.abs(targetY - gravityLimitY) << 1) * 768);

                            // Count the frames needed to rise to the target height
                            int sy = zones[0][1] + zones[0][3] << 8;
                            int vy = velY;
                            int steps = 0;
                            while (sy > targetY && vy < 0) {
                                if ((sy += vy) <= gravityLimitY) {
                                    vy += 768;
                                }
                                steps++;
                            }
                            velX = (targetX - (zones[0][0] + (zones[0][2] >> 1) << 8)) / steps;

                            ball.setAnim(1, 1, false);
                            state = 3;
                        }
                        break;
                    }

                    case 3: // launch animation
                        if (ball.isFinished()) {
                            ball.setAnim(2, -1, false);
                            state = 4;
                        }
                        break;

                    case 4: { // flight to target point
                        // Reaching the aim point ends the flight; off any target, the ball
                        // bounces.
                        if (posX == targetX && posY == targetY) {
                            if (findTarget() == -1) {
                                MainScreen.playSfx(0, 1);
                                bounced = true;
                                // Starting at -1 puts the point outside zone 2, so the loop always
                                // draws at least once.
                                targetX = -1;
                                targetY = -1;
                                // Retries random offsets on each axis until the point lies in zone
                                // 2 and the mask in cells[5] is not 0 there; outside pixelColor's
                                // window the mask reads as nonzero.
                                while (!MainScreen.inRegion(zones[2], targetX >> 8, targetY >> 8)
                                        || 0 == pixelColor(MinigameScreen.cells[5], targetX >> 8, targetY >> 8)) {
                                    targetX = posX + (GameEngine.randomInt(0, 100) < 50 ? 1 : -1) * (GameEngine.randomInt(1, 11) << 8);
                                    targetY = posY + (GameEngine.randomInt(0, 100) < 50 ? 1 : -1) * (GameEngine.randomInt(1, 11) << 8);
                                }

                                arcHeight = targetX - posX >> 1;
                                // A fixed upward kick of 10 pixels per frame starts the bounce.
                                velY = -2560;

                                // Count the frames of the bounce arc
                                int steps = 0;
                                int sy = posY;
                                int vy = velY;
                                while (sy < targetY || vy <= 0) {
                                    sy += vy;
                                    vy += 768;
                                    steps++;
                                }
                                velX = (targetX - posX) / steps;
                                state = 7;
                                break;
                            }
                            // On a target, the ball drops straight down at 3 pixels per frame so
                            // state 5 can score it.
                            velX = 0;
                            velY = 768;
                            state = 5;
                            break;
                        }
                        posX += velX;
                        // Smaller y is higher, so gravity acts only at or above gravityLimitY.
                        if ((posY += velY) <= gravityLimitY) {
                            velY += 768;
                        }
                        // Clamps x so the ball never overshoots targetX.
                        if (velX < 0 && posX <= targetX || velX >= 0 && posX >= targetX) {
                            posX = targetX;
                        }
                        // Snaps to the aim point once the ball rises past it or starts to fall, so
                        // the flight ends at the apex at the latest.
                        if (velY < 0 && posY <= targetY || velY >= 0) {
                            posX = targetX;
                            posY = targetY;
                        }
                        break;
                    }

                    case 5: { // falling
                        // Targets are tested before the loss limit and the paths, so a hit wins on
                        // the same frame.
                        hitTarget = findTarget();
                        if (hitTarget != -1) {
                            MainScreen.playSfx(10, 1);
                            // Centres the ball on the target it hit.
                            posX = (targets[hitTarget][0] + (targets[hitTarget][2] >> 1)) << 8;
                            posY = (targets[hitTarget][1] + (targets[hitTarget][3] >> 1)) << 8;

                            int anim;
                            // Animations 3 and 4 can appear only after a bounce on ground of
                            // colour 255 << 16; example: a roll of 40 gives animation 4.
                            if (!bounced || colorAt(posX >> 8, posY >> 8) != 255 << 16) {
                                anim = 5;
                            } else {
                                int roll = GameEngine.randomInt(0, 100);
                                anim = roll < 33 ? 3 : roll < 66 ? 4 : 5;
                            }

                            ball.setAnim(anim, 1, false);
                            state = 6;
                            MinigameScreen.values[0] += targetScores[hitTarget];
                            break;
                        }
                        // The ball has passed the top of zone 1, so the throw is lost with no
                        // score.
                        if (posY > fallLimitY) {
                            lives--;
                            nextThrow();
                            break;
                        }

                        // When no path is active, the first path region containing the ball starts
                        // that path at its first point.
                        if (pathIndex == -1) {
                            for (int si = 0; si < pathRegions.length; si++)
                                if (MainScreen.inRegion(pathRegions[si], posX >> 8, posY >> 8)) {
                                    pathIndex = si;
                                    pathStep = 0;
                                    break;
                                }
                        }
                        if (pathIndex != -1) {
                            // Follows the stored points one per frame.
                            posX = MinigameScreen.cells[0].getPointX(pathStart[pathIndex] + pathStep) << 8;
                            posY = MinigameScreen.cells[0].getPointY(pathStart[pathIndex] + pathStep) << 8;
                            pathStep++;
                            // After the last point the path ends, and a later frame may enter
                            // another path.
                            if (pathStep >= pathLength[pathIndex]) {
                                pathIndex = -1;
                            }
                        } else {
                            // Off any path, the ball falls 3 pixels per frame.
                            posY += 768;
                        }
                        break;
                    }

                    case 6: // scoring animation
                        // After the scoring animation the throw is used up and the next one
                        // starts.
                        if (ball.isFinished()) {
                            lives--;
                            MinigameScreen.resumeScreen();
                            nextThrow();
                        }
                        break;

                    case 7: // bounce off a limb
                        {
                            // The bounce ends only when the ball is on its point and falling; then
                            // it drops as in state 5.
                            if (posX == targetX && posY == targetY && velY > 0) {
                                velX = 0;
                                velY = 768;
                                state = 5;
                            } else {
                                posX += velX;
                                posY += velY;
                                // Unlike flight, gravity here applies at every height.
                                velY += 768;
                                if (velX < 0 && posX <= targetX
                                        || velX >= 0 && posX >= targetX) {
                                    posX = targetX;
                                }
                                if (velY > 0 && posY >= targetY) {
                                    posX = targetX;
                                    posY = targetY;
                                }
                            }

                            break;
                        }
                }

                // The ground colour is read every frame; only in states 5 and 6 does it choose the
                // layer, and otherwise the ball stays on layer 5.
                groundColor = colorAt(posX >> 8, posY >> 8);

                int layer = 5;
                if (state == 5 || state == 6) {
                    for (int oi = 0; oi < layerColors.length; oi++)
                        if (groundColor == layerColors[oi]) {
                            layer = oi;
                            break;
                        }
                }
                currentLayer = layer;
                updateScroll();

                // With no throws left the round ends, and the total is ranked against the
                // thresholds for the closing message.
                if (lives <= 0)
                    MinigameScreen.ready = true;
                if (MinigameScreen.ready) {
                    MinigameScreen.showMessage(0,
                            MinigameScreen.findSegment(MinigameScreen.getTotal(), MinigameScreen.thresholds));
                }
                break;
            }

            case 4:
                if (MinigameScreen.isCaptionDone()) {
                    MinigameScreen.setupResults();
                    MainScreen.setNext(7, 5);
                }
                break;

            case 5:
                if (MinigameScreen.updateResults()) {
                    MinigameScreen.openPrompt();
                    MainScreen.setNext(7, 8);
                }
                break;

            case 8:
                if (MinigameScreen.handlePrompt()) {
                    MinigameScreen.leaveMinigame();
                }
                break;
        }
    }

    /**
     * Draws the frame for the current screen, then the shared status on top for every screen.
     */
    public final void renderScene(Graphics g) {
        switch (MainScreen.currentScreen) {
            case 2:
                drawBackground(g, true);
                MinigameScreen.drawHint(g);
                break;

            case 3:
                render(g);
                break;

            case 4:
                render(g);
                MinigameScreen.drawCaption(g);
                break;

            case 5:
                MinigameScreen.drawResults(g);
                if (MinigameScreen.mode == 0 || MinigameScreen.mode == 2) {
                    // The total is shown only in modes 0 and 2.
                    MainScreen.widgets[2].draw(g, 40, 88, 50, 0);
                    MainScreen.drawNumber(g, MinigameScreen.getTotal(), 4, 70, 54, true);
                }
                break;

            case 8:
                MinigameScreen.drawPromptIfShown(g);
                break;

            case 9:
                render(g);
                MinigameScreen.drawScreen(g);
                break;
        }
        MinigameScreen.drawStatus(g);
    }

    /**
     * Loads one resource per loading step from the "/21" archive, so the cells are ready in order
     * before screen 0 reads them.
     */
    public final void onEnter() {
        switch (MainScreen.loadStep) {
            case 0:
                MinigameScreen.initStage(6);
                break;

            case 1:
                MinigameScreen.cells[0] = MainScreen.loadWidget("/21", 0);
                break;

            case 2:
                MinigameScreen.cells[1] = MainScreen.loadWidget("/21", 1);
                break;

            case 3:
                MinigameScreen.cells[2] = MainScreen.loadWidget("/21", 2);
                break;

            case 4:
                MinigameScreen.cells[3] = MainScreen.loadSprite("/21", 3, false);
                MinigameScreen.cells[3].setAnimation(0, 1);
                MinigameScreen.cells[3].setBounds(0, 0, -1, -1);
                MinigameScreen.cells[3].play();
                break;

            case 5:
                MinigameScreen.cells[4] = MainScreen.loadSprite("/21", 4, false);
                MinigameScreen.cells[5] = MainScreen.loadSprite("/21", 5, false);
                break;

            case 6:
                GameEngine.openArchive("/21");
                // Thresholds entry is chosen by stepSize, offset past entry 7.
                MinigameScreen.thresholds = GameEngine.readEntry(7 + MinigameScreen.stepSize);
                GameEngine.closeArchive();
                break;
        }
    }

    public final void onExit() {
        // Dropping the buffer and setting bufferedScroll to -1 forces a full redraw when the scene
        // is used again.
        backBuffer = null;
        bufferedScroll = -1;
        MinigameScreen.releaseArrays();

        zones = null;
        targets = null;
        pathRegions = null;
        pathLength = null;
        pathStart = null;
        ball = null;
        livesActor = null;
        markerActor = null;
        arrow = null;
    }

    /**
     * If the angle is still sweeping, this locks it and starts the power swing; otherwise it
     * forces a release and calls pauseScreen.
     */
    final void onBegin() {
        switch (aimPhase) {
            case 0:
                startPowerPhase();
                break;

            default:
                aimPhase = 2;
                MinigameScreen.pauseScreen();
                break;
        }
    }

    /**
     * Restores eight throws and starts a new throw.
     */
    final void onPause() {
        lives = 8;
        nextThrow();
    }

    final void onSelect(int cursor) {
    }

    public final void drawOverlay(Graphics g, int x, int y) {
        MinigameScreen.cells[1].draw(g, 12, 88, 103, 0);
        MinigameScreen.cells[2].draw(g, 29, 88, 103, 0);
        MainScreen.widgets[3].draw(g, 7, 88, 103, 0);
    }

    /* Game internal methods */
    private static void nextThrow() {
        if (lives <= 0)
            return;

        // The ball starts at the bottom centre of zone 0, the same point the throw step count
        // replays from.
        posX = (zones[0][0] + (zones[0][2] >> 1)) << 8;
        posY = (zones[0][1] + zones[0][3]) << 8;

        state = 2;
        ball.setAnim(6, 1, true);
        // Picks the throws icon: 4 or more uses animation 7, 3 uses 8, 2 uses 9, and 1 uses 10.
        livesActor.setAnim(lives >= 4 ? 7 : lives >= 3 ? 8 : lives >= 2 ? 9 : 10, 1, true);

        hitTarget = -1;
        pathIndex = -1;
        bounced = false;

        aimPhase = 0;
        aimAngle = 0;
        angleDir = 1;
        // Power begins at full and swings downward first.
        power = maxPower;
        powerDir = -1;

        // The arrow pivot sits at pixel (88, 205), where the launcher frame is drawn in render.
        pivotX = 88 << 8;
        pivotY = 205 << 8;
        updateArrow();
        markerActor.setAnim(2, -1, false);

        updateScroll();
        MinigameScreen.resetCounters();
    }

    /**
     * Draws the play view onto the 176x220 screen, reusing the cached background while scrollY is
     * unchanged.
     */
    private static void render(Graphics g) {
        if (backBuffer == null) {
            backBuffer = Image.createImage(176, 220);
        }

        // Redraw the cached background only when the scroll changes
        if (bufferedScroll != scrollY) {
            bufferedScroll = scrollY;
            drawBackground(backBuffer.getGraphics(), false);
        }
        g.drawImage(backBuffer, 0, 0, 0);

        if (state == 2) {
            MinigameScreen.cells[1].draw(g, 11, 88, 205, 0);
            g.setColor(0);
            g.drawLine(pivotX >> 8, pivotY >> 8,
                    arrow[0][0] >> 8, arrow[0][1] >> 8);
            g.fillTriangle(arrow[0][0] >> 8, arrow[0][1] >> 8,
                    arrow[1][0] >> 8, arrow[1][1] >> 8,
                    arrow[2][0] >> 8, arrow[2][1] >> 8);
            if (aimPhase == 1) {
                markerActor.setPos(markerX >> 8, markerY >> 8);
                markerActor.draw(g, 0, 0);
                markerActor.endFrame();
            }
        } else if (state == 3 || state == 4) {
            drawActor(g, currentLayer);
            drawLayer(g, currentLayer);
        } else {
            // Otherwise drawActor draws the ball only at currentLayer, and layers from there up to
            // 5 are drawn on top, so higher layers hide it.
            for (int si = currentLayer; si < 6; si++) {
                drawActor(g, si);
                drawLayer(g, si);
            }
        }

        // The score panel and numbers appear only when the view is at the top.
        if (bufferedScroll == 0)
            MainScreen.widgets[2].draw(g, 31, 0, 0, 0);

        if (bufferedScroll == 0) {
            int throwsShown = lives;
            // Keeps negative counts from showing.
            if (throwsShown < 1)
                throwsShown = 0;
            int[] scorePos = new int[4];
            MainScreen.widgets[2].copyRow(31, 0, scorePos, 0);
            int[] throwsPos = new int[4];
            MainScreen.widgets[2].copyRow(31, 1, throwsPos, 0);

            MainScreen.drawNumber(g, throwsShown, 2, throwsPos[0], 20, true);
            MainScreen.drawNumber(g, MinigameScreen.values[0], 4, scorePos[0], 20, true);
        }

        MinigameScreen.cells[3].draw(g, 1, 0, 0 - scrollY, 0);
    }

    /**
     * Draws the base map offset by scroll; the layer frames are added only when no ball is drawn
     * between them, as on the hint screen.
     */
    private static void drawBackground(Graphics g, boolean withLayers) {
        MinigameScreen.cells[0].draw(g, 0, 0, 0 - scrollY, 0);
        if (withLayers) {
            for (int i = 0; i < 6; i++)
                drawLayer(g, i);
        }
    }

    private static void drawLayer(Graphics g, int index) {
        // Layer i is frame i + 1 of cells[0].
        MinigameScreen.cells[0].draw(g, index + 1, 0, 0 - scrollY, 0);
    }

    private static void drawActor(Graphics g, int layer) {
        if (currentLayer == layer) {
            ball.setPos(posX >> 8, (posY >> 8) - scrollY);
            ball.draw(g, 0, 0);
            ball.endFrame();
        }
    }

    /**
     * Returns the first target, in index order, whose region holds the ball's pixel, so lower
     * indices win where targets overlap, and -1 if none.
     */
    private static int findTarget() {
        for (int oi = 0; oi < targetCount; oi++)
            if (MainScreen.inRegion(targets[oi], posX >> 8, posY >> 8))
                return oi;

        return -1;
    }

    /**
     * The tip lies at full length along the angle, and the back corners lie 18 pixels shorter, at
     * the mapped angle minus and plus 3.
     */
    private static void updateArrow() {
        int r = angleOf(aimAngle);
        int[] tip = projectPoint(maxPower, r);
        arrow[0][0] = tip[0];
        arrow[0][1] = tip[1];

        int back = maxPower - 18 * 256;
        int[] left = projectPoint(back, angleOf(aimAngle) - 3);
        arrow[1][0] = left[0];
        arrow[1][1] = left[1];
        int[] right = projectPoint(back, angleOf(aimAngle) + 3);
        arrow[2][0] = right[0];
        arrow[2][1] = right[1];
    }

    private static void startPowerPhase() {
        aimPhase = 1;
        int[] marker = projectPoint(power, angleOf(aimAngle));
        markerX = marker[0];
        markerY = marker[1];
    }

    /**
     * Maps only the magnitude; projectPoint applies the side from the sign of aimAngle.
     */
    private static int angleOf(int value) {
        return GameEngine.mapAngle(GameEngine.abs(value) >> 8);
    }

    private static int[] projectPoint(int length, int angle) {
        int[] point = new int[2];
        // Mirrors x about the pivot when aimAngle is negative; y is subtracted so that a positive
        // projectY moves up the screen.
        point[0] = pivotX + ((aimAngle >= 0) ? 1 : -1) * MainScreen.projectX(length, angle);
        point[1] = pivotY - MainScreen.projectY(length, angle);
        return point;
    }

    /**
     * Aiming shows the top, state 1 keeps its own scroll, and other states keep the ball 176
     * pixels below the view top; the result is clamped to 0 through mapHeight - 220. Example: ball
     * at y 400 with mapHeight 440 gives 224, clamped to 220.
     */
    private static void updateScroll() {
        scrollFlag = 0;
        if (state == 2) {
            scrollY = 0;
        } else if (state != 1) {
            scrollY = (posY >> 8) - 176;
        }

        scrollY = scrollY > mapHeight - 220 ? mapHeight - 220 : scrollY < 0 ? 0 : scrollY;
    }

    private static int colorAt(int x, int y) {
        return pixelColor(MinigameScreen.cells[4], x, y);
    }

    // Reads a 4-bit packed pixel from a horizontally mirrored half-width map
    private static int pixelColor(Cell sheet, int x, int y) {
        // Only this window is sampled; outside it the result equals layerColors[5] and 255 << 16.
        if (x > 25 && x < 150 && y > 50 && y < 140) {
            if (x >= mapWidth / 2) {
                // With mapWidth 176, x 100 mirrors to 75.
                x = mapWidth - x - 1;
            }
            // Two pixels per byte; example: y 60, x 30, mapWidth 176 give offset 5310, byte 2655,
            // high nibble.
            int offset = y * (mapWidth / 2) + x;
            int index = offset / 2;
            int shift = offset % 2 == 0 ? 4 : 0;
            int entry = sheet.pixels[index] >> shift & 0xf;
            // The nibble selects an entry in palette 0, masked to 24-bit RGB.
            return sheet.palettes[0][entry] & 0xffffff;
        }
        return 16711680;
    }
}
