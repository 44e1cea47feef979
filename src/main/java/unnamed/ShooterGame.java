/*
 * Runs a vertically scrolling shooter on a 128x128 screen, driven by the engine's tick and render
 * callbacks and by the screen number kept in loadState. init reads the text labels and the enemy
 * weapon table, and the loading screen reads the enemy kinds and paths. From those tables
 * resetLevel builds each level's tilemap and enemy instances. During play, tick scrolls the map,
 * moves the ship and calls updateSprites, which walks enemies along their paths, fires their
 * weapons and resolves the player's shots; render draws the frame and also moves enemy bullets,
 * pickups, popups and marks and applies their hits to the ship. Effects live in small fixed ring
 * buffers whose write index wraps, so a new entry overwrites the oldest, and setScreen frees level
 * data before a screen loads, so nothing may touch those arrays after it in the same call.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A vertically scrolling shooter: tile-based levels, enemies that follow
 * scripted paths, two bosses, projectiles, pickups and the menu screens.
 */
public final class ShooterGame extends GameEngine 
{
    /**
     * Text lines read from t.txt by init; screens index them by fixed positions, for example
     * labels[12 + bannerType] for the combo banners and labels[19] onward for the main menu
     * entries.
     */
    private String[] labels;
    /**
     * One table per difficulty, indexed by selection; highScores[0].version also holds the music
     * setting, which init reads back (0 means off).
     */
    private HighScores[] highScores;
    /**
     * Scrolling tile layer of the current level; getPixelX and getPixelY are subtracted from world
     * positions everywhere to get screen positions, and added by the spawn methods to go the other
     * way.
     */
    private TileLayer tilemap;
    /**
     * Level index 0..4; passing level 4 leads to the ending screen instead of a next level.
     */
    private int level;
    /**
     * Ticks since the current screen began. It also drives blinking, where (stateTimer & 3) <= 1
     * shows an item on two ticks out of four, and the level intro, which runs until it passes 30.
     */
    private int stateTimer;
    // weapon pickups
    private int pickupIndex;
    /**
     * -1 marks a free slot; type 1 raises the single-shot weapon when collected, any other type
     * the twin-shot weapon.
     */
    private byte[] pickupType;
    private short[] pickupX;
    private short[] pickupY;
    /**
     * Animation frame 0..7, advanced by one per painted frame.
     */
    private byte[] pickupFrame;
    // auto fire
    private int autoFireTimer;
    private boolean autoFire;
    /**
     * Highlighted entry of the main menu (0..5) and of the pause menu (0..2).
     */
    private int menuCursor;
    // difficulty
    private int selection;
    // chosen ship
    private int ship;
    /**
     * Running score; popups add to it as they spawn, and the results screen adds the kill and
     * collectible bonuses.
     */
    private int score;
    /**
     * Full-screen picture of the current screen; during play it is the tileset handed to the
     * tilemap.
     */
    private GameImage backgroundImage;
    /**
     * Second image of a screen: menu title, ending picture or, during play, the boss frames.
     */
    private GameImage overlayImage;
    /**
     * Ship frame: 0 while moving left, 2 while moving right, and 1 otherwise; tick sets it back to
     * 1 every tick before reading the keys.
     */
    private int facing;
    // player x in 8.8 fixed point, y in pixels
    private int playerX;
    /**
     * Top edge of the ship in pixels; during play it is kept in 0..109 so the 19-pixel ship stays
     * on screen.
     */
    private int playerY;
    // offset of the ship's frames in the animation data
    private int shipAnim;
    /**
     * Ship frames for the chosen ship; the ship select screen reloads it on every change.
     */
    private GameImage shipImage;
    /**
     * Horizontal step in 8.8 units per tick: 600, 900 or 1200 for ships 0, 1 and 2, so 600 is
     * about 2.3 pixels.
     */
    private int speed;
    /**
     * Vertical step in pixels per tick; moving down adds 2 more.
     */
    private int stepSize;
    /**
     * Hit points; contact with an enemy costs 2 and a bullet costs weaponDamage of its type, and
     * the value refills to maxHealth when a life is lost.
     */
    private int health;
    private int maxHealth;
    /**
     * Spare lives; the game ends only when a loss takes it below zero, so a start of 3 allows four
     * losses.
     */
    private int lives;
    // invulnerability countdown after losing a life
    private int invulnerableTimer;
    /**
     * Single image drawn for enemies of type 5.
     */
    private GameImage enemyImage;
    /**
     * True while the overlay reached from the pause menu's third entry is shown over the frozen
     * game: tick only waits for fire, which returns to the main menu, or the left key, which goes
     * back to the pause menu, and render stops moving bullets, shots and marks.
     */
    private boolean inMenu;
    // score popups
    private int popupIndex;
    /**
     * Popup positions in 8.8 world coordinates, velocities in 1/256 pixel per frame.
     */
    private int[] popupX;
    private int[] popupY;
    private int[] popupVx;
    private int[] popupVy;
    private int[] popupValue;
    /**
     * Frames left for each popup; -1 marks a free slot.
     */
    private int[] popupLife;
    /**
     * Animation data loaded on the loading screen; drawAnimFrame reads frame records from its data
     * array at the offsets its callers pass.
     */
    private ResourceReader dataFile;
    /**
     * Image used for ground units, enemy bullets, player shots, collectibles, pickups and repairs.
     */
    private GameImage playerImage;
    private GameImage spriteSheet;
    /**
     * Frames for enemy type 11; type13Image below holds the frames for type 13.
     */
    private GameImage type11Image;
    private GameImage type13Image;
    /**
     * Bitmap font used by every screen; init creates it before any screen is drawn.
     */
    public BitmapFont font;
    private GameImage fontImage;
    /**
     * Frames of the short-lived marks drawn from markLife.
     */
    private GameImage hitImage;
    /**
     * Status bar pieces: the lives box, the health bar and the percentage box.
     */
    private GameImage hudImage;
    // player shots
    private int trailIndex;
    /**
     * World x of each shot; trailY is a screen y and trailType the shot frame, -1 for a free slot.
     */
    private int[] trailX;
    private int[] trailY;
    private int[] trailType;
    // weapon level
    private int weaponLevel;
    /**
     * Snapshot taken by resetLevel together with savedHealth, savedLives and savedScore; a failed
     * level restores it so the retry starts from the level's starting values.
     */
    private int savedWeaponLevel;
    // collectibles dropped by destroyed enemies
    private int collectibleIndex;
    /**
     * World positions of dropped collectibles.
     */
    private int[] collectibleX;
    private int[] collectibleY;
    /**
     * -1 marks a free slot, 0..2 is the current animation frame.
     */
    private int[] collectibleFrame;
    // repair pickups
    private int repairIndex;
    private int[] repairX;
    private int[] repairY;
    private int[] repairFrame;
    /**
     * Whether each repair slot is in use; repairFrame cycles 0..7.
     */
    private boolean[] repairOn;
    // enemy weapon table from "p.txt"
    private int weaponCount;
    /**
     * Bullet speed in 1/256 pixel per tick; weaponDamage is subtracted from health on a hit, and
     * weaponBurst is the number of shots fired in one burst.
     */
    private int[] weaponSpeed;
    private int[] weaponDamage;
    private int[] weaponBurst;
    // enemy projectiles
    private int particleIndex;
    /**
     * Enemy bullet positions in 8.8 world coordinates; particleType is the weapon index or -1 for
     * a free slot.
     */
    private int[] particleX;
    private int[] particleY;
    /**
     * Velocity in 1/256 pixel, added once per painted frame.
     */
    private int[] particleVx;
    private int[] particleVy;
    private int[] particleType;
    // explosion marks
    private int markIndex;
    /**
     * Mark positions in world pixels.
     */
    private int[] markX;
    private int[] markY;
    /**
     * -10 marks a free slot; a negative value is a delay counted up toward 0, and 0..5 is the
     * frame being drawn.
     */
    private int[] markLife;
    /**
     * Collected and dropped counts are shown on the results screen; each collected one is worth 50
     * points there.
     */
    private int collectedCount;
    private int droppedCount;
    /**
     * Divisor of the kill percentage: every instance of the level except those of type 5.
     */
    private int totalEnemies;
    /**
     * Enemies destroyed by shots, by ramming the ship or, for a boss, by losing all its parts.
     */
    private int killCount;
    /**
     * Kill percentage as shown in the status bar, such as "%65".
     */
    private String percentText;
    // enemy instances of the current level
    private int spriteCount;
    /**
     * Lower bound of the instance window scanned by updateSprites and render; it starts ten below
     * spriteCount and drops by one each time an instance wakes.
     */
    private int firstActive;
    /**
     * Upper bound of that window before it is clamped to spriteCount; it starts twelve above
     * spriteCount and drops on every death or departure, so after more than twelve of them the
     * highest indices leave the window.
     */
    private int activeCount;
    /**
     * Set when a shot hits without killing; render draws an outline around the enemy for one frame
     * and then clears it.
     */
    private boolean[] hitFlash;
    private boolean[] dead;
    private byte[] spriteKind;
    /**
     * -1 while asleep, then the index of the path segment being flown, and 30000 once the path is
     * finished.
     */
    private short[] spriteState;
    /**
     * Base position in pixels: world coordinates until an air unit (type below 20) wakes, screen
     * coordinates for it afterwards; ground units keep world coordinates throughout.
     */
    private short[] spriteX;
    private short[] spriteY;
    /**
     * Path offset from the base position in 1/16 pixel; the drawn position is base plus offset >>
     * 4.
     */
    private short[] spriteVx;
    private short[] spriteVy;
    /**
     * Added to spriteVx and spriteVy on each tick while a segment runs.
     */
    private short[] spriteAx;
    private short[] spriteAy;
    /**
     * Remaining length of the current segment in 1/16 units.
     */
    private short[] spriteTimer;
    /**
     * -1 for a lone enemy, otherwise an index into groupCounts.
     */
    private short[] spriteGroup;
    /**
     * Remaining hits; the kind's kindHp at spawn.
     */
    private short[] spriteHp;
    /**
     * Counts down per tick; the enemy fires while it is negative, see updateSprites.
     */
    private byte[] spriteFireTimer;
    // enemy kinds from "s.jbi"
    private short kindCount;
    /**
     * kindType selects the behaviour and drawing: 0 and 1 are the bosses, 5 is never shot or
     * counted, 11 to 15 are air units, and 20 and above are ground units.
     */
    private short[] kindType;
    private short[] kindPath;
    private byte[] kindFormationSize;
    private short[] kindSpacing;
    private short[] kindPathSpeed;
    private short[] kindHp;
    private byte[] kindFireRate;
    private short[] kindWeapon;
    private short[] kindWakeDistance;
    // enemy paths from "s.jbi"
    private short pathCount;
    /**
     * Number of points in each path, including its start point.
     */
    private short[] pathLength;
    /**
     * Element 0 is the start point in pixels; each later element is the direction of a segment,
     * scaled to length 256.
     */
    private short[][] pathX;
    private short[][] pathY;
    /**
     * Pixel length of each segment, 0 for the start point.
     */
    private short[][] pathSegmentLength;
    /**
     * Facing frame for each segment, used by animFrameOf.
     */
    private byte[][] pathFacing;
    /**
     * Members still alive in each formation; reaching 0 pays the formation bonus.
     */
    private byte[] groupCounts;
    /**
     * Screen x of the combo banner, moved 16 pixels left per frame.
     */
    private int bannerX;
    /**
     * Which combo tier the banner shows, -1 when none is shown.
     */
    private int bannerType;
    /**
     * Sum of kindHp over kills since the last reset; it resets when a level starts and whenever an
     * enemy other than type 5 completes its path.
     */
    private int combo;
    /**
     * Each tier flag makes its award pay at most once until the next reset.
     */
    private boolean reachedTier1;
    private boolean reachedTier2;
    private boolean reachedTier3;
    private boolean reachedTier4;
    private boolean reachedTier5;
    private boolean reachedTier6;
    private boolean reachedTier7;
    /**
     * Last boss instance (type 0 or 1) found in the level, -1 if there is none.
     */
    private int bossIndex;
    // remaining hits of the boss parts
    private int ammoA;
    private int ammoB;
    private int ammoC;
    private int ammoD;
    private int ammoE;
    /**
     * Boss 1 switches from its lower guns to its upper guns and core once both lower guns are
     * destroyed.
     */
    private boolean phaseTwo;
    /**
     * 0 while the boss lives; it becomes 1 when the boss is destroyed and then counts up each
     * tick: player shots stop at 50, sinking, scrolling and ship control end at 100, and the
     * results screen opens after 160.
     */
    private int victoryTimer;
    /**
     * Fire counters shared by the boss's two gun groups rather than kept per instance.
     */
    private int cooldownA;
    private int cooldownB;
    /**
     * Values saved at the start of a level and restored when it must be replayed.
     */
    private int savedHealth;
    private int savedLives;
    private int savedScore;
    /**
     * Currently playing music, or null.
     */
    private MidiPlayer music;
    /**
     * Music setting, persisted through highScores[0].version.
     */
    private boolean musicOn;
    /**
     * Set by hideNotify; the next render only restarts music and returns without drawing.
     */
    private boolean resumePending;
    /**
     * Set by render once the pause band has fully opened; tick ignores pause menu input until
     * then.
     */
    private boolean bandOpened;
    /**
     * Three pause menu texts, refilled each frame so the music entry shows its current on or off
     * label.
     */
    private String[] menuLabels;

    /**
     * @see unnamed.GameEngine#init()
     */
    public final void init() {
        menuLabels = new String[3];
        resumePending = false;
        ResourceReader resourceReader;
        (resourceReader = new ResourceReader(this, "t.txt", 1)).skipWhitespace();
        int n = Integer.parseInt(resourceReader.readString());
        labels = new String[n];
        for (int i = 0; i < n; i++) {
            resourceReader.skipWhitespace();
            resourceReader.skipLine();
            resourceReader.skipWhitespace();
            labels[i] = resourceReader.readString();
        }
        super.showMemory = false;
        shipAnim = 0;
        // The font has to exist before the first screen is painted, since every screen draws text
        // with it.
        fontImage = loadImage("font");
        font = new BitmapFont(this, fontImage, "font.txt");
        // Fixed ring buffers: 15 player shots, 5 collectibles, 2 repairs and 3 pickups; these
        // sizes must match the wrap limits in the spawn methods and the loops in render.
        trailX = new int[15];
        trailY = new int[15];
        trailType = new int[15];
        collectibleX = new int[5];
        collectibleY = new int[5];
        collectibleFrame = new int[5];
        repairX = new int[2];
        repairY = new int[2];
        repairFrame = new int[2];
        repairOn = new boolean[2];
        pickupType = new byte[3];
        pickupX = new short[3];
        pickupY = new short[3];
        pickupFrame = new byte[3];
        // One table per difficulty; the suffix 0, 1 or 2 gives each table its own name.
        highScores = new HighScores[3];
        for (int i = 0; i < 3; i++) {
            highScores[i] = new HighScores(5, "SF_N6230" + Integer.toString(i));
        }
        musicOn = true;
        // Only the first table is opened here, because its version field doubles as the saved
        // music setting, with 0 meaning off.
        highScores[0].ensureOpen();
        if (highScores[0].version == 0) {
            musicOn = false;
        }
        // 70 enemy bullets, 4 marks and 3 score popups, again as ring buffers.
        particleX = new int[70];
        particleY = new int[70];
        particleVx = new int[70];
        particleVy = new int[70];
        particleType = new int[70];
        markX = new int[4];
        markY = new int[4];
        markLife = new int[4];
        popupX = new int[3];
        popupY = new int[3];
        popupVx = new int[3];
        popupVy = new int[3];
        popupValue = new int[3];
        popupLife = new int[3];
        ResourceReader resourceReader2;
        (resourceReader2 = new ResourceReader(this, "p.txt", 1)).skipWhitespace();
        weaponCount = resourceReader2.readInt();
        resourceReader2.skipLine();
        resourceReader2.skipWhitespace();
        weaponSpeed = new int[weaponCount];
        weaponDamage = new int[weaponCount];
        weaponBurst = new int[weaponCount];
        for (int i = 0; i < weaponCount; i++) {
            weaponBurst[i] = resourceReader2.readInt();
            resourceReader2.skipLine();
            resourceReader2.skipWhitespace();
            weaponSpeed[i] = resourceReader2.readInt();
            resourceReader2.skipLine();
            resourceReader2.skipWhitespace();
            weaponDamage[i] = resourceReader2.readInt();
            resourceReader2.skipLine();
            resourceReader2.skipWhitespace();
        }
        // Starts at the splash screen; every later screen is reached from tick.
        setScreen(0);
    }
    
    
    
    /**
     * Reads a little-endian 16-bit value from the resource stream.
     */
    private static short readShort(ResourceReader reader) {
        // The low byte comes first: bytes 0x10 and then 0x01 give 0x0110 = 272. The short cast
        // makes values above 0x7FFF negative.
        short low;
        low = (short) (reader.readByte() & 0xff);
        return (short) (((short) (reader.readByte() & 0xff)) << 8 | low);
    }
    
    
    
    /**
     * Converts a direction vector into one of eight facing indices.
     */
    private static int directionOf(int dx, int dy) {
        // Picks the octant from the ratio of the magnitudes: 0 when |dx| is at least twice |dy|, 2
        // when |dy| is more than twice |dx|, otherwise 1 for a diagonal.
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        byte direction;
        if (absDx >= absDy * 2) {
            direction = 0;
        } else if (absDx * 2 >= absDy) {
            direction = 1;
        } else direction = 2;
        // Exact axis vectors override the ratio result; the sign checks then mirror the octant so
        // that 0 points to +x, 2 to +y (down), 4 to -x and 6 to -y. Example: (30, 40) stays 1,
        // down and to the right. A zero vector gives 6, and a vector pointing right and slightly
        // up gives 8, which callers fold to 0 with & 7.
        if (dx == 0) direction = dy <= 0 ? (byte) 6 : (byte) 2;
        else if (dy == 0) direction = dx <= 0 ? (byte) 4 : (byte) 0;
        else if (dx < 0 && dy > 0) direction = (byte) (4 - direction);
        else if (dx < 0 && dy < 0) direction = (byte) (4 + direction);
        else if (dx > 0 && dy < 0) direction = (byte) (8 - direction);
        return direction;
    }
    
    

    /**
     * Loads the enemy kind definitions and their movement paths from "s.jbi".
     */
    private void loadSpriteTable() {
        ResourceReader resourceReader;
        // Skips the per-level placement lists: each level has a count byte followed by 5-byte
        // records (kind byte, x short, y short), which loadSpriteInstances reads later.
        int levelCount = (resourceReader = new ResourceReader(this, "s.jbi", 0)).readByte()
                & 0xff;
        for (int j = 0; j < levelCount; j++) {
            int k = resourceReader.readByte() & 0xff;
            resourceReader.position += k * 5;
        }
        // Each kind record is 13 bytes: type, path, formation size, spacing, path speed, hit
        // points, fire rate, weapon and wake distance.
        kindCount = (short) (resourceReader.readByte() & 0xff);
        kindType = new short[kindCount];
        kindPath = new short[kindCount];
        kindFormationSize = new byte[kindCount];
        kindSpacing = new short[kindCount];
        kindPathSpeed = new short[kindCount];
        kindHp = new short[kindCount];
        kindFireRate = new byte[kindCount];
        kindWeapon = new short[kindCount];
        kindWakeDistance = new short[kindCount];
        for (int k = 0; k < kindCount; k++) {
            kindType[k] = (short) (resourceReader.readByte() & 0xff);
            kindPath[k] = (short) (resourceReader.readByte() & 0xff);
            kindFormationSize[k] = (byte) (resourceReader.readByte() & 0xff);
            kindSpacing[k] = readShort(resourceReader);
            kindPathSpeed[k] = readShort(resourceReader);
            kindHp[k] = (short) (resourceReader.readByte() & 0xff);
            // The stored rate is doubled and narrowed to a byte; it is the reload value of the
            // fire timer on normal difficulty.
            kindFireRate[k] = (byte) (readShort(resourceReader) * 2);
            kindWeapon[k] = (short) (resourceReader.readByte() & 0xff);
            kindWakeDistance[k] = readShort(resourceReader);
            // Weapon indexes beyond the p.txt table are clamped to its last weapon, because
            // updateSprites indexes weaponBurst and spawnBullet indexes weaponSpeed with this
            // value.
            if (kindWeapon[k] >= weaponCount) {
                kindWeapon[k] = (short) (weaponCount - 1);
            }
        }
        // Path section: a count byte, then for each path a point count followed by that many x,y
        // short pairs.
        pathCount = (short) (resourceReader.readByte() & 0xff);
        pathLength = new short[pathCount];
        // The first pass only finds the longest path; the position is then rewound to read the
        // same bytes again.
        int pathStart = resourceReader.position;
        int max = 0;
        // first pass only finds the longest path
        for (int k = 0; k < pathCount; k++) {
            int pointCount = resourceReader.readByte() & 0xff;
            if (max < pointCount)
                max = pointCount;
            for (int p = 0; p < pointCount; p++) {
                readShort(resourceReader);
                readShort(resourceReader);
            }
        }
        resourceReader.position = pathStart;
        // One spare column beyond the longest path; the rows of shorter paths keep zeros after
        // their last point.
        max++;
        pathX = new short[pathCount][max];
        pathY = new short[pathCount][max];
        pathSegmentLength = new short[pathCount][max];
        pathFacing = new byte[pathCount][max];
        for (int k = 0; k < pathCount; k++) {
            pathLength[k] = (short) (resourceReader.readByte() & 0xff);
            short lastX = 0;
            short lastY = 0;
            for (int i2 = 0; i2 < pathLength[k]; i2++) {
                if (i2 == 0) {
                    pathX[k][i2] = readShort(resourceReader);
                    pathY[k][i2] = readShort(resourceReader);
                    pathSegmentLength[k][i2] = 0;
                    pathFacing[k][i2] = 0;
                    lastX = pathX[k][i2];
                    lastY = pathY[k][i2];
                } else {
                    // later points become a unit direction (x256) and a segment length
                    short ax = readShort(resourceReader);
                    short ay = readShort(resourceReader);
                    int dx = ax - lastX;
                    int dy = ay - lastY;
                    lastX = ax;
                    lastY = ay;
                    // Segment length is the int square root of the squared distance between
                    // consecutive points.
                    int dz = MathUtil
                            .sqrt(dx * dx + dy * dy);
                    pathSegmentLength[k][i2] = (short) dz;
                    // Adding 2 and masking with 7 maps directionOf's numbering so that up (6)
                    // becomes frame 0 and down (2) becomes frame 4; the segment (30, 40) gets 1 +
                    // 2 = 3.
                    pathFacing[k][i2] = (byte) (directionOf(dx, dy) + 2 & 7);
                    // 256 / dz is integer division, so directions lose precision: for (30, 40), dz
                    // is 50, the factor is 5 and the stored direction is (150, 200) rather than
                    // (153.6, 204.8). A zero-length segment, or one longer than 256 pixels, gets a
                    // zero direction.
                    if (dz != 0) {
                        dz = 256 / dz;
                    }
                    pathX[k][i2] = (short) (dx * dz);
                    pathY[k][i2] = (short) (dy * dz);
                }
            }
        }
    }
    
    

    /**
     * Spawns enemy instances for the current level and initializes their states.
     */
    private void loadSpriteInstances() {
        ResourceReader resourceReader;
        (resourceReader = new ResourceReader(this, "s.jbi", 0)).readByte();
        // The first byte is the level count; n then tracks the start of each level's list and ends
        // at the current level's count byte.
        int n = resourceReader.position;
        for (int k = 0; k < level; k++) {
            int n3 = resourceReader.readByte() & 0xff;
            resourceReader.position += 5 * n3;
            n = resourceReader.position;
        }
        resourceReader.position = n;
        int i1 = resourceReader.readByte() & 0xff;
        spriteCount = 0;
        int groupTotal = 0;
        // The first pass only counts instances, so the arrays below can be sized before any are
        // filled.
        for (int n8 = 0; n8 < i1; n8++) {
            int n4 = resourceReader.readByte() & 0xff;
            resourceReader.position += 4;
            // Each placement record expands into kindFormationSize enemies. Records with more than
            // one become a formation with its own group counter.
            spriteCount += kindFormationSize[n4];
            if (kindFormationSize[n4] > 1) {
                groupTotal++;
            }
        }
        // The array is only indexed through spriteGroup, which stays -1 for every instance when no
        // record forms a group.
        if (groupTotal > 0) {
            groupCounts = new byte[groupTotal];
        }
        // Rewinds to the level's count byte and skips it, so the second pass reads the same
        // records again.
        resourceReader.position = n;
        resourceReader.readByte();
        totalEnemies = spriteCount;
        hitFlash = new boolean[spriteCount];
        spriteKind = new byte[spriteCount];
        spriteState = new short[spriteCount];
        spriteX = new short[spriteCount];
        spriteY = new short[spriteCount];
        spriteVx = new short[spriteCount];
        spriteVy = new short[spriteCount];
        spriteAx = new short[spriteCount];
        spriteAy = new short[spriteCount];
        spriteTimer = new short[spriteCount];
        spriteGroup = new short[spriteCount];
        dead = new boolean[spriteCount];
        spriteHp = new short[spriteCount];
        spriteFireTimer = new byte[spriteCount];
        int group = 0;
        bossIndex = -1;
        droppedCount = 0;
        collectedCount = 0;
        // j3 advances once per placement record here and again inside the member loop below, so
        // one record fills kindFormationSize consecutive slots.
        for (int j3 = 0; j3 < spriteCount; j3++) {
            hitFlash[j3] = false;
            dead[j3] = false;
            spriteKind[j3] = (byte) (resourceReader.readByte() & 0xff);
            spriteState[j3] = -1;
            spriteX[j3] = readShort(resourceReader);
            spriteY[j3] = readShort(resourceReader);
            spriteAx[j3] = 0;
            spriteAy[j3] = 0;
            spriteTimer[j3] = 10;
            // Initial fire delay scaled by difficulty: easy is 1.5 times the rate, normal the rate
            // itself, hard half of it; a rate of 20 gives 30, 20 or 10.
            switch (selection) {
                case 0:
                    spriteFireTimer[j3] = (byte) (kindFireRate[spriteKind[j3]] + (kindFireRate[spriteKind[j3]] >> 1));
                    break;
                case 1:
                    spriteFireTimer[j3] = kindFireRate[spriteKind[j3]];
                    break;
                case 2:
                    spriteFireTimer[j3] = (byte) (kindFireRate[spriteKind[j3]] >> 1);
                    break;
                default:
                    break;
            }
            byte kind = spriteKind[j3];
            short hp = kindHp[kind];
            short sx = spriteX[j3];
            int sy = spriteY[j3];
            byte members = kindFormationSize[kind];
            byte fire = spriteFireTimer[j3];
            // n11 is a per-type length in pixels that, scaled by kindSpacing / 256, gives the gap
            // between formation members. The bosses also set bossIndex, and type 5 is taken out of
            // totalEnemies.
            int n11 = 0;
            // Hit points are taken from kindHp. The same value raises the combo when the enemy
            // is destroyed.
            spriteHp[j3] = hp;
            switch (kindType[kind]) {
                case 0:
                    n11 = 30;
                    bossIndex = j3;
                    break;
                case 1:
                    n11 = 79;
                    bossIndex = j3;
                    break;
                case 5:
                    n11 = 40;
                    totalEnemies--;
                    break;
                case 11:
                case 13:
                case 14:
                case 15:
                    n11 = 11;
                    break;
                case 20:
                    n11 = 34;
                    break;
                case 21:
                    n11 = 10;
                    break;
                case 22:
                    n11 = 34;
                    break;
                case 30:
                    n11 = 14;
                    break;
                case 32:
                    n11 = 22;
                    break;
                case 33:
                    n11 = 23;
                    break;
                default:
                    break;
            }
            // members of a formation follow each other at this distance
            int spacing = (n11 * kindSpacing[kind]) >> 8;
            if (members > 1) {
                spriteGroup[j3] = (short) group;
                groupCounts[group] = 1;
            } else {
                spriteGroup[j3] = -1;
            }
            // Example: type 11 (length 11) with kindSpacing 512 gives 22 pixels, so a three-member
            // formation sits at y, y - 22 and y - 44, and each member copies the first member's
            // kind, x, hit points and fire delay.
            for (int l12 = 1; l12 < members; l12++) {
                j3++;
                sy -= spacing;
                hitFlash[j3] = false;
                dead[j3] = false;
                spriteKind[j3] = kind;
                spriteState[j3] = -1;
                spriteX[j3] = sx;
                spriteY[j3] = (short) sy;
                spriteAx[j3] = 0;
                spriteAy[j3] = 0;
                spriteHp[j3] = hp;
                spriteTimer[j3] = 10;
                spriteFireTimer[j3] = fire;
                spriteGroup[j3] = (short) group;
                groupCounts[group]++;
            }
            if (members > 1) {
                group++;
            }
        }
        // Scanning starts with the last ten instances, and each wake-up lowers firstActive by one,
        // so the window grows toward index 0 one instance at a time.
        firstActive = spriteCount - 10;
        activeCount = spriteCount + 12;
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
        }
        runtime.gc();
    }
    
    
    
    /**
     * Resets enemy sprites to idle, shifts them by their type's draw offset
     * and places them at the start of their path.
     */
    private void resetSpriteStates() {
        // Clears pickups left from the previous level.
        for (int i = 0; i < 3; i++) {
            pickupType[i] = -1;
            pickupFrame[i] = 0;
        }
        // Must run exactly once after loadSpriteInstances: the offsets below are subtracted from
        // the loaded positions, so a second call would shift every instance again.
        for (int i = 0; i < spriteCount; i++) {
            byte byte0 = spriteKind[i];
            short path = kindPath[byte0];
            switch (kindType[byte0]) {
                case 0:
                    spriteX[i] -= 15;
                    spriteY[i] -= 54;
                    break;
                case 1:
                    spriteX[i] -= 40;
                    spriteY[i] -= 35;
                    break;
                case 5:
                    spriteX[i] -= 20;
                    spriteY[i] -= 20;
                    break;
                case 11:
                case 13:
                case 14:
                case 15:
                    spriteX[i] -= 7;
                    spriteY[i] -= 7;
                    break;
                case 20:
                    spriteX[i] -= 16;
                    spriteY[i] -= 5;
                    break;
                case 21:
                    spriteX[i] -= 5;
                    spriteY[i] -= 16;
                    break;
                case 22:
                    spriteX[i] -= 10;
                    spriteY[i] -= 8;
                    break;
                case 30:
                    spriteX[i] -= 8;
                    spriteY[i] -= 8;
                    break;
                case 32:
                    spriteX[i] -= 11;
                    spriteY[i] -= 16;
                    break;
                case 33:
                    spriteX[i] -= 11;
                    spriteY[i] -= 11;
                    break;
                default:
                    break;
            }
            spriteState[i] = -1;
            spriteAx[i] = 0;
            spriteAy[i] = 0;
            spriteTimer[i] = 10;
            // The path's start point, converted to 1/16 pixel, becomes the initial offset; a start
            // of (10, -20) gives (160, -320).
            spriteVx[i] = (short) (pathX[path][0] << 4);
            spriteVy[i] = (short) (pathY[path][0] << 4);
        }
    }
    
    

    /**
     * Releases loaded game data and suggests garbage collection.
     */
    private void freeResources() {
        // Drops references to level images and per-instance arrays so memory can be reclaimed
        // before the next screen loads; after this the sprite arrays are null until resetLevel
        // builds them again.
        backgroundImage = null;
        overlayImage = null;
        tilemap = null;
        enemyImage = null;
        spriteSheet = null;
        type11Image = null;
        type13Image = null;
        spriteSheet = null;
        shipImage = null;
        hudImage = null;
        hitFlash = null;
        dead = null;
        spriteKind = null;
        spriteState = null;
        spriteX = null;
        spriteY = null;
        spriteVx = null;
        spriteVy = null;
        spriteAx = null;
        spriteAy = null;
        spriteTimer = null;
        spriteGroup = null;
        spriteHp = null;
        spriteFireTimer = null;
        // Clears the input flags so that a press made on the old screen is not acted on by the new
        // screen's first tick.
        super.fire = false;
        super.anyKeyDown = false;
        super.rightSoftKey = false;
        super.leftSoftKey = false;
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
            reportError("freeData: sleep");
            return;
        }
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
            reportError("freeData: sleep");
        }
    }
    
    
    
    /**
     * Switches to the requested screen, initializing what is required for it.
     */
    private void setScreen(int state) {
        // The pause screen (14) keeps all level data and only resets its own timer and cursor, so
        // play can continue from the same frame.
        if (state == 14) {
            stateTimer = 0;
            menuCursor = 0;
            super.loadState = state;
            return;
        }
        // updating stays false while the screen's resources are loading and is set back to true at
        // the end.
        super.updating = false;
        freeResources();
        stateTimer = 0;
        super.loadState = state;
        if (state == 0) {
            backgroundImage = loadImage("ID");
            menuCursor = 0;
        } else if ((state == 1 || state == 11 || state == 12)) {
            backgroundImage = loadImage("m1");
            overlayImage = loadImage("m0");
        } else if (state == 2) {
            backgroundImage = loadImage("m1");
            overlayImage = loadImage("m0");
        } else if (state == 3) {
            // A new game starts at level 0 with the chosen ship's health and speeds; ship has to
            // be set first because resetLevel reads it for the scroll step.
            level = 0;
            switch (ship) {
            case 0:
                shipImage = loadImage("h3");
                maxHealth = 16;
                speed = 600;
                stepSize = 2;
                break;
            case 1:
                shipImage = loadImage("h1");
                maxHealth = 13;
                speed = 900;
                stepSize = 3;
                break;
            case 2:
                shipImage = loadImage("h2");
                maxHealth = 10;
                speed = 1200;
                stepSize = 4;
                break;
            default:
                break;
            }
            // Full health, three spare lives, no score and the first weapon level for the new
            // game.
            health = maxHealth;
            lives = 3;
            score = 0;
            weaponLevel = 0;
            resetLevel();
            hudImage = loadImage("p");
            type11Image = loadImage("s1");
            type13Image = loadImage("s2");
            hitImage = loadImage("w");
            spriteSheet = loadImage("a2");
            if (musicOn) {
                if (music != null) {
                    music.stop();
                    music = null;
                }
                music = new MidiPlayer(this, "g.mid");
                music.play(-1);
            }
        } else if (state == 7) {
            backgroundImage = loadImage("m1");
            // If the final score does not enter this difficulty's table, name entry is skipped and
            // the main menu opens.
            highScores[selection].currentScore = score;
            if (!highScores[selection].isHighScore()) {
                setScreen(2);
            }
        } else if ((state == 8 || state == 9 || state == 10)) {
            backgroundImage = loadImage("m1");
            overlayImage = loadImage("a");
            // On these screens selection picks the high-score table and starts at the middle one;
            // trailType[0..5] are reused as frame counters for the legend on screen 10.
            selection = 1;
            trailType[0] = 0;
            trailType[1] = 0;
            trailType[2] = 0;
            trailType[3] = 0;
            trailType[4] = 0;
            trailType[5] = 0;
        }
        super.updating = true;
    }
    
    

    /**
     * Resets the current stage: reloads tilemap, sprites, and effects.
     */
    private void resetLevel() {
        backgroundImage = null;
        overlayImage = null;
        tilemap = null;
        enemyImage = null;
        hitFlash = null;
        spriteKind = null;
        spriteState = null;
        spriteX = null;
        spriteY = null;
        spriteVx = null;
        spriteVy = null;
        spriteAx = null;
        spriteAy = null;
        spriteTimer = null;
        spriteGroup = null;
        dead = null;
        spriteHp = null;
        spriteFireTimer = null;
        stateTimer = 0;
        // Snapshot of the values at the start of the level; tick restores them when the level is
        // failed.
        savedHealth = health;
        savedLives = lives;
        savedScore = score;
        savedWeaponLevel = weaponLevel;
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
        }
        runtime.gc();
        // The scroll step matches the ship's stepSize: 2, 3 or 4.
        int scrollStep = 0;
        switch (ship) {
        case 0:
            scrollStep = 2;
            break;
        case 1:
            scrollStep = 3;
            break;
        case 2:
            scrollStep = 4;
            break;
        default:
            break;
        }
        // Hits each boss part can take: low counts on levels 0 and 1, higher ones from level 2 on.
        if (level <= 1) {
            ammoA = 10;
            ammoB = 10;
            ammoC = 15;
            ammoD = 10;
            ammoE = 10;
        } else {
            ammoA = 45;
            ammoB = 45;
            ammoC = 70;
            ammoD = 80;
            ammoE = 80;
        }
        // The cooldowns only count down while the boss is active, so its first shots come after 6
        // and 11 of those ticks.
        cooldownA = 5;
        cooldownB = 10;
        phaseTwo = false;
        victoryTimer = 0;
        tilemap = new TileLayer(this, (short) 8, (short) 8, (short) 16,
                (short) 17, (short) 18, (short) 250, scrollStep, 1);
        // Tiles come from /l<level>.dat, for example /l0.dat for the first level.
        InputStream inputStream = getClass().getResourceAsStream(
                "/l" + Integer.toString(level) + ".dat");
        tilemap.readTiles(inputStream);
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
        }
        runtime.gc();
        // Instances are loaded before their states are reset, because resetSpriteStates adjusts
        // the positions that loadSpriteInstances has read.
        loadSpriteInstances();
        resetSpriteStates();
        facing = 0;
        // 13824 is 54 pixels in 8.8 fixed point. With playerY at 214 the ship starts below the
        // screen, and the intro in tick lifts it by 4 pixels per tick for 30 ticks, to 94.
        playerX = 13824;
        playerY = 214;
        // -1 means not invulnerable; hits only hurt while it is negative.
        invulnerableTimer = -1;
        autoFire = true;
        autoFireTimer = 0;
        // Levels 0 and 1 share one tileset and boss image, levels 2 to 4 share the other.
        switch (level) {
        case 0:
            backgroundImage = loadImage("t1");
            overlayImage = loadImage("b2");
            break;
        case 1:
            backgroundImage = loadImage("t1");
            overlayImage = loadImage("b2");
            break;
        case 2:
            backgroundImage = loadImage("t2");
            overlayImage = loadImage("b1");
            break;
        case 3:
            backgroundImage = loadImage("t2");
            overlayImage = loadImage("b1");
            break;
        case 4:
            backgroundImage = loadImage("t2");
            overlayImage = loadImage("b1");
            break;
        default:
            break;
        }
        // The tileset has to be set before the first draw of the tilemap.
        tilemap.tileset = backgroundImage;
        tilemap.draw();
        enemyImage = loadImage("c");
        killCount = 0;
        percentText = "%0";
        inMenu = false;
        resetMilestones();
        // Empties every effect ring buffer and resets its write index so the new level starts with
        // nothing in flight.
        trailIndex = 0;
        for (int i = 0; i < 15; i++) {
            trailX[i] = 0;
            trailY[i] = 0;
            trailType[i] = -1;
        }
        collectibleIndex = 0;
        for (int i = 0; i < 5; i++) {
            collectibleX[i] = 0;
            collectibleY[i] = 0;
            collectibleFrame[i] = -1;
        }
        repairIndex = 0;
        for (int i = 0; i < 2; i++) {
            repairX[i] = 0;
            repairY[i] = 0;
            repairFrame[i] = 0;
            repairOn[i] = false;
        }
        particleIndex = 0;
        for (int i = 0; i < 70; i++) {
            particleX[i] = 0;
            particleY[i] = 0;
            particleVx[i] = 0;
            particleVy[i] = 0;
            particleType[i] = -1;
        }
        markIndex = 0;
        for (int i = 0; i < 4; i++) {
            markX[i] = 0;
            markY[i] = 0;
            // -10 marks the mark slot as free.
            markLife[i] = -10;
        }
        popupIndex = 0;
        for (int i = 0; i < 3; i++) {
            popupX[i] = 0;
            popupY[i] = 0;
            popupVx[i] = 0;
            popupVy[i] = 0;
            popupValue[i] = 0;
            popupLife[i] = -1;
        }
        resetMilestones();
    }

    /**
     * Clears milestone banner state and combo tracking.
     */
    private void resetMilestones() {
        bannerX = 128;
        bannerType = -1;
        combo = 0;
        reachedTier1 = false;
        reachedTier2 = false;
        reachedTier3 = false;
        reachedTier4 = false;
        reachedTier5 = false;
        reachedTier6 = false;
        reachedTier7 = false;
    }
    
    

    /**
     * Fires the player's shots; from weapon level 5 on two shots side by side.
     */
    private void fireShots() {
        // Shots start 9 pixels above the ship's top and store world x, so they keep their map
        // position when the view scrolls sideways; y stays in screen space, and render moves it up
        // 9 pixels per frame.
        if (weaponLevel <= 4) {
            trailX[trailIndex] = (playerX >> 8) + 8 + tilemap.getPixelX();
            trailY[trailIndex] = playerY + -9;
            trailType[trailIndex] = weaponLevel;
            trailIndex++;
            if (trailIndex >= 15) {
                trailIndex = 0;
                return;
            }
        } else {
            // Twin shots sit 8 pixels apart, 2 and 10 pixels right of the ship's left edge, using
            // frame weaponLevel - 5.
            trailX[trailIndex] = (playerX >> 8) + 2 + tilemap.getPixelX();
            trailY[trailIndex] = playerY + -9;
            trailType[trailIndex] = weaponLevel - 5;
            trailIndex++;
            if (trailIndex >= 15) {
                trailIndex = 0;
            }
            trailX[trailIndex] = (playerX >> 8) + 10 + tilemap.getPixelX();
            trailY[trailIndex] = playerY + -9;
            trailType[trailIndex] = weaponLevel - 5;
            trailIndex++;
            if (trailIndex >= 15) {
                trailIndex = 0;
            }
        }
    }
    
    

    /**
     * Creates a score popup at the given screen position and adds the value to score.
     */
    private void spawnScorePopup(int value, int x, int y) {
        // Converts to world coordinates so the popup stays with the map while it scrolls; render
        // subtracts the scroll again.
        x += tilemap.getPixelX();
        y += tilemap.getPixelY();
        popupX[popupIndex] = x << 8;
        popupY[popupIndex] = y << 8;
        // Each axis gets 500 plus nextRandom(600) in 1/256 pixel per frame, and its sign is
        // flipped when nextRandom(128) is below 64.
        popupVx[popupIndex] = 500 + nextRandom(600);
        popupVy[popupIndex] = 500 + nextRandom(600);
        if (nextRandom(128) < 64) {
            popupVx[popupIndex] = -popupVx[popupIndex];
        }
        if (nextRandom(128) < 64) {
            popupVy[popupIndex] = -popupVy[popupIndex];
        }
        // A life of 6 shows the popup for seven frames, because render decrements the life before
        // drawing and still draws at -1.
        popupLife[popupIndex] = 6;
        popupValue[popupIndex] = value;
        // The value counts toward the score at once; the popup only displays it.
        score += value;
        popupIndex++;
        if (popupIndex >= 3) {
            popupIndex = 0;
        }
    }
    
    

    /**
     * Drops a collectible at the given screen position and counts it as dropped.
     */
    private void spawnCollectible(int x, int y) {
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        // Five-slot ring: a sixth drop replaces the oldest collectible, which nevertheless stays
        // counted in droppedCount.
        collectibleX[collectibleIndex] = x;
        collectibleY[collectibleIndex] = y;
        collectibleFrame[collectibleIndex] = 0;
        collectibleIndex++;
        if (collectibleIndex >= 5) {
            collectibleIndex = 0;
        }
        droppedCount++;
    }
    
    

    /**
     * Spawns a pickup item at the given screen position. The type selects the
     * pickup frame and behavior when collected.
     */
    private void spawnPickup(int type, int x, int y) {
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        // Stored in world coordinates as shorts; render subtracts the scroll when drawing and
        // testing pickup.
        pickupX[pickupIndex] = (short) x;
        pickupY[pickupIndex] = (short) y;
        pickupType[pickupIndex] = (byte) type;
        pickupFrame[pickupIndex] = 0;
        pickupIndex++;
        if (pickupIndex >= 3) {
            pickupIndex = 0;
        }
    }
    
    

    /**
     * Drops a repair pickup at the given screen position.
     */
    private void spawnRepair(int x, int y) {
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        // Only two repair slots, so a third drop replaces the older of the two.
        repairOn[repairIndex] = true;
        repairX[repairIndex] = x;
        repairY[repairIndex] = y;
        repairFrame[repairIndex] = 0;
        repairIndex++;
        if (repairIndex >= 2) {
            repairIndex = 0;
        }
    }
    
    

    /**
     * Spawns an enemy projectile of the given weapon type at the given screen
     * position. Types below 3 are aimed at the player, the others fly in fixed
     * patterns.
     */
    private void spawnBullet(int type, int x, int y) {
        // Spawn points outside 0..128 on either axis produce no bullet, so enemies above, below or
        // beside the screen do not fire.
        if (x < 0) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (x > 128) {
            return;
        }
        if (y > 128) {
            return;
        }
        // Patterned types 3 and above: through the case order and the fall-through, type 5 fires
        // eight bullets, type 4 four and type 3 two.
        if (type >= 3) {
            x = x + tilemap.getPixelX();
            y = y + tilemap.getPixelY();
            switch (type) {
            case 5: {
                // Diagonal bullets use three quarters of the weapon speed on each axis; speed 256
                // gives 192, which keeps their overall speed close to the straight bullets'.
                int vy = (weaponSpeed[type] * 3) >> 2;
                if (vy == 0) {
                    vy = 1;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = -vy;
                particleVy[particleIndex] = -vy;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = -vy;
                particleVy[particleIndex] = vy;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = vy;
                particleVy[particleIndex] = -vy;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = vy;
                particleVy[particleIndex] = vy;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
            }
            // falls through: the spread also fires the vertical and horizontal pairs
            case 4: {
                // This block and the next read weaponSpeed[type] with the original type, so a
                // spread entered through type 5 uses type 5's speed for all eight bullets.
                int vx = weaponSpeed[type];
                if (vx == 0) {
                    vx = 1;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = 0;
                particleVy[particleIndex] = -vx;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = 0;
                particleVy[particleIndex] = vx;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
            }
            // falls through
            case 3: {
                int vx = weaponSpeed[type];
                if (vx == 0) {
                    vx = 1;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = -vx;
                particleVy[particleIndex] = 0;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleVx[particleIndex] = vx;
                particleVy[particleIndex] = 0;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                break;
            }
            // Type 6 flies horizontally: left when its world x is over 72, otherwise right.
            case 6: {
                int vx = weaponSpeed[type];
                if (vx == 0) {
                    vx = 1;
                }
                if (x > 72) {
                    vx = -vx;
                }
                particleVx[particleIndex] = vx;
                particleVy[particleIndex] = 0;
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                break;
            }
            case 7: {
                int vx = weaponSpeed[type];
                if (vx == 0) {
                    vx = 1;
                }
                // Type 7 falls with the weapon speed and drifts sideways at the same speed, to the
                // left when its world x is over 72.
                particleVy[particleIndex] = vx;
                if (x > 72) {
                    vx = -vx;
                }
                particleVx[particleIndex] = vx;
                particleX[particleIndex] = x << 8;
                particleY[particleIndex] = y << 8;
                particleType[particleIndex] = type;
                particleIndex++;
                if (particleIndex >= 70) {
                    particleIndex = 0;
                }
                break;
            }
            default:
                break;
            }
        } else {
            // Types 0 to 2 aim at a point 6 pixels right of the ship's left edge, at its top. The
            // offset is scaled to weaponSpeed by the factor (speed << 8) / distance and shifted
            // back. Example: offset (30, 40), distance 50, speed 512 give factor 2621 and velocity
            // (307, 409), about 511 long. When the ship sits exactly on the spawn point the
            // distance is 0 and the bullet does not move.
            int i1 = (playerX >> 8) + 6 - x;
            int j1 = playerY - y;
            x = x + tilemap.getPixelX();
            y = y + tilemap.getPixelY();
            particleX[particleIndex] = x << 8;
            particleY[particleIndex] = y << 8;
            particleType[particleIndex] = type;
            int k1;
            if ((k1 = MathUtil
                    .sqrt(i1 * i1 + j1 * j1)) != 0) {
                k1 = (weaponSpeed[type] << 8) / k1;
            }
            int l1 = i1 * k1;
            int i2 = j1 * k1;
            l1 >>= 8;
            i2 >>= 8;
            particleVx[particleIndex] = l1;
            particleVy[particleIndex] = i2;
            particleIndex++;
            if (particleIndex >= 70) {
                particleIndex = 0;
            }
        }
    }
    
    

    /**
     * Creates multiple debris marker entries around the given screen position.
     */
    private void spawnDebris(int x, int y) {
        // Fills all four mark slots: two frames start at once and two after delays of 7 and 3
        // ticks, because markLife counts up from a negative value and is only drawn from 0 on.
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        markX[markIndex] = x - 12;
        markY[markIndex] = y - 12;
        markLife[markIndex] = 0;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
        markX[markIndex] = x + 2;
        markY[markIndex] = y - 2;
        markLife[markIndex] = -7;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
        markX[markIndex] = x - 3;
        markY[markIndex] = y + 22;
        markLife[markIndex] = -3;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
        markX[markIndex] = x + 7;
        markY[markIndex] = y + 42;
        markLife[markIndex] = 0;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
    }
    
    

    /**
     * Creates a small set of spark markers around the given screen position.
     */
    private void spawnSparks(int x, int y) {
        // Three marks, the second delayed by 7 ticks and the third by 3, spread over a smaller
        // area than spawnDebris.
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        markX[markIndex] = x - 12;
        markY[markIndex] = y - 12;
        markLife[markIndex] = 0;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
        markX[markIndex] = x + 2;
        markY[markIndex] = y - 2;
        markLife[markIndex] = -7;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
        markX[markIndex] = x - 3;
        markY[markIndex] = y + 12;
        markLife[markIndex] = -3;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
    }
    
    

    /**
     * Spawns a single dust mark at the given screen position.
     */
    private void spawnDust(int x, int y) {
        // One mark, drawn from the next frame on, centred 12 pixels up and left of the given
        // point.
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        markX[markIndex] = x - 12;
        markY[markIndex] = y - 12;
        markLife[markIndex] = 0;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
    }
    
    

    /**
     * Spawns a deactivated mark slot at the given screen position.
     */
    private void spawnPuff(int x, int y) {
        // Still advances markIndex, so it replaces whatever mark held that slot.
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        markX[markIndex] = x - 12;
        markY[markIndex] = y - 12;
        markLife[markIndex] = -10;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
    }
    
    

    /**
     * Spawns a single spark mark at the given screen position.
     */
    private void spawnSpark(int x, int y) {
        // Uses a 3-pixel offset instead of the 12 used by the larger marks, for the small hit
        // effects.
        x = x + tilemap.getPixelX();
        y = y + tilemap.getPixelY();
        markX[markIndex] = x - 3;
        markY[markIndex] = y - 3;
        markLife[markIndex] = 0;
        markIndex++;
        if (markIndex >= 4) {
            markIndex = 0;
        }
    }
    
    
    
    /**
     * @see unnamed.GameEngine#releaseResources()
     */
    public final void releaseResources() {
        // Stops and drops the music player; later screens create a new one when music is on.
        if (music != null) {
            music.stop();
            music = null;
        }
    }
    


    /**
     * Handles focus loss (e.g., app minimized): clears input, pauses a running
     * game, stops the music and flags the next paint for resuming.
     */
    public final void hideNotify() {
        // Clears every key flag so that no key held while the application lost focus keeps acting
        // afterwards.
        super.fire = false;
        super.anyKeyDown = false;
        super.rightSoftKey = false;
        super.leftSoftKey = false;
        super.left = false;
        super.right = false;
        super.up = false;
        super.down = false;
        super.key0 = false;
        // Only a running game is sent to the pause screen; menus and the inMenu overlay stay as
        // they are.
        if (super.loadState == 3 && !inMenu) {
            super.rightSoftKey = false;
            super.leftSoftKey = false;
            inMenu = false;
            setScreen(14);
        }
        if (music != null) {
            musicOn = false;
            music.stop();
            music = null;
        }
        // The next render restarts music where the setting allows and skips drawing for that
        // frame.
        resumePending = true;
    }
    
    
    
    /**
     * Advances an enemy to the next segment of its path. Bosses loop their
     * path, other enemies leave the level at its end.
     */
    private void advanceSprite(int i) {
        byte byte0 = spriteKind[i];
        short path = kindPath[byte0];
        int state = spriteState[i];
        // A boss that has reached its last point jumps to the end of segment 1: the start point
        // plus segment 1's length times its direction / 256, in 1/16 pixel. It then continues with
        // segment 2 below, so it circles over points 1 to the end.
        if (kindType[byte0] <= 2 && state >= pathLength[path] - 1) {
            state = 1;
            short delay = pathSegmentLength[path][1];
            spriteState[i] = 1;
            spriteVx[i] = (short) (pathX[path][0] + ((delay
                    * pathX[path][1]) >> 8) << 4);
            spriteVy[i] = (short) (pathY[path][0] + ((delay
                    * pathY[path][1]) >> 8) << 4);
        }
        // Ground units (type 20 and above) stop one segment before the last point, other units at
        // the last one.
        int n4 = 1;
        if (kindType[byte0] >= 20) {
            n4 = 2;
        }
        if (state < pathLength[path] - n4) {
            // A sleeping instance (-1) starts at segment 1, the first segment that has a
            // direction.
            if (state == -1) {
                state = 0;
            }
            spriteState[i] = (short) ++state;
            short speed = kindPathSpeed[byte0];
            short targetX = pathX[path][state];
            short targetY = pathY[path][state];
            short targetDelay = pathSegmentLength[path][state];
            int dx;
            int dy;
            dx = targetX * speed;
            dy = targetY * speed;
            // The acceleration is the x256 unit direction times kindPathSpeed, shifted right by 12.
            // Example: direction 150 with speed 256 gives 150*256 >> 12 = 9 per tick, in the same
            // 1/16 pixel units as spriteVx.
            spriteAx[i] = (short) (dx >> 12);
            spriteAy[i] = (short) (dy >> 12);
            // The segment length is kept in 1/16 units. updateSprites takes kindPathSpeed >> 4 off
            // it each tick, so faster kinds finish a segment in fewer ticks.
            spriteTimer[i] = (short) (targetDelay << 4);
            return;
        }
        // An air unit that runs out of path is moved far below the screen and counted as gone,
        // which reduces activeCount; ground units stay where they are. Either way, state 30000
        // marks the path as finished and stops the movement.
        if (kindType[byte0] < 20) {
            spriteY[i] = 30000;
            dead[i] = true;
            activeCount--;
            if (activeCount < 0) {
                activeCount = 0;
            }
        }
        spriteState[i] = 30000;
        spriteAx[i] = 0;
        spriteAy[i] = 0;
        spriteTimer[i] = 30000;
        // Any enemy other than type 5 leaving its path ends the combo and clears the tier flags.
        if (kindType[byte0] != 5) {
            resetMilestones();
        }
    }
    
    

    /**
     * Moves the active enemies along their paths, lets them fire and checks
     * the player's shots against the boss and the other enemies.
     */
    private void updateSprites() {
        // Scroll offset for this tick; a screen position is the base position plus offset >> 4
        // minus this value.
        int xad = tilemap.getPixelX();
        int yad = tilemap.getPixelY();
        int end;
        if ((end = activeCount) > spriteCount) {
            end = spriteCount;
        }
        // Only the window between firstActive and activeCount, clamped to spriteCount, is updated
        // each tick.
        for (int n = firstActive; n < end; n++) {
            if (!dead[n]) {
                int sy = spriteY[n] + (spriteVy[n] >> 4);
                if (spriteState[n] == -1) {
                    byte kind = spriteKind[n];
                    // wakes up once the view has scrolled close enough
                    if (sy > yad - kindWakeDistance[kind]) {
                        advanceSprite(n);
                        // firstActive moves down by one so that one more instance is scanned on
                        // the next tick.
                        firstActive--;
                        if (firstActive < 0) {
                            firstActive = 0;
                        }
                        // Air units switch to screen coordinates at this moment, so from now on
                        // they move with the view; ground units keep world y and scroll with the
                        // map.
                        if (kindType[kind] < 20) {
                            spriteY[n] -= yad;
                        }
                    }
                } else {
                    byte kind = spriteKind[n];
                    // After the boss is destroyed it no longer follows its path but sinks: its
                    // offset grows by 16, one pixel, on three ticks out of four (stateTimer 0, 1
                    // and 2 mod 4) while victoryTimer is under 100.
                    if (kindType[kind] <= 2 && victoryTimer > 0) {
                        if (((stateTimer & 1) == 0 || (stateTimer & 3) == 1) && victoryTimer < 100) {
                            spriteVy[n] += 16;
                        }
                    } else {
                        // Example: kindPathSpeed 256 takes 16 per tick, so a 50-pixel segment
                        // (timer 800) lasts 50 ticks before advanceSprite moves on.
                        spriteTimer[n] -= kindPathSpeed[kind] >> 4;
                        if (spriteTimer[n] <= 0) {
                            advanceSprite(n);
                        } else {
                            spriteVx[n] += spriteAx[n];
                            spriteVy[n] += spriteAy[n];
                        }
                    }
                    // Bosses fire from fixed points on their bodies using the shared cooldownA and
                    // cooldownB, and each gun only fires while its part still has hits left.
                    if (kindType[kind] <= 2) {
                        short type = kindType[kind];
                        int y = spriteY[n] + (spriteVy[n] >> 4);
                        if (type >= 20) {
                            y -= yad;
                        }
                        int x = spriteX[n] + (spriteVx[n] >> 4) - xad;
                        switch (type) {
                            case 0:
                                cooldownA--;
                                if (cooldownA < 0) {
                                    // The counter keeps running below zero, and the enemy fires on
                                    // every tick until the counter falls below 1 - weaponBurst;
                                    // only then is it reloaded. The result is bursts of
                                    // weaponBurst shots. Example: with a limit of 3 it fires at
                                    // -1, -2 and -3, and is reloaded at -3.
                                    if (1 - weaponBurst[0] > cooldownA) {
                                        switch (selection) {
                                            case 0:
                                                cooldownA = (byte) (kindFireRate[spriteKind[n]] + (kindFireRate[spriteKind[n]] >> 1));
                                                break;
                                            case 1:
                                                cooldownA = kindFireRate[spriteKind[n]];
                                                break;
                                            case 2:
                                                cooldownA = (byte) (kindFireRate[spriteKind[n]] >> 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (ammoA > 0) {
                                        spawnBullet(0, x - 4, y + 70);
                                    }
                                    if (ammoB > 0) {
                                        spawnBullet(0, x + 19, y + 70);
                                    }
                                }
                                // The core gun fires weapon 2 in bursts of weaponBurst[2] shots
                                // from (x + 4, y + 41).
                                cooldownB--;
                                if (cooldownB < 0) {
                                    if (1 - weaponBurst[2] > cooldownB) {
                                        switch (selection) {
                                            case 0:
                                                cooldownB = (byte) (kindFireRate[spriteKind[n]] + (kindFireRate[spriteKind[n]] >> 1));
                                                break;
                                            case 1:
                                                cooldownB = kindFireRate[spriteKind[n]];
                                                break;
                                            case 2:
                                                cooldownB = (byte) (kindFireRate[spriteKind[n]] >> 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (ammoC > 0) {
                                        spawnBullet(2, x + 4, y + 41);
                                    }
                                }
                                break;
                            case 1:
                                // Boss 1 fires weapon 1 from its two lower guns until both are
                                // destroyed; in phase two it fires from its upper guns and adds
                                // weapon 5's eight-way spread from its centre, so p.txt must
                                // define at least six weapons for weaponBurst[5].
                                if (!phaseTwo) {
                                    cooldownA--;
                                    if (cooldownA < 0) {
                                        if (1 - weaponBurst[1] > cooldownA) {
                                            switch (selection) {
                                                case 0:
                                                    cooldownA = (byte) (kindFireRate[spriteKind[n]] + (kindFireRate[spriteKind[n]] >> 1));
                                                    break;
                                                case 1:
                                                    cooldownA = kindFireRate[spriteKind[n]];
                                                    break;
                                                case 2:
                                                    cooldownA = (byte) (kindFireRate[spriteKind[n]] >> 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (ammoA > 0) {
                                            spawnBullet(1, x + 23, y + 58);
                                        }
                                        if (ammoB > 0) {
                                            spawnBullet(1, x + 45, y + 58);
                                        }
                                    }
                                    break;
                                }
                                cooldownA--;
                                if (cooldownA < 0) {
                                    if (1 - weaponBurst[1] > cooldownA) {
                                        switch (selection) {
                                            case 0:
                                                cooldownA = (byte) (kindFireRate[spriteKind[n]] + (kindFireRate[spriteKind[n]] >> 1));
                                                break;
                                            case 1:
                                                cooldownA = kindFireRate[spriteKind[n]];
                                                break;
                                            case 2:
                                                cooldownA = (byte) (kindFireRate[spriteKind[n]] >> 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (ammoE > 0) {
                                        spawnBullet(1, x + 15, y + 17);
                                    }
                                    if (ammoD > 0) {
                                        spawnBullet(1, x + 54, y + 17);
                                    }
                                }
                                cooldownB--;
                                if (cooldownB < 0) {
                                    if (1 - weaponBurst[5] > cooldownB) {
                                        switch (selection) {
                                            case 0:
                                                cooldownB = (byte) (kindFireRate[spriteKind[n]] + (kindFireRate[spriteKind[n]] >> 1));
                                                break;
                                            case 1:
                                                cooldownB = kindFireRate[spriteKind[n]];
                                                break;
                                            case 2:
                                                cooldownB = (byte) (kindFireRate[spriteKind[n]] >> 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (ammoC > 0) {
                                        spawnBullet(5, x + 36, y + 19);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Other enemies use their kind's weapon and their own fire timer, with the
                        // same burst and difficulty rules as the bosses.
                        short range = kindWeapon[kind];
                        spriteFireTimer[n]--;
                        if (spriteFireTimer[n] < 0) {
                            if (1 - weaponBurst[range] > spriteFireTimer[n]) {
                                switch (selection) {
                                    case 0:
                                        spriteFireTimer[n] = (byte) (kindFireRate[spriteKind[n]] + (kindFireRate[spriteKind[n]] >> 1));
                                        break;
                                    case 1:
                                        spriteFireTimer[n] = kindFireRate[spriteKind[n]];
                                        break;
                                    case 2:
                                        spriteFireTimer[n] = (byte) (kindFireRate[spriteKind[n]] >> 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            short type = kindType[kind];
                            int y = spriteY[n] + (spriteVy[n] >> 4);
                            if (type >= 20) {
                                y -= yad;
                            }
                            int x = spriteX[n] + (spriteVx[n] >> 4) - xad;
                            // The spawn point is each type's muzzle; types without a case here,
                            // such as 5 and 11 to 15, count down their timer but never spawn a
                            // bullet.
                            switch (type) {
                                case 20:
                                    x += 10;
                                    spawnBullet(range, x, y + 9);
                                    break;
                                case 21:
                                    x += 3;
                                    spawnBullet(range, x, y + 13);
                                    break;
                                case 22:
                                    x += 10;
                                    spawnBullet(range, x, y + 9);
                                    break;
                                case 30:
                                    x += 8;
                                    spawnBullet(range, x, y + 9);
                                    break;
                                case 32:
                                    x += 6;
                                    y += 3;
                                    spawnBullet(range, x, y + 9);
                                    break;
                                case 33:
                                    x += 8;
                                    y -= 2;
                                    spawnBullet(range, x, y + 9);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Each active shot is tested first against the boss parts and then, if it is still alive,
        // against the other instances; a shot is used up by its first hit.
        for (int j = 0; j < 15; j++) {
            if (trailType[j] != -1) {
                // Adding 4 moves to the shot's centre and subtracting the scroll gives its screen
                // x; trailY is already a screen y.
                int bulletX = trailX[j] + 4 - xad;
                int bulletY = trailY[j];
                // The boss is tested only while it is awake and not yet marked dead.
                if (bossIndex != -1 && !dead[bossIndex] && spriteState[bossIndex] != -1) {
                    byte kind = spriteKind[bossIndex];
                    short type = kindType[kind];
                    int by;
                    // Only while the boss's top lies between 160 pixels above the screen and the
                    // bottom edge.
                    if ((by = spriteY[bossIndex] + (spriteVy[bossIndex] >> 4)) >= -160 && by < 128) {
                        int bx = spriteX[bossIndex] + (spriteVx[bossIndex] >> 4) - xad;
                        if (type == 0) {
                            // Each part takes hits within 15 pixels vertically and 7 horizontally
                            // (8 for the core); a part with no hits left lets shots pass.
                            int gunX = bx - 1;
                            int gunY = by + 67;
                            if (Math.abs(bulletY - gunY) < 15) {
                                if (Math.abs(bulletX - gunX) < 7 && ammoA > 0) {
                                    spawnSpark(gunX - 8, gunY + 2);
                                    trailType[j] = -1;
                                    ammoA--;
                                }
                                gunX += 25;
                                if (Math.abs(bulletX - gunX) < 7 && ammoB > 0) {
                                    spawnSpark(gunX - 8, gunY + 2);
                                    trailType[j] = -1;
                                    ammoB--;
                                }
                            }
                            int coreX = bx + 12;
                            int coreY = by + 40;
                            if (Math.abs(bulletY - coreY) < 15 && ammoC > 0 && Math.abs(bulletX - coreX) < 8) {
                                spawnSpark(coreX - 8, coreY + 2);
                                trailType[j] = -1;
                                ammoC--;
                            }
                            // Destroying all three parts counts the boss as one kill and starts
                            // victoryTimer; the == 0 test keeps this from repeating on later
                            // shots.
                            if (ammoA <= 0 && ammoB <= 0 && ammoC <= 0 && victoryTimer == 0) {
                                spawnDebris(bx + 2, by + 35);
                                victoryTimer = 1;
                                killCount++;
                                percentText = "%" + Integer.toString(100 * killCount / totalEnemies);
                            }
                        } else {
                            int gunX = bx + 18;
                            int gunY = by + 17;
                            // The upper guns at bx + 18 and bx + 57 and the core take hits only in
                            // phase two. The core test is nested inside the gun row check, so a
                            // core hit also needs the shot within 15 pixels of by + 17.
                            if (Math.abs(bulletY - gunY) < 15 && phaseTwo) {
                                if (Math.abs(bulletX - gunX) < 7 && ammoE > 0) {
                                    spawnSpark(gunX - 8, gunY + 2);
                                    trailType[j] = -1;
                                    ammoE--;
                                }
                                gunX += 39;
                                if (Math.abs(bulletX - gunX) < 7 && ammoD > 0) {
                                    spawnSpark(gunX - 8, gunY + 2);
                                    trailType[j] = -1;
                                    ammoD--;
                                }
                                int coreX = bx + 39;
                                int coreY = by + 19;
                                if (Math.abs(bulletY - coreY) < 15 && ammoC > 0 && Math.abs(bulletX - coreX) < 7) {
                                    spawnSpark(coreX - 8, coreY + 2);
                                    trailType[j] = -1;
                                    ammoC--;
                                }
                                if (ammoC <= 0 && ammoD <= 0 && ammoE <= 0 && victoryTimer == 0) {
                                    spawnSparks(bx, by);
                                    victoryTimer = 1;
                                    killCount++;
                                    percentText = "%" + Integer.toString(100 * killCount / totalEnemies);
                                }
                            }
                            // The lower guns take hits only in phase one; when both are gone,
                            // phaseTwo switches the targets to the upper guns.
                            int lowX = bx + 26;
                            int lowY = by + 58;
                            if (Math.abs(bulletY - lowY) < 15 && !phaseTwo) {
                                if (Math.abs(bulletX - lowX) < 7 && ammoA > 0) {
                                    spawnSpark(lowX - 8, lowY + 2);
                                    trailType[j] = -1;
                                    ammoA--;
                                }
                                lowX += 22;
                                if (Math.abs(bulletX - lowX) < 7 && ammoB > 0) {
                                    spawnSpark(lowX - 8, lowY + 2);
                                    trailType[j] = -1;
                                    ammoB--;
                                }
                                if (ammoB <= 0 && ammoA <= 0) {
                                    phaseTwo = true;
                                }
                            }
                        }
                    }
                }
                if (trailType[j] != -1) {
                    for (int n = firstActive; n < end; n++) {
                        if (!dead[n] && spriteState[n] != -1) {
                            byte kind = spriteKind[n];
                            short type = kindType[kind];
                            int ey = spriteY[n] + (spriteVy[n] >> 4);
                            if (type >= 20) {
                                ey -= yad;
                            }
                            // Type 5 is never hit, and instances more than 30 pixels above the
                            // screen or below it are skipped.
                            if (ey >= -30 && ey < 128 && type != 5 && Math.abs(bulletY - ey) < 15) {
                                int ex = spriteX[n] + (spriteVx[n] >> 4) - xad;
                                // ex and ey move to each type's hit centre. Bosses get +1000, so
                                // the 8-pixel test below never matches them and they are left to
                                // the part checks above.
                                switch (type) {
                                    case 0:
                                        ex += 1000;
                                        break;
                                    case 1:
                                        ex += 1000;
                                        break;
                                    case 11:
                                    case 13:
                                    case 14:
                                    case 15:
                                        ex += 7;
                                        break;
                                    case 20:
                                        ex += 15;
                                        break;
                                    case 21:
                                        ex += 5;
                                        ey += 8;
                                        break;
                                    case 22:
                                        ex += 10;
                                        break;
                                    case 30:
                                        ex += 8;
                                        break;
                                    case 32:
                                        // Type 32 moves its hit centre 3 pixels right once it is
                                        // down to its last hit.
                                        if (spriteHp[n] > 1) {
                                            ex += 9;
                                        } else {
                                            ex += 12;
                                        }
                                        ey += 11;
                                        break;
                                    case 33:
                                        ex += 11;
                                        ey += 5;
                                        break;
                                    default:
                                        break;
                                }
                                if (Math.abs(bulletX - ex) < 8) {
                                    spriteHp[n]--;
                                    if (spriteHp[n] > 0) {
                                        hitFlash[n] = true;
                                        spawnSpark(ex - 8, ey + 2);
                                    } else {
                                        // The kill raises killCount and the percentage text; 13
                                        // kills out of 20 give "%65".
                                        killCount++;
                                        percentText = "%" + Integer.toString(100 * killCount / totalEnemies);
                                        dead[n] = true;
                                        // Tougher kinds raise the combo faster, since a kind with
                                        // 3 hit points adds 3. Example: kills worth 4 and then 3
                                        // reach 7 and pay tier 1, 100 points, at the second kill.
                                        combo += kindHp[kind];
                                        // The else-if chain awards at most one milestone per kill,
                                        // even when one kill's kindHp raises the combo past
                                        // several thresholds at once.
                                        if (!reachedTier1 && combo > 6) {
                                            reachedTier1 = true;
                                            bannerX = 128;
                                            bannerType = 0;
                                            spawnScorePopup(100, 64, 64);
                                        } else if (!reachedTier2 && combo > 12) {
                                            reachedTier2 = true;
                                            bannerX = 128;
                                            bannerType = 1;
                                            spawnScorePopup(500, 64, 64);
                                        } else if (!reachedTier3 && combo > 20) {
                                            reachedTier3 = true;
                                            bannerX = 128;
                                            bannerType = 2;
                                            spawnScorePopup(1000, 64, 64);
                                        } else if (!reachedTier4 && combo > 30) {
                                            reachedTier4 = true;
                                            bannerX = 128;
                                            bannerType = 3;
                                            spawnScorePopup(2000, 64, 64);
                                        } else if (!reachedTier5 && combo > 40) {
                                            reachedTier5 = true;
                                            bannerX = 128;
                                            bannerType = 4;
                                            spawnScorePopup(5000, 64, 64);
                                        } else if (!reachedTier6 && combo > 50) {
                                            reachedTier6 = true;
                                            bannerX = 128;
                                            bannerType = 5;
                                            spawnScorePopup(10000, 64, 64);
                                        } else if (!reachedTier7 && combo > 60) {
                                            reachedTier7 = true;
                                            bannerX = 128;
                                            bannerType = 6;
                                            spawnScorePopup(20000, 64, 64);
                                        }
                                        // One fewer live instance shrinks the upper end of the
                                        // scan window.
                                        activeCount--;
                                        if (activeCount < 0) {
                                            activeCount = 0;
                                        }
                                        // Each type gets its own arrangement of dust marks at its
                                        // wreck.
                                        if (type != 21 && type != 32) {
                                            if (type == 20) {
                                                spawnDust(ex - 4, ey + 5);
                                                spawnPuff(ex + 12, ey + 7);
                                            } else {
                                                spawnDust(ex, ey + 7);
                                            }
                                        } else {
                                            spawnDust(ex - 2, ey + 0);
                                            spawnPuff(ex + 2, ey + 14);
                                        }
                                        // 20% of kills drop a repair pickup when the enemy is a
                                        // ground unit. Every other kill drops a collectible, which
                                        // is counted in droppedCount.
                                        if (nextRandom(100) < 20) {
                                            if (type >= 20) {
                                                spawnRepair(ex, ey);
                                            } else {
                                                spawnCollectible(ex, ey);
                                            }
                                        } else {
                                            spawnCollectible(ex, ey);
                                        }
                                        // Every kill also shows and scores a 100-point popup.
                                        spawnScorePopup(100, ex - 7, ey + 7);
                                        if (spriteGroup[n] != -1) {
                                            groupCounts[spriteGroup[n]]--;
                                            // whole formation destroyed
                                            if (groupCounts[spriteGroup[n]] <= 0) {
                                                // Clearing a whole formation of type 11 gives a 50%
                                                // chance of a single-shot pickup and of type 13 a
                                                // 50% chance of a twin-shot pickup; any cleared
                                                // formation pays a 1000-point popup.
                                                if (type == 11) {
                                                    if (nextRandom(100) < 50) {
                                                        spawnPickup(1, ex - 7, ey + 7);
                                                    }
                                                } else if (type == 13 && nextRandom(100) < 50) {
                                                    spawnPickup(0, ex - 7, ey + 7);
                                                }
                                                spawnScorePopup(1000, ex - 7, ey + 7);
                                            }
                                        }
                                    }
                                    // The shot is used up and the break stops it from hitting a
                                    // second enemy.
                                    trailType[j] = -1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    

    /**
     * Returns the current animation facing value for the given sprite.
     */
    private int animFrameOf(int i) {
        // Returns the facing of the segment being flown; a sleeping instance (-1) and a finished
        // one (30000) use segment 0's facing, which loadSpriteTable sets to 0.
        byte byte0 = spriteKind[i];
        short path = kindPath[byte0];
        int state;
        if ((state = spriteState[i]) == -1) {
            state = 0;
        }
        if (state > 1000) {
            state = 0;
        }
        return pathFacing[path][state];
    }
    
    

    /**
     * Checks for a collision between the player and the given sprite. Applies
     * health/lives adjustments and shows the game over screen if lives are
     * exhausted.
     */
    private boolean collidePlayer(int i, int x, int y) {
        // x and y are the enemy's top-left in screen coordinates. The point 3 pixels inside it is
        // compared with the ship's left edge and top, and both distances must be under 10.
        int ex = x + 3;
        int dx = ex - (playerX >> 8);
        if (dx < 0) {
            dx = -dx;
        }
        if (dx < 10) {
            int ey = y + 3;
            int dy = ey - playerY;
            if (dy < 0) {
                dy = -dy;
            }
            if (dy < 10) {
                // Ramming destroys the enemy and counts it as a kill.
                killCount++;
                percentText = "%" + Integer.toString((100 * killCount) 
                        / totalEnemies);
                dead[i] = true;
                activeCount--;
                if (activeCount < 0) {
                    activeCount = 0;
                }
                spawnSpark(x, y);
                // Contact costs 2 health, except while the ship is invulnerable.
                if (invulnerableTimer < 0) {
                    health -= 2;
                }
                // Example: with health 2 and lives 1, the hit leaves 0 health, lives drop to 0,
                // health refills and 64 invulnerable frames start; only the next loss takes lives
                // below 0.
                if (health <= 0) {
                    lives--;
                    if (lives < 0) {
                        health = 0;
                        lives = 0;
                        // Game over frees the level arrays, so the caller must stop drawing at
                        // once when this returns true.
                        setScreen(11);
                        return true;
                    }
                    health = maxHealth;
                    invulnerableTimer = 64;
                }
            }
        }
        return false;
    }
    
    
    
    /**
     * @see unnamed.GameEngine#tick()
     */
    public final void tick() {
        if (super.loadState == 3) {
            // At a level start stateTimer stays 0 until fire or the right soft key is pressed;
            // after that it counts on every tick.
            if ((super.rightSoftKey || super.fire) || stateTimer > 0) {
                stateTimer++;
            }
            // For the first 30 ticks only the intro runs: 214 - 30 * 4 leaves the ship at 94.
            if (stateTimer <= 30) {
                // intro: the ship flies into the screen
                if (stateTimer > 0) {
                    playerY = playerY - 4;
                }
                return;
            }
            // While the inMenu overlay is shown, the game is frozen and only the two answer keys
            // are read.
            if (inMenu) {
                if ((super.rightSoftKey || super.fire)) {
                    super.fire = false;
                    setScreen(2);
                    if (musicOn) {
                        if (music != null) {
                            music.stop();
                            music = null;
                        }
                        music = new MidiPlayer(this, "m.mid");
                        music.play(-1);
                    }
                }
                if ((super.leftSoftKey || super.key0)) {
                    super.loadState = 14;
                    super.leftSoftKey = false;
                    super.key0 = false;
                    inMenu = false;
                }
                return;
            }
            // The left soft key or key 0 opens the pause screen, which keeps the level in memory.
            if ((super.key0 || super.leftSoftKey)) {
                super.key0 = false;
                super.leftSoftKey = false;
                inMenu = false;
                setScreen(14);
            }
            // The map scrolls on three ticks out of four (stateTimer 0, 1 and 2 mod 4) and stops
            // once victoryTimer reaches 100.
            if (((stateTimer & 1) == 0 || (stateTimer & 3) == 1)
                    && victoryTimer < 100) {
                tilemap.scrollUp();
            }
            // Enemies are updated after the scroll, so they use this tick's scroll offset.
            updateSprites();
            if ((super.fire || super.rightSoftKey)) {
                super.fire = false;
                super.rightSoftKey = false;
                // Fire toggles auto fire. Turning it back on resets the autofire timer, so the first
                // shot comes 9 ticks later.
                if (!autoFire) {
                    autoFire = true;
                    autoFireTimer = 0;
                } else {
                    autoFire = false;
                }
            }
            if (autoFire) {
                autoFireTimer++;
                if (autoFireTimer > 8) {
                    autoFireTimer = 0;
                    // No more shots once the boss has been down for 50 ticks.
                    if (victoryTimer < 50) {
                        fireShots();
                    }
                }
            }
            // Idle frame unless a left or right key below sets another.
            facing = 1;
            if (victoryTimer < 100) {
                if (super.up) {
                    playerY = playerY - stepSize;
                    if (playerY < 0) {
                        playerY = 0;
                    }
                }
                if (super.down) {
                    // Moving down is 2 pixels faster than moving up; 109 is 128 minus the ship's
                    // 19-pixel height.
                    playerY = playerY + stepSize + 2;
                    if (playerY + 19 > 128) {
                        playerY = 109;
                    }
                }
                // While the map can scroll and the ship is left of centre, the view scrolls and
                // the ship moves by speed; otherwise the ship alone moves speed + 512, two pixels
                // more per tick.
                if (super.left) {
                    if (tilemap.canScrollLeft()
                            && ((playerX >> 8) - 19) < 64) {
                        tilemap.scrollLeft();
                        playerX = playerX - speed;
                    } else {
                        playerX = playerX - (speed + 512);
                    }
                    facing = 0;
                    if (playerX < 0) {
                        playerX = 0;
                    }
                }
                if (super.right) {
                    if (tilemap.canScrollRight()
                            && ((playerX >> 8) + 19) > 64) {
                        tilemap.scrollRight();
                        playerX = playerX + speed;
                    } else {
                        playerX = playerX + (speed + 512);
                    }
                    facing = 2;
                    if ((playerX >> 8) + 19 > 128) {
                        // 27904 is 109 << 8, the rightmost x that keeps the 19-pixel ship on
                        // screen.
                        playerX = 27904;
                    }
                }
            } else {
                // After victoryTimer 100 the keys are ignored and the ship flies up off the
                // screen.
                playerY = playerY - stepSize;
            }
            // The bonuses are added as the results screen opens: 20 kills and 8 collectibles add
            // 2000 + 400.
            if (victoryTimer > 0) {
                victoryTimer++;
                if (victoryTimer > 160) {
                    super.loadState = 13;
                    stateTimer = 0;
                    score += 100 * killCount;
                    score += collectedCount * 50;
                }
            }
        } else if (super.loadState == 13 ) {
            stateTimer++;
            if ((super.anyKeyDown && stateTimer > 30)
                    || stateTimer > 100) {
                // Pass marks by difficulty are 50, 65 and 80 percent; 13 kills of 20 give 65 and
                // pass on normal but not on hard.
                int perc = (100 * killCount) / totalEnemies;
                boolean passed = false;
                if (selection == 0 && perc >= 50) {
                    passed = true;
                }
                if (selection == 1 && perc >= 65) {
                    passed = true;
                }
                if (selection == 2 && perc >= 80) {
                    passed = true;
                }
                // Passing level 4 shows the ending. Otherwise the next level loads in place
                // without setScreen, so the HUD and enemy images loaded at the start of the game
                // stay. A failed level restores the values saved at its start and is played again.
                if (passed) {
                    if (level >= 4) {
                        setScreen(12);
                    } else {
                        level++;
                        resetLevel();
                        super.loadState = 3;
                    }
                } else {
                    health = savedHealth;
                    lives = savedLives;
                    score = savedScore;
                    weaponLevel = savedWeaponLevel;
                    resetLevel();
                    super.loadState = 3;
                }
                stateTimer = 0;
            }
        } else if (super.loadState == 2 ) {
            // Main menu: six entries, the cursor wrapping at both ends.
            stateTimer++;
            if ((super.up || super.left)) {
                super.up = false;
                super.left = false;
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 5;
                }
            }
            if ((super.down || super.right)) {
                super.down = false;
                super.right = false;
                menuCursor++;
                if (menuCursor > 5) {
                    menuCursor = 0;
                }
            }
            if ((super.fire || super.rightSoftKey)) {
                super.fire = false;
                super.rightSoftKey = false;
                // Entry 0 opens difficulty selection with normal preselected.
                if (menuCursor == 0) {
                    selection = 1;
                    super.loadState = 4;
                }
                if (menuCursor == 1) {
                    setScreen(8);
                }
                // The music setting is kept in highScores[0].version, which entry 5 saves before
                // exiting and init reads back on the next start.
                if (menuCursor == 2) {
                    if (musicOn) {
                        highScores[0].version = 0;
                        musicOn = false;
                        if (music != null) {
                            music.stop();
                            music = null;
                        }
                    } else {
                        highScores[0].version = 1;
                        musicOn = true;
                        if (music != null) {
                            music.stop();
                            music = null;
                        }
                        music = new MidiPlayer(this, "m.mid");
                        music.play(-1);
                    }
                }
                if (menuCursor == 3) {
                    setScreen(9);
                }
                if (menuCursor == 4) {
                    setScreen(10);
                }
                if (menuCursor == 5) {
                    highScores[0].save();
                    exit();
                }
            }
        } else if (super.loadState == 4 ) {
            stateTimer++;
            if ((super.up || super.left)) {
                super.up = false;
                super.left = false;
                selection--;
                if (selection < 0) {
                    selection = 2;
                }
            }
            if ((super.down || super.right)) {
                super.down = false;
                super.right = false;
                selection++;
                if (selection > 2) {
                    selection = 0;
                }
            }
            if ((super.fire || super.rightSoftKey)) {
                super.fire = false;
                super.rightSoftKey = false;
                // Ship selection starts at the middle ship, whose image is loaded here.
                ship = 1;
                super.loadState = 5;
                shipImage = loadImage("h1");
            }
            if ((super.leftSoftKey || super.key0)) {
                super.leftSoftKey = false;
                super.loadState = 2;
            }
        } else if (super.loadState == 5 ) {
            stateTimer++;
            if ((super.up || super.left)) {
                super.up = false;
                super.left = false;
                ship--;
                if (ship < 0) {
                    ship = 2;
                }
                // Each change reloads the ship image so the preview in render shows the
                // highlighted ship.
                switch (ship) {
                case 0:
                    shipImage = loadImage("h3");
                    break;
                case 1:
                    shipImage = loadImage("h1");
                    break;
                case 2:
                    shipImage = loadImage("h2");
                    break;
                default:
                    break;
                }
            }
            if ((super.down || super.right)) {
                super.down = false;
                super.right = false;
                ship++;
                if (ship > 2) {
                    ship = 0;
                }
                switch (ship) {
                case 0:
                    shipImage = loadImage("h3");
                    break;
                case 1:
                    shipImage = loadImage("h1");
                    break;
                case 2:
                    shipImage = loadImage("h2");
                    break;
                default:
                    break;
                }
            }
            if ((super.fire || super.rightSoftKey)) {
                super.fire = false;
                super.rightSoftKey = false;
                // The frame offsets 74, 0 and 37 match the ones render uses for the preview of
                // each ship.
                if (ship == 0) {
                    shipAnim = 74;
                }
                if (ship == 1) {
                    shipAnim = 0;
                }
                if (ship == 2) {
                    shipAnim = 37;
                }
                super.loadState = 6;
                stateTimer = 0;
            }
            if ((super.leftSoftKey || super.key0)) {
                super.leftSoftKey = false;
                super.key0 = false;
                super.loadState = 4;
            }
        } else if (super.loadState == 6) {
            // After four ticks on this screen the game itself is set up.
            if (++stateTimer > 3) {
                setScreen(3);
            }
        } else if (super.loadState == 0) {
            stateTimer++;
            // The splash ends on any key or after 40 ticks and starts the menu music.
            if (super.anyKeyDown || stateTimer > 40) {
                setScreen(1);
                if (musicOn) {
                    if (music != null) {
                        music.stop();
                        music = null;
                    }
                    music = new MidiPlayer(this, "m.mid");
                    music.play(-1);
                }
            }
        } else if (super.loadState == 11
                || super.loadState == 12) {
            stateTimer++;
            // Game over and the ending both move to name entry after 30 ticks with a key, or after
            // 100 ticks.
            if ((super.anyKeyDown && stateTimer > 30)
                    || stateTimer > 100) {
                setScreen(7);
                if (musicOn) {
                    if (music != null) {
                        music.stop();
                        music = null;
                    }
                    music = new MidiPlayer(this, "m.mid");
                    music.play(-1);
                }
            }
        } else if (super.loadState == 1) {
            stateTimer++;
            // Loads the animation data, the sprite image and the enemy tables once per run;
            // drawAnimFrame and every later loadSpriteInstances depend on them.
            if (super.anyKeyDown || stateTimer > 10) {
                dataFile = new ResourceReader(this, "a.dat", 0);
                playerImage = loadImage("a");
                loadSpriteTable();
                setScreen(2);
            }
        } else if (super.loadState == 7) {
            // Name entry: up and down change the character, left and right move the cursor, fire
            // stores the name in this difficulty's table.
            if (super.down) {
                super.down = false;
                highScores[selection].nextChar();
            }
            if (super.up) {
                super.up = false;
                highScores[selection].prevChar();
            }
            if (super.left) {
                super.left = false;
                highScores[selection].prevCursor();
            }
            if (super.right) {
                super.right = false;
                highScores[selection].nextCursor();
            }
            if (super.fire) {
                highScores[selection].submit();
                setScreen(8);
            }
        } else if (super.loadState == 8
                || super.loadState == 9
                || super.loadState == 10) {
            // Table, help and legend screens: left and right cycle the table shown, the back key
            // returns to the main menu.
            if (super.leftSoftKey || super.key0) {
                super.key0 = false;
                setScreen(2);
                return;
            }
            if (super.left) {
                super.left = false;
                selection--;
                if (selection < 0) {
                    selection = 2;
                }
            }
            if (super.right) {
                super.right = false;
                selection++;
                if (selection > 2) {
                    selection = 0;
                }
            }
        } else if (super.loadState == 14) {
            stateTimer++;
            // Input waits until render has fully opened the pause band.
            if (!bandOpened) {
                return;
            }
            if (super.up) {
                super.up = false;
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 2;
                }
            }
            if (super.down) {
                super.down = false;
                menuCursor++;
                if (menuCursor > 2) {
                    menuCursor = 0;
                }
            }
            if ((super.fire || super.rightSoftKey)) {
                super.fire = false;
                super.rightSoftKey = false;
                super.leftSoftKey = false;
                super.key0 = false;
                super.up = false;
                super.down = false;
                super.left = false;
                super.right = false;
                // Setting 30 keeps the level intro from replaying: the next tick in play raises it
                // to 31 and passes the intro check.
                stateTimer = 30;
                if (menuCursor == 0) {
                    super.fire = false;
                    super.rightSoftKey = false;
                    inMenu = false;
                    super.loadState = 3;
                }
                // Same toggle as in the main menu, but turning music on starts the game tune.
                if (menuCursor == 1) {
                    if (musicOn) {
                        highScores[0].version = 0;
                        musicOn = false;
                        if (music != null) {
                            music.stop();
                            music = null;
                        }
                    } else {
                        highScores[0].version = 1;
                        musicOn = true;
                        if (music != null) {
                            music.stop();
                            music = null;
                        }
                        music = new MidiPlayer(this, "g.mid");
                        music.play(-1);
                    }
                }
                // The third entry opens the inMenu overlay on top of the frozen game.
                if (menuCursor == 2) {
                    inMenu = true;
                    super.loadState = 3;
                }
            } else if (super.leftSoftKey) {
                super.fire = false;
                super.rightSoftKey = false;
                super.leftSoftKey = false;
                super.key0 = false;
                super.up = false;
                super.down = false;
                super.left = false;
                super.right = false;
                stateTimer = 30;
                inMenu = false;
                super.loadState = 3;
            }
        }
    }
    
    
    
    /**
     * Convenience helper: draws text with a dark outline shadow.
     */
    private static void drawShadowText(Painter painter, String text,
            int x, int y, int rgbColor) {
        // Draws the text in black one pixel right and down, then in the given colour on top.
        painter.setColor(0);
        painter.drawText(text, x + 1, y + 1);
        painter.setColor(rgbColor);
        painter.drawText(text, x, y);
    }
    
    

    /**
     * Draws one frame of a packed sprite description from the animation data.
     * A frame holds an offset and a list of image parts; parts lying fully
     * outside the 128x128 screen are skipped.
     */
    private void drawAnimFrame(GameImage image, Painter painter, int offset,
            int frame, int x, int y) {
        // A frame record is one byte, x and y offsets, two more bytes, a part count and six bytes
        // per part (source x, y, width, height, and x, y offsets). Example: with frames of 3 and 1
        // parts (24 and 12 bytes), frame 2's offsets start 38 bytes past the given offset,
        // including the one leading byte skipped first.
        byte[] data = dataFile.data;
        offset++;
        while (frame-- > 0) {
            offset += 5;
            offset += data[offset] * 6 + 1;
        }
        offset++;
        int p = offset;
        // Every field is read as a signed byte, so each holds -128..127.
        byte ox = data[p++];
        byte oy = data[p++];
        p += 2;
        int baseX = x + ox;
        int baseY = y + oy;
        int parts = data[p++];
        while (parts-- > 0) {
            byte u = data[p++];
            byte v = data[p++];
            byte w = data[p++];
            byte h = data[p++];
            byte dx = data[p++];
            byte dy = data[p++];
            int dstX;
            int dstY;
            // Parts lying fully outside the 128x128 screen are not drawn.
            if ((dstX = dx + baseX) < 128 && (dstY = dy + baseY) < 128
                    && dstX + w > 0 && dstY + h > 0) {
                painter.graphics.drawRegion(image.image, u, v, w, h, 0,
                        dstX, dstY, 0);
            }
        }
    }
    

    
    /**
     * @see unnamed.GameEngine#render(Painter)
     */
    public final void render(Painter painter) {
        // The first paint after hideNotify only restarts the music that suits the screen and skips
        // drawing.
        if (resumePending) {
            if (super.loadState == 3) {
                if (musicOn && !inMenu) {
                    music = new MidiPlayer(this, "g.mid");
                    music.play(-1);
                }
            } else if (musicOn) {
                music = new MidiPlayer(this, "m.mid");
                music.play(-1);
            }
            resumePending = false;
            return;
        }
        painter.setClip(0, 0, 128, 128);
        if (super.loadState == 3) {
            tilemap.renderTo(painter);
            // The region at (42, 0) is drawn 20 or 21 pixels right of the ship's left edge,
            // alternating every two frames, and blinks with the ship while it is invulnerable.
            int flameX = playerX >> 8;
            if ((stateTimer & 3) <= 1) {
                flameX += 20;
            } else {
                flameX += 21;
            }
            if (invulnerableTimer >= 0) {
                if ((invulnerableTimer & 3) <= 1) {
                    painter.graphics.drawRegion(spriteSheet.image, 42, 0,
                            11, 12, 0, flameX, playerY + 11, 0);
                }
            } else {
                painter.graphics.drawRegion(spriteSheet.image, 42,
                        0, 11, 12, 0, flameX, playerY + 11, 0);
            }
            int xad = tilemap.getPixelX();
            int yad = tilemap.getPixelY();
            painter.setColorRgb(255, 255, 255);
            int end;
            if ((end = activeCount) > spriteCount) {
                end = spriteCount;
            }
            // first pass: ground units
            for (int n = firstActive; n < end; n++) {
                // Only types 20 and 21 are drawn in this pass, so everything from the second pass
                // appears on top of them.
                if (spriteState[n] != -1) {
                    byte kind = spriteKind[n];
                    short type = kindType[kind];
                    int sy = spriteY[n] + (spriteVy[n] >> 4);
                    if (type >= 20) {
                        sy -= yad;
                    }
                    int top = -30;
                    if (type <= 2) {
                        // Bosses stay visible from 170 pixels above the screen, other types from
                        // 30.
                        top = -170;
                    }
                    if (sy >= top && sy < 128) {
                        int sx = spriteX[n] + (spriteVx[n] >> 4) - xad;
                        int dx = sx - (playerX >> 8);
                        int dy = sy - playerY;
                        switch (type) {
                        case 20:
                            if (!dead[n]) {
                                drawAnimFrame(playerImage, painter, 1157, 0, sx, sy);
                                // directionOf(dx, dy) - 2 & 7 turns the direction toward the ship
                                // into a turret frame with 0 pointing down: a ship straight below
                                // gives 2 - 2 = 0, one straight to the right gives -2 & 7 = 6.
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(dx, dy) - 2 & 7, sx + 8, sy);
                                if (hitFlash[n]) {
                                    painter.drawRoundRect(sx, sy + 1, 33, 8, 10, 10);
                                }
                                break;
                            }
                            // Frame 1 is the wreck left behind by a destroyed ground unit.
                            drawAnimFrame(playerImage, painter, 1157, 1, sx, sy);
                            break;
                        case 21:
                            if (!dead[n]) {
                                drawAnimFrame(playerImage, painter, 1132, 0, sx, sy);
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(dx, dy) - 2 & 7, sx, sy + 9);
                                if (hitFlash[n]) {
                                    painter.drawRoundRect(sx, sy + 1, 8, 33, 10, 10);
                                }
                                break;
                            }
                            drawAnimFrame(playerImage, painter, 1132, 1, sx, sy);
                            break;
                        default:
                            break;
                        }
                        if (type == 20 || type == 21) {
                            hitFlash[n] = false;
                        }
                    }
                }
            }
            int last = activeCount;
            int shipFrame = 0;
            if (!inMenu) {
                // Air units of types 14 and 15 alternate frames every two ticks; the frame is held
                // at 0 while the inMenu overlay is shown.
                shipFrame = stateTimer >> 1 & 1;
            }
            if (last > spriteCount) {
                last = spriteCount;
            }
            // second pass: bosses and air units
            for (int n = firstActive; n < last; n++) {
                if (spriteState[n] != -1) {
                    byte kind = spriteKind[n];
                    short type = kindType[kind];
                    int sy = spriteY[n] + (spriteVy[n] >> 4);
                    if (type >= 20) {
                        sy -= yad;
                    }
                    int top = -30;
                    if (type <= 2) {
                        top = -170;
                    }
                    if (sy >= top && sy < 128) {
                        int sx = spriteX[n] + (spriteVx[n] >> 4) - xad;
                        int dx = sx - (playerX >> 8);
                        int dy = sy - playerY;
                        switch (type) {
                        case 0: {
                            // Each destroyed part sets a bit, ammoA 1, ammoB 2 and ammoC 4, and
                            // the bits choose the boss frame; after the boss dies all bits are set
                            // (frame 7) and random dust marks appear every other frame until
                            // victoryTimer reaches 100.
                            int parts = 0;
                            if (victoryTimer == 0) {
                                if (ammoA <= 0) {
                                    parts = 1;
                                }
                                if (ammoB <= 0) {
                                    parts |= 2;
                                }
                                if (ammoC <= 0) {
                                    parts |= 4;
                                }
                            } else {
                                parts = 7;
                                if ((stateTimer & 1) == 0 && victoryTimer < 100) {
                                    spawnDust(sx + nextRandom(20), sy + nextRandom(90));
                                }
                            }
                            drawAnimFrame(overlayImage, painter, 637, parts, sx, sy);
                            // Each remaining gun is drawn turned toward the ship from the same
                            // point its bullets spawn from.
                            int gunDx = sx - 4 - (playerX >> 8);
                            int gunDy = sy - playerY + 70;
                            if (ammoA > 0) {
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(gunDx, gunDy) - 2 & 7, sx - 4, sy + 70);
                            }
                            int gun2Dx = sx + 19 - (playerX >> 8);
                            if (ammoB > 0) {
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(gun2Dx, gunDy) - 2 & 7, sx + 19, sy + 70);
                            }
                            int coreDx = sx + 4 - (playerX >> 8);
                            int coreDy = sy - playerY + 41;
                            if (ammoC > 0) {
                                drawAnimFrame(spriteSheet, painter, 1905, directionOf(coreDx, coreDy) - 2 & 7, sx + 4, sy + 41);
                            }
                            break;
                        }
                        case 1: {
                            // Boss 1's base frame shows its lower guns; separate frames at offset
                            // 600 cover its destroyed core and upper guns.
                            if (victoryTimer == 0) {
                                int parts = 0;
                                if (ammoA <= 0) {
                                    parts = 1;
                                }
                                if (ammoB <= 0) {
                                    parts |= 2;
                                }
                                drawAnimFrame(overlayImage, painter, 263, parts, sx, sy);
                                if (ammoC <= 0) {
                                    drawAnimFrame(overlayImage, painter, 600, 1, sx, sy);
                                }
                                if (ammoD <= 0) {
                                    drawAnimFrame(overlayImage, painter, 600, 2, sx, sy);
                                }
                                if (ammoE <= 0) {
                                    drawAnimFrame(overlayImage, painter, 600, 0, sx, sy);
                                }
                            } else {
                                drawAnimFrame(overlayImage, painter, 263, 4, sx, sy);
                                if ((stateTimer & 1) == 0 && victoryTimer < 100) {
                                    spawnDust(sx + 10 + nextRandom(50), sy + nextRandom(50));
                                }
                            }
                            if (phaseTwo) {
                                int leftDx = sx + 15 - (playerX >> 8);
                                int gunDy = sy - playerY;
                                if (ammoE > 0) {
                                    drawAnimFrame(spriteSheet, painter, 2027, directionOf(leftDx, gunDy) - 2 & 7, sx + 15, sy + 17);
                                }
                                int rightDx = sx + 54 - (playerX >> 8);
                                if (ammoD > 0) {
                                    drawAnimFrame(spriteSheet, painter, 2027, directionOf(rightDx, gunDy) - 2 & 7, sx + 54, sy + 17);
                                }
                                break;
                            }
                            int leftDx = sx + 23 - (playerX >> 8);
                            int gunDy = sy + 58 - playerY;
                            if (ammoA > 0) {
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(leftDx, gunDy) - 2 & 7, sx + 23, sy + 58);
                            }
                            int rightDx = sx + 45 - (playerX >> 8);
                            if (ammoB > 0) {
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(rightDx, gunDy) - 2 & 7, sx + 45, sy + 58);
                            }
                            break;
                        }
                        case 5:
                            // Type 5 disappears once marked dead; it has no wreck frame.
                            if (!dead[n]) {
                                painter.graphics.drawImage(enemyImage.image, sx, sy,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 11:
                            if (!dead[n]) {
                                // Air units are drawn with the facing of their current segment and
                                // are tested against the ship here, and render returns at once
                                // when a collision ends the game.
                                drawAnimFrame(type11Image, painter, 2172, animFrameOf(n), sx, sy);
                                if (collidePlayer(n, sx, sy)) {
                                    return;
                                }
                            }
                            break;
                        case 13:
                            if (!dead[n]) {
                                drawAnimFrame(type13Image, painter, 2269, animFrameOf(n), sx, sy);
                                if (collidePlayer(n, sx, sy)) {
                                    return;
                                }
                            }
                            break;
                        case 14:
                            if (!dead[n]) {
                                drawAnimFrame(spriteSheet, painter, 1220, shipFrame, sx - 4, sy - 4);
                                if (collidePlayer(n, sx, sy)) {
                                    return;
                                }
                            }
                            break;
                        case 15:
                            if (!dead[n]) {
                                drawAnimFrame(spriteSheet, painter, 1220, shipFrame, sx - 4, sy - 4);
                                if (collidePlayer(n, sx, sy)) {
                                    return;
                                }
                            }
                            break;
                        case 22:
                            if (!dead[n]) {
                                drawAnimFrame(playerImage, painter, 1182, 0, sx, sy);
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(dx, dy) - 2 & 7, sx + 6, sy + 2);
                                if (hitFlash[n]) {
                                    painter.drawRoundRect(sx, sy + 1, 18, 13, 10, 10);
                                }
                                break;
                            }
                            drawAnimFrame(playerImage, painter, 1182, 1, sx, sy);
                            break;
                        case 30:
                            if (!dead[n]) {
                                drawAnimFrame(playerImage, painter, 2002, 0, sx, sy);
                                drawAnimFrame(spriteSheet, painter, 1905, directionOf(dx, dy) - 2 & 7, sx - 1, sy - 3);
                                if (hitFlash[n]) {
                                    painter.drawRoundRect(sx, sy, 15, 15, 20, 20);
                                }
                                break;
                            }
                            drawAnimFrame(playerImage, painter, 2002, 1, sx, sy);
                            break;
                        case 32:
                            if (!dead[n]) {
                                drawAnimFrame(playerImage, painter, 1082, 0, sx, sy);
                                drawAnimFrame(spriteSheet, painter, 2027, directionOf(dx, dy) - 2 & 7, sx + 4, sy + 11);
                                if (hitFlash[n]) {
                                    painter.drawRoundRect(sx + 2, sy + 10, 15, 15, 20, 20);
                                }
                                break;
                            }
                            drawAnimFrame(playerImage, painter, 1082, 1, sx, sy);
                            break;
                        case 33:
                            if (!dead[n]) {
                                drawAnimFrame(spriteSheet, painter, 1107, 0, sx, sy);
                                if (hitFlash[n]) {
                                    painter.drawRoundRect(sx + 1, sy + 1, 19, 19, 20, 20);
                                }
                                break;
                            }
                            drawAnimFrame(spriteSheet, painter, 1107, 1, sx, sy);
                            break;
                        default:
                            break;
                        }
                        // The outline shows for a single frame per hit.
                        hitFlash[n] = false;
                    }
                }
            }
            // px is the ship's centre line, 6 pixels right of its left edge.
            int px = playerX >> 8;
            int py = playerY;
            px += 6;
            for (int j = 0; j < 5; j++) {
                // A collectible cycles frames 0..2 at a fixed world position; it vanishes when the
                // scroll leaves it below the screen, or when it is within 12 pixels across and 19
                // down of the ship, which counts it as collected.
                if (collectibleFrame[j] != -1) {
                    int x = collectibleX[j] - xad;
                    int y = collectibleY[j] - yad;
                    drawAnimFrame(playerImage, painter, 1415, collectibleFrame[j], x, y);
                    collectibleFrame[j]++;
                    if (collectibleFrame[j] > 2) {
                        collectibleFrame[j] = 0;
                    }
                    if (y > 128) {
                        collectibleFrame[j] = -1;
                    } else if (Math.abs(x - px - 2) < 12 && Math.abs(y - py - 6) < 19) {
                        collectibleFrame[j] = -1;
                        collectedCount++;
                    }
                }
            }
            for (int j = 0; j < 3; j++) {
                if (pickupType[j] != -1) {
                    int x = pickupX[j] - xad;
                    int y = pickupY[j] - yad;
                    if (pickupType[j] == 1) {
                        drawAnimFrame(playerImage, painter, 2463, pickupFrame[j], x, y);
                    } else {
                        drawAnimFrame(playerImage, painter, 2366, pickupFrame[j], x, y);
                    }
                    // Pickups animate through eight frames and are collected inside a 14 by 24
                    // pixel box around the ship.
                    pickupFrame[j] = (byte) (pickupFrame[j] + 1 & 7);
                    if (y > 128) {
                        pickupType[j] = -1;
                    } else if (Math.abs(x - px - 2) < 14 && Math.abs(y - py - 7) < 24) {
                        // Example: weaponLevel 2 with a twin pickup becomes 3 and is raised to 5;
                        // weaponLevel 7 with a single-shot pickup becomes 8 and is capped at 4,
                        // back to one shot.
                        if (pickupType[j] == 1) {
                            weaponLevel++;
                            if (weaponLevel > 4) {
                                weaponLevel = 4;
                            }
                        } else {
                            weaponLevel++;
                            if (weaponLevel > 9) {
                                weaponLevel = 9;
                            } else if (weaponLevel < 5) {
                                weaponLevel = 5;
                            }
                        }
                        score += 50;
                        pickupType[j] = -1;
                    }
                }
            }
            // Repairs are drawn, animated and collected only on even frames.
            if ((stateTimer & 1) == 0) {
                for (int j = 0; j < 2; j++) {
                    if (repairOn[j]) {
                        int x = repairX[j] - xad;
                        int y = repairY[j] - yad;
                        drawAnimFrame(playerImage, painter, 1318, repairFrame[j], x, y);
                        repairFrame[j] = repairFrame[j] + 1 & 7;
                        if (y > 128) {
                            repairOn[j] = false;
                        } else if (Math.abs(x - px) < 7 && Math.abs(y - py - 6) < 17) {
                            repairOn[j] = false;
                            health += 3;
                            if (health >= maxHealth) {
                                health = maxHealth;
                            }
                        }
                    }
                }
            }
            // Popups drift with their random velocity; negative values are drawn without the plus
            // sign.
            for (int j = 0; j < 3; j++) {
                if (popupLife[j] >= 0) {
                    popupLife[j]--;
                    popupX[j] += popupVx[j];
                    popupY[j] += popupVy[j];
                    if (popupValue[j] >= 0) {
                        font.drawString((popupX[j] >> 8) - xad,
                                (popupY[j] >> 8) - yad,
                                "+" + Integer.toString(popupValue[j]), painter);
                    } else {
                        font.drawString((popupX[j] >> 8) - xad,
                                (popupY[j] >> 8) - yad,
                                Integer.toString(popupValue[j]), painter);
                    }
                }
            }
            // The banner slides 16 pixels per frame and is hidden after 15 frames, once bannerX
            // has gone below -100.
            if (bannerType != -1) {
                drawShadowText(painter, labels[12 + bannerType], bannerX, 54, 0xffffff);
                bannerX = bannerX - 16;
                if (bannerX < -100) {
                    bannerType = -1;
                }
            }
            // Invulnerability counts down in painted frames; the ship and labels[5] blink on two
            // frames out of four.
            if (invulnerableTimer >= 0) {
                invulnerableTimer--;
                if ((invulnerableTimer & 3) <= 1) {
                    drawAnimFrame(shipImage, painter, shipAnim, facing,
                            playerX >> 8, playerY);
                    font.drawString(128 - font.stringWidth(labels[5]) >> 1, 59, labels[5], painter);
                }
            } else {
                drawAnimFrame(shipImage, painter, shipAnim, facing, playerX >> 8, playerY);
            }
            if (!inMenu) {
                // Aimed bullets cycle three frames; the other types use a fixed frame each.
                int bulletFrame = stateTimer % 3;
                int maxX = 32768;
                int maxY = 32768;
                for (int i = 0; i < 70; i++) {
                    if (particleType[i] != -1) {
                        if (particleType[i] == 5 && particleVx[i] == 0
                                && particleVy[i] == -256) {
                            particleVx[i] = 192;
                            particleVy[i] = -192;
                        }
                        // Enemy bullets move in render, one step per painted frame, and a bullet
                        // whose screen x or y goes negative is removed.
                        particleX[i] += particleVx[i];
                        particleY[i] += particleVy[i];
                        int x = (particleX[i] >> 8) - xad;
                        int y = (particleY[i] >> 8) - yad;
                        int type;
                        switch (type = particleType[i]) {
                        case 0:
                        case 1:
                        case 2:
                            drawAnimFrame(playerImage, painter, 1525, bulletFrame, x, y);
                            break;
                        case 3:
                            drawAnimFrame(playerImage, painter, 1525, 3, x, y);
                            break;
                        case 4:
                            drawAnimFrame(playerImage, painter, 1525, 4, x, y);
                            break;
                        case 5:
                            drawAnimFrame(playerImage, painter, 1525, 6, x, y);
                            break;
                        case 6:
                            drawAnimFrame(playerImage, painter, 1525, 7, x, y);
                            break;
                        case 7:
                            if (particleVx[i] < 0) {
                                drawAnimFrame(spriteSheet, painter, 1245, 0, x, y);
                                break;
                            }
                            drawAnimFrame(spriteSheet, painter, 1245, 3, x, y);
                            break;
                        default:
                            break;
                        }
                        if (x < 0) {
                            particleType[i] = -1;
                        } else if (y < 0) {
                            particleType[i] = -1;
                        } else if (x > maxX) {
                            particleType[i] = -1;
                        } else if (y > maxY) {
                            particleType[i] = -1;
                        } else if (Math.abs(x - px) < 7 && Math.abs(y - py) < 7
                                && invulnerableTimer < 0) {
                            particleType[i] = -1;
                            spawnSpark(x - 2, y - 4);
                            if (invulnerableTimer < 0) {
                                // Damage depends on the weapon type, from weaponDamage in p.txt.
                                health -= weaponDamage[type];
                            }
                            if (health <= 0) {
                                lives--;
                                if (lives < 0) {
                                    health = 0;
                                    lives = 0;
                                    setScreen(11);
                                    return;
                                }
                                health = maxHealth;
                                invulnerableTimer = 64;
                            }
                        }
                    }
                }
                for (int j = 0; j < 15; j++) {
                    if (trailType[j] != -1) {
                        // Player shots move 9 pixels up per frame and are removed above -10.
                        drawAnimFrame(playerImage, painter, 1452, trailType[j], trailX[j] - xad, trailY[j]);
                        trailY[j] -= 9;
                        if (trailY[j] < -10) {
                            trailType[j] = -1;
                        }
                    }
                }
            }
            // Delayed marks count up without being drawn; drawn marks show frames 0..5 and then
            // free their slot.
            for (int j = 0; j < 4; j++) {
                if (markLife[j] != -10) {
                    if (markLife[j] >= 0) {
                        drawAnimFrame(hitImage, painter, 1622, markLife[j], markX[j] - xad, markY[j] - yad);
                    }
                    if (!inMenu) {
                        markLife[j]++;
                        if (markLife[j] >= 6) {
                            markLife[j] = -10;
                        }
                    }
                }
            }
            // Status bar: lives box with the count, health bar and percentage box.
            painter.graphics.drawRegion(hudImage.image, 0, 0, 39, 17, 0, 1, 1, 0);
            font.drawString(2, 2, Integer.toString(lives), painter);
            // Bar width scales health to 24 pixels: 8 of 16 health gives 12.
            int barWidth = 24 * health / maxHealth;
            painter.graphics.drawRegion(hudImage.image, 1, 17, barWidth, 2, 0, 10, 12, 0);
            painter.graphics.drawRegion(hudImage.image, 39, 1, 32, 16, 0, 95, 1, 0);
            painter.graphics.drawRegion(hudImage.image, 39, 16, 11, 2, 0, 99, 12, 0);
            // Two-character texts such as "%5" are drawn 2 pixels further right than longer ones.
            if (percentText.length() == 2) {
                font.drawString(114, 2, percentText, painter);
            } else {
                font.drawString(112, 2, percentText, painter);
            }
            String scoreText = Integer.toString(score);
            // (128 - width) >> 1 centres the text; the shift applies to the whole difference.
            font.drawString(128 - font.stringWidth(scoreText) >> 1, 2, scoreText, painter);
            if (stateTimer < 30) {
                // stage intro banner
                int remaining = 30 - stateTimer;
                // The band starts at 256 pixels, covering the screen, and shrinks: at stateTimer
                // 15 it is 128 high. Once stateTimer passes 10 the two lines slide apart by 10
                // pixels per frame, so at 15 they sit 50 pixels from their starting points.
                int bandHeight = 128 * remaining / 15;
                painter.setColor(273513);
                painter.fillRect(0, 64 - (bandHeight >> 1), 128, bandHeight);
                int slide;
                if ((slide = 20 - remaining) < 0) {
                    slide = 0;
                }
                int offset = slide * 10;
                font.drawString(46 - offset, 52, labels[6]
                        + Integer.toString(level + 1), painter);
                font.drawString(7 + offset, 64, labels[7 + selection], painter);
                // labels[40] is shown only while the level waits for its first key press.
                if (stateTimer == 0) {
                    font.drawString(3, 118, labels[40], painter);
                }
            } else if (inMenu) {
                painter.setClip(0, 0, 128, 128);
                painter.setColor(273513);
                painter.fillRect(0, 0, 128, 128);
                font.drawString(39, 60, labels[41], painter);
                font.drawString(5, 118, labels[42], painter);
                font.drawString(123 - font.stringWidth(labels[43]), 118, labels[43], painter);
            }
            return;
        }
        // The band opens 5 pixels per tick to full height by tick 13, then the lines appear one
        // every 5 ticks from tick 16 to 56; the figures shown already include the bonuses tick
        // added when this screen began.
        if (super.loadState == 13) {
            int band;
            if ((band = stateTimer * 5) > 64) {
                band = 64;
            }
            painter.setClip(0, 64 - band, 128, band << 1);
            painter.setColor(273513);
            painter.fillRect(0, 64 - band, 128, band << 1);
            // Same pass check as in tick, used here to pick the headline label.
            int perc = (100 * killCount) / totalEnemies;
            int passed = 0;
            if (selection == 0 && perc >= 50) {
                passed = 1;
            }
            if (selection == 1 && perc >= 65) {
                passed = 1;
            }
            if (selection == 2 && perc >= 80) {
                passed = 1;
            }
            if (stateTimer > 15) {
                if (passed == 1) {
                    font.drawString(64 - (font.stringWidth(labels[0]) >> 1), 5, labels[0], painter);
                } else {
                    font.drawString(64 - (font.stringWidth(labels[1]) >> 1), 5, labels[1], painter);
                }
            }
            if (stateTimer > 20) {
                font.drawString(64 - (font.stringWidth(labels[2]) >> 1), 24, labels[2], painter);
            }
            String collected = Integer.toString(collectedCount) + " " + labels[44] + " "
                    + Integer.toString(droppedCount);
            if (stateTimer > 25) {
                font.drawString(64 - (font.stringWidth(collected) >> 1), 36, collected, painter);
            }
            String bonus = Integer.toString(collectedCount) + " X 50 = "
                    + Integer.toString(collectedCount * 50);
            if (stateTimer > 30) {
                font.drawString(64 - (font.stringWidth(bonus) >> 1), 48, bonus, painter);
            }
            if (stateTimer > 35) {
                font.drawString(64 - (font.stringWidth(labels[3]) >> 1), 60, labels[3], painter);
            }
            if (stateTimer > 40) {
                font.drawString(64 - (font.stringWidth(percentText) >> 1), 72, percentText, painter);
            }
            String killScore = Integer.toString(killCount) + " X 100 = "
                    + Integer.toString(100 * killCount);
            if (stateTimer > 45) {
                font.drawString(64 - (font.stringWidth(killScore) >> 1), 84, killScore, painter);
            }
            if (stateTimer > 50) {
                font.drawString(64 - (font.stringWidth(labels[4]) >> 1), 96, labels[4], painter);
            }
            String total = Integer.toString(score);
            if (stateTimer > 55) {
                font.drawString(64 - (font.stringWidth(total) >> 1), 108, total, painter);
            }
            return;
        }
        // Splash image centred on a white screen.
        if (super.loadState == 0) {
            painter.setColor(0xffffff);
            painter.fillRect(0, 0, 128, 128);
            painter.drawImage(backgroundImage, 128 - backgroundImage.getWidth() >> 1,
                    128 - backgroundImage.getHeight() >> 1);
            return;
        }
        // The ending is revealed from the top, 10 pixels per frame.
        if (super.loadState == 12) {
            int height;
            if ((height = stateTimer * 10) > 128) {
                height = 128;
            }
            painter.setClip(0, 0, 128, height);
            painter.setColor(731926);
            painter.fillRect(0, 0, 128, 128);
            painter.drawImage(backgroundImage, 128 - backgroundImage.getWidth(),
                    128 - backgroundImage.getHeight());
            painter.drawImage(overlayImage, 8, 10);
            if (stateTimer > 20) {
                font.drawString(5, 76, labels[45], painter);
            }
            // Easy and normal each add two more lines; hard shows only labels[45].
            if (selection == 0) {
                if (stateTimer > 30) {
                    font.drawString(5, 88, labels[46], painter);
                }
                if (stateTimer > 40) {
                    font.drawString(5, 100, labels[47], painter);
                    return;
                }
            } else if (selection == 1) {
                if (stateTimer > 30) {
                    font.drawString(5, 88, labels[48], painter);
                }
                if (stateTimer > 40) {
                    font.drawString(5, 100, labels[49], painter);
                }
            }
            return;
        }
        // Game over band opens like the results band, and labels[50] appears after 30 ticks.
        if (super.loadState == 11) {
            int band;
            if ((band = stateTimer * 5) > 64) {
                band = 64;
            }
            painter.setClip(0, 64 - band, 128, band << 1);
            painter.setColor(273513);
            painter.fillRect(0, 64 - band, 128, band << 1);
            if (stateTimer > 30) {
                font.drawString(128 - font.stringWidth(labels[50]) >> 1, 59, labels[50], painter);
            }
            return;
        }
        // The remaining screens share the same backdrop.
        painter.setColor(731926);
        painter.fillRect(0, 0, 128, 128);
        painter.drawImage(backgroundImage, 128 - backgroundImage.getWidth(),
                128 - backgroundImage.getHeight());
        // labelIndex skips one label at the music entry: with music on it shows labels[21], with
        // music off labels[22], and the entries after it use 23 to 25 either way.
        if (super.loadState == 2) {
            painter.drawImage(overlayImage, 8, 3);
            int y = 55;
            int labelIndex = 0;
            for (int i = 0; i < 6; i++) {
                // the music entry has an "on" and an "off" label
                if (i == 2 && !musicOn) {
                    labelIndex++;
                }
                if (i != menuCursor || (stateTimer & 3) <= 1) {
                    font.drawString(15, y, labels[19 + labelIndex], painter);
                }
                if (i == 2 && musicOn) {
                    labelIndex++;
                }
                y += 10;
                labelIndex++;
            }
            font.drawString(3, 118, labels[40], painter);
            return;
        }
        // Each difficulty has a name and one description line, with a second line for easy and
        // hard; the gaps of 32, 22 and 32 pixels fit the differing line counts.
        if (super.loadState == 4) {
            drawShadowText(painter, labels[51], 1, 4, 16756736);
            int y = 23;
            for (int i = 0; i < 3; i++) {
                if (i != selection || (stateTimer & 3) <= 1) {
                    font.drawString(10, y, labels[26 + i], painter);
                    font.drawString(4, y + 12, labels[29 + i], painter);
                    if (i == 0) {
                        font.drawString(4, y + 22, labels[32], painter);
                    }
                    if (i == 2) {
                        font.drawString(4, y + 22, labels[33], painter);
                    }
                }
                if (i == 1) {
                    y += 22;
                } else {
                    y += 32;
                }
            }
            font.drawString(3, 118, labels[40], painter);
            font.drawString(125 - font.stringWidth(labels[52]), 118, labels[52], painter);
            return;
        }
        // Each ship shows two lines built from labels 54 and 55 plus its own texts, and the
        // highlighted ship's preview is drawn beside it.
        if (super.loadState == 5) {
            drawShadowText(painter, labels[53], 15, 4, 16756736);
            int y = 29;
            for (int i = 0; i < 3; i++) {
                if (i == ship) {
                    painter.setColor(16777215);
                } else {
                    painter.setColor(8355711);
                }
                if (ship != i || (stateTimer & 3) <= 1) {
                    font.drawString(34, y, labels[54] + labels[34 + i], painter);
                    font.drawString(32, y + 10, labels[55] + labels[37 + i], painter);
                }
                y += 28;
            }
            font.drawString(3, 118, labels[40], painter);
            font.drawString(125 - font.stringWidth(labels[52]), 118, labels[52], painter);
            if (ship == 0) {
                drawAnimFrame(shipImage, painter, 74, 1, 6, 28);
            }
            if (ship == 1) {
                drawAnimFrame(shipImage, painter, 0, 1, 6, 56);
            }
            if (ship == 2) {
                drawAnimFrame(shipImage, painter, 37, 1, 6, 84);
            }
            return;
        }
        // Shown while the game is set up.
        if (super.loadState == 6) {
            font.drawString(3, 118, labels[56], painter);
            return;
        }
        if (super.loadState == 1) {
            painter.drawImage(overlayImage, 8, 10);
            font.drawString(3, 118, labels[56], painter);
            return;
        }
        // Name entry with this difficulty's table drawing the editable name.
        if (super.loadState == 7) {
            drawShadowText(painter, labels[10], 10, 15, 16756736);
            highScores[selection].drawName(painter, 10, 60, 6, 20);
            return;
        }
        // This screen's tick branch does not count, so the blink counter advances here, once per
        // paint.
        if (super.loadState == 8) {
            stateTimer++;
            drawShadowText(painter, labels[11], 10, 10, 16756736);
            highScores[selection].drawTable(font, painter, 50, 10);
            font.drawString(123 - font.stringWidth(labels[52]), 118, labels[52], painter);
            if (selection != 0 || (stateTimer & 3) <= 1) {
                font.drawString(10, 39, labels[26], painter);
            }
            if (selection != 1 || (stateTimer & 3) <= 1) {
                font.drawString(48, 39, labels[27], painter);
            }
            if (selection != 2 || (stateTimer & 3) <= 1) {
                font.drawString(98, 39, labels[28], painter);
            }
            return;
        }
        // Seven centred help lines, labels 57 to 63.
        if (super.loadState == 9) {
            int y = 20;
            for (int i = 0; i < 7; i++) {
                font.drawString(128 - font.stringWidth(labels[57 + i]) >> 1, y, labels[57 + i], painter);
                y += 13;
            }
            font.drawString(125 - font.stringWidth(labels[52]), 118, labels[52], painter);
            return;
        }
        if (super.loadState == 10) {
            // the first pickup slots double as animation counters here
            font.drawString(34, 25, labels[64], painter);
            // Frames cycle 0..2 for the collectible and 0..7 for the two pickups and the repair,
            // one step per paint.
            drawAnimFrame(overlayImage, painter, 1415, trailType[0], 17, 25);
            trailType[0]++;
            if (trailType[0] > 2) {
                trailType[0] = 0;
            }
            font.drawString(34, 50, labels[65], painter);
            drawAnimFrame(playerImage, painter, 2463, trailType[1], 9, 47);
            trailType[1] = trailType[1] + 1 & 7;
            font.drawString(34, 75, labels[66], painter);
            drawAnimFrame(playerImage, painter, 2366, trailType[2], 9, 72);
            trailType[2] = trailType[2] + 1 & 7;
            font.drawString(34, 100, labels[67], painter);
            drawAnimFrame(overlayImage, painter, 1318, trailType[5], 16, 98);
            trailType[5] = trailType[5] + 1 & 7;
            font.drawString(125 - font.stringWidth(labels[52]), 118, labels[52], painter);
            return;
        }
        // While the band opens, the frozen level is redrawn behind it; once it is fully open the
        // band covers the middle of the screen and menu input is enabled.
        if (super.loadState == 14) {
            int band;
            if ((band = stateTimer * 5) > 64) {
                band = 64;
                // bandOpened is set only once the band has opened fully; tick waits for it before
                // accepting menu input.
                bandOpened = true;
            } else {
                tilemap.renderTo(painter);
                bandOpened = false;
            }
            painter.setClip(0, 64 - band, 128, band << 1);
            painter.setColor(273513);
            painter.fillRect(0, 64 - band, 128, band << 1);
            painter.setClip(0, 0, 128, 128);
            // Entries: continue, the music toggle showing its current state, and the entry that
            // opens the inMenu overlay.
            menuLabels[0] = labels[68];
            if (musicOn) {
                menuLabels[1] = labels[21];
            } else {
                menuLabels[1] = labels[22];
            }
            menuLabels[2] = labels[69];
            int y = 52;
            for (int i = 0; i < 3; i++) {
                // Each entry is centred, and the highlighted one blinks on two frames out of four.
                int x = 128 - font.stringWidth(menuLabels[i]) >> 1;
                if (i != menuCursor || (stateTimer & 3) <= 1) {
                    font.drawString(x, y, menuLabels[i], painter);
                }
                y += 8;
            }
            font.drawString(5, 118, labels[70], painter);
            font.drawString(123 - font.stringWidth(labels[71]), 118, labels[71], painter);
        }
    }
}
