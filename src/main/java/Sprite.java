import javax.microedition.lcdui.Graphics;

/**
 * An animated graphic drawn from a Frame through the shared anim tables (kind -1/0), or a race entity:
 * the player kart (kind 1), an opponent (kind 2) or a pooled track object with a null Frame (kind 5).
 */
final class Sprite {
    // Animated graphic
    /** Anim tables per anim id (46 slots), allocated by GameCanvas.initGame, filled by GameCanvas.loadAnimEntry. */
    static short[][] rectData, moduleOffsets, moduleData, pieceOffsets;
    static byte[][] pieceFlags, pieceIndices, piecePositions;

    static int selectedIndex = -1;
    static int[] selectedSlots = {-1, -1, -1, -1, -1};
    static int activeCount;
    static boolean effectActive;
    static int phase;
    static int[][] pixelCache;
    static int[][] rankTable;

    /** Time (12-bit seconds, as GameCanvas.frameDelta) of one animation tick for update(int). */
    static final int TICK = 273;
    static int effectTime;

    /** -1/0 graphic, 1 player kart, 2 opponent kart, 5 pooled track object (null Frame). */
    int kind;
    int animId;
    Frame frame;
    /** Scratch frame id written by GameCanvas.buildActionFrames. */
    int partId;
    /** Cleared by GameCanvas before off-screen renders; set from the constructor flag. */
    boolean useCache;
    /** Current action (-1 = none), its current step, and whether a non-looping action has ended. */
    int action = -1;
    int frameIndex;
    boolean finished;
    int ticksLeft, time, posX, posY;
    int[] clip;

    Sprite(int kind, int id, int animId, int action, Frame f, boolean flag) {
        this.kind = kind;
        this.animId = animId;
        this.frame = f;
        this.useCache = flag;
        setAction(action);
    }

    Sprite(int kind, int animId, int action, Frame f, boolean flag) {
        this(kind, -1, animId, action, f, flag);
    }

    /** Starts action a at step 0. */
    void setAction(int a) {
        action = a;
        frameIndex = 0;
        finished = false;
        time = 0;
        ticksLeft = steps() > 0 ? stepDelay() : 0;
    }

    /** Number of steps of the current action, 0 when there is none. */
    private int steps() {
        short[] o = pieceOffsets == null || animId < 0 ? null : pieceOffsets[animId];
        return o == null || action < 0 || action + 1 >= o.length ? 0 : o[action + 1] - o[action];
    }

    /** Index of the current step in the piece tables. */
    private int step() {
        return pieceOffsets[animId][action] + frameIndex;
    }

    /** Ticks the current step lasts (pieceFlags bits 0-6, at least 1). */
    private int stepDelay() {
        return Math.max(pieceFlags[animId][step()] & 127, 1);
    }

    /** One animation tick; for kind 5 the per-frame object update. */
    void update() {
        if (kind == 5) {
            updateObject();
            return;
        }
        int n = steps();
        if (finished || --ticksLeft > 0) {
            return;
        }
        if (frameIndex + 1 < n) {
            frameIndex++;
        } else if (n > 0 && (pieceFlags[animId][step()] & 128) != 0) {
            frameIndex = 0; // bit 7 of the last step: the action loops
        } else {
            // Karts use `finished` for "race finished", so their animation never sets it.
            finished = kind != 1 && kind != 2;
            return;
        }
        ticksLeft = stepDelay();
    }

    /** Advances the animation by dt (12-bit seconds). */
    void update(int dt) {
        for (time += dt; time >= TICK; time -= TICK) {
            update();
        }
    }

    /** Race entities draw themselves; a graphic draws its current step at the stored position. */
    void draw(Graphics g) {
        if (kind == 1 || kind == 2 || kind == 5) {
            drawEntity(g);
            return;
        }
        paint(g, false);
    }

    /** Draws frame f of the anim set anchored at (x,y). */
    void draw(Graphics g, int x, int y, int f) {
        draw(g, x, y, f, 0);
    }

    /**
     * Draws frame f with MIDP transform trans (javax.microedition.lcdui.game.Sprite.TRANS_*, 0..7) about the
     * anchor. Each transform is bit 1 = negate x, bit 0 = negate y, then bit 2 = swap x and y.
     */
    void draw(Graphics g, int x, int y, int f, int trans) {
        short[] mo = moduleOffsets == null || animId < 0 ? null : moduleOffsets[animId];
        if (frame == null || mo == null || f < 0 || f + 1 >= mo.length) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        }
        short[] md = moduleData[animId];
        trans &= 7;
        for (int i = mo[f] & 0xFFFF; i < (mo[f + 1] & 0xFFFF); i += 4) {
            int m = md[i], t = md[i + 3] & 7, w = frame.getModuleWidth(m), h = frame.getModuleHeight(m);
            int mx = md[i + 1], my = md[i + 2];
            if ((t & 4) != 0) {
                w = h;
                h = frame.getModuleWidth(m);
            }
            if ((trans & 2) != 0) {
                mx = -mx - w;
            }
            if ((trans & 1) != 0) {
                my = -my - h;
            }
            if ((trans & 4) != 0) {
                int s = mx;
                mx = my;
                my = s;
            }
            // Module transform t then frame transform trans, in the same encoding.
            int b = trans & 3, neg = (t & 3) ^ ((t & 4) == 0 ? b : (b & 1) << 1 | b >> 1);
            frame.drawModule(g, m, x + mx, y + my, (t ^ trans) & 4 | neg);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Stores the position paint(g, mirror) and draw(g) use. */
    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Draws the current step (frame plus the step's dx,dy) at the stored position; mirror flips it horizontally. */
    void paint(Graphics g, boolean mirror) {
        if (steps() == 0) {
            return;
        }
        int s = step(), dx = piecePositions[animId][s << 1];
        draw(g, posX + (mirror ? -dx : dx), posY + piecePositions[animId][(s << 1) + 1],
                pieceIndices[animId][s] & 255, mirror ? 2 : 0);
    }

    /** Clip rectangle (intersected with the current one) applied whenever this sprite draws a frame. */
    void setClip(int x, int y, int w, int h) {
        if (clip == null) {
            clip = new int[4];
        }
        clip[0] = x;
        clip[1] = y;
        clip[2] = w;
        clip[3] = h;
    }

    /** out = left, top, width, height of frame f relative to its anchor (rectData). a, b, c are unused (always 0). */
    void getFrameBounds(int[] out, int f, int a, int b, int c) {
        short[] r = rectData == null || animId < 0 ? null : rectData[animId];
        for (int i = 0; i < 4; i++) {
            out[i] = r != null && (f << 2) + i < r.length ? r[(f << 2) + i] : 0;
        }
    }

    /**
     * Writes the opaque ARGB pixels of frame f (from Frame.grid) into buf (row stride w, h rows) with the
     * anchor at (x,y); transparent pixels leave buf unchanged.
     */
    void renderFrame(int[] buf, int x, int y, int w, int h, int f) {
        short[] mo = moduleOffsets == null || animId < 0 ? null : moduleOffsets[animId];
        if (frame == null || frame.grid == null || mo == null || f < 0 || f + 1 >= mo.length) {
            return;
        }
        short[] md = moduleData[animId];
        for (int i = mo[f] & 0xFFFF; i < (mo[f + 1] & 0xFFFF); i += 4) {
            int m = md[i], t = md[i + 3] & 7, mw = frame.getModuleWidth(m), mh = frame.getModuleHeight(m);
            int[] px = m >= 0 && m < frame.grid.length ? frame.grid[m] : null;
            for (int p = 0; px != null && p < mw * mh; p++) {
                int u = p % mw, v = p / mw;
                if ((t & 2) != 0) {
                    u = mw - 1 - u;
                }
                if ((t & 1) != 0) {
                    v = mh - 1 - v;
                }
                if ((t & 4) != 0) {
                    int s = u;
                    u = v;
                    v = s;
                }
                u += x + md[i + 1];
                v += y + md[i + 2];
                if (px[p] >>> 24 != 0 && u >= 0 && u < w && v >= 0 && v < h && u + v * w < buf.length) {
                    buf[u + v * w] = px[p];
                }
            }
        }
    }

    /** renderFrame with the anchor moved down by dy, into all rows of buf (GameCanvas.buildStackedFrame). */
    void renderFramePart(int[] buf, int x, int y, int w, int dy, int f) {
        renderFrame(buf, x, y + dy, w, buf.length / w, f);
    }

    /** Drops the frame and clip; the caller nulls its reference. */
    void release() {
        frame = null;
        clip = null;
    }

    /** Clears the shared selection and effect state (never moves karts). */
    static void resetAll() {
        selectedIndex = -1;
        for (int i = 0; i < selectedSlots.length; i++) {
            selectedSlots[i] = -1;
        }
        activeCount = 0;
        effectActive = false;
        effectTime = 0;
    }

    /** resetAll plus the render cache. */
    static void clearAll() {
        resetAll();
        pixelCache = null;
    }

    /** Advances the shared effect timer by dt (12-bit seconds). */
    static void tick(int dt) {
        if (effectActive && (effectTime -= dt) <= 0) {
            effectActive = false;
        }
    }

    /** Starts the shared effect for `ticks` animation ticks. id and amount are not used. */
    static void startEffect(int id, int amount, boolean flag, int ticks) {
        effectActive = true;
        effectTime = ticks * TICK;
    }

    // Race entity
    // Units: speed in m/s with 12 fraction bits; dt in seconds with 12 fraction bits (350 per frame);
    // track position = segment (0..header[18]-1) and segmentPos (0..1023); lateral in road units
    // (road half-width header[8]); 150 road units per metre.
    int topSpeed, acceleration, durability;
    int[] gearLimits = new int[4];
    int[] speedSteps;
    short[] stats;
    /** Engine revs of the race intro: value eases toward params[1]*150/100 while the throttle is held. */
    short[] params = {0, 1000};
    boolean controlled;
    int slotIndex, typeCode, counter, life, lifeBegin;
    /** 1 while the kart drives; 0 before the start and once it has stopped after finishing. */
    int state;
    int segment, segmentPos;
    int lateral, prevSegment, prevSegmentPos, prevLateral;
    int elevation, trackOffset, laneTarget;
    int lap;
    int progress;
    boolean active;
    int speed;
    boolean boosting;
    int level;
    int offsetX, offsetY, rows;
    int pendingItem = -1;
    int markerX, markerY, markerPos;
    int guard, delay;
    boolean highlighted;
    boolean crashed, spinning;
    int spinTime;
    int value;
    int depth;

    /** Item ids 8.. minus 8 that attack (the ones GameCanvas.weaponNames names): 8, 11, 13, 15, 17, 18. */
    private static final int ATTACKS = 1 | 1 << 3 | 1 << 5 | 1 << 7 | 1 << 9 | 1 << 10;
    /** Spawn cursor of the track objects: next segment and part (0 enemy, 1 left item, 2 right item). */
    private static int scanSeg, scanPart;
    private static Sprite scanOwner;
    private int boostTime, contacts, src, held, scrX, scrY, drawScale;

    /** Puts the kart at lap/segment/segmentPos/lateral and clears its motion. */
    void placeAt(int lap, int segment, int segmentPos, int lateral) {
        if (gearLimits == null || gearLimits.length < 4) {
            gearLimits = new int[4];
        }
        this.lap = lap;
        this.segment = prevSegment = segment;
        this.segmentPos = prevSegmentPos = segmentPos;
        this.lateral = prevLateral = elevation = laneTarget = lateral;
        speed = trackOffset = spinTime = boostTime = delay = 0;
        crashed = spinning = boosting = false;
        level = 0;
        active = true;
        progress = progressOf();
    }

    /** Copies the kart parameters of src (not animId, frame, slotIndex, typeCode) and puts this kart on the grid. */
    void copyFrom(Sprite src) {
        topSpeed = src.topSpeed;
        acceleration = src.acceleration;
        durability = src.durability;
        gearLimits = src.gearLimits == null ? null : src.gearLimits.clone();
        speedSteps = src.speedSteps;
        stats = src.stats == null ? null : src.stats.clone();
        params = src.params;
        controlled = false;
        // Opponent i starts (i/2+1)*700 units ahead of src, alternating left and right.
        int i = indexOf(this), d = i < 0 ? 0 : (i / 2 + 1) * 700, l = src.lap;
        int t = (src.segment << 10) + src.segmentPos + d, n = GameCanvas.header[18] << 10;
        if (t >= n) {
            t -= n;
            l++;
        }
        placeAt(l, t >> 10, t & 1023, i < 0 ? 0 : (i & 1) == 0 ? -400 : 400);
    }

    /** The player's keys: UP/OK drive, LEFT/RIGHT steer, DOWN uses the item in slot 0. */
    void updatePlayer(int dt) {
        if (finished) {
            drive(dt, false, 0);
            if (speed == 0) {
                state = 0;
            }
            return;
        }
        state = 1;
        byte[] k = GameCanvas.keyState;
        rows = k[3] > 0 ? -1 : k[4] > 0 ? 1 : 0;
        if (GameCanvas.isKeyPressed(2)) {
            useSlotItem();
        }
        drive(dt, k[1] > 0 || k[5] > 0, rows);
    }

    /** Opponent AI: full throttle with a rubber band, keeps a lane on the road, changes lane to pass, uses items. */
    void updateOpponent(int dt) {
        state = 1;
        Sprite p = GameCanvas.playerKart;
        int h = GameCanvas.header[8] - 150, best = 1500;
        Sprite block = null;
        for (int j = -1; j < GameCanvas.opponentCount; j++) {
            Sprite o = j < 0 ? p : GameCanvas.carSprites[j];
            int d = o == this || !o.active ? 0 : gap(o);
            if (d > 0 && d < best && Math.abs(o.lateral - lateral) < 400) {
                best = d;
                block = o;
            }
        }
        if (block != null) {
            laneTarget = block.lateral > 0 ? block.lateral - 700 : block.lateral + 700;
        }
        laneTarget = Math.max(-h, Math.min(h, laneTarget));
        int steer = lateral < laneTarget - 60 ? 1 : lateral > laneTarget + 60 ? -1 : 0;
        if (held != 0 && (counter -= dt) <= 0) {
            int id = held;
            held = 0;
            useItem(id);
        }
        drive(dt, true, steer);
        // Rubber band about a pace of its own, (31 - i)/32 of topSpeed so that karts differ and can be passed:
        // down by half of topSpeed 16 segments ahead of the player, 1/8 above topSpeed 4 segments behind.
        int lead = progress - p.progress;
        int cap = topSpeed * (31 - indexOf(this)) / 32 - (topSpeed >> 1) * Math.min(Math.max(lead, 0), 16384) / 16384;
        if (speed > cap && boostTime <= 0 && lead >= -4096) {
            speed = cap;
        } else if (lead < -4096 && speed >= topSpeed && boostTime <= 0) {
            speed = topSpeed + (topSpeed >> 3);
        }
    }

    /** Integrates the position: segment wrap at header[18], lap++ on entering segment 0, curve drift, progress. */
    void move(int dt) {
        int[] hd = GameCanvas.header;
        int n = hd[18], h = hd[8] + 800;
        prevSegment = segment;
        prevSegmentPos = segmentPos;
        prevLateral = lateral;
        int adv = (speed * 150 >> 12) * dt >> 12;
        segmentPos += adv;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            if (++segment >= n) {
                segment = 0;
                lap++;
            }
            if (controlled && GameCanvas.rewardTable != null) {
                award(GameCanvas.rewardTable[level]);
            }
        }
        // Curves push the kart outward (posX = yaw change per segment).
        lateral += GameCanvas.segmentTurns[segment] * adv >> 8;
        if (controlled && Math.abs(lateral) > h && !finished && GameCanvas.gameState == 35) {
            // Off the track: the respawn blackout (state 39) puts the kart back at lateral 0.
            crashed = true;
            speed = 0;
            GameCanvas.respawnTimer = 6144;
            GameCanvas.setStateWithReturn(39, 35);
        }
        lateral = Math.max(-h, Math.min(h, lateral));
        elevation = lateral;
        if (controlled) {
            laneTarget = lateral;
        }
        progress = progressOf();
        boosting = boostTime > 0;
        level = 0;
        while (speedSteps != null && level < 3 && speed >= speedSteps[level + 1]) {
            level++;
        }
        if (lap > GameCanvas.raceLaps && !finished) {
            finished = true;
            if (!controlled && !GameCanvas.playerKart.finished) {
                say(0, indexOf(this), 0, 0);
            }
        }
        depth = GameCanvas.playerKart.gap(this) + 740 + GameCanvas.cameraBackOffset;
    }

    /** Track objects (kind 5): spawn from the segment tables ahead of the player, animate, despawn behind. */
    void updateObject() {
        Sprite p = GameCanvas.playerKart;
        if (p == null || GameCanvas.enemyIds == null) {
            return;
        }
        int n = GameCanvas.header[18];
        if (active) {
            int r = (segment - p.segment + n) % n;
            if (r > 9 && r < n - 1) {
                active = false;
            } else if (++frameIndex >= steps()) {
                frameIndex = 0;
                active = value >= 0;
            }
            depth = p.gap(this) + 740 + GameCanvas.cameraBackOffset;
            return;
        }
        if (scanOwner != p || (scanSeg - p.segment + n) % n > 9) {
            scanOwner = p;
            scanSeg = p.segment;
            scanPart = 0;
        }
        for (int k = 0; k < 27 && (scanSeg - p.segment + n) % n <= 8; k++) {
            int s = scanSeg, part = scanPart;
            if (++scanPart > 2) {
                scanPart = 0;
                scanSeg = (scanSeg + 1) % n;
            }
            int id = part == 0 ? GameCanvas.enemyIds[s] : part == 1 ? GameCanvas.firstItemIds[s] : GameCanvas.secondItemIds[s];
            if (id < 0 || part > 0 && id < 8 || taken(s * 3 + part)) {
                continue;
            }
            src = s * 3 + part;
            value = part == 0 ? 0 : id;
            segment = s;
            segmentPos = 512;
            lateral = part == 0 ? GameCanvas.enemyLaterals[s] : part == 1 ? GameCanvas.firstItemLaterals[s] : GameCanvas.secondItemLaterals[s];
            setAction(part == 0 ? id : id - 8);
            active = true;
            depth = p.gap(this) + 740 + GameCanvas.cameraBackOffset;
            return;
        }
    }

    /** The player's contacts with the track objects and the opponents (stops once the player has finished). */
    void checkContacts() {
        if (!controlled || finished) {
            return;
        }
        for (int j = 0; j < 32; j++) {
            Sprite b = GameCanvas.trackObjects[j];
            if (b.active) {
                b.collide(this);
            }
        }
        resetContacts();
        for (int j = 0; j < GameCanvas.opponentCount; j++) {
            Sprite o = GameCanvas.carSprites[j];
            if (o.active) {
                collide(o);
                o.collide(this);
            }
        }
    }

    /** Clears this frame's contact count. */
    void resetContacts() {
        contacts = 0;
    }

    /**
     * Object (kind 5) touching kart other: an item box gives its item, anything else spins the kart; the object
     * then plays action 11 and goes. Kart touching kart: this kart is pushed aside and cannot pass through.
     */
    void collide(Sprite other) {
        int dz = gap(other), dx = other.lateral - lateral;
        if (kind == 5 && dz > 250) {
            // A fast kart may pass an object between two frames: its last step counts as touching it.
            int n = GameCanvas.header[18] << 10;
            dz -= ((((other.segment - other.prevSegment) << 10) + other.segmentPos - other.prevSegmentPos) % n + n) % n;
            dz = Math.max(dz, 0);
        }
        if (other == this || !other.active || Math.abs(dz) > 250 || Math.abs(dx) > 300) {
            return;
        }
        if (kind == 5) {
            if (value < 0 || other.kind == 5) {
                return;
            }
            if (value >= 8) {
                other.pickUp(value);
            } else {
                other.hitBy(null, -1);
            }
            value = -1;
            setAction(11);
        } else if (contacts++ == 0) {
            lateral -= dx >= 0 ? 80 : -80;
            if (dz > 0 && speed > other.speed) {
                speed = other.speed;
            }
        }
    }

    /** Projects the entity in road slice s (0..7): screen position, image scale and depth. */
    boolean isVisibleAt(int s) {
        int[] a = GameCanvas.sliceX, b = GameCanvas.sliceDepths, c = GameCanvas.sliceHeights;
        if (s < 0 || s > 7 || s == 7 && GameCanvas.sliceWidths[8] == 0) {
            return false;
        }
        int f = segmentPos, z = b[s] + ((b[s + 1] - b[s]) * f >> 10);
        if (z < 500) {
            return false;
        }
        int sc = (GameCanvas.camY << 12) / z;
        scrX = 180 + ((a[s] + ((a[s + 1] - a[s]) * f >> 10) + lateral) * sc >> 12);
        scrY = GameCanvas.horizonY - ((c[s] + ((c[s + 1] - c[s]) * f >> 10) + trackOffset) * sc >> 12);
        drawScale = Math.min(4096, ((740 + GameCanvas.cameraBackOffset) << 12) / z);
        depth = z;
        if (controlled) {
            offsetX = scrX - 180;
            offsetY = scrY - 300;
        }
        return scrX > -200 && scrX < 560 && scrY > 0;
    }

    /** Draws the entity where isVisibleAt put it: player frames, an opponent's cached image, an object image. */
    void drawEntity(Graphics g) {
        boolean flip = spinning && (spinTime >> 9 & 1) != 0;
        if (kind == 5) {
            int i = 18 + objFrame();
            javax.microedition.lcdui.Image[][] im = GameCanvas.scaledFrameImages;
            if (action >= 0 && im != null && i < im.length && im[i] != null) {
                GameCanvas.drawFrameAt(i, Math.max(1, drawScale), scrX, scrY);
            }
        } else if (controlled) {
            setPosition(scrX, scrY);
            paint(g, flip);
            Sprite d = GameCanvas.playerOverlay;
            if (d != null && d != this) {
                d.setPosition(scrX, scrY);
                d.paint(g, flip);
            }
        } else {
            int[][] ci = GameCanvas.framePixels;
            if (ci != null && slotIndex < ci.length && ci[slotIndex] != null && drawScale > 256) {
                GameCanvas.drawScaledFrame(slotIndex, drawScale, scrX, scrY, flip ? 1 : 0, 0);
            }
        }
    }

    /** Throttle, gears (gearLimits), speed cap, steering and the item/spin/damage timers. */
    private void drive(int dt, boolean throttle, int steer) {
        boostTime = Math.max(0, boostTime - dt);
        guard = Math.max(0, guard - dt);
        delay = Math.max(0, delay - dt);
        if (spinTime > 0 && (spinTime -= dt) <= 0) {
            spinTime = 0;
            spinning = false;
        }
        int top = topSpeed;
        if (boostTime > 0) {
            top += top * stat(8, 0) >> 10;
            throttle = true;
        }
        if (Math.abs(lateral) > GameCanvas.header[8]) {
            top >>= 1;
        }
        if (spinning || delay > 0) {
            throttle = false;
            steer = 0;
        }
        if (throttle && speed < top) {
            int gear = 0;
            while (gear < 3 && speed >= gearLimits[gear + 1]) {
                gear++;
            }
            speed = Math.min(top, speed + ((acceleration * (4 - gear) << 2) * dt >> 12));
        } else {
            speed -= (speed > top ? (speed - top) * dt >> 11 : 0)
                    + (throttle ? 0 : speed * dt >> (spinning || finished || delay > 0 ? 11 : 14));
            if (!throttle && speed < 4096) {
                speed = 0;
            }
        }
        if (speed > 4096) {
            lateral += steer * stat(6, 100) * 12 * dt >> 12;
        }
    }

    /** DOWN: uses the item in slot 0 of the item bar (GameCanvas.itemBar) and moves the others up. */
    private void useSlotItem() {
        int[] c = GameCanvas.itemBar;
        boolean[] f = GameCanvas.slotShown;
        if (c == null || c[0] == 0 || !f[0]) {
            return;
        }
        int id = c[0];
        for (int i = 0; i < c.length; i++) {
            c[i] = i + 1 < c.length ? c[i + 1] : 0;
            f[i] = i + 1 < f.length && f[i + 1];
        }
        useItem(id);
    }

    /** Item id (8..18): an attack hits the nearest kart ahead in range (id 15 from the player: all); others boost. */
    private void useItem(int id) {
        int w = id - 8;
        if (w < 0 || (ATTACKS >> w & 1) == 0) {
            boostTime = guard = stat(5, 64) << 7;
            return;
        }
        if (controlled && id == 15) {
            say(1, 15, 0, w);
            for (int j = 0; j < GameCanvas.opponentCount; j++) {
                if (GameCanvas.carSprites[j].active) {
                    GameCanvas.carSprites[j].hitBy(null, w);
                }
            }
            return;
        }
        Sprite t = null;
        int best = stat(9, 200) << 5;
        for (int j = -1; j < GameCanvas.opponentCount; j++) {
            Sprite o = j < 0 ? GameCanvas.playerKart : GameCanvas.carSprites[j];
            int d = o == this || !o.active ? 0 : gap(o);
            if (d > 0 && d <= best) {
                best = d;
                t = o;
            }
        }
        if (t != null) {
            t.hitBy(this, w);
        } else if (!controlled) {
            held = id;
            counter = 2048;
        }
    }

    /** An item box touched: the player's goes to the first free item-bar slot and starts the roulette popup. */
    private void pickUp(int id) {
        if (!controlled) {
            if (held == 0) {
                held = id;
                counter = GameCanvas.randomRange(4096, 12288);
            }
            return;
        }
        int[] c = GameCanvas.itemBar;
        for (int i = 0; c != null && i < c.length && i < GameCanvas.itemSlotCount; i++) {
            if (c[i] == 0) {
                c[i] = id;
                pendingItem = id;
                if (GameCanvas.pickupPopup != null) {
                    GameCanvas.pickupPopup.setAction(0);
                }
                return;
            }
        }
    }

    /** Hit by attacker a (null: an obstacle, w -1, or the player's id 15) with weapon w: message, then spin and damage unless guarded. */
    private void hitBy(Sprite a, int w) {
        if (a != null && a.controlled) {
            say(1, indexOf(this), 0, w);
            award(100);
        } else if (a != null && controlled) {
            say(2, indexOf(a), 0, w);
        }
        if (guard > 0) {
            return;
        }
        spinning = true;
        spinTime = 6144;
        speed >>= 1;
        if (controlled) {
            GameCanvas.startShake(2048, 4, 2, 6);
            GameCanvas.startHitTimer(0);
        }
        if (w >= 0) {
            life -= 100;
        }
        if (life <= 0 && !controlled) {
            // Badly damaged: out of action for 3 s, then repaired.
            life = lifeBegin;
            delay = 12288;
            if (a != null && !a.controlled) {
                say(4, indexOf(this), indexOf(a), w);
            }
        }
    }

    /** Bonus points for the player (per segment at speed, per hit); updateRace banks them as prize money once none came for a while. */
    private static void award(int points) {
        if (points > 0) {
            GameCanvas.bonusPoints = Math.max(GameCanvas.bonusPoints, 0) + points;
            GameCanvas.bonusTimer = 4096;
        }
    }

    /** Text message kind (GameCanvas.addMessage) about opponent t (attacker a, weapon w), if t has a name row. */
    private static void say(int kind, int t, int a, int w) {
        int[] row = GameCanvas.stageRacers[GameCanvas.trackIndex];
        if (t != 15 && (t < 0 || t >= row.length || row[t] <= 0 || row[t] > GameCanvas.opponentCount
                || kind == 4 && (a < 0 || a >= row.length || row[a] < 0))) {
            return;
        }
        GameCanvas.messageRacer = t;
        GameCanvas.messageAttacker = a;
        GameCanvas.messageWeapon = w;
        GameCanvas.addMessage(kind);
    }

    /** Index of s in GameCanvas.carSprites, -1 for the player. */
    private static int indexOf(Sprite s) {
        for (int j = 0; GameCanvas.carSprites != null && j < GameCanvas.carSprites.length; j++) {
            if (GameCanvas.carSprites[j] == s) {
                return j;
            }
        }
        return -1;
    }

    /** Track distance from this to o in road units, wrapped to half a lap either way. */
    private int gap(Sprite o) {
        int n = GameCanvas.header[18] << 10, d = (((o.segment - segment) << 10) + o.segmentPos - segmentPos) % n;
        return d >= n >> 1 ? d - n : d < -(n >> 1) ? d + n : d;
    }

    private int progressOf() {
        int[] hd = GameCanvas.header;
        return ((lap * (hd == null ? 0 : hd[18]) + segment) << 10) + segmentPos;
    }

    private int stat(int i, int def) {
        return stats == null || stats[i] <= 0 ? def : stats[i];
    }

    /** Whether an active object already stands for spawn point k. */
    private static boolean taken(int k) {
        for (int j = 0; j < 32; j++) {
            Sprite b = GameCanvas.trackObjects[j];
            if (b != null && b.active && b.src == k) {
                return true;
            }
        }
        return false;
    }

    /** Cache offset of this object's current image: as buildActionFrames numbers them from 18. */
    private int objFrame() {
        short[] o = pieceOffsets == null ? null : pieceOffsets[animId];
        return o == null || action < 0 || action >= o.length ? -99 : o[action] - o[0] + frameIndex;
    }
}
