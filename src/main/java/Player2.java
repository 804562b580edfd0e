/*
 * Simulates and draws one racer on a grid of 20-pixel tiles held in GameWorld. Each update first
 * checks the finish line and records the finish order in GameWorld's shared tables. It then either
 * advances a warp, or lets autoPlay or the key handlers set state and direction, after which rise
 * or fall moves the actor vertically and moveHorizontal moves it horizontally. The boost, flight
 * and stun timers then advance on GameWorld's tick frames. Collisions use three hit boxes per kind
 * from hitBoxes. Items wait in a three-entry queue that is used from the front, and buyUpgrades
 * spends coins on stat levels and items.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {
    /**
     * Pixel coordinates of the sprite's top-left corner. render adds the caller's offsets, and
     * tile lookups divide by the 20-pixel cell size.
     */
    public int x, y;
    /**
     * One frame of the car sheet: resetState takes a quarter of the sheet's width and half its
     * height, because render picks a column by kind and a row by animFrame.
     */
    public int width, height;
    public byte kind;
    public byte lane;
    /**
     * These defaults are replaced from levelStats in the constructor before use. speed is the
     * current step per frame in pixels, which moveHorizontal keeps between baseSpeed and maxSpeed.
     */
    public byte baseSpeed = 3;
    public int speed = baseSpeed;
    public byte accelFrames = 20;
    public byte maxSpeed = 7;
    /**
     * Despite its name, this counts the pixels climbed in the current rise; rise ends the climb at
     * 45, and hitting a ceiling or calling resetState zeroes it.
     */
    private int fallDistance = 0;
    /**
     * -1 stands still, 0 accelerates toward smaller x and 1 toward larger x, while 2 and 3 coast
     * the same ways and slow down to baseSpeed.
     */
    public byte direction = -1;
    /**
     * -1 is idle with no motion at all, 0 is rising, 1 is falling, and 2 is moving with gravity
     * applied; on landing, fall sets 2 when a direction is set and -1 otherwise.
     */
    public byte state = -1;
    // Per box, per kind: x offset, y offset, width, height
    public static final short[][][] hitBoxes = new short[][][]{{{0, 12, 16, 22}, {0, 15, 9, 19}, {0, 14, 5, 20}, {0, 14, 5, 20}}, {{15, 0, 15, 34}, {8, 6, 16, 28}, {6, 1, 18, 33}, {5, 1, 18, 33}}, {{30, 16, 7, 18}, {24, 16, 12, 18}, {23, 14, 13, 20}, {23, 14, 13, 20}}};
    /**
     * flying is set by item 1 and cleared after flyMax ticks; in this class it only swaps the
     * sprite image. stunTime counts down one per tick, and while it is positive keys are ignored,
     * autoPlay does nothing and the swoon sprite is drawn.
     */
    public boolean flying = false;
    public byte stunTime;
    public byte flyTime;
    public static byte flyMax = 100;
    /**
     * boostTime counts the ticks of the current boost, and updateBoost ends the boost at 100.
     */
    public boolean boosted = false;
    private byte boostTime;
    /**
     * Per kind, the x and y inside the sprite where the flame frame's right edge and top are
     * placed while boosted.
     */
    private static final byte[][] flameOffsets = new byte[][]{{12, 27}, {12, 27}, {1, 21}, {1, 21}};
    /**
     * buyUpgrades spends these coins on levels and items.
     */
    public int coins = 10;
    public boolean autoPilot = true;
    public boolean controllable = true;
    /**
     * Set to 1 once the actor is recorded as finished; after that, render and update skip it.
     */
    public byte finished = 0;
    /**
     * Upgrade levels, each capped at 5 by its upgrade method; buyUpgrades reads them to choose
     * what to buy.
     */
    public byte speedLevel = 0;
    public byte accelLevel = 0;
    public byte maxSpeedLevel = 0;
    // Per kind: base speed, frames per speed step, max speed
    private static final byte[][] levelStats = new byte[][]{{6, 20, 6}, {5, 35, 10}, {3, 20, 7}, {4, 25, 7}};
    /**
     * -1 when no warp is running. Otherwise 0 sinks, 2 slides to the target and 1 rises there, in
     * that order. warpProgress holds the pixels sunk so far, and findWarpTarget sets the target
     * fields.
     */
    public byte warpPhase = -1;
    public short warpProgress = 0;
    public int warpTargetX = 0;
    public int warpTargetY;
    /**
     * Alternates between 0 and 1 on every render call and picks the row of the car sheet and the
     * frame of the flame and swoon sheets.
     */
    private int animFrame;
    /**
     * Item queue in which -1 marks an empty entry and the front entry is the one useSlot spends.
     * useSlot shifts the entries left, so empty entries stay at the end.
     */
    public final byte[] slots = new byte[3];
    /**
     * Holds the accelFrames that item 2 took away, so that finishing can give them back.
     */
    private byte bonusAccel = 0;
    /**
     * The maxSpeed from before a boost, put back when the boost ends or the actor finishes.
     */
    private byte savedMaxSpeed = 0;

    /**
     * kind indexes the four rows of levelStats and flameOffsets and the four kinds in hitBoxes, so
     * it must be 0 to 3. The queue is emptied only here.
     */
    public Player2(int kind, int lane) {
        this.kind = (byte) kind;
        this.lane = (byte) lane;
        this.baseSpeed = levelStats[kind][0];
        this.accelFrames = levelStats[kind][1];
        this.maxSpeed = levelStats[kind][2];
        this.clearSlots();
        this.resetState();
    }

    /**
     * Resets race flags, timers and motion, and sets speed back to baseSpeed. Upgrades survive
     * because they change baseSpeed, accelFrames and maxSpeed directly. Position, slots, coins and
     * the warp fields are left alone.
     */
    public final void resetState() {
        this.width = ImageCache.imageWidths[ImageCache.car] >> 2;
        this.height = ImageCache.imageHeights[ImageCache.car] >> 1;
        this.controllable = true;
        this.autoPilot = true;
        this.finished = 0;
        this.boosted = false;
        this.boostTime = 0;
        this.flyTime = 0;
        this.stunTime = 0;
        this.flying = false;
        this.state = -1;
        this.direction = -1;
        this.fallDistance = 0;
        this.speed = this.baseSpeed;
    }

    /**
     * Adds 2 to baseSpeed per level, so five levels add 10; for kind 2, baseSpeed goes from 3 to
     * 13. At level 5 it returns false and changes nothing.
     */
    public final boolean upgradeSpeed() {
        if (this.speedLevel < 5) {
            this.speedLevel = (byte) (this.speedLevel + 1);
            this.baseSpeed = (byte) (this.baseSpeed + 2);
            return true;
        }
        return false;
    }

    /**
     * Takes 4 frames off the gap between speed steps, with a floor of 1; for kind 1, accelFrames
     * goes 35, 31, 27, 23, 19, 15 over five levels.
     */
    public final boolean upgradeAccel() {
        if (this.accelLevel < 5) {
            this.accelLevel = (byte) (this.accelLevel + 1);
            this.accelFrames = (byte) (this.accelFrames - 4);
            if (this.accelFrames < 1) {
                this.accelFrames = 1;
            }

            return true;
        }
        return false;
    }

    /**
     * Adds 3 to maxSpeed, capped at 18; for kind 1 it goes 10, 13, 16, 18. Levels 4 and 5 are
     * still counted and return true, though maxSpeed stays at 18.
     */
    public final boolean upgradeMaxSpeed() {
        if (this.maxSpeedLevel < 5) {
            this.maxSpeedLevel = (byte) (this.maxSpeedLevel + 1);
            this.maxSpeed = (byte) (this.maxSpeed + 3);
            if (this.maxSpeed > 18) {
                this.maxSpeed = 18;
            }

            return true;
        }
        return false;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Each sheet holds several frames, so every draw clips to one frame-sized area and shifts the
     * whole sheet so that the wanted frame lands inside it.
     */
    public final void render(Graphics graphics, int offsetX, int offsetY) {
        if (this.finished != 1) {
            if (!this.flying) {
                graphics.setClip(this.x + offsetX, this.y + offsetY, this.width, this.height);
                // Shifting by kind times width and animFrame times height puts column kind, row
                // animFrame at the clip.
                graphics.drawImage(ImageCache.images[ImageCache.car], this.x + offsetX - this.kind * this.width, this.y + offsetY - this.animFrame * this.height, 0);
            } else {
                graphics.setClip(this.x + offsetX, this.y + offsetY, this.width, this.height);
                graphics.drawImage(ImageCache.images[ImageCache.car_glint], this.x + offsetX - this.kind * this.width, this.y + offsetY - this.animFrame * this.height, 0);
            }

            // The frame advances per draw, not per tick, so the animation rate follows the draw
            // rate.
            ++this.animFrame;
            this.animFrame %= 2;
            if (this.boosted) {
                // The flame sheet holds two frames side by side, and animFrame picks one by
                // shifting the source by half the sheet's width.
                GfxUtil.drawImageClip(graphics, ImageCache.images[ImageCache.spitfire], this.x + offsetX + flameOffsets[this.kind][0] - (ImageCache.imageWidths[ImageCache.spitfire] >> 1), this.y + offsetY + flameOffsets[this.kind][1], ImageCache.imageWidths[ImageCache.spitfire] >> 1, ImageCache.imageHeights[ImageCache.spitfire], -(this.animFrame * (ImageCache.imageWidths[ImageCache.spitfire] >> 1)), 0);
            }

            if (this.stunTime > 0) {
                // The swoon sheet stacks two frames vertically. The sprite is centred over the
                // car's width and raised half a frame height, less 2 pixels, above the car's top.
                GfxUtil.drawImageClip(graphics, ImageCache.images[ImageCache.swoon], this.x + offsetX + (this.width - ImageCache.imageWidths[ImageCache.swoon] >> 1), this.y + offsetY - (ImageCache.imageHeights[ImageCache.swoon] >> 1) + 2, ImageCache.imageWidths[ImageCache.swoon], ImageCache.imageHeights[ImageCache.swoon] >> 1, 0, -(this.animFrame * (ImageCache.imageHeights[ImageCache.swoon] >> 1)));
            }

        }
    }

    /**
     * The order matters. The finish check runs first, so a finishing actor loses control before it
     * steers. A running warp replaces all other motion and the timers, and the tick timers run
     * after movement.
     */
    public final void update() {
        if (this.finished != 1) {
            // When isPastEnd holds for x with margin -60, the actor is forced toward larger x in
            // state 2 and stops taking keys or autoPlay. When it also holds with margin 10, the
            // actor is recorded as finished.
            if (GameWorld.isPastEnd(this.x, -60)) {
                this.state = 2;
                this.direction = 1;
                this.controllable = false;
                this.autoPilot = false;

                if (GameWorld.isPastEnd(this.x, 10)) {
                    // The table is created on first use with one row per actor, and its rows fill
                    // in finish order, so row 0 holds the kind and lane of the first actor to
                    // finish.
                    if (GameWorld.pendingRewards == null) {
                        GameWorld.pendingRewards = new byte[GameWorld.actors.length][2];
                    }

                    GameWorld.pendingRewards[GameWorld.finishedCount][0] = this.kind;
                    GameWorld.pendingRewards[GameWorld.finishedCount][1] = this.lane;
                    ++GameWorld.finishedCount;
                    this.finished = 1;
                    // Removes the item acceleration bonus and the item speed boost so the upgrades
                    // bought in the shop are what remains.
                    this.accelFrames = (byte) (this.accelFrames + this.bonusAccel);
                    this.bonusAccel = 0;
                    if (this.boosted) {
                        this.maxSpeed = this.savedMaxSpeed;
                    }

                    // A fourth finisher ends the race: the results are shown, GameWorld.active is
                    // cleared and "finish" plays through MidiPlayer. Otherwise, if
                    // GameWorld.currentActor has finished, cycleHero(0) is called.
                    if (GameWorld.finishedCount == 4) {
                        GameWorld.showResults = true;
                        GameWorld.resetResultsAnim();
                        GameWorld.active = false;
                        MidiPlayer.playLoop("finish", 1);
                    } else if (GameWorld.currentActor.finished == 1) {
                        GameWorld.cycleHero(0);
                    }
                }
            }

            if (this.warpPhase == -1) {
                // The autoPilot flag marks an actor driven by autoPlay rather than by keys; key
                // input is ignored while it is set.
                if (this.autoPilot) {
                    this.autoPlay();
                }

                // States 1 and 2 both fall. State -1 does no movement, so an idle actor neither
                // falls nor moves until a key or autoPlay changes its state.
                switch (this.state) {
                    case 0:
                        this.rise();
                        this.moveHorizontal();
                        break;
                    case 1:
                        this.fall();
                        this.moveHorizontal();
                        break;
                    case 2:
                        this.fall();
                        this.moveHorizontal();
                        break;
                }

                this.updateBoost();
                this.updateFlying();
                this.updateStun();
            } else {
                this.updateWarp();
            }
        }
    }

    /**
     * Ignored under autoPilot, while stunned, or once the finish has taken control away. Each case
     * pairs a negative key code with a digit key code.
     */
    public final void keyPressed() {
        if (!this.autoPilot && this.stunTime <= 0 && this.controllable) {
            switch (GameCanvas.lastPressedKey) {
                case -5:
                case 53:
                    this.useSlot();
                    return;
                case -4:
                case 54:
                    if (this.boosted) {
                        return;
                    }

                    // A press while moving toward smaller x starts at baseSpeed + 1, and any other
                    // press starts at baseSpeed; with baseSpeed 6 that is 7 against 6. A boost
                    // ignores the key and keeps its maximum speed.
                    if (this.direction != 0 && this.direction != 2) {
                        this.speed = this.baseSpeed;
                    } else {
                        this.speed = this.baseSpeed + 1;
                    }

                    this.direction = 1;
                    // During a rise the state stays 0 so the jump can finish; otherwise state 2
                    // starts motion with gravity.
                    if (this.state != 0) {
                        this.state = 2;
                        return;
                    }
                    break;
                case -3:
                case 52:
                    if (this.boosted) {
                        return;
                    }

                    if (this.direction != 1 && this.direction != 3) {
                        this.speed = this.baseSpeed;
                    } else {
                        this.speed = this.baseSpeed + 1;
                    }

                    this.direction = 0;
                    if (this.state != 0) {
                        this.state = 2;
                        return;
                    }
                    break;
                case -2:
                case 56:
                    if (this.tryStartWarp()) {
                        return;
                    }
                    break;
                case -1:
                case 50:
                    // A jump starts only from idle or state 2, so pressing in mid-air does
                    // nothing.
                    if (this.state != 0 && this.state != 1) {
                        this.state = 0;
                        return;
                    }
                    break;
                case 49:
                case 51:
                case 55:
                case 57:
                    this.rotateSlots();
                    return;
            }
        }

    }

    /**
     * Releasing a direction key turns acceleration into coasting the same way (1 to 3, 0 to 2). If
     * the direction has changed since the press, nothing happens.
     */
    public final void keyReleased() {
        if (!this.autoPilot && this.stunTime <= 0 && this.controllable) {
            switch (GameCanvas.lastReleasedKey) {
                case -4:
                case 54:
                    if (this.boosted) {
                        return;
                    }

                    if (this.direction == 1) {
                        this.direction = 3;
                        return;
                    }
                    break;
                case -3:
                case 52:
                    if (this.boosted) {
                        return;
                    }

                    if (this.direction == 0) {
                        this.direction = 2;
                    }
            }

        }
    }

    /**
     * A boost forces maximum speed toward larger x on every call. Each direction probes the
     * leading edge of every hit box one speed step ahead, at the box's top and 2 pixels above its
     * bottom. A blocked probe snaps the actor against the tile and drops speed to baseSpeed;
     * otherwise the actor moves.
     */
    private final void moveHorizontal() {
        int edgeX;
        if (this.boosted) {
            this.speed = this.maxSpeed;
            this.direction = 1;
        }

        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        } else if (this.speed > 18) {
            this.speed = 18;
        }

        int box;
        switch (this.direction) {
            case 0:
                // Going toward smaller x, the boxes are checked from box 0, which has the smallest
                // x offset, so the leading box is tested first.
                for (box = 0; box < hitBoxes.length; ++box) {
                    if (GameWorld.isBlocked(edgeX = this.x + hitBoxes[box][this.kind][0] - this.speed, this.y + hitBoxes[box][this.kind][1]) || GameWorld.isBlocked(edgeX, this.y + hitBoxes[box][this.kind][1] + hitBoxes[box][this.kind][3] - 2)) {
                        // Snaps the box's left side to the blocked cell's right side: a probe at
                        // 47 lies in the cell that starts at 40, so the box edge is set to 60.
                        this.x = edgeX / 20 * 20 + 20 - hitBoxes[box][this.kind][0];
                        this.speed = this.baseSpeed;
                        return;
                    }
                }

                this.x -= this.speed;
                // accelFrames is used as the number of frames between speed steps, so a smaller
                // value speeds up faster; it must stay at least 1, which the upgrades and slot
                // item enforce, or the modulo divides by zero.
                if (GameCanvas.frameCounter % this.accelFrames == 0) {
                    ++this.speed;
                    if (this.speed > this.maxSpeed) {
                        this.speed = this.maxSpeed;
                    }
                }
                break;
            case 1:
                // Going toward larger x, the boxes are checked from box 2, which lies furthest
                // along x.
                for (box = hitBoxes.length - 1; box >= 0; --box) {
                    if (GameWorld.isBlocked(edgeX = this.x + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2] + this.speed, this.y + hitBoxes[box][this.kind][1]) || GameWorld.isBlocked(edgeX, this.y + hitBoxes[box][this.kind][1] + hitBoxes[box][this.kind][3] - 2)) {
                        // Snaps the box's right side to the blocked cell's left side: a probe at
                        // 87 puts the edge at 80.
                        this.x = edgeX / 20 * 20 - hitBoxes[box][this.kind][0] - hitBoxes[box][this.kind][2];
                        this.speed = this.baseSpeed;
                        return;
                    }
                }

                this.x += this.speed;
                if (GameCanvas.frameCounter % this.accelFrames == 0) {
                    ++this.speed;
                    if (this.speed > this.maxSpeed) {
                        this.speed = this.maxSpeed;
                    }
                }
                break;
            // Coasting drops speed by 1 whenever frameCounter is a multiple of 3, until it reaches
            // baseSpeed, and then stops by setting direction -1; from 9 with baseSpeed 6 this
            // takes three steps. Hitting a tile also stops the actor.
            case 2:
                for (box = 0; box < hitBoxes.length; ++box) {
                    if (GameWorld.isBlocked(edgeX = this.x + hitBoxes[box][this.kind][0] - this.speed, this.y + hitBoxes[box][this.kind][1]) || GameWorld.isBlocked(edgeX, this.y + hitBoxes[box][this.kind][1] + hitBoxes[box][this.kind][3] - 2)) {
                        this.x = edgeX / 20 * 20 + 20 - hitBoxes[box][this.kind][0];
                        this.speed = this.baseSpeed;
                        this.direction = -1;
                        return;
                    }
                }

                this.x -= this.speed;
                if (GameCanvas.frameCounter % 3 == 0) {
                    --this.speed;
                    if (this.speed <= this.baseSpeed) {
                        this.speed = this.baseSpeed;
                        this.direction = -1;
                        return;
                    }
                }
                break;
            case 3:
                for (box = hitBoxes.length - 1; box >= 0; --box) {
                    if (GameWorld.isBlocked(edgeX = this.x + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2] + this.speed, this.y + hitBoxes[box][this.kind][1]) || GameWorld.isBlocked(edgeX, this.y + hitBoxes[box][this.kind][1] + hitBoxes[box][this.kind][3] - 2)) {
                        this.x = edgeX / 20 * 20 - hitBoxes[box][this.kind][0] - hitBoxes[box][this.kind][2];
                        this.speed = this.baseSpeed;
                        this.direction = -1;
                        return;
                    }
                }

                this.x += this.speed;
                if (GameCanvas.frameCounter % 3 == 0) {
                    --this.speed;
                    if (this.speed <= this.baseSpeed) {
                        this.speed = this.baseSpeed;
                        this.direction = -1;
                    }
                }
        }

    }

    /**
     * Climbs 8 pixels per call. Each hit box tests the cell just above its top at two points inset
     * 2 pixels from its sides, and the first hit starts a fall.
     */
    private final void rise() {
        short step = 8;

        for (int box = 0; box < hitBoxes.length; ++box) {
            int probeY = this.y + hitBoxes[box][this.kind][1] - step;
            int[] cell;
            if ((cell = GameWorld.tileAt(this.x + hitBoxes[box][this.kind][0] + 2, probeY)) != null || (cell = GameWorld.tileAt(this.x + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2] - 2, probeY)) != null) {
                // Puts the box top just under the struck cell: a probe at 47 is in the row that
                // starts at 40, so the box top becomes 60.
                this.y = probeY / 20 * 20 + 20 - hitBoxes[box][this.kind][1];
                this.fallDistance = 0;
                this.state = 1;
                // Only box 1, the box whose top is highest in the table, changes the struck tile.
                if (box != 1) {
                    return;
                }

                // Tile values 1 to 4 become -100, and value 5 becomes 6 and releases an item
                // from that cell.
                switch (GameWorld.tiles[cell[0]][cell[1]] - 1) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        GameWorld.tiles[cell[0]][cell[1]] = -100;
                        return;
                    case 4:
                        GameWorld.tiles[cell[0]][cell[1]] = 6;
                        GameWorld.spawnItem(cell[0], cell[1]);
                    default:
                        return;
                }
            }
        }

        // The climb stops at 45 pixels: six steps make 48, so y is pushed back down by 3 to leave
        // exactly 45.
        this.y -= step;
        this.fallDistance += step;
        if (this.fallDistance >= 45) {
            this.y += this.fallDistance - 45;
            this.fallDistance = 0;
            this.state = 1;
        }

    }

    /**
     * Uses the whole sprite rectangle, not the hit boxes. It tests the row that will hold the
     * bottom edge after an 8-pixel drop, across every column the sprite spans. It lands on the
     * first cell with a value of 1 or more that collideRects reports as overlapping.
     */
    private final void fall() {
        int firstCol = this.x / 20;
        int lastCol = (this.x + this.width) / 20;
        short step = 8;
        int row = (this.y + this.height + step) / 20;
        if (firstCol < 0) {
            firstCol = 0;
        }

        // Below the last row, the actor rests on the map's bottom edge as if it were ground.
        if (row >= GameWorld.tiles.length) {
            this.y = GameWorld.tiles.length * 20 - this.height;
            if (this.direction != -1) {
                this.state = 2;
            } else {
                this.state = -1;
            }

        } else if (this.y + this.height + step < 0) {
            this.y += step;
            this.state = 1;
        } else {
            // Columns are clamped to the map so that an actor at either side still indexes inside
            // the row.
            if (lastCol >= GameWorld.mapCols) {
                lastCol = GameWorld.mapCols - 1;
            }

            int[] overlap = null;

            for (int col = firstCol; col <= lastCol; ++col) {
                if (GameWorld.tiles[row][col] - 1 >= 0 && (overlap = GameWorld.collideRects(this.x, this.y + this.height + step, this.width, this.height, col * 20, row * 20, 20, 20, 0)) != null) {
                    // Puts the bottom edge on the cell's top. Tiles that rise has set to -100 fail
                    // the value test and are fallen through.
                    this.y = row * 20 - this.height;
                    if (this.direction != -1) {
                        this.state = 2;
                    } else {
                        this.state = -1;
                    }

                    return;
                }
            }

            this.y += step;
            this.state = 1;
        }
    }

    /**
     * Compares centres. On each axis the overlap is half the summed sizes, plus margin, minus the
     * distance between centres, and null is returned unless both are positive. A box 16 wide
     * centred at 108 against a rect 20 wide centred at 120, with margin 0, gives 18 - 12 = 6.
     */
    public final int[] measureOverlap(int rectX, int rectY, int rectWidth, int rectHeight, int box, int margin) {
        int[] overlap = new int[2];
        int boxX = this.x + hitBoxes[box][this.kind][0];
        int boxY = this.y + hitBoxes[box][this.kind][1];
        short boxWidth = hitBoxes[box][this.kind][2];
        short boxHeight = hitBoxes[box][this.kind][3];
        overlap[0] = (boxWidth + rectWidth >> 1) + margin - Math.abs(boxX + (boxWidth >> 1) - (rectX + (rectWidth >> 1)));
        if (overlap[0] > 0) {
            overlap[1] = (boxHeight + rectHeight >> 1) + margin - Math.abs(boxY + (boxHeight >> 1) - (rectY + (rectHeight >> 1)));
            if (overlap[1] > 0) {
                return overlap;
            }
        }

        return null;
    }

    private final void clearSlots() {
        for (int index = 0; index < this.slots.length; ++index) {
            this.slots[index] = -1;
        }

    }

    /**
     * Because empty entries trail, this appends the item at the back; false means the queue is
     * full.
     */
    public final boolean addSlot(byte item) {
        for (int index = 0; index < this.slots.length; ++index) {
            if (this.slots[index] == -1) {
                this.slots[index] = item;
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the front item, then shifts the rest forward and empties the last entry. Ids other
     * than 0 to 3 are removed with no effect, and an empty front does nothing.
     */
    private final void useSlot() {
        if (this.slots[0] != -1) {
            switch (this.slots[0]) {
                case 0:
                    // Places an obstacle 2 pixels past the sprite's right side, at half its
                    // height.
                    GameWorld.spawnObstacle(this.x + this.width + 2, this.y + this.height / 2);
                    break;
                case 1:
                    this.flying = true;
                    break;
                case 2:
                    // bonusAccel counts exactly what is taken away so finishing can add it back:
                    // with accelFrames 3 only 2 is taken, to reach the floor of 1.
                    if (this.accelFrames - 4 >= 1) {
                        this.bonusAccel += 4;
                    } else {
                        this.bonusAccel += this.accelFrames - 1;
                    }

                    this.accelFrames -= 4;
                    if (this.accelFrames < 1) {
                        this.accelFrames = 1;
                    }
                    break;
                case 3:
                    // The limit before the boost is kept so the boost can be removed when it times
                    // out or the player finishes; a boost taken during another keeps the first
                    // one's limit.
                    if (!this.boosted) {
                        this.savedMaxSpeed = this.maxSpeed;
                    }
                    this.boosted = true;
                    // With maxSpeed 16, the boost reaches 18 and 16 is saved for the restore.
                    this.maxSpeed += 5;
                    if (this.maxSpeed > 18) {
                        this.maxSpeed = 18;
                    }
            }

            for (int index = 0; index < this.slots.length; ++index) {
                if (index + 1 == this.slots.length) {
                    this.slots[index] = -1;
                } else {
                    this.slots[index] = this.slots[index + 1];
                }
            }

        }
    }

    /**
     * Moves the front item behind the last filled entry and needs at least two items: [a, b, -1]
     * becomes [b, a, -1], and [a, b, c] becomes [b, c, a].
     */
    private final void rotateSlots() {
        if (this.slots[0] != -1 && this.slots[1] != -1) {
            byte first = this.slots[0];

            for (int index = 0; index < this.slots.length; ++index) {
                if (index + 1 == this.slots.length) {
                    this.slots[index] = first;
                } else if (this.slots[index + 1] >= 0) {
                    this.slots[index] = this.slots[index + 1];
                } else {
                    this.slots[index] = first;
                    break;
                }
            }

        }
    }

    /**
     * True only when no entry is negative.
     */
    public final boolean slotsFull() {
        for (int index = 0; index < this.slots.length; ++index) {
            if (this.slots[index] < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts only frames where GameWorld.tickedThisFrame is set, so a boost lasts 100 ticks. At
     * the end the old limit returns, speed is clamped to it, and direction 3 lets the actor coast
     * down to baseSpeed.
     */
    private final void updateBoost() {
        if (this.boosted && GameWorld.tickedThisFrame) {
            ++this.boostTime;
            if (this.boostTime >= 100) {
                this.boostTime = 0;
                this.boosted = false;
                this.maxSpeed = this.savedMaxSpeed;
                if (this.speed > this.maxSpeed) {
                    this.speed = this.maxSpeed;
                }

                this.direction = 3;
            }
        }

    }

    /**
     * flyMax is static, so every actor shares the same flight length.
     */
    private final void updateFlying() {
        if (this.flying && GameWorld.tickedThisFrame) {
            ++this.flyTime;
            if (this.flyTime >= flyMax) {
                this.flying = false;
                this.flyTime = 0;
            }
        }

    }

    private final void updateStun() {
        if (this.stunTime > 0 && GameWorld.tickedThisFrame) {
            --this.stunTime;
        }

    }

    /**
     * Starts a warp when the cell under the sprite's left edge holds 7, the cell under its right
     * edge holds 8, and findWarpTarget finds another such pair. The row tested is the one holding
     * the bottom edge, so a sprite standing on the pair tests that pair.
     */
    private final boolean tryStartWarp() {
        int col = this.x / 20;
        int row;
        if ((row = (this.y + this.height) / 20) >= 0 && col >= 0 && row < GameWorld.mapRows && col < GameWorld.mapCols) {
            if (GameWorld.tiles[row][col] == 7) {
                col = (this.x + this.width) / 20;
                if ((row = (this.y + this.height) / 20) >= 0 && col >= 0 && row < GameWorld.mapRows && col < GameWorld.mapCols) {
                    if (GameWorld.tiles[row][col] == 8 && this.findWarpTarget(row, col)) {
                        this.warpPhase = 0;
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Looks for the next 7/8 tile pair to the right of the given column
    private final boolean findWarpTarget(int row, int col) {
        // Rows are scanned from the top, and each row from col + 1, so the first pair found in
        // that order wins, not the nearest one.
        for (int targetRow = 0; targetRow < GameWorld.mapRows; ++targetRow) {
            for (int targetCol = col + 1; targetCol < GameWorld.mapCols; ++targetCol) {
                if (GameWorld.tiles[targetRow][targetCol] == 7 && GameWorld.tiles[targetRow][targetCol + 1] == 8) {
                    // Keeps the sprite's x offset from column col - 1: with x 205, the pair at
                    // columns 10 and 11 and a target at column 30, the result is 600 + 5 = 605.
                    // The y puts the bottom edge 50 pixels below the target row's top, which the
                    // rise phase then removes.
                    this.warpTargetX = targetCol * 20 + (this.x - (col - 1) * 20);
                    this.warpTargetY = targetRow * 20 - this.height + 50;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sinks 5 pixels per call for 10 calls and then drops 1000 pixels. It slides 50 pixels per
     * call toward larger x until it reaches the target, snaps there, and rises 5 pixels per call
     * for 10 calls, ending with the bottom edge on the pair's top.
     */
    private final void updateWarp() {
        switch (this.warpPhase) {
            case 0:
                this.warpProgress = (short) (this.warpProgress + 5);
                this.y += 5;
                if (this.warpProgress >= 50) {
                    this.y += 1000;
                    this.warpPhase = 2;
                }
                break;
            case 1:
                this.warpProgress = (short) (this.warpProgress - 5);
                this.y -= 5;
                if (this.warpProgress <= 0) {
                    this.warpProgress = 0;
                    this.warpPhase = -1;
                }
                break;
            case 2:
                this.x += 50;
                if (this.x >= this.warpTargetX) {
                    this.x = this.warpTargetX;
                    this.y = this.warpTargetY;
                    this.warpPhase = 1;
                }
        }

    }

    /**
     * Skipped while stunned. A warp is tried first; otherwise an idle actor is set moving toward
     * larger x at baseSpeed + 1. In state 2, the steering that follows may jump or turn the actor.
     * Then the actor spends or rotates items.
     */
    public final void autoPlay() {
        if (this.stunTime <= 0) {
            if (!this.tryStartWarp()) {
                if (this.state == -1) {
                    this.state = 2;
                }

                if (this.direction == -1) {
                    this.direction = 1;
                    this.speed = this.baseSpeed + 1;
                }

                switch (this.state) {
                    case 2:
                        if (this.direction != 1) {
                            // When not heading toward larger x, the actor turns that way and jumps
                            // once the space above box 2 is clear.
                            if (this.tileValueAt(0, -1, 2) == -1 && this.findHitIndexX(0, -1, 2) == -1) {
                                if (this.direction != 1) {
                                    this.direction = 1;
                                    this.speed = this.baseSpeed + 1;
                                }

                                this.state = 0;
                            }
                        } else {
                            // A wall within one or two cells ahead triggers a jump.
                            if (this.hasBlockAhead(2) || this.hasBlockAhead(1)) {
                                this.state = 0;
                            }

                            // When nothing blocks the leading corner one row down, there is a gap
                            // ahead, and the actor jumps when GfxUtil.randomInt(0, 4) returns 0.
                            if (this.findHitIndex(0, 1, 2) == -1 && GfxUtil.randomInt(0, 4) == 0) {
                                this.state = 0;
                            }

                            // tileValueAt returns -1 for no cell or a cell holding 0, so any other
                            // result means a tile sits above box 2. The actor then turns back and
                            // skips the item logic this frame.
                            if (this.tileValueAt(0, -1, 2) != -1) {
                                if (this.direction != 0) {
                                    this.direction = 0;
                                    this.speed = this.baseSpeed + 1;
                                }

                                return;
                            }
                        }

                        // A result of 4 means value 5, the tile that rise turns into 6 while
                        // releasing an item.
                        if (this.tileValueAt(0, -1, 1) == 4 || this.tileValueAt(0, -2, 1) == 4) {
                            this.state = 0;
                        }
                }

                // The front item is used when it helps now: item 0 when rankOf reports above 0,
                // item 1 when not flying, item 2 always, and item 3 when not boosted. Item 1 ends
                // the call even while flying.
                switch (this.slots[0]) {
                    case 0:
                        if (GameWorld.rankOf(this.kind) > 0) {
                            this.useSlot();
                            return;
                        }
                        break;
                    case 1:
                        if (!this.flying) {
                            this.useSlot();
                            return;
                        }

                        return;
                    case 2:
                        this.useSlot();
                        return;
                    case 3:
                        if (!this.boosted) {
                            this.useSlot();
                            return;
                        }
                }

                // Otherwise an item in the second or third entry that would be used is brought to
                // the front by one or two rotations, so it can be used on a later frame.
                switch (this.slots[1]) {
                    case 0:
                        if (GameWorld.rankOf(this.kind) > 0) {
                            this.rotateSlots();
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        this.rotateSlots();
                        return;
                    case 3:
                        if (!this.boosted) {
                            this.rotateSlots();
                            return;
                        }
                }

                switch (this.slots[2]) {
                    case 0:
                        if (GameWorld.rankOf(this.kind) > 0) {
                            this.rotateSlots();
                            this.rotateSlots();
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        this.rotateSlots();
                        this.rotateSlots();
                        return;
                    case 3:
                        if (!this.boosted) {
                            this.rotateSlots();
                            this.rotateSlots();
                            return;
                        }
                }

            }
        }
    }

    /**
     * Computer shopping recurses at most 5 levels and goes on with chance 4/5 each time; one
     * upgrade is bought per level, with max speed before acceleration once speed is maxed.
     */
    public final void buyUpgrades(int depth) {
        // Index 4 of shopPrices is the acceleration price, 5 the speed price and 6 the max speed
        // price; indexes 0 to 3 are item prices by item id.
        if (depth < 5) {
            if (this.coins > 0) {
                // Speed is bought first, until baseSpeed reaches maxSpeed or level 5, then max
                // speed while it is below 18, then acceleration.
                if (this.baseSpeed >= this.maxSpeed || this.speedLevel >= 5) {
                    if (this.maxSpeedLevel < 5 && this.maxSpeed < 18) {
                        if (this.coins >= GameWorld.shopPrices[6]) {
                            this.upgradeMaxSpeed();
                            this.coins -= GameWorld.shopPrices[6];
                        }
                    } else if (this.accelLevel < 5) {
                        if (this.coins >= GameWorld.shopPrices[4]) {
                            this.upgradeAccel();
                            this.coins -= GameWorld.shopPrices[4];
                        }
                    }
                } else if (this.coins >= GameWorld.shopPrices[5]) {
                    this.upgradeSpeed();
                    this.coins -= GameWorld.shopPrices[5];
                }

                byte item;
                // An item is bought when randomInt returns 0, and that item is then item 0. Any
                // other roll buys a freshly drawn random item, but only when all three levels are
                // at 5.
                if ((item = (byte) GfxUtil.randomInt(0, 3)) == 0) {
                    if (!this.slotsFull() && this.coins >= GameWorld.shopPrices[item]) {
                        this.addSlot(item);
                        this.coins -= GameWorld.shopPrices[item];
                    }
                } else if (this.accelLevel == 5 && this.speedLevel == 5 && this.maxSpeedLevel == 5 && !this.slotsFull()) {
                    if (this.coins >= GameWorld.shopPrices[item = (byte) GfxUtil.randomInt(0, 3)]) {
                        this.addSlot(item);
                        this.coins -= GameWorld.shopPrices[item];
                    }
                }

                // Each further level is a recursive call. The chain ends when randomInt(0, 5)
                // returns 0, when depth reaches 5, or when coins run out, even if nothing was
                // bought on a level.
                if (GfxUtil.randomInt(0, 5) != 0) {
                    ++depth;
                    this.buyUpgrades(depth);
                }
            }
        }
    }

    /**
     * Works like the probe toward larger x in moveHorizontal, but tilesAhead cells past each box's
     * right edge, and without moving.
     */
    private final boolean hasBlockAhead(int tilesAhead) {
        for (int box = hitBoxes.length - 1; box >= 0; --box) {
            int edgeX;
            if (GameWorld.isBlocked(edgeX = this.x + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2] + tilesAhead * 20, this.y + hitBoxes[box][this.kind][1]) || GameWorld.isBlocked(edgeX, this.y + hitBoxes[box][this.kind][1] + hitBoxes[box][this.kind][3] - 2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes the box's right edge 2 pixels above its bottom, shifted by whole cells, and returns
     * the box index when blocked, else -1.
     */
    private final byte findHitIndex(int colOffset, int rowOffset, int box) {
        return GameWorld.isBlocked(this.x + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2] + colOffset * 20, this.y + hitBoxes[box][this.kind][1] + hitBoxes[box][this.kind][3] + rowOffset * 20 - 2) ? (byte) box : -1;
    }

    /**
     * The same probe, taken at the top of the box's right edge.
     */
    private final byte findHitIndexX(int colOffset, int rowOffset, int box) {
        return GameWorld.isBlocked(this.x + colOffset * 20 + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2], this.y + rowOffset * 20 + hitBoxes[box][this.kind][1]) ? (byte) box : -1;
    }

    /**
     * Reads the cell at the box's horizontal centre and top, shifted by whole cells, and returns
     * its value minus 1, or -1 when tileAt finds no cell.
     */
    private final int tileValueAt(int colOffset, int rowOffset, int box) {
        int[] cell;
        return (cell = GameWorld.tileAt(this.x + colOffset * 20 + hitBoxes[box][this.kind][0] + hitBoxes[box][this.kind][2] / 2, this.y + rowOffset * 20 + hitBoxes[box][this.kind][1])) != null ? GameWorld.tiles[cell[0]][cell[1]] - 1 : -1;
    }
}
