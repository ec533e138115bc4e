/*
 * Runs a first-person 3D game on a full-screen game canvas. run() works on its own thread: it
 * shows a title, then runMenu loops until Exit. From the menu the player starts single-player
 * games, loads or saves an x position in a record store, or opens a two-player session through the
 * shared Server and Client. setupLevel0 or loadMultiplayerLevel must build the world, camera and
 * models before runGame or runMultiplayer uses them. Each frame reads keys into a step and a turn,
 * moves the player in a mirrored walk space, updates monster, shots and doors, renders, then draws
 * the 2D weapon and HUD and flushes. Most state is int 0/1 flags and floats shared by all methods.
 */
package Quake;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: title screen, menu, the single-player levels and the networked mode.
 */
final class GameView extends GameCanvas implements Runnable {

    private MIDlet midlet;
    private Graphics3D g3d;
    /**
     * Off-screen buffer of the game canvas. Nothing drawn on it appears until flushGraphics is
     * called.
     */
    private Graphics screen;
    private World world;
    private Camera camera;
    /**
     * Key bits for this frame. They are compared with ==, so a move or turn key counts only when
     * it is the only key held. Each input handler clears it at the end of the frame.
     */
    private int keyState;
    private int menuKeys;
    /**
     * Turn angle in units of 5 per 0.71-degree camera step. The code multiplies it by 0.1420118 to
     * get degrees, so 650 gives about 92.3 degrees.
     */
    private int heading;
    /**
     * Signed walking step for the current frame. Each key press changes it by 0.75, and it is
     * cleared once applied.
     */
    private float moveStep;
    /**
     * World position of the camera. After each move, playerZ is the walk-space z and playerX is
     * the negated walk-space x.
     */
    private float playerZ;
    private float nextZ;
    private float nextX;
    private float playerX;
    /**
     * Walk-space position, built by adding each frame's step offset to the previous value. Its x
     * is mirrored, so the world x is -walkX.
     */
    private float walkX;
    private float walkZ;
    /**
     * Menu cursor in screen pixels. It moves 2 per frame while a direction key is held, and menu
     * items are hit-tested against rectangles around it.
     */
    private int cursorY;
    private int cursorX;
    private int menuSelect;
    private int fadeCounter;
    /**
     * Degrees the camera rotates this frame. Holding a turn key grows it by 0.71 each frame up to
     * about 7.81, so turning speeds up. updateCamera zeroes it when no key is held.
     */
    private float turnStep;
    private float turnCopy;
    private float headingDegrees;
    private float prevWalkZ;
    private float prevWalkX;
    private Image quadImage;
    /**
     * Axis for the monster's rotations, a direction with w = 0. Each model swap transforms it in
     * place into the new monster's frame.
     */
    private float[] upAxis = {0.0F, 1.0F, 0.0F, 0.0F};
    private Image weaponImage;
    private float screenWidth;
    /**
     * Fire latch. fireTriggered marks a new press for one frame; fireHeld blocks repeats until the
     * key is released, so holding fire shoots once.
     */
    private int fireTriggered;
    private int fireHeld;
    private Image weaponIdleImage;
    private Image weaponFireImage;
    private int weaponFrame;
    private String playerModelPath;
    /**
     * Scene that supplies the pickup, bullet, monster shot and replacement monster models. Nodes
     * are looked up by user ID and moved into world.
     */
    private World monstersWorld;
    private World enemyWorld;
    private String weaponPath;
    private String weaponFlashPath;
    private String weaponV3Path;
    private String weaponV2Path;
    private String weaponV1Path;
    private String weaponFirePath;
    private String skyTexturePath;
    private String loadingImagePath;
    private String cursorImagePath;
    private String newGameImagePath;
    private String loadGameImagePath;
    private String multiplayerImagePath;
    private String exitImagePath;
    private String saveMenuPath;
    private String saveButtonsPath;
    private String loadingScreenPath;
    private String serverImagePath;
    private String serverHighlightPath;
    private String userHighlightPath;
    private String userImagePath;
    private String menuBackgroundPath;
    private String fadeImagePath;
    private String hudPanelPath;
    private String digitsPath;
    private String hitImagePath;
    private String aimMovingPath;
    private String aimStillPath;
    private String aimIdlePath;
    private String aimIdleV2Path;
    private String aimIdleWeapon2Path;
    private String aimMonsterPath;
    /**
     * Setting this to 1 ends runGame or runMultiplayer. The -6 key and the death timer set it to
     * 1; setup code sets it back to 0.
     */
    private int quit;
    private Image cursorImage;
    private Image newGameImage;
    private Image loadGameImage;
    private Image multiplayerImage;
    private Image exitImage;
    private Image overlayImage;
    private Image fadeImage;
    private Image hudPanelImage;
    private SceneLoader sceneLoader;
    private ImageLoader imageLoader;
    private LightSetup lightSetup;
    private Extras extras;
    private MonsterSetup monsterSetup;
    private Display display;
    private Image menuBackground;
    /**
     * 0 while the menu's opening fade is still being drawn.
     */
    private int introDone;
    private Mesh door;
    /**
     * First door's x position, slid between -3.9 and -1.7 on level 0.
     */
    private float doorX;
    private float doorZ;
    private float secondDoorX;
    private float secondDoorZ;
    private int doorOpening;
    private int turnDelta;
    private int turnLeft;
    private int turnRight;
    /**
     * Spinning weapon model shown until weaponTaken, then removed from world once.
     */
    private Group pickup;
    private int weaponTaken;
    private int weaponSlideX;
    private int weaponReady;
    private Image weaponFlashImage;
    private int weaponIntroDone;
    private int weaponIntroFrames;
    private int pickupRemoved;
    private Group monster;
    private Group bullet;
    /**
     * Logical monster z, used for patrols, bullet hits and alert checks. The mesh is placed from
     * monsterTrackZ, a copy taken before the frame's step.
     */
    private float monsterZ;
    private int monsterDirection;
    /**
     * Animation time passed to animate(): 0..333 for the walk cycle, and up to 687 during the
     * death sequence.
     */
    private int monsterFrame;
    private int monsterCycleDone;
    private int monsterNear;
    private int monsterAnimating;
    private Image digitsImage;
    /**
     * Rounds left, 0 to 10 on screen. A fire press with 0 reloads instead of shooting.
     */
    private int ammo;
    private int reloading;
    private int flashFrames;
    private int fireBlocked;
    private int bulletActive;
    /**
     * Signed distance flown by the player's bullet, going from 0 down past -10 in steps of 0.75.
     */
    private float bulletDistance;
    private float bulletHeading;
    private float bulletRawZ;
    private float bulletRawX;
    private float bulletZ;
    private float bulletX;
    private float bulletStartZ;
    private float bulletStartX;
    private Image hitImage;
    private int hitShown;
    private int exploding;
    private int explosionFrame;
    private int monsterDying;
    /**
     * Movement mode, recomputed each frame by clampBounds and the door clamps. freeMove 1 selects
     * handleInput and clampedMove 1 selects handleClampedInput. Both 0 marks a corner, where only
     * a preset step back is applied.
     */
    private int freeMove;
    /**
     * 1 after a +0.75 step, 2 after a -0.75 step. The corner clamps preset moveStep opposite to
     * it.
     */
    private int lastStrafe;
    private int clampedMove;
    /**
     * In handleClampedInput, 1 clamps z and 2 clamps x.
     */
    private int clampAxis;
    /**
     * runGame and runLevel2 read movement input only while this is 1. computeStep also needs it to
     * turn key-1/key-3 steps sideways.
     */
    private int strafeEnabled;
    /**
     * Upper z bound for level 0 and level 2 movement: 15 on level 0 and 2.4 on level 2.
     */
    private float maxZ;
    /**
     * z limit past which the side walls next to the first door clamp movement.
     */
    private float doorLimitZ;
    private Image saveMenuImage;
    private Image saveButtonsImage;
    private int saveMenuShown;
    private Image loadingImage;
    /**
     * Counts frames from game start. drawHud shows the loading image while it is below 3.
     */
    private int loadingFrames;
    private float resetAngle;
    private float headingAngle;
    private Image userImage;
    private Image userHighlightImage;
    private Image serverImage;
    private Image serverHighlightImage;
    private int multiplayerMenu;
    /**
     * Static, so one server and one client object serve every session of the program. runMenu
     * opens them and runMultiplayer closes them.
     */
    private static Server server = new Server();
    private static Client client = new Client();
    private int serverStarted;
    private int clientStarted;
    private String netFontPath;
    private String titleFontPath;
    private String textFontPath;
    private Image netFont;
    private Image titleFont;
    private int serverRestart;
    private String reply;
    /**
     * Reply strings that start a session: the server waits for userOk from the client, and the
     * client waits for serverOk.
     */
    private static String serverOk = "server ok";
    private static String userOk = "user ok";
    /**
     * 1 when this device joined as the user side, 0 when it hosts the server side.
     */
    private int isClient;
    private World playerWorld;
    /**
     * Last command from the peer. 2 and 3 move the remote player, 4 and 5 turn it, 9 and 10 flash
     * hitImage, and 11 ends the session.
     */
    private int remoteCommand;
    private String levelPath;
    private int netKeys;
    private int netAction;
    private int netTurnAction;
    /**
     * Milliseconds slept after each frame in the menu and the networked loop.
     */
    private int frameDelay;
    private int clientFrames;
    private float remoteTurn;
    private int remoteHeading;
    private float remoteStepX;
    private float remoteStepZ;
    private int remoteMoved;
    /**
     * Remote player's position, computed with the same step rules as local movement but using
     * remoteHeading.
     */
    private float remoteZ;
    private float remoteX;
    private float prevRemoteStepZ;
    private float prevRemoteStepX;
    /**
     * Pending hit flag. drawDamage or the networked loop turns it into one unit of damage and
     * clears it.
     */
    private int playerHit;
    /**
     * Hits counted. In single player, 9 sets dead and 10 wraps to 0. In the networked loop it
     * wraps at 5.
     */
    private int damage;
    private int blocked;
    private int blockedAlt;
    /**
     * Status code sent when no key is pressed. It is reset to 7 each frame; 9 and 10 mark a hit.
     */
    private int netStatus;
    private int hitTimer;
    private int pendingStatus;
    private int serverUsed;
    private int clientUsed;
    private int lightBlink;
    private int blinkTimer;
    /**
     * Light that the level loops switch between two colors every 6 frames.
     */
    private Light alarmLight;
    private Mesh secondDoor;
    private float monsterY;
    /**
     * 1 once the first monster has died and been replaced by the second model.
     */
    private int monsterSwapped;
    private float monsterTrackZ;
    private int monsterTurned;
    /**
     * 0, 1 or 2: the level being played.
     */
    private int level;
    /**
     * Pending level transition: 1 builds level 1, 2 builds level 2, and 4 means a transition has
     * finished. runGame checks it every frame.
     */
    private int levelChange;
    private String weaponModelPath;
    private World weaponWorld;
    /**
     * Set to 1 once the player comes within 6.5 of the monster in z. It switches the monster from
     * patrol to chase until a setup resets it.
     */
    private int monsterAlert;
    private int monsterSpotted;
    private float monsterX;
    private float shotOriginZ;
    private float shotOriginX;
    private float shotX;
    private float shotZ;
    /**
     * Signed distance of the monster's shot from where it was fired, stepping by 0.75 down past
     * -10.
     */
    private float shotDistance;
    private float shotAngle;
    /**
     * Gains 5 per call. Over 4 it releases one shot step, so the shot moves every call after the
     * first.
     */
    private int shotTimer;
    private Group monsterShot;
    private float monsterShotX;
    private float monsterShotZ;
    private float monsterShotY;
    /**
     * 1 makes the next updateMonsterShot re-aim from the monster at the player's current position.
     */
    private int aimShot;
    private int chasing;
    private double dirX;
    private double dirZ;
    private float deltaX;
    private float deltaZ;
    /**
     * Square root of 3, which is tan 60 degrees. arcsin uses it in its angle-reduction step.
     */
    private static double sqrt3 = Math.sqrt(3.0);
    private float lastZ;
    private float lastX;
    private double distance;
    private float angleFloor;
    private double angleExact;
    private double angleError;
    private int patrolDirection;
    private int turnedAtEnd;
    private int strafeLeft;
    private int strafeRight;
    private int lastDamage;
    private int dead;
    private int deathTimer;
    private int weaponBob;
    /**
     * 1 in frames where a walking step was taken. It drives the weapon bob.
     */
    private int walking;
    private int bobDirection;
    /**
     * Monster patrol rectangle. Each level setup and the first monster death rewrite it.
     */
    private float patrolMinZ;
    private float patrolMaxZ;
    private float patrolMaxX;
    private float patrolMinX;
    private int keyTaken;
    private Mesh key;
    /**
     * 1 once the dead monster has left the key at x -8.5 for pickup.
     */
    private int keyDropped;
    private int menuActive;
    private int saveMenuActive;
    /**
     * First digit of record 1 in the "levelSsqs" store. Any non-zero value makes run() return
     * before the title.
     */
    private int savedLevel;
    private int showIntro;
    private int monsterCanShoot;
    private int monsterUpgraded;
    private int monsterReplaced;
    private int monsterTurns;
    private int monsterFinalTurn;
    private int levelLoaded;
    /**
     * Set when level 2 is entered. The next level-1 transition then swaps the weapon images, the
     * monster and the pickup model.
     */
    private int secondWeapon;
    private String weapon2Path;
    private World gunnerWorld;
    private Group tempGroup;
    private World levelWorld;
    private int bossLevel;
    private String overlayPath;
    private Mesh bulletQuad;
    private Reserve reserve;
    private int cameraRotated;
    private int hoverPlayed;
    private int hovering;
    private int skyShown;
    private int skyHidden;
    private Image textFont;
    private int objective1Index;
    private IntroTask introTask;
    private EventTask eventTask;
    private int introStatus;
    private String objective1;
    private StringBuffer objective1Buffer;
    private char objective1Char;
    private String objective1Text;
    private int objective1Caret;
    private int caretBlink;
    private int objective2Index;
    private String objective2;
    private char objective2Char;
    private String objective2Text;
    private StringBuffer objective2Buffer;
    private int objective2Caret;
    private int objective3Index;
    private String objective3;
    private char objective3Char;
    private String objective3Text;
    private StringBuffer objective3Buffer;
    private int objective3Caret;
    private Image aimMovingImage;
    private Image aimStillImage;
    private Image aimIdleImage;
    private Image aimMonsterImage;
    /**
     * 1 after input or a new aim lock. drawHud then shows the moving crosshair once and clears it.
     */
    private int moved;
    /**
     * 1 in frames where updateAim finds the monster inside a 3x3 box around the aimed point.
     */
    private int aimingAtMonster;
    private float aimZ;
    private float aimX;
    private float aimDeltaX;
    private float aimDeltaZ;
    private float aimAngle;
    private float aimOffsetX;
    private float aimOffsetZ;
    /**
     * 1 while the aim stays on the monster, so moved is set only once per new lock.
     */
    private int aimLocked;
    private Mesh wall335;
    private Mesh wall336;
    private Mesh wall337;
    private Mesh wall338;
    private Mesh wall339;
    private Mesh wallCopy2;
    /**
     * Sky background with a repeated image. setSky switches between it and a plain one.
     */
    private Background sky;
    /**
     * Running vertical crop offset of the sky, changed by the integer part of each frame's turn.
     */
    private int skyScroll;
    /**
     * Spider event state: 0 waiting, 1 running, 2 finished after the spider is removed.
     */
    private int spiderState;
    /**
     * Set to 1 when the second objective line finishes typing, and to 3 once the spider is
     * removed.
     */
    private int spiderTrigger;
    private World spiderWorld;
    private Node spider;
    private int spiderFrame;
    private float spiderProgress;
    private int spiderRunning;
    private float spiderZ;
    private int spiderMoving;
    private float spiderX;
    /**
     * 1 while the spider's x is between 4 and 8. During that time the second door is held open.
     */
    private int spiderBlocking;
    /**
     * Absolute view angle in degrees after one wrap into -360..360. The sky logic reads it.
     */
    private float viewAngle;
    /**
     * 1 when the level 0 sky logic last switched the sky off.
     */
    private int skyOff;
    /**
     * Mesh that sits at y -7 for 25 frames and at y 7 for one frame, in a repeating cycle.
     */
    private Mesh blinkMesh;
    private int blinkState;
    private int blinkCounter;
    private int eventStarted;
    private Mesh wall385;
    private int wallsDuplicated;
    /**
     * Upper z bound on level 1: 14 normally, or 3 after the shortcut from level 2.
     */
    private float level1MaxZ;
    /**
     * Set to 1 when level 2 is left through its second door. It shortens level 1's z range and
     * changes wall placement on the next level-2 transition.
     */
    private int shortcut;
    private int shortcutApplied;
    private Mesh wallCopy1;
    private int wallsScaled;
    private Mesh removedMesh;
    /**
     * Set by any key press. showTitle waits for it.
     */
    private int anyKey;
    private int cameraAdded;
    private int hoverOn;
    private int hoverActive;

    /**
     * Builds the canvas with the default state but starts no thread, so neither run() nor the menu
     * starts from this constructor.
     */
    public GameView() {
        // false leaves key events on, so keyPressed and keyReleased still run; the strafe keys and
        // the title screen depend on them.
        super(false);
        setFullScreenMode(true);
        screen = getGraphics();
        camera = new Camera();
        keyState = UP_PRESSED;
        menuKeys = 0;
        moveStep = 0.0F;
        playerZ = 0.0F;
        nextZ = 0.0F;
        nextX = 0.0F;
        playerX = 0.0F;
        walkX = 0.0F;
        walkZ = 0.0F;
        cursorY = 200;
        cursorX = 150;
        menuSelect = 0;
        fadeCounter = 0;
        turnStep = 0.0F;
        turnCopy = 0.0F;
        screenWidth = getWidth();
        fireTriggered = 0;
        fireHeld = 0;
        weaponFrame = 0;
        // Resource paths read later by imageLoader, sceneLoader or Image.createImage when a menu
        // or level is built.
        playerModelPath = "/rol1/pl.m3g";
        weaponPath = "/avt/weapon_handin110011.png";
        weaponFlashPath = "/avt/weapon_handin000.png";
        weaponV3Path = "/avt/weapon_handin_v3.png";
        weaponV2Path = "/avt/weapon_handin_v2.png";
        weaponV1Path = "/avt/weapon_handin_v1.png";
        weaponFirePath = "/avt/weapon_handin11001144.png";
        skyTexturePath = "/text/texsky1.png";
        loadingImagePath = "/men/Quake4loadgame.png";
        cursorImagePath = "/men/Quake4mous.png";
        newGameImagePath = "/men/Quake4bg1newgame123.png";
        loadGameImagePath = "/men/Quake4bg1loadgame1.png";
        multiplayerImagePath = "/men/Quake4bg1multipl.png";
        exitImagePath = "/men/Quake4bg1exit.png";
        saveMenuPath = "/text/save4.png";
        saveButtonsPath = "/text/save5.png";
        loadingScreenPath = "/text/save6.png";
        serverImagePath = "/text/Doom3server1.png";
        serverHighlightPath = "/text/Doom3server.png";
        userHighlightPath = "/text/Doom3user.png";
        userImagePath = "/text/Doom3user1.png";
        menuBackgroundPath = "/mars/Quake4bg11bak.png";
        fadeImagePath = "/men/bg1bg0003.png";
        hudPanelPath = "/men/dead042.png";
        digitsPath = "/men/schet4.png";
        hitImagePath = "/men/dead1.png";
        aimMovingPath = "/men/dead0420.png";
        aimStillPath = "/men/dead0421.png";
        aimIdlePath = "/men/dead0422.png";
        aimIdleV2Path = "/men/dead0423.png";
        aimIdleWeapon2Path = "/men/dead0424.png";
        aimMonsterPath = "/men/dead042-monstr.png";
        quit = 0;
        sceneLoader = new SceneLoader();
        imageLoader = new ImageLoader();
        lightSetup = new LightSetup();
        extras = new Extras();
        monsterSetup = new MonsterSetup();
        introDone = 0;
        // Start positions of the first and second door meshes; the level loops slide them from
        // here.
        doorX = -3.6F;
        doorZ = -3.22F;
        secondDoorX = 7.89F;
        secondDoorZ = -8.52F;
        doorOpening = 0;
        turnLeft = 0;
        turnRight = 0;
        weaponTaken = 0;
        weaponSlideX = 0;
        weaponReady = 0;
        weaponIntroDone = 0;
        weaponIntroFrames = 0;
        pickupRemoved = 0;
        // The monster starts beyond the far patrol end (-12), so the first patrol leg walks toward
        // +z.
        monsterZ = -15.0F;
        monsterDirection = 0;
        monsterNear = 0;
        monsterAnimating = 1;
        ammo = 0;
        reloading = 0;
        flashFrames = 0;
        fireBlocked = 0;
        bulletActive = 0;
        bulletDistance = 0.0F;
        hitShown = 0;
        exploding = 0;
        monsterDying = 0;
        freeMove = 1;
        clampedMove = 0;
        clampAxis = 0;
        strafeEnabled = 0;
        maxZ = 0.0F;
        doorLimitZ = -0.99F;
        saveMenuShown = 0;
        loadingFrames = 0;
        resetAngle = 0.0F;
        multiplayerMenu = 0;
        serverStarted = 0;
        clientStarted = 0;
        netFontPath = "/text/string1.png";
        titleFontPath = "/text/string2.png";
        textFontPath = "/text/string3.png";
        serverRestart = 0;
        isClient = 0;
        levelPath = "/doors/m.m3g";
        frameDelay = 0;
        clientFrames = 0;
        remoteMoved = 0;
        playerHit = 0;
        damage = 0;
        blocked = 0;
        netStatus = 7;
        hitTimer = 0;
        pendingStatus = 7;
        serverUsed = 0;
        clientUsed = 0;
        lightBlink = 0;
        blinkTimer = 0;
        monsterY = 1.2F;
        monsterSwapped = 0;
        monsterTurned = 0;
        level = 0;
        levelChange = 0;
        weaponModelPath = "/avt/v.m3g";
        monsterAlert = 0;
        monsterSpotted = 0;
        monsterX = -1.5F;
        shotTimer = 0;
        monsterShotX = -20.0F;
        monsterShotZ = -20.0F;
        monsterShotY = 3.0F;
        aimShot = 1;
        chasing = 0;
        patrolDirection = 0;
        turnedAtEnd = 0;
        strafeLeft = 0;
        strafeRight = 0;
        dead = 0;
        deathTimer = 0;
        bobDirection = 0;
        patrolMinZ = -2.0F;
        patrolMaxZ = 8.0F;
        patrolMaxX = -3.4F;
        patrolMinX = -7.5F;
        keyTaken = 0;
        keyDropped = 0;
        menuActive = 0;
        saveMenuActive = 0;
        showIntro = 0;
        monsterCanShoot = 0;
        monsterUpgraded = 0;
        monsterReplaced = 0;
        monsterTurns = 0;
        levelLoaded = 0;
        weapon2Path = "/avt/weapon1.png";
        overlayPath = "/text/bgfon01.png";
        reserve = new Reserve();
        hoverPlayed = 0;
        hovering = 0;
        skyShown = 0;
        skyHidden = 0;
        objective1Index = 0;
        introTask = new IntroTask();
        eventTask = new EventTask();
        new Preloader();
        introStatus = 0;
        // The three objectives are 15, 13 and 23 characters long; drawObjectives types exactly
        // those counts.
        objective1 = "find the weapon";
        objective1Buffer = new StringBuffer();
        objective1Caret = 0;
        caretBlink = 0;
        objective2 = "kill monsters";
        objective2Buffer = new StringBuffer();
        objective2Caret = 0;
        objective3 = "take away an access key";
        objective3Buffer = new StringBuffer();
        objective3Caret = 0;
        moved = 0;
        aimingAtMonster = 0;
        aimLocked = 0;
        spiderState = 0;
        spiderTrigger = 0;
        spiderFrame = 0;
        spiderProgress = 0.0F;
        spiderRunning = 0;
        spiderZ = -7.0F;
        spiderMoving = 0;
        spiderX = -0.6F;
        spiderBlocking = 0;
        skyOff = 0;
        blinkState = 0;
        blinkCounter = 0;
        eventStarted = 0;
        wallsDuplicated = 0;
        level1MaxZ = 0.0F;
        shortcut = 0;
        shortcutApplied = 0;
        wallsScaled = 0;
        anyKey = 0;
        cameraAdded = 0;
        hoverOn = 0;
        hoverActive = 0;
    }

    /** Converts a walking step into x/z offsets along the current heading. */
    private void computeStep(float step) {
        // Example: heading 650 gives 92.3 degrees. A step of -0.75 then gives walkX about -0.749
        // and walkZ about 0.030.
        headingDegrees = heading * 0.1420118F;
        walkX = step * (float) Math.sin(headingDegrees * Math.PI / 180.0);
        walkZ = step * (float) Math.cos(headingDegrees * Math.PI / 180.0);
        // Keys 1 and 3 point the step 90 degrees to the side of the heading. The sign of step, set
        // by strafe(), picks the side.
        if ((strafeLeft == 1 || strafeRight == 1) && strafeEnabled == 1) {
            walkX = step * (float) Math.sin((headingDegrees - 90.0F) * Math.PI / 180.0);
            walkZ = step * (float) Math.cos((headingDegrees - 90.0F) * Math.PI / 180.0);
        }
    }

    /**
     * Adds -0.75 for RIGHT or key 1 and +0.75 for LEFT or key 3, then returns the new moveStep. It
     * zeroes turnStep so a step frame does not also rotate. With no match it returns 0, and the
     * caller stores that 0 into moveStep.
     */
    private double strafe(int keys) {
        // && binds tighter than ||, so a held key 1 steps even when freeMove is 0.
        if (keys == RIGHT_PRESSED && freeMove == 1 || strafeLeft == 1) {
            moveStep -= 0.75F;
            lastStrafe = 2;
            turnStep = 0.0F;
            return moveStep;
        }
        if (keys == LEFT_PRESSED && freeMove == 1 || strafeRight == 1) {
            moveStep += 0.75F;
            lastStrafe = 1;
            turnStep = 0.0F;
            return moveStep;
        }
        return 0.0;
    }

    /**
     * UP subtracts 0.71 from turnStep and DOWN adds 0.71, undoing any step that would pass 7.81 in
     * size. heading gets the matching units, turnDelta = (turnStep / 0.71) * 5, so a turnStep of
     * -2.13 adds -15.
     */
    private double turn(int keys) {
        if (keys == UP_PRESSED) {
            turnStep -= 0.71F;
            // A step past -7.81 is taken back, so the turn speed stops growing after about 11 held
            // frames.
            if (turnStep < -7.81F) {
                turnStep += 0.71F;
            }
            turnCopy = turnStep;
            turnDelta = (int) (turnCopy / 0.71F) * 5;
            heading += turnDelta;
            // Tells updateCamera to apply turnStep this frame.
            turnLeft = 1;
        }
        if (keys == DOWN_PRESSED) {
            turnStep += 0.71F;
            if (turnStep > 7.81F) {
                turnStep -= 0.71F;
            }
            turnCopy = turnStep;
            turnDelta = (int) (turnCopy / 0.71F) * 5;
            heading += turnDelta;
            turnRight = 1;
        }
        return turnStep;
    }

    /**
     * Replaces the image of the Texture2D with user ID id in world. Only IOException is caught, so
     * an ID that is missing or not a texture throws out of this call.
     */
    private void setTexture(String path, int id) {
        try {
            Image image = Image.createImage(path);
            ((Texture2D) world.find(id)).setImage(new Image2D(Image2D.RGBA, image));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places the camera at the player position raised by 3, then rotates it by turnStep about -x
     * if a turn key set a flag. setTranslation replaces only the translation, so rotations from
     * postRotate accumulate. In a corner, with both movement modes 0, the position is not
     * rewritten this frame.
     */
    private void updateCamera(Camera target) {
        if (freeMove == 1) {
            target.setTranslation(playerX, 0.0F, playerZ);
            target.translate(0.0F, 3.0F, 0.0F);
        }
        if (freeMove == 0 && clampedMove == 1) {
            target.setTranslation(playerX, 0.0F, playerZ);
            target.translate(0.0F, 3.0F, 0.0F);
        }
        // Both flags apply the same turnStep; its sign carries the direction.
        if (turnLeft == 1) {
            target.postRotate(turnStep, -1.0F, 0.0F, 0.0F);
            turnLeft = 0;
        }
        if (turnRight == 1) {
            target.postRotate(turnStep, -1.0F, 0.0F, 0.0F);
            turnRight = 0;
        }
        // With no key held the turn speed resets, so the next press starts again at 0.71.
        if (getKeyStates() == 0) {
            turnStep = 0.0F;
        }
    }

    /**
     * Same defaults as the no-argument constructor, plus the MIDlet and Display. It then starts
     * run() on a new thread, so it returns before the title appears.
     */
    public GameView(MIDlet midlet, Display display) {
        super(false);
        setFullScreenMode(true);
        screen = getGraphics();
        camera = new Camera();
        keyState = UP_PRESSED;
        menuKeys = 0;
        moveStep = 0.0F;
        playerZ = 0.0F;
        nextZ = 0.0F;
        nextX = 0.0F;
        playerX = 0.0F;
        walkX = 0.0F;
        walkZ = 0.0F;
        cursorY = 200;
        cursorX = 150;
        menuSelect = 0;
        fadeCounter = 0;
        turnStep = 0.0F;
        turnCopy = 0.0F;
        screenWidth = getWidth();
        fireTriggered = 0;
        fireHeld = 0;
        weaponFrame = 0;
        playerModelPath = "/rol1/pl.m3g";
        weaponPath = "/avt/weapon_handin110011.png";
        weaponFlashPath = "/avt/weapon_handin000.png";
        weaponV3Path = "/avt/weapon_handin_v3.png";
        weaponV2Path = "/avt/weapon_handin_v2.png";
        weaponV1Path = "/avt/weapon_handin_v1.png";
        weaponFirePath = "/avt/weapon_handin11001144.png";
        skyTexturePath = "/text/texsky1.png";
        loadingImagePath = "/men/Quake4loadgame.png";
        cursorImagePath = "/men/Quake4mous.png";
        newGameImagePath = "/men/Quake4bg1newgame123.png";
        loadGameImagePath = "/men/Quake4bg1loadgame1.png";
        multiplayerImagePath = "/men/Quake4bg1multipl.png";
        exitImagePath = "/men/Quake4bg1exit.png";
        saveMenuPath = "/text/save4.png";
        saveButtonsPath = "/text/save5.png";
        loadingScreenPath = "/text/save6.png";
        serverImagePath = "/text/Doom3server1.png";
        serverHighlightPath = "/text/Doom3server.png";
        userHighlightPath = "/text/Doom3user.png";
        userImagePath = "/text/Doom3user1.png";
        menuBackgroundPath = "/mars/Quake4bg11bak.png";
        fadeImagePath = "/men/bg1bg0003.png";
        hudPanelPath = "/men/dead042.png";
        digitsPath = "/men/schet4.png";
        hitImagePath = "/men/dead1.png";
        aimMovingPath = "/men/dead0420.png";
        aimStillPath = "/men/dead0421.png";
        aimIdlePath = "/men/dead0422.png";
        aimIdleV2Path = "/men/dead0423.png";
        aimIdleWeapon2Path = "/men/dead0424.png";
        aimMonsterPath = "/men/dead042-monstr.png";
        quit = 0;
        sceneLoader = new SceneLoader();
        imageLoader = new ImageLoader();
        lightSetup = new LightSetup();
        extras = new Extras();
        monsterSetup = new MonsterSetup();
        introDone = 0;
        doorX = -3.6F;
        doorZ = -3.22F;
        secondDoorX = 7.89F;
        secondDoorZ = -8.52F;
        doorOpening = 0;
        turnLeft = 0;
        turnRight = 0;
        weaponTaken = 0;
        weaponSlideX = 0;
        weaponReady = 0;
        weaponIntroDone = 0;
        weaponIntroFrames = 0;
        pickupRemoved = 0;
        monsterZ = -15.0F;
        monsterDirection = 0;
        monsterNear = 0;
        monsterAnimating = 1;
        ammo = 0;
        reloading = 0;
        flashFrames = 0;
        fireBlocked = 0;
        bulletActive = 0;
        bulletDistance = 0.0F;
        hitShown = 0;
        exploding = 0;
        monsterDying = 0;
        freeMove = 1;
        clampedMove = 0;
        clampAxis = 0;
        strafeEnabled = 0;
        maxZ = 0.0F;
        doorLimitZ = -0.99F;
        saveMenuShown = 0;
        loadingFrames = 0;
        resetAngle = 0.0F;
        multiplayerMenu = 0;
        serverStarted = 0;
        clientStarted = 0;
        netFontPath = "/text/string1.png";
        titleFontPath = "/text/string2.png";
        textFontPath = "/text/string3.png";
        serverRestart = 0;
        isClient = 0;
        levelPath = "/doors/m.m3g";
        frameDelay = 0;
        clientFrames = 0;
        remoteMoved = 0;
        playerHit = 0;
        damage = 0;
        blocked = 0;
        netStatus = 7;
        hitTimer = 0;
        pendingStatus = 7;
        serverUsed = 0;
        clientUsed = 0;
        lightBlink = 0;
        blinkTimer = 0;
        monsterY = 1.2F;
        monsterSwapped = 0;
        monsterTurned = 0;
        level = 0;
        levelChange = 0;
        weaponModelPath = "/avt/v.m3g";
        monsterAlert = 0;
        monsterSpotted = 0;
        monsterX = -1.5F;
        shotTimer = 0;
        monsterShotX = -20.0F;
        monsterShotZ = -20.0F;
        monsterShotY = 3.0F;
        aimShot = 1;
        chasing = 0;
        patrolDirection = 0;
        turnedAtEnd = 0;
        strafeLeft = 0;
        strafeRight = 0;
        dead = 0;
        deathTimer = 0;
        bobDirection = 0;
        patrolMinZ = -2.0F;
        patrolMaxZ = 8.0F;
        patrolMaxX = -3.4F;
        patrolMinX = -7.5F;
        keyTaken = 0;
        keyDropped = 0;
        menuActive = 0;
        saveMenuActive = 0;
        showIntro = 0;
        monsterCanShoot = 0;
        monsterUpgraded = 0;
        monsterReplaced = 0;
        monsterTurns = 0;
        levelLoaded = 0;
        weapon2Path = "/avt/weapon1.png";
        overlayPath = "/text/bgfon01.png";
        reserve = new Reserve();
        hoverPlayed = 0;
        hovering = 0;
        skyShown = 0;
        skyHidden = 0;
        objective1Index = 0;
        introTask = new IntroTask();
        eventTask = new EventTask();
        new Preloader();
        introStatus = 0;
        objective1 = "find the weapon";
        objective1Buffer = new StringBuffer();
        objective1Caret = 0;
        caretBlink = 0;
        objective2 = "kill monsters";
        objective2Buffer = new StringBuffer();
        objective2Caret = 0;
        objective3 = "take away an access key";
        objective3Buffer = new StringBuffer();
        objective3Caret = 0;
        moved = 0;
        aimingAtMonster = 0;
        aimLocked = 0;
        spiderState = 0;
        spiderTrigger = 0;
        spiderFrame = 0;
        spiderProgress = 0.0F;
        spiderRunning = 0;
        spiderZ = -7.0F;
        spiderMoving = 0;
        spiderX = -0.6F;
        spiderBlocking = 0;
        skyOff = 0;
        blinkState = 0;
        blinkCounter = 0;
        eventStarted = 0;
        wallsDuplicated = 0;
        level1MaxZ = 0.0F;
        shortcut = 0;
        shortcutApplied = 0;
        wallsScaled = 0;
        anyKey = 0;
        cameraAdded = 0;
        hoverOn = 0;
        hoverActive = 0;
        setFullScreenMode(true);
        this.midlet = midlet;
        this.display = display;
        // Started last, after every field is set, because run() reads the fields from the new
        // thread.
        new Thread(this).start();
    }

    /** Builds a textured, alpha-blended quad mesh. */
    private Mesh createQuad(String path) {
        // Four corners of a 2x2 square in the z = 0 plane, stored as shorts and scaled by 1.0.
        short[] positions = {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0};
        // Texture coordinates 0..255, scaled by 0.003921569 (1/255) into 0..1.
        short[] texCoords = {0, 255, 255, 255, 255, 0, 0, 0};
        // 4 vertices, 3 components each, 2 bytes per component.
        VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
        positionArray.set(0, positions.length / 3, positions);
        VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        texCoordArray.set(0, texCoords.length / 2, texCoords);
        VertexBuffer buffer = new VertexBuffer();
        buffer.setPositions(positionArray, 1.0F, null);
        buffer.setTexCoords(0, texCoordArray, 0.003921569F, null);
        // Strip order 0, 1, 3, 2 makes triangles (0,1,3) and (1,3,2), which cover the square.
        int[] indices = {0, 1, 3, 2};
        int[] stripLengths = {4};
        TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        // No culling makes the quad visible from both sides.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(polygonMode);
        CompositingMode compositingMode = new CompositingMode();
        // Alpha blending mixes the quad with what is behind it using the texture's alpha.
        compositingMode.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(compositingMode);
        try {
            // quadImage is overwritten by each call; only the texture built from it stays with the
            // mesh.
            quadImage = Image.createImage(path);
            // RGBA keeps the PNG alpha. Texture2D needs power-of-two sizes; otherwise it
            // throws, and the mesh is returned untextured.
            Image2D image2D = new Image2D(Image2D.RGBA, quadImage);
            Texture2D texture = new Texture2D(image2D);
            // The texture colour is shown as is, clamped on both axes.
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            appearance.setTexture(0, texture);
        } catch (Exception ex) {
            System.out.println("Failed to create texture " + ex);
        }
        return new Mesh(buffer, strips, appearance);
    }

    /**
     * Builds the same double-sided, alpha-blended textured quad as createQuad. setupLevel0 uses it
     * for the key.
     */
    private Mesh createKeyQuad(String path) {
        short[] positions = {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0};
        short[] texCoords = {0, 255, 255, 255, 255, 0, 0, 0};
        VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
        positionArray.set(0, positions.length / 3, positions);
        VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        texCoordArray.set(0, texCoords.length / 2, texCoords);
        VertexBuffer buffer = new VertexBuffer();
        buffer.setPositions(positionArray, 1.0F, null);
        buffer.setTexCoords(0, texCoordArray, 0.003921569F, null);
        int[] indices = {0, 1, 3, 2};
        int[] stripLengths = {4};
        TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(polygonMode);
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(compositingMode);
        try {
            quadImage = Image.createImage(path);
            Image2D image2D = new Image2D(Image2D.RGBA, quadImage);
            Texture2D texture = new Texture2D(image2D);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            appearance.setTexture(0, texture);
        } catch (Exception ex) {
            System.out.println("Failed to create texture " + ex);
        }
        return new Mesh(buffer, strips, appearance);
    }

    /**
     * Frame input while freeMove governs. LEFT/RIGHT and the strafe flags change moveStep, UP/DOWN
     * change the turn, and FIRE is latched once per press. The step then becomes a new position
     * without bounds checks; clampBounds and the door clamps run later in the frame and set the
     * mode for the next frame.
     */
    private void handleInput() {
        walking = 0;
        // Strafe flags count as input even with no key bits set, because keyPressed sets them.
        if (getKeyStates() != 0 || strafeLeft == 1 || strafeRight == 1) {
            moved = 1;
            keyState = getKeyStates();
            if (keyState == LEFT_PRESSED && freeMove == 1 || keyState == RIGHT_PRESSED && freeMove == 1 || strafeLeft == 1 || strafeRight == 1) {
                moveStep = (float) strafe(getKeyStates());
                walking = 1;
            }
            if (keyState == UP_PRESSED || keyState == DOWN_PRESSED) {
                turnStep = (float) turn(getKeyStates());
            }
        }
        // Releasing fire resets the latch, so the next press shoots again.
        if (keyState != FIRE_PRESSED && fireHeld == 1) {
            fireHeld = 0;
            fireTriggered = 0;
            keyState = 0;
        }
        // Firing cancels any held strafe.
        if (keyState == FIRE_PRESSED && fireHeld == 0) {
            strafeLeft = 0;
            strafeRight = 0;
            fireTriggered = 1;
            fireHeld = 1;
            keyState = 0;
        }
        // Unlike the test above, this one ignores freeMove, so a corner's preset moveStep from the
        // clamp methods is still applied on a forward or back press.
        if (keyState == LEFT_PRESSED || keyState == RIGHT_PRESSED || strafeLeft == 1 || strafeRight == 1) {
            // The condition holds for every heading, so the block always runs when a step key is
            // down.
            if (heading != 0 || heading == 0) {
                prevWalkZ = walkZ;
                prevWalkX = walkX;
                computeStep(moveStep);
                // Adding the previous walk position turns the step offset into an absolute
                // position, so walkZ -9 plus an offset of 0.03 gives -8.97.
                walkZ += prevWalkZ;
                walkX += prevWalkX;
                nextZ = walkZ;
                nextX = walkX;
                moveStep = 0.0F;
            }
            playerZ = nextZ;
            // The world x is the negated walk x, so walkX 7 gives playerX -7.
            playerX = -nextX;
            keyState = 0;
        }
        keyState = 0;
    }

    /**
     * Switches the world background between the sky and a new Background of color 0. skyShown and
     * skyHidden make each switch happen once instead of every frame.
     */
    private void setSky(int visible) {
        if (visible == 1 && skyShown == 0) {
            world.setBackground(sky);
            skyShown = 1;
            skyHidden = 0;
        }
        if (visible == 0 && skyHidden == 0) {
            // A fresh Background object is made each time the sky is switched off.
            Background background = new Background();
            background.setColor(0);
            world.setBackground(background);
            skyShown = 0;
            skyHidden = 1;
        }
    }

    /** Input handling while movement is clamped near walls and doors. */
    private void handleClampedInput() {
        walking = 0;
        if (getKeyStates() != 0 || strafeLeft == 1 || strafeRight == 1) {
            moved = 1;
            keyState = getKeyStates();
            // Same key mapping as strafe(), but gated by clampedMove instead of freeMove, and
            // turnStep is left unchanged.
            if (keyState == LEFT_PRESSED && clampedMove == 1 || keyState == RIGHT_PRESSED && clampedMove == 1 || strafeLeft == 1 || strafeRight == 1) {
                int keys = getKeyStates();
                double step;
                if (keys == RIGHT_PRESSED && clampedMove == 1 || strafeLeft == 1) {
                    moveStep -= 0.75F;
                    lastStrafe = 2;
                    step = moveStep;
                } else if (keys == LEFT_PRESSED && clampedMove == 1 || strafeRight == 1) {
                    moveStep += 0.75F;
                    lastStrafe = 1;
                    step = moveStep;
                } else {
                    step = 0.0;
                }
                moveStep = (float) step;
                walking = 1;
            }
            if (keyState == UP_PRESSED || keyState == DOWN_PRESSED) {
                turnStep = (float) turn(getKeyStates());
            }
        }
        if (keyState != FIRE_PRESSED && fireHeld == 1) {
            fireHeld = 0;
            fireTriggered = 0;
            keyState = 0;
        }
        if (keyState == FIRE_PRESSED && fireHeld == 0) {
            strafeLeft = 0;
            strafeRight = 0;
            fireTriggered = 1;
            fireHeld = 1;
            keyState = 0;
        }
        if (keyState == LEFT_PRESSED || keyState == RIGHT_PRESSED || strafeLeft == 1 || strafeRight == 1) {
            if (heading != 0 || heading == 0) {
                prevWalkZ = walkZ;
                prevWalkX = walkX;
                computeStep(moveStep);
                // Axis 1: each matching rule rebuilds z from a fixed limit plus this frame's step
                // offset, not from the previous z, which pulls the player back inside. Example: at
                // playerZ -12.4 with a z offset of +0.3, walkZ becomes -11.885.
                if (clampAxis == 1) {
                    if (playerZ < -12.18527F) {
                        walkZ -= 12.18527F;
                    }
                    // maxZ is 15 on level 0 and 2.4 on level 2.
                    if (playerZ > maxZ) {
                        walkZ += maxZ;
                    }
                    // Beside the first door: with z between -3 and doorLimitZ and x past 0.5 or
                    // below -4.2, z becomes -0.99 plus the offset.
                    if (playerZ > -3.0F && (playerZ < doorLimitZ && playerX > 0.5F || playerZ < doorLimitZ && playerX < -4.2F)) {
                        walkZ -= 0.99F;
                    }
                    // Beyond z -3, the same side walls hold z near -5.
                    if (playerZ < -3.0F && (playerZ > -5.0F && playerX > 0.5F || playerZ > -5.0F && playerX < -4.2F)) {
                        walkZ += -5.0F;
                    }
                    walkX += prevWalkX;
                }
                // Axis 2: x is rebuilt from the wall at -7.739789 or 4.783398 in mirrored walk
                // space, while z keeps accumulating. Example: at playerX -7.9 with an x offset of
                // 0.1, walkX becomes 7.84, so playerX is -7.84.
                if (clampAxis == 2) {
                    if (playerX < -7.739789F) {
                        walkX += 7.739789F;
                    }
                    if (playerX > 4.783398F) {
                        walkX -= 4.783398F;
                    }
                    walkZ += prevWalkZ;
                }
                nextZ = walkZ;
                nextX = walkX;
                moveStep = 0.0F;
            }
            playerZ = nextZ;
            playerX = -nextX;
            keyState = 0;
        }
        keyState = 0;
    }

    /** Walks the monster back and forth along z. */
    private void patrolMonster(float trackZ) {
        // Direction 0 walks +z at 0.083 per frame; past z 3 it turns round and jumps back 1.5.
        // Direction 1 walks -z until below -12, then jumps forward 0.4. One leg from -12 to 3
        // takes about 181 frames.
        if (monsterDirection == 0) {
            monsterZ += 0.083F;
            monsterNear = 1;
            if (monsterZ > 3.0F) {
                // On level 2, or once the second model is in, the 180-degree turn is skipped.
                if (monsterSwapped == 0 && level != 2) {
                    monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                }
                monsterFrame = 0;
                // trackZ is zeroed, but on a turning frame it goes unused because monsterTurned
                // blocks the setTranslation below.
                trackZ = 0.0F;
                monsterZ -= 1.5F;
                monsterDirection = 1;
                monsterTurned = 1;
            }
        } else if (monsterDirection == 1) {
            monsterZ -= 0.083F;
            monsterNear = 0;
            if (monsterZ < -12.0F) {
                if (monsterSwapped == 0 && level != 2) {
                    monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                }
                monsterFrame = 0;
                trackZ = 0.0F;
                monsterZ += 0.4F;
                monsterDirection = 0;
                monsterTurned = 1;
            }
        }
        // On other frames the mesh goes to trackZ, the z from before this frame's step, so it
        // trails the logical monsterZ by one step.
        if (monsterTurned == 0) {
            monster.setTranslation(monsterX, monsterY, trackZ);
        }
        monsterTurned = 0;
        // These tests override the branch's monsterNear. It ends at 1 only for z between -7.1 and
        // 0, so -5 gives 1 and -8 gives 0. drawHud opens the first door while it is 1.
        if (monsterZ > 0.0F) {
            monsterNear = 0;
        }
        if (monsterZ < 0.0F) {
            monsterNear = 1;
        }
        if (monsterZ < -7.1F) {
            monsterNear = 0;
        }
    }

    /**
     * animate(1) holds a fixed animation time, and the -2.1-degree rotation about y each frame
     * spins the pickup. pickupRemoved makes removeChild run only once.
     */
    private void spinPickup() {
        if (weaponTaken == 0) {
            pickup.animate(1);
            pickup.postRotate(-2.1F, 0.0F, 0.01F, 0.0F);
        }
        if (weaponTaken == 1 && pickupRemoved == 0) {
            world.removeChild(pickup);
            pickupRemoved = 1;
        }
    }

    /**
     * Places the bullet at distance step from its launch point along bulletHeading, with the same
     * mirrored x as player movement: x = startX - step*sin, z = startZ + step*cos. Example:
     * heading 0, start (0,0), step -1.5 gives (0, -1.5).
     */
    private void advanceBullet(float step) {
        headingDegrees = bulletHeading * 0.1420118F;
        bulletRawX = step * (float) Math.sin(headingDegrees * Math.PI / 180.0);
        bulletRawZ = step * (float) Math.cos(headingDegrees * Math.PI / 180.0);
        bulletRawZ += bulletStartZ;
        bulletRawX -= bulletStartX;
        bulletZ = bulletRawZ;
        bulletX = -bulletRawX;
    }

    /**
     * Moves an active bullet 0.75 further each frame. The 14th step reaches -10.5, passes -10,
     * parks the bullet at (15, 2.8, 15) and frees it for the next shot.
     */
    private void updateBullet() {
        if (bulletActive == 1) {
            bulletDistance -= 0.75F;
            advanceBullet(bulletDistance);
            bullet.setTranslation(bulletX, 0.0F, bulletZ);
            bullet.translate(0.0F, 3.0F, 0.0F);
            // The orientation is reset to the same fixed value on every frame.
            bullet.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
            if (bulletDistance < -10.0F) {
                bulletDistance = 0.0F;
                bulletActive = 0;
                explosionFrame = 0;
                bullet.setTranslation(15.0F, 0.0F, 15.0F);
                bullet.translate(0.0F, 2.8F, 0.0F);
                bullet.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
            }
        }
    }

    /**
     * Sweeps monsterX between patrolMinX and patrolMaxX at 0.183 per frame. It reverses only after
     * passing a bound, so x can overshoot by up to one step; with max -3.42, x may reach about
     * -3.24.
     */
    private void patrolX() {
        if (patrolDirection == 0) {
            monsterX += 0.183F;
            if (monsterX > patrolMaxX) {
                patrolDirection = 1;
            }
        } else if (patrolDirection == 1) {
            monsterX -= 0.183F;
            if (monsterX < patrolMinX) {
                patrolDirection = 0;
            }
        }
    }

    /** Arcsine computed through an arctangent series with argument reduction. */
    private static double arcsin(double value) {
        // Inputs at or beyond ±1 return ±pi/2 directly, which also avoids a division by zero when
        // 1 - value² is 0.
        if (value < -1.0) {
            return -1.5707963267948966;
        }
        if (value == -1.0) {
            return -1.5707963267948966;
        }
        if (value > 1.0) {
            return 1.5707963267948966;
        }
        if (value == 1.0) {
            return 1.5707963267948966;
        }
        // asin(v) = atan(v / sqrt(1 - v²)), so the rest of the method computes an arctangent.
        double tangent = value / Math.sqrt(1.0 - value * value);
        int negative = 0;
        int inverted = 0;
        int steps = 0;
        // Odd symmetry: the code works with |t| and negates the result at the end.
        if (tangent < 0.0) {
            tangent = -tangent;
            negative = 1;
        }
        // For t > 1, atan(t) = pi/2 - atan(1/t), which keeps t within 0..1.
        if (tangent > 1.0) {
            tangent = 1.0 / tangent;
            inverted = 1;
        }
        // Each pass replaces t by (t*sqrt3 - 1)/(t + sqrt3), the tangent of the angle minus pi/6,
        // and counts the pass in steps. For t in 0..1 this takes at most two passes.
        while (tangent > 0.2617993877991494) {
            steps++;
            double inverse = 1.0 / (tangent + sqrt3);
            tangent = (tangent * sqrt3 - 1.0) * inverse;
        }
        // A quadratic in (t - 0.125) approximates the arctangent of the reduced t, and each pass
        // adds pi/6 back. Example: asin(0.5) gives t = 0.57735; one pass leaves t near 0, and the
        // result is about 0.5235, close to pi/6.
        double result = 0.123481869799891 + 0.9808149161 * (tangent - 0.125)
                - 0.1192502881 * ((tangent - 0.125) * (tangent - 0.125) - 0.00729166666666667)
                + 0.5235987755982988 * steps;
        if (inverted != 0) {
            result = 1.5707963267948966 - result;
        }
        if (negative != 0) {
            result = -result;
        }
        return result;
    }

    /** Aims the monster's shot at the player and moves it along that line. */
    private void updateMonsterShot() {
        // Only records the player position in lastZ and lastX.
        if (playerZ != lastZ || playerX != lastX) {
            lastZ = playerZ;
            lastX = playerX;
        }
        // Aiming happens once per flight: the shot leaves the monster's current spot toward where
        // the player is now, and it does not follow later moves.
        if (aimShot == 1) {
            deltaX = playerX - monsterX;
            deltaZ = playerZ - monsterZ;
            shotOriginZ = monsterZ;
            shotOriginX = monsterX;
            aimShot = 0;
            distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
            dirX = deltaX / distance;
            dirZ = deltaZ / distance;
            shotDistance = 0.0F;
            // With dirX = sin a, the heading is 180 - a degrees when the player is at larger z and
            // a degrees when smaller; in both cases the path below runs toward the player. A
            // player straight ahead in +z gives dirX 0 and 180 degrees.
            shotAngle = (float) Math.floor(180.0 - (float) arcsin(dirX) * 180.0 / Math.PI);
            if (deltaZ < 0.0F) {
                shotAngle = (float) Math.floor((float) ((float) arcsin(dirX) * 180.0 / Math.PI));
            }
            // floor drops the fraction, and the angle is rounded up when the dropped part exceeds
            // 0.4, so 37.6 becomes 38 but 37.3 stays 37.
            angleFloor = shotAngle;
            angleExact = 180.0 - (float) arcsin(dirX) * 180.0 / Math.PI;
            if (deltaZ < 0.0F) {
                angleExact = (float) arcsin(dirX) * 180.0 / Math.PI;
            }
            angleError = angleExact - angleFloor;
            if (angleError > 0.4) {
                shotAngle += 1.0F;
            }
        }
        // After 14 steps the shot passes -10, and the next call re-aims from the monster.
        if (shotDistance < -10.0F) {
            aimShot = 1;
        }
        if (shotTimer > 4) {
            shotDistance -= 0.75F;
            shotTimer = 0;
        }
        shotTimer += 5;
        float step = shotDistance;
        headingDegrees = shotAngle;
        // Placement mirrors advanceBullet: x = originX - d*sin and z = originZ + d*cos, with d at
        // or below 0.
        dirX = (float) Math.sin(headingDegrees * Math.PI / 180.0);
        dirZ = (float) Math.cos(headingDegrees * Math.PI / 180.0);
        shotX = step * (float) dirX;
        shotZ = step * (float) dirZ;
        shotZ += shotOriginZ;
        shotX -= shotOriginX;
        monsterShotZ = shotZ;
        monsterShotX = -shotX;
        monsterShot.setTranslation(monsterShotX, monsterShotY, monsterShotZ);
    }

    /**
     * Alerts the monster once the player is within 6.5 of it in z; this method does not clear
     * monsterAlert. Shooting is then allowed only in listed player areas, which depend on whether
     * the monster was upgraded. Otherwise the shot is parked.
     */
    private void checkMonsterAlert() {
        monsterCanShoot = 0;
        if (playerZ - 6.5F < monsterZ && playerZ + 6.5F > monsterZ) {
            monsterAlert = 1;
            if (monsterSpotted == 0) {
                monsterSpotted = 1;
            }
        }
        // Before the upgrade, the monster shoots only while the player is past z -1.74 and at x
        // below 0.5.
        if (monsterAlert == 1 && playerZ > -1.74 && monsterUpgraded == 0 && playerX < 0.5F) {
            monsterCanShoot = 1;
        }
        if (monsterAlert == 1 && playerZ < -0.1 && monsterUpgraded == 1 && playerX < -2.28F && playerX > -5.0F) {
            monsterCanShoot = 1;
        }
        if (monsterAlert == 1 && playerZ < -1.74 && monsterUpgraded == 1) {
            monsterCanShoot = 1;
        }
        // At z -50 the shot lies outside checkShotHit's 0.5 box around any player position inside
        // the level bounds.
        if (monsterCanShoot == 0) {
            monsterShotZ = -50.0F;
        }
    }

    /**
     * Runs the level 0/2 monster only after the weapon is taken. It covers the walk animation,
     * patrol or chase, shots, and the death sequence. Each death drops the key; the first one also
     * swaps in the second model with new patrol bounds.
     */
    private void updateMonster() {
        if (weaponTaken == 1) {
            if (monsterDying == 0) {
                // 18 time units per frame; past 333 the walk cycle restarts, about every 19
                // frames.
                monsterFrame += 18;
            }
            monsterTrackZ = monsterZ;
            if (monsterFrame > 333 && monsterDying != 1) {
                monsterFrame = 0;
                monsterCycleDone = 1;
                monsterTrackZ = monsterZ;
            }
            if (monsterDying != 1) {
                // Unalerted: walk the z patrol and keep the shot parked.
                if (monsterAlert == 0) {
                    patrolMonster(monsterTrackZ);
                    monsterShotZ = -50.0F;
                    monsterShot.setTranslation(monsterShotX, monsterShotY, monsterShotZ);
                }
                // Alerted: sweep x with patrolX, walk z between patrolMinZ and patrolMaxZ, and
                // fire if allowed.
                if (monsterAlert == 1) {
                    float trackZ = monsterTrackZ;
                    patrolX();
                    // The second model gets one more half turn once its turn count reaches 4.
                    if (monsterTurns == 4 && monsterFinalTurn == 0 && monsterSwapped == 1 && level != 2) {
                        monsterFinalTurn = 1;
                        monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                    }
                    if (chasing == 0) {
                        chasing = 1;
                    }
                    if (monsterDirection == 0) {
                        monsterZ += 0.083F;
                        monsterNear = 1;
                        if (monsterZ > patrolMaxZ) {
                            // turnedAtEnd is set at the first end reached and is not cleared while
                            // alerted, so only that end turns the model; later ends just reverse
                            // the walk.
                            if (turnedAtEnd == 0) {
                                if (monsterTurns < 4 && monsterSwapped == 1 && level != 2) {
                                    monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                                    monsterTurns++;
                                }
                                // The first model turns 90 degrees instead, and only while
                                // monsterTurns is still 0 or below.
                                if (monsterTurns <= 0 && monsterSwapped == 0 && level != 2) {
                                    monster.postRotate(90.0F, upAxis[0], upAxis[1], upAxis[2]);
                                    monsterTurns++;
                                }
                                turnedAtEnd = 1;
                            }
                            monsterFrame = 0;
                            trackZ = 0.0F;
                            monsterZ -= 1.5F;
                            monsterDirection = 1;
                            monsterTurned = 1;
                        }
                    } else if (monsterDirection == 1) {
                        monsterZ -= 0.083F;
                        monsterNear = 0;
                        if (monsterZ < patrolMinZ) {
                            if (turnedAtEnd == 0) {
                                if (monsterTurns < 4 && monsterSwapped == 1 && level != 2) {
                                    monster.postRotate(-180.0F, upAxis[0], upAxis[1], upAxis[2]);
                                    monsterTurns++;
                                }
                                if (monsterTurns <= 0 && monsterSwapped == 0 && level != 2) {
                                    monster.postRotate(-90.0F, upAxis[0], upAxis[1], upAxis[2]);
                                    monsterTurns++;
                                }
                                turnedAtEnd = 1;
                            }
                            monsterFrame = 0;
                            trackZ = 0.0F;
                            monsterZ += 0.4F;
                            monsterDirection = 0;
                            monsterTurned = 1;
                        }
                    }
                    if (monsterTurned == 0) {
                        monster.setTranslation(monsterX, monsterY, trackZ);
                    }
                    monsterTurned = 0;
                    if (monsterZ > 0.0F) {
                        monsterNear = 0;
                    }
                    if (monsterZ < 0.0F) {
                        monsterNear = 1;
                    }
                    if (monsterZ < -7.1F) {
                        monsterNear = 0;
                    }
                    if (monsterCanShoot == 1) {
                        updateMonsterShot();
                    }
                    if (monsterCanShoot == 0) {
                        monsterShotZ = -50.0F;
                        monsterShot.setTranslation(monsterShotX, monsterShotY, monsterShotZ);
                    }
                }
                checkMonsterAlert();
            }
            // The walk cycle restarts past 333, so this test holds for every walking frame.
            if (monsterFrame < 1000 && monsterDying != 1) {
                monster.animate(monsterFrame);
                monsterAnimating = 1;
            }
            // Death: 25 units and 0.3 lower per frame. From frame 0 it takes 28 frames to pass
            // 687, sinking 8.4 before monsterY is reset below.
            if (monsterFrame <= 687 && monsterDying == 1) {
                monsterFrame += 25;
                monsterY -= 0.3F;
                monster.animate(monsterFrame);
                if (monsterFrame > 687) {
                    // The key is placed at x -8.5, where checkKeyPickup lets the player take it.
                    key.setTranslation(-8.5F, 0.0F, 0.0F);
                    keyDropped = 1;
                    if (monsterReplaced == 1) {
                        monsterFrame = 687;
                    }
                    // Only the first death upgrades the monster: new patrol area, and a one-time
                    // swap to node 299 of monstersWorld.
                    if (monsterSwapped == 0) {
                        monsterUpgraded = 1;
                        patrolMaxX = 2.42F;
                        patrolMinX = -2.5F;
                        patrolMaxZ = -4.8F;
                        patrolMinZ = -13.0F;
                        turnedAtEnd = 0;
                        chasing = 1;
                        monster.setTranslation(-3.5F, 3.3F, -20.0F);
                        if (monsterReplaced == 0) {
                            monsterReplaced = 1;
                            world.removeChild(monster);
                            monster = (Group) monstersWorld.find(299);
                            monsterY = 2.1F;
                            monstersWorld.removeChild(monster);
                            world.addChild(monster);
                            // upAxis is re-expressed in the new model's frame and kept, so later
                            // rotations use that axis.
                            Transform transform = new Transform();
                            world.getTransformTo(monster, transform);
                            transform.transform(upAxis);
                            if (monsterTurns < 4) {
                                monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                                monsterTurns++;
                            }
                            if (monsterDirection == 1 && monsterTurns < 4) {
                                monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                                monsterTurns++;
                            }
                        }
                        monster.translate(-2.8F, 2.0F, -7.8F);
                        monsterSwapped = 1;
                    }
                    // Every death ends with the mesh parked at (-3.5, 3.3, -20) and the logical z
                    // at -12.05.
                    monsterY = 2.1F;
                    monster.setTranslation(-3.5F, 3.3F, -20.0F);
                    monsterTrackZ = -12.05F;
                    monsterZ = -12.05F;
                }
            }
            // Clearing the death here restarts the walk cycle from 0 on the next frame.
            if (monsterFrame > 687) {
                monsterDying = 0;
                monsterCycleDone = 0;
                monsterFrame = 0;
            }
        }
    }

    /**
     * Plays the bullet model's explosion at 538 units per frame. On the fifth frame the time
     * (2690) passes 2499; the animation then rewinds to 0 and the bullet is parked at (15, 2.8,
     * 15).
     */
    private void updateExplosion() {
        if (exploding == 1) {
            explosionFrame += 538;
            bullet.animate(explosionFrame);
            if (explosionFrame > 2499) {
                exploding = 0;
                explosionFrame = 0;
                bullet.animate(explosionFrame);
                bullet.setTranslation(15.0F, 0.0F, 15.0F);
                bullet.translate(0.0F, 2.8F, 0.0F);
                bullet.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
            }
        }
    }

    /**
     * A hit is the bullet within 0.5 of the monster's logical x and z, a 1x1 box. It stops the
     * bullet and starts both the explosion and the death animation.
     */
    private void checkBulletHit() {
        if (bulletActive == 1 && bulletX + 0.5F > monsterX && bulletX - 0.5F < monsterX && bulletZ - 0.5F < monsterZ && bulletZ + 0.5F > monsterZ) {
            bulletDistance = 0.0F;
            bulletActive = 0;
            exploding = 1;
            explosionFrame = 0;
            monsterDying = 1;
        }
    }

    /** Draws the damage counter; at full damage the player dies. */
    private void drawDamage(Graphics graphics) {
        // Each pending hit adds 1. The value 10 wraps to 0, although 9 already sets dead below.
        if (playerHit == 1) {
            damage++;
            playerHit = 0;
            if (damage == 10) {
                damage = 0;
            }
        }
        // netStatus is reset to 7 on every call.
        netStatus = 7;
        if (damage == 9) {
            // Each damage value picks 30x20 cells at different y offsets in digitsImage. They are
            // drawn at x 2 and y 40 or 53; anchor 20 is TOP|LEFT.
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 40, 20);
            hitShown = 0;
            dead = 1;
        }
        if (damage == 8) {
            graphics.drawRegion(digitsImage, 0, 32, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 7) {
            graphics.drawRegion(digitsImage, 0, 57, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 6) {
            graphics.drawRegion(digitsImage, 0, 85, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 5) {
            graphics.drawRegion(digitsImage, 0, 110, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 4) {
            graphics.drawRegion(digitsImage, 0, 135, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 3) {
            graphics.drawRegion(digitsImage, 0, 160, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 2) {
            graphics.drawRegion(digitsImage, 0, 210, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 1) {
            graphics.drawRegion(digitsImage, 0, 235, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            hitShown = 1;
        }
        if (damage == 0) {
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 53, 20);
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 40, 20);
            graphics.drawRegion(digitsImage, 0, 32, 30, 20, 0, 2, 30, 20);
            hitShown = 1;
        }
        // hitShown stays 1 only on the frame damage changed, or while dead; otherwise it is
        // cleared here.
        if (lastDamage == damage) {
            hitShown = 0;
        }
        if (lastDamage != damage) {
            lastDamage = damage;
        }
        // quit follows after 50 calls. On levels 1 and 2 this method runs twice per frame, inside
        // runLevel1 or runLevel2 and again in runGame, so death ends the game after 25 frames
        // there and after 50 on level 0.
        if (dead == 1) {
            hitShown = 1;
            deathTimer++;
            if (deathTimer == 50) {
                quit = 1;
            }
        }
    }

    /**
     * Touching the monster, within 0.5 on x and z, only flashes the hit image through hitShown; it
     * adds no damage.
     */
    private void checkMonsterContact() {
        if (playerX + 0.5F > monsterX && playerX - 0.5F < monsterX && playerZ - 0.5F < monsterZ && playerZ + 0.5F > monsterZ) {
            hitShown = 1;
        }
    }

    /**
     * The monster's shot within 0.5 of the player queues one unit of damage through playerHit.
     */
    private void checkShotHit() {
        if (playerX + 0.5F > monsterShotX && playerX - 0.5F < monsterShotX && playerZ - 0.5F < monsterShotZ && playerZ + 0.5F > monsterShotZ) {
            playerHit = 1;
        }
    }

    /**
     * Weapon sway for levels 1 and 2. While walking, weaponBob swings between 1 and -6, reversing
     * after passing 0 or -5. When standing, it climbs back to 1 and stays there.
     */
    private void updateBob() {
        if (walking == 1) {
            if (bobDirection == 0) {
                weaponBob++;
                if (weaponBob > 0) {
                    bobDirection = 1;
                }
            } else if (bobDirection == 1) {
                weaponBob--;
                if (weaponBob < -5) {
                    bobDirection = 0;
                }
            }
        }
        if (walking == 0) {
            if (weaponBob > 0) {
                bobDirection = 1;
            }
            if (weaponBob <= 0) {
                weaponBob++;
            }
        }
    }

    /**
     * Taking the key needs a dropped key and the player at x below -6 with z above -1.74. The key
     * then goes back to x -28.5, its parking spot.
     */
    private void checkKeyPickup() {
        if (playerX < -6.0F && keyDropped == 1 && playerZ > -1.74) {
            key.setTranslation(-28.5F, 0.0F, 0.0F);
            keyTaken = 1;
        }
    }

    /** Types the mission objectives one character per frame. */
    private void drawObjectives(Graphics graphics) {
        // One character per call, so 15, 13 and 23 match the three strings' lengths. A '9' glyph,
        // drawn 6 further along on each call, serves as the typing caret.
        if (objective1Index < 15) {
            objective1Char = objective1.charAt(objective1Index);
            objective1Text = objective1Buffer.append(objective1Char).toString();
            // drawText takes y before x and advances along y, so each line runs along the screen's
            // y from 20, at x 230, 220 or 210.
            drawText(graphics, "9", 20 + objective1Caret, 230);
            objective1Caret += 6;
        }
        drawText(graphics, objective1Text, 20, 230);
        objective1Index++;
        if (objective1Index > 16) {
            objective1Index = 16;
        }
        if (objective1Index == 16) {
            if (objective2Index < 13) {
                objective2Char = objective2.charAt(objective2Index);
                objective2Text = objective2Buffer.append(objective2Char).toString();
                drawText(graphics, "9", 20 + objective2Caret, 220);
                objective2Caret += 6;
            }
            drawText(graphics, objective2Text, 20, 220);
            objective2Index++;
            if (objective2Index > 14) {
                objective2Index = 14;
            }
        }
        if (objective2Index == 14) {
            if (objective3Index < 23) {
                objective3Char = objective3.charAt(objective3Index);
                objective3Text = objective3Buffer.append(objective3Char).toString();
                drawText(graphics, "9", 20 + objective3Caret, 210);
                objective3Caret += 6;
            }
            drawText(graphics, objective3Text, 20, 210);
            objective3Index++;
            if (objective3Index > 24) {
                objective3Index = 24;
            }
            if (caretBlink == 0 && objective3Index == 24) {
                drawText(graphics, "9", 20 + objective3Caret, 210);
                caretBlink = 1;
                return;
            }
            if (caretBlink == 1) {
                caretBlink = 0;
            }
        }
    }

    /** Checks whether the view direction points at the monster. */
    private void updateAim() {
        aimingAtMonster = 0;
        // The absolute x and z gaps serve only to get the distance to the monster.
        aimDeltaX = playerX - monsterX;
        aimDeltaZ = playerZ - monsterZ;
        if (aimDeltaX < 0.0F) {
            aimDeltaX = -aimDeltaX;
        }
        if (aimDeltaZ < 0.0F) {
            aimDeltaZ = -aimDeltaZ;
        }
        float length = (float) Math.sqrt(aimDeltaX * aimDeltaX + aimDeltaZ * aimDeltaZ);
        // Projects a point that far along the view direction, like a player step of -length: x =
        // playerX + length*sin and z = playerZ - length*cos.
        float step = -length;
        aimAngle = heading * 0.1420118F;
        aimOffsetX = step * (float) Math.sin(aimAngle * Math.PI / 180.0);
        aimOffsetZ = step * (float) Math.cos(aimAngle * Math.PI / 180.0);
        aimOffsetZ += playerZ;
        aimOffsetX -= playerX;
        aimZ = aimOffsetZ;
        aimX = -aimOffsetX;
        aimOffsetX = 0.0F;
        aimOffsetZ = 0.0F;
        // A 3x3 box around the monster counts as aiming at it. The test uses monsterTrackZ, not
        // monsterZ.
        if (aimX + 1.5F > monsterX && aimX - 1.5F < monsterX && aimZ - 1.5F < monsterTrackZ && aimZ + 1.5F > monsterTrackZ) {
            if (aimLocked == 0) {
                moved = 1;
                aimLocked = 1;
            }
            aimingAtMonster = 1;
            return;
        }
        aimLocked = 0;
    }

    /**
     * Releasing number key 1 or 3 ends the matching strafe. Game-action keys are read by polling
     * getKeyStates.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                strafeLeft = 0;
                return;
            case KEY_NUM3:
                strafeRight = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Key code -6 sets quit, ending the current game loop. Keys 1 and 3 start strafing, and any
     * non-zero key releases the title screen's wait.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
                quit = 1;
                break;
            case KEY_NUM1:
                strafeLeft = 1;
                break;
            case KEY_NUM3:
                strafeRight = 1;
                break;
            default:
                break;
        }
        if (keyCode != 0) {
            anyKey = 1;
        }
    }

    /**
     * Draws the held weapon shifted by weaponBob and handles a new fire press. With ammo and no
     * flash running, it launches a bullet from the player along heading; with no ammo, the press
     * reloads instead.
     */
    private void drawWeapon(Graphics graphics) {
        if (fireTriggered == 0) {
            graphics.drawImage(weaponImage, weaponBob + 118, 245, 10);
        }
        if (fireTriggered == 1) {
            fireTriggered = 0;
            keyState = 0;
            // fireBlocked still holds the previous call's value here, so presses during the
            // 4-frame flash are ignored.
            if (ammo != 0 && fireBlocked == 0) {
                if (weaponFrame == 0) {
                    screen.drawImage(weaponFireImage, 120, 245, 10);
                }
                bulletActive = 1;
                bulletStartZ = playerZ;
                bulletStartX = playerX;
                bulletHeading = heading;
                bulletZ = playerZ;
                bulletX = playerX;
            }
            // An empty press sets ammo to 11, and the decrement below brings it to 10; no bullet
            // is launched. flashFrames 0 restarts the 4-frame flash.
            if (ammo == 0) {
                reloading = 1;
                flashFrames = 0;
                fireBlocked = 1;
                ammo = 11;
                reloading = 0;
                flashFrames = 0;
            }
            if (reloading != 1 && ammo != 0) {
                ammo--;
            }
        }
        // Cleared on every call, then set again while the flash is running.
        fireBlocked = 0;
        if (flashFrames < 4) {
            graphics.drawImage(weaponFlashImage, 120, 245, 10);
            flashFrames++;
            fireBlocked = 1;
            weaponFrame = 0;
        }
    }

    /**
     * Draws the panel, crosshair, ammo, hit image and the loading overlay. It also decides, for
     * the next frame, whether the first door opens. Anchor 10 is RIGHT|VCENTER, so x gives each
     * image's right edge.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(hudPanelImage, 243, 180, 10);
        // The crosshair image shows whether the view is on the monster and whether the lock is
        // new.
        if (aimingAtMonster == 0) {
            graphics.drawImage(aimIdleImage, 139, 164, 10);
        }
        if (moved == 0 && aimingAtMonster == 1) {
            graphics.drawImage(aimStillImage, 139, 164, 10);
            graphics.drawImage(aimMonsterImage, 134, 206, 10);
        } else if (moved == 1 && aimingAtMonster == 1) {
            graphics.drawImage(aimMovingImage, 139, 164, 10);
            graphics.drawImage(aimMonsterImage, 134, 206, 10);
            moved = 0;
        }
        // Each ammo value maps to a 30x20 cell at its own y offset in digitsImage, drawn at x 2, y
        // 130. For 10 a second cell is added at y 122.
        if (ammo == 0) {
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 1) {
            graphics.drawRegion(digitsImage, 0, 32, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 2) {
            graphics.drawRegion(digitsImage, 0, 57, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 3) {
            graphics.drawRegion(digitsImage, 0, 85, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 4) {
            graphics.drawRegion(digitsImage, 0, 110, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 4) {
            graphics.drawRegion(digitsImage, 0, 110, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 5) {
            graphics.drawRegion(digitsImage, 0, 135, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 6) {
            graphics.drawRegion(digitsImage, 0, 160, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 7) {
            graphics.drawRegion(digitsImage, 0, 185, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 8) {
            graphics.drawRegion(digitsImage, 0, 210, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 9) {
            graphics.drawRegion(digitsImage, 0, 235, 30, 20, 0, 2, 130, 20);
        }
        if (ammo == 10) {
            graphics.drawRegion(digitsImage, 0, 4, 30, 20, 0, 2, 130, 20);
            graphics.drawRegion(digitsImage, 0, 32, 30, 20, 0, 2, 122, 20);
        }
        // hitShown, or a network status of 9, shows hitImage this frame.
        if (netStatus == 9 || hitShown == 1) {
            graphics.drawImage(hitImage, 243, 169, 10);
            hitTimer = 0;
        }
        netStatus = 7;
        if (hitTimer > 4) {
            netStatus = 9;
            hitTimer++;
        }
        // The first door opens while the player is below z 0.19 or the monster is near. runGame
        // reads the result at the start of the next frame.
        if (playerZ < 0.19 || monsterNear == 1) {
            doorOpening = 1;
        } else if (playerZ > 0.19) {
            doorOpening = 0;
        } else if (playerZ == 0.19) {
            doorOpening = 0;
        }
        // Setup code zeroes loadingFrames, so the loading image covers the first 3 frames of a
        // game.
        if (loadingFrames < 3) {
            graphics.drawImage(loadingImage, 240, 154, 10);
            if (loadingFrames < 2) {
                graphics.drawRegion(loadingImage, 79, 168, 35, 17, 0, 98, 155, 20);
            }
            if (loadingFrames < 3) {
                graphics.drawRegion(loadingImage, 79, 168, 35, 17, 0, 98, 155, 20);
                graphics.drawRegion(loadingImage, 79, 168, 35, 17, 0, 120, 155, 20);
            }
            loadingFrames++;
        }
    }

    /**
     * Runs for z above -3. Between -3 and doorLimitZ, beside the door opening, z is clamped next
     * frame. Past either x wall there, both modes turn off and moveStep is preset to 0.75 opposite
     * the last step, so the next forward or back press steps back.
     */
    private void clampNearDoor() {
        if (playerZ < doorLimitZ && playerX > 0.5F || playerZ < doorLimitZ && playerX < -4.2F) {
            clampedMove = 1;
            freeMove = 0;
            clampAxis = 1;
        }
        if (playerX < -7.739789F && playerZ < doorLimitZ) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
        if (playerX > 4.783398F && playerZ < doorLimitZ) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
    }

    /**
     * Same rules for z below -3, with -5 as the boundary next to the door walls.
     */
    private void clampFarDoor() {
        if (playerZ > -5.0F && playerX > 0.5F || playerZ > -5.0F && playerX < -4.2F) {
            clampedMove = 1;
            freeMove = 0;
            clampAxis = 1;
        }
        if (playerX < -7.739789F && playerZ > -5.0F) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
        if (playerX > 4.783398F && playerZ > -5.0F) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
    }

    /**
     * Recomputes the movement mode each frame: free by default, clamped on axis 1 outside z
     * -12.18527..maxZ, and on axis 2 outside x -7.739789..4.783398. It must run before the door
     * clamps, which may override its result.
     */
    private void clampBounds() {
        freeMove = 1;
        clampedMove = 0;
        if (playerZ > maxZ || playerZ < -12.18527F) {
            clampedMove = 1;
            freeMove = 0;
            clampAxis = 1;
        }
        if (playerX < -7.739789F || playerX > 4.783398F) {
            clampedMove = 1;
            freeMove = 0;
            clampAxis = 2;
        }
        // In a corner both modes turn off. With lastStrafe 1 (last step +0.75), moveStep becomes
        // -0.75, which handleInput applies on the next forward or back press.
        if (playerX < -7.739789F && playerZ > maxZ) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
        if (playerX > 4.783398F && playerZ > maxZ) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
        if (playerX < -7.739789F && playerZ < -12.18527F) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
        if (playerX > 4.783398F && playerZ < -12.18527F) {
            clampedMove = 0;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
        // Past z 20 the clamped mode is forced, with a step back preset.
        if (playerZ > 20.0F) {
            clampedMove = 1;
            freeMove = 0;
            moveStep = 0.0F;
            if (lastStrafe == 1) {
                moveStep -= 0.75F;
            }
            if (lastStrafe == 2) {
                moveStep += 0.75F;
            }
        }
    }

    /** Maps the current keys to network action codes. */
    private void readNetKeys() {
        // Codes are 2 for RIGHT, 3 for LEFT, 4 for UP and 5 for DOWN. With no key, netAction keeps
        // its old value, so callers zero it first.
        if (getKeyStates() != 0) {
            netKeys = getKeyStates();
            if (netKeys == LEFT_PRESSED || netKeys == RIGHT_PRESSED) {
                int keys = getKeyStates();
                if (keys == RIGHT_PRESSED) {
                    netAction = 2;
                }
                if (keys == LEFT_PRESSED) {
                    netAction = 3;
                }
            }
            if (netKeys == UP_PRESSED || netKeys == DOWN_PRESSED) {
                int keys = getKeyStates();
                if (keys == UP_PRESSED) {
                    netTurnAction = 4;
                }
                if (keys == DOWN_PRESSED) {
                    netTurnAction = 5;
                }
                netAction = netTurnAction;
            }
            netKeys = 0;
        }
    }

    /**
     * Loads all 2D art, then loops drawing the menu until Exit. Keys move the cursor and
     * rectangles around it select items. Games run inside the loop and come back to the save menu;
     * the multiplayer submenu hosts or joins a session.
     */
    private void runMenu(Graphics graphics) {
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        cursorImage = imageLoader.load(cursorImagePath);
        newGameImage = imageLoader.load(newGameImagePath);
        loadGameImage = imageLoader.load(loadGameImagePath);
        multiplayerImage = imageLoader.load(multiplayerImagePath);
        exitImage = imageLoader.load(exitImagePath);
        saveMenuImage = imageLoader.load(saveMenuPath);
        saveButtonsImage = imageLoader.load(saveButtonsPath);
        loadingImage = imageLoader.load(loadingScreenPath);
        userImage = imageLoader.load(userImagePath);
        userHighlightImage = imageLoader.load(userHighlightPath);
        serverImage = imageLoader.load(serverImagePath);
        serverHighlightImage = imageLoader.load(serverHighlightPath);
        netFont = imageLoader.load(netFontPath);
        titleFont = imageLoader.load(titleFontPath);
        textFont = imageLoader.load(textFontPath);
        menuBackground = imageLoader.load(menuBackgroundPath);
        fadeImage = imageLoader.load(fadeImagePath);
        hudPanelImage = imageLoader.load(hudPanelPath);
        aimMovingImage = imageLoader.load(aimMovingPath);
        aimStillImage = imageLoader.load(aimStillPath);
        aimIdleImage = imageLoader.load(aimIdlePath);
        aimMonsterImage = imageLoader.load(aimMonsterPath);
        digitsImage = imageLoader.load(digitsPath);
        hitImage = imageLoader.load(hitImagePath);
        overlayImage = imageLoader.load(overlayPath);
        // menuLoop only changes when Exit sets it to 200, so the loop runs until Exit is chosen.
        int menuLoop = 0;
        while (menuLoop < 190) {
            hovering = 0;
            if (serverStarted == 1) {
                graphics.drawImage(overlayImage, 240, 154, 10);
            }
            if (clientStarted == 1) {
                graphics.drawImage(overlayImage, 240, 154, 10);
            }
            screen.drawImage(menuBackground, 240, 154, 10);
            menuActive = 1;
            if (menuActive == 1 || saveMenuActive == 1) {
                // A key press clears menuSelect, and FIRE sets it for this frame.
                if (getKeyStates() != 0) {
                    menuKeys = getKeyStates();
                    menuSelect = 0;
                    if (menuKeys == UP_PRESSED || menuKeys == DOWN_PRESSED) {
                        int keys = getKeyStates();
                        if (keys == UP_PRESSED) {
                            cursorY -= 2;
                        }
                        if (keys == DOWN_PRESSED) {
                            cursorY += 2;
                        }
                    }
                    if (menuKeys == LEFT_PRESSED || menuKeys == RIGHT_PRESSED) {
                        int keys = getKeyStates();
                        if (keys == LEFT_PRESSED) {
                            cursorX -= 2;
                        }
                        if (keys == RIGHT_PRESSED) {
                            cursorX += 2;
                        }
                    }
                    if (menuKeys == FIRE_PRESSED) {
                        menuSelect = 1;
                    }
                }
            }
            if (saveMenuShown == 0) {
                if (hoverOn == 1 && hoverActive == 0) {
                    hoverOn = 0;
                    hoverActive = 1;
                } else if (hoverOn == 0 && hoverActive == 1) {
                    hoverActive = 0;
                }
                // hoverActive is forced to 0 each frame before the item tests set it again.
                hoverActive = 0;
                // New game
                if (cursorY > 8 && cursorY < 160 && cursorX > 118 && cursorX < 130 && multiplayerMenu == 0) {
                    // Item rectangles are narrow in x and tall in y, because the items are spaced
                    // along the screen's x.
                    graphics.drawImage(newGameImage, 130, 88, 10);
                    hovering = 1;
                    hoverActive = 1;
                    if (hoverOn == 0) {
                        hoverOn = 1;
                    }
                    if (hoverPlayed == 0) {
                        hoverPlayed = 1;
                        try {
                            Thread.sleep(0L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // setupLevel0 builds or resets the scene, and runGame blocks until quit; the
                    // save menu opens afterwards.
                    if (menuSelect == 1) {
                        setupLevel0();
                        runGame(graphics);
                        cursorY = 200;
                        cursorX = 150;
                        introDone = 1;
                        saveMenuShown = 1;
                    }
                }
                // Load game
                if (cursorY > 8 && cursorY < 160 && cursorX > 100 && cursorX < 112 && multiplayerMenu == 0) {
                    graphics.drawImage(loadGameImage, 114, 85, 10);
                    hovering = 1;
                    hoverActive = 1;
                    if (hoverOn == 0) {
                        hoverOn = 1;
                    }
                    if (hoverPlayed == 0) {
                        hoverPlayed = 1;
                        try {
                            Thread.sleep(0L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (menuSelect == 1) {
                        // Load first runs New Game's setup, then replaces only playerX and walkX
                        // from the save; z keeps its start value.
                        setupLevel0();
                        loadingFrames = 0;
                        menuSelect = 0;
                        quit = 0;
                        multiplayerMenu = 0;
                        menuActive = 0;
                        try {
                            // The save holds a single int: playerX truncated toward zero. Failures
                            // are printed and the game starts anyway, as New Game.
                            RecordStore store = RecordStore.openRecordStore("levelDoom", false);
                            byte[] record = store.getRecord(1);
                            ByteArrayInputStream stream = new ByteArrayInputStream(record);
                            DataInputStream input = new DataInputStream(stream);
                            playerX = input.readInt();
                            // walkX is the negated x, which keeps playerX = -walkX consistent.
                            walkX = -playerX;
                            input.close();
                            stream.close();
                            store.closeRecordStore();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Clears hit and death state, so a loaded game starts undamaged.
                        hitShown = 0;
                        playerHit = 0;
                        netStatus = 0;
                        remoteCommand = 0;
                        hitTimer = 0;
                        monsterShotZ = -50.0F;
                        deathTimer = 0;
                        damage = 0;
                        dead = 0;
                        runGame(graphics);
                        cursorY = 200;
                        cursorX = 150;
                        introDone = 1;
                        saveMenuShown = 1;
                    }
                }
                // Multiplayer
                if (cursorY > 8 && cursorY < 160 && cursorX > 88 && cursorX < 100) {
                    graphics.drawImage(multiplayerImage, 100, 88, 10);
                    hovering = 1;
                    hoverActive = 1;
                    if (hoverOn == 0) {
                        hoverOn = 1;
                    }
                    if (hoverPlayed == 0) {
                        hoverPlayed = 1;
                        try {
                            Thread.sleep(0L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Selecting toggles the submenu and moves the cursor to y 277, because any y
                    // below 160 minus 20 is below 277. That places it inside the server and user
                    // buttons' band, 201..283.
                    if (menuSelect == 1) {
                        serverStarted = 0;
                        clientStarted = 0;
                        if (multiplayerMenu == 0) {
                            multiplayerMenu = 1;
                            menuSelect = 0;
                        } else if (multiplayerMenu == 1) {
                            multiplayerMenu = 0;
                            menuSelect = 0;
                        }
                        cursorY -= 20;
                        if (cursorY < 277) {
                            cursorY = 277;
                        }
                    }
                }
                // Exit
                if (cursorY > 140 && cursorY < 160 && cursorX > 18 && cursorX < 30) {
                    graphics.drawImage(exitImage, 30, 150, 10);
                    if (menuSelect == 1) {
                        // Exit ends the loop and asks the platform to destroy the MIDlet.
                        menuLoop = 200;
                        fadeCounter = 0;
                        midlet.notifyDestroyed();
                    }
                }
            }
            // After a game the save menu takes over, and the main items are not tested.
            if (saveMenuShown == 1) {
                graphics.drawImage(saveMenuImage, 240, 154, 10);
                multiplayerMenu = 0;
                saveMenuActive = 1;
            }
            if (saveMenuShown == 1 && cursorY < 154 && cursorY > 88 && cursorX < 110 && cursorX > 96) {
                graphics.drawRegion(saveButtonsImage, 0, 4, 17, 55, 0, 93, 84, 20);
                if (menuSelect == 1) {
                    saveMenuShown = 0;
                    cursorY = 200;
                    cursorX = 150;
                    multiplayerMenu = 0;
                    try {
                        RecordStore store = RecordStore.openRecordStore("levelDoom", true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        DataOutputStream output = new DataOutputStream(stream);
                        // Only x is saved, truncated toward zero, so -7.6 is stored as -7. Record
                        // 1 is added the first time and overwritten after that.
                        output.writeInt((int) playerX);
                        output.close();
                        byte[] bytes = stream.toByteArray();
                        if (store.getNumRecords() == 0) {
                            store.addRecord(bytes, 0, bytes.length);
                        } else {
                            store.setRecord(1, bytes, 0, bytes.length);
                        }
                        store.closeRecordStore();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The second button closes the save menu without saving.
            if (saveMenuShown == 1 && cursorY < 220 && cursorY > 168 && cursorX < 110 && cursorX > 96) {
                graphics.drawRegion(saveButtonsImage, 0, 65, 17, 55, 0, 93, 160, 20);
                if (menuSelect == 1) {
                    saveMenuShown = 0;
                    cursorY = 200;
                    cursorX = 150;
                }
            }
            // hoverPlayed resets once the cursor leaves every item, so the next hover runs its
            // block again.
            if (hovering == 0) {
                hoverPlayed = 0;
            }
            if (multiplayerMenu == 1) {
                graphics.drawImage(serverImage, 110, 250, 10);
                graphics.drawImage(userImage, 130, 250, 10);
                if (cursorY > 201 && cursorY < 283 && cursorX > 98 && cursorX < 108) {
                    graphics.drawImage(serverHighlightImage, 110, 250, 10);
                    if (menuSelect == 1) {
                        // The status text is flushed before open and accept, so it is on screen
                        // while those calls run.
                        drawNetText(graphics, "start server and waiting user.", 20, 20);
                        flushGraphics();
                        if (serverRestart == 0) {
                            server.open();
                            server.accept();
                            serverStarted = 1;
                        }
                        if (serverRestart == 1) {
                            server.open();
                            server.accept();
                            serverStarted = 1;
                        }
                        menuSelect = 0;
                    }
                }
                if (cursorY > 201 && cursorY < 283 && cursorX > 116 && cursorX < 130) {
                    graphics.drawImage(userHighlightImage, 130, 250, 10);
                    if (menuSelect == 1) {
                        drawNetText(graphics, "start user . . .", 20, 20);
                        flushGraphics();
                        client.connect(cursorX);
                        clientStarted = 1;
                        menuSelect = 0;
                    }
                }
                menuSelect = 0;
            }
            // While hosting, each frame checks for the client's userOk. When it arrives, the
            // server reads one command, builds the networked level, runs the session and returns
            // to the save menu.
            if (serverStarted == 1 && multiplayerMenu == 1) {
                serverRestart = 1;
                drawNetText(graphics, "start server . . .", 20, 20);
                drawNetText(graphics, "press start to continue start server . . .", 20, 30);
                if (server.message.toLowerCase() != null) {
                    drawNetText(graphics, server.message.toLowerCase(), 20, 40);
                }
                reply = server.message.toLowerCase();
                if (reply.equals(userOk)) {
                    server.receive();
                    cursorX = server.command;
                    loadMultiplayerLevel();
                    // Both sides start the remote player at z -12.8, x 0.
                    remoteZ = -12.8F;
                    remoteX = 0.0F;
                    remoteStepX = -remoteX;
                    remoteStepZ = remoteZ;
                    turnStep = 1.5F;
                    isClient = 0;
                    weaponTaken = 1;
                    // From the second session on, the server is restarted before use.
                    if (serverUsed == 1) {
                        server.restart();
                    }
                    serverUsed = 1;
                    runMultiplayer(graphics);
                    cursorY = 200;
                    cursorX = 150;
                    introDone = 1;
                    saveMenuShown = 1;
                }
            }
            // As a client, sends the current key code every frame (7 when idle), and starts the
            // session when NetStatus.message is serverOk.
            if (clientStarted == 1 && multiplayerMenu == 1) {
                drawNetText(graphics, "start user . . .", 20, 20);
                drawNetText(graphics, "press start to continue start user . . .", 20, 30);
                if (client.message.toLowerCase() != null) {
                    drawNetText(graphics, client.message.toLowerCase(), 20, 40);
                }
                netAction = 0;
                readNetKeys();
                frameDelay = 0;
                if (netAction == 5) {
                    client.send(5, 50, 0);
                } else if (netAction == 4) {
                    client.send(4, 50, 0);
                } else if (netAction == 3) {
                    client.send(3, 50, 0);
                } else if (netAction == 2) {
                    client.send(2, 50, 0);
                } else {
                    client.send(7, 100, 0);
                }
                if (client.message.toLowerCase() != null) {
                    reply = NetStatus.message.toLowerCase();
                }
                if (reply.equals(serverOk)) {
                    loadMultiplayerLevel();
                    isClient = 1;
                    clientFrames = 0;
                    remoteZ = -12.8F;
                    remoteX = 0.0F;
                    remoteStepX = -remoteX;
                    remoteStepZ = remoteZ;
                    turnStep = 1.5F;
                    weaponTaken = 1;
                    if (clientUsed == 1) {
                        client.restart();
                    }
                    clientUsed = 1;
                    runMultiplayer(graphics);
                    cursorY = 200;
                    cursorX = 150;
                    introDone = 1;
                    saveMenuShown = 1;
                }
                if (client.message.toLowerCase() != null) {
                    drawNetText(graphics, client.message.toLowerCase(), 20, 40);
                }
            }
            // The cursor is drawn after the menu items so it stays on top; the fade layers follow
            // it.
            graphics.drawImage(cursorImage, cursorX, cursorY, 10);
            // Intro fade: fewer overlay layers as the counter grows
            if (introDone == 0) {
                // The counter advances once per frame. Frames 0..19 draw 4 layers, 20..39 draw 3
                // and 40..59 draw 2; at 60 one layer is drawn and introDone ends the fade.
                if (fadeCounter > 80) {
                    fadeCounter = 81;
                }
                if (fadeCounter < 20) {
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    graphics.drawImage(fadeImage, 240, 154, 10);
                }
                if (fadeCounter == 20 || fadeCounter > 20 && fadeCounter < 40) {
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    graphics.drawImage(fadeImage, 240, 154, 10);
                }
                if (fadeCounter == 40 || fadeCounter > 40 && fadeCounter < 60) {
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    graphics.drawImage(fadeImage, 240, 154, 10);
                }
                if (fadeCounter == 60 || fadeCounter > 60 && fadeCounter < 80) {
                    graphics.drawImage(fadeImage, 240, 154, 10);
                    introDone = 1;
                }
                fadeCounter++;
            }
            flushGraphics();
            try {
                // Sleeps frameDelay milliseconds, then yields to other threads.
                Thread.sleep(frameDelay);
            } catch (Exception ex) {
            }
            Thread.yield();
        }
    }

    /**
     * Sets up level 0 for New Game and Load game: loads the scene on the first game, then resets
     * the game state and starts the intro.
     */
    private void setupLevel0() {
        // The 3D scene is loaded on the first game and after a networked session. Later games
        // reuse it and only reset state below.
        if (levelLoaded == 0) {
            screen.drawImage(loadingImage, 240, 154, 10);
            flushGraphics();
            world = null;
            // A new camera, since the earlier one may still be a child of the networked scene;
            // it gets the roll and the first-game heading below.
            camera = new Camera();
            cameraRotated = 0;
            cameraAdded = 0;
            g3d = Graphics3D.getInstance();
            // The lookups below use M3G user IDs inside the loaded files. A missing ID gives null,
            // which fails at the next call on it.
            world = sceneLoader.load("/q4/q4.m3g");
            door = (Mesh) world.find(340);
            world.removeChild(door);
            world.addChild(door);
            // The second door is a copy of the first, turned 90 degrees about z and raised by 1.
            secondDoor = (Mesh) door.duplicate();
            secondDoor.postRotate(90.0F, 0.0F, 0.0F, 0.01F);
            secondDoor.translate(0.0F, 1.0F, 0.0F);
            world.removeChild(secondDoor);
            world.addChild(secondDoor);
            monstersWorld = sceneLoader.load("/monst/m.m3g");
            pickup = (Group) monstersWorld.find(293);
            bullet = (Group) monstersWorld.find(297);
            monsterShot = (Group) monstersWorld.find(295);
            // The monster shot is moved from monstersWorld into world so it renders with the
            // level.
            monstersWorld.removeChild(monsterShot);
            world.addChild(monsterShot);
            monsterShot.setTranslation(monsterShotX, monsterShotY, monsterShotZ);
            // The key quad waits at x -28.5 until a monster death places it.
            key = createKeyQuad("/men/key.png");
            world.addChild(key);
            key.postRotate(90.0F, 0.0F, 0.01F, 0.0F);
            key.setTranslation(-28.5F, 0.0F, 0.0F);
            monsterSetup.attach(pickup, bullet, monstersWorld, world);
            world.addChild(camera);
            enemyWorld = sceneLoader.load("/monst/h.m3g");
            // The first monster model comes from its own file. Its world is released once the node
            // is taken out.
            monster = (Group) enemyWorld.find(70);
            enemyWorld.removeChild(monster);
            enemyWorld = null;
            world.addChild(monster);
            Transform transform = new Transform();
            world.getTransformTo(monster, transform);
            // upAxis is re-expressed in the monster's frame for later rotations.
            transform.transform(upAxis);
            monster.postRotate(0.0F, 0.0F, 0.01F, 0.0F);
            monster.setTranslation(0.0F, 0.0F, 0.0F);
            monster.translate(30.5F, 3.3F, 30.0F);
            blinkMesh = (Mesh) world.find(387);
            blinkMesh.postRotate(0.0F, 0.0F, 0.01F, 0.0F);
            blinkMesh.setTranslation(-8.5F, 7.0F, 7.0F);
            // cameraRotated makes this 90-degree roll happen once per camera object.
            if (cameraRotated == 0) {
                camera.postRotate(90.0F, 0.0F, 0.0F, 0.01F);
                cameraRotated = 1;
            }
            spiderWorld = sceneLoader.load("/monst/sl.m3g");
            spider = (Group) spiderWorld.find(247);
            spiderWorld.removeChild(spider);
            world.addChild(spider);
            spider.postRotate(110.0F, 0.0F, 0.01F, 0.0F);
            spider.setTranslation(0.0F, 0.0F, 0.0F);
            spider.translate(-0.5F, 2.5F, -7.0F);
            weaponImage = imageLoader.load(weaponPath);
            weaponIdleImage = imageLoader.load(weaponPath);
            weaponFireImage = imageLoader.load(weaponFirePath);
            // On level 0 the flash image is the same image as the idle weapon.
            weaponFlashImage = weaponIdleImage;
            levelLoaded = 1;
        }
        // Lights are added on every call, outside the first-load block.
        lightSetup.addLights(world);
        lightSetup.addLights(world);
        alarmLight = lightSetup.createLight(world);
        alarmLight.setColor(16711680);
        alarmLight.setTranslation(5.39F, 0.0F, -14.5F);
        alarmLight.translate(0.0F, 6.0F, 0.0F);
        alarmLight.postRotate(270.0F, upAxis[0], upAxis[1], upAxis[2]);
        float width = getWidth();
        float height = getHeight();
        // Field of view 60 degrees, aspect ratio width/height, near plane 0.1 and far plane 250.
        camera.setPerspective(60.0F, width / height, 0.1F, 250.0F);
        camera.translate(0.0F, 3.0F, 0.0F);
        world.setActiveCamera(camera);
        Background background = new Background();
        background.setColor(0);
        world.setBackground(background);
        quit = 0;
        loadingFrames = 0;
        menuActive = 0;
        hitShown = 0;
        // Later assignments win: the player starts at z -9, x -7, which is walk x 7.
        playerX = 0.0F;
        playerZ = 8.0F;
        weaponTaken = 0;
        ammo = 0;
        clampAxis = 0;
        strafeEnabled = 0;
        doorLimitZ = -0.99F;
        pickupRemoved = 0;
        world.removeChild(pickup);
        world.addChild(pickup);
        level = 0;
        levelChange = 0;
        dead = 0;
        hitShown = 0;
        deathTimer = 0;
        damage = 0;
        strafeEnabled = 1;
        clampedMove = 1;
        patrolMaxX = -3.42F;
        patrolMinX = -7.5F;
        playerZ = -1.0F;
        nextZ = -1.0F;
        nextX = -1.0F;
        playerX = -1.0F;
        playerZ = -9.0F;
        nextZ = -9.0F;
        nextX = -7.0F;
        playerX = -7.0F;
        strafeEnabled = 1;
        dead = 0;
        hitShown = 0;
        deathTimer = 0;
        damage = 0;
        turnedAtEnd = 0;
        patrolMaxX = -3.42F;
        patrolMinX = -7.5F;
        keyDropped = 0;
        strafeEnabled = 1;
        monsterAlert = 0;
        keyTaken = 0;
        monsterAlert = 0;
        monsterTrackZ = -50.0F;
        key.setTranslation(-80.5F, 0.0F, 0.0F);
        // Monster and shot wait at z -50 until updateMonster starts after the weapon pickup.
        monster.setTranslation(monsterX, monsterY, -50.0F);
        monsterShot.setTranslation(monsterShotX, monsterShotY, -50.0F);
        weaponTaken = 0;
        // The first game sets heading to 650 (about 92.3 degrees) and turns the new camera -90
        // degrees about x. Later games rotate by -heading*0.1420118 about -x, the axis turns use,
        // and then zero heading; a heading of 100 turns back 14.2 degrees.
        if (cameraAdded == 0) {
            heading = 650;
            camera.postRotate(-90.0F, 0.01F, 0.0F, 0.0F);
            cameraAdded = 1;
        } else {
            headingAngle = heading * 0.1420118F;
            resetAngle = -headingAngle;
            camera.postRotate(resetAngle, -1.0F, 0.0F, 0.0F);
            heading = 0;
        }
        keyState = UP_PRESSED;
        walkZ = -9.0F;
        walkX = 7.0F;
        patrolMaxX = -3.42F;
        patrolMinX = -7.5F;
        // A new sky Background is built on every setup from the sky texture.
        sky = new Background();
        try {
            Image image = Image.createImage(skyTexturePath);
            sky.setImage(new Image2D(Image2D.RGB, image));
        } catch (Exception ex) {
            System.out.println("Erroor load texture !" + ex);
        }
        // Repeated in both directions, so setCrop can scroll the sky.
        sky.setImageMode(Background.REPEAT, Background.REPEAT);
        // maxZ 15 is level 0's upper z limit for clampBounds.
        maxZ = 15.0F;
        // Level 0 starts here. The caller's runGame returns when quit is set, and the save
        // menu is shown afterwards.
        new Thread(introTask).start();
        // Resets the spider event so it can run again in this game.
        spiderState = 0;
        spiderTrigger = 0;
    }

    /**
     * Builds the networked arena: weapon images, the level scene with lights, a new camera, and
     * the remote player's model stored in monster. It also adds a textured quad used as the
     * bullet, removes six meshes and replaces three textures.
     */
    private void loadMultiplayerLevel() {
        weaponImage = imageLoader.load(weaponPath);
        weaponIdleImage = imageLoader.load(weaponPath);
        weaponFireImage = imageLoader.load(weaponFirePath);
        weaponFlashImage = imageLoader.load(weaponFlashPath);
        g3d = Graphics3D.getInstance();
        // A new camera, since the earlier one is still a child of the earlier world; New Game
        // loads its own scene again afterwards.
        camera = new Camera();
        levelLoaded = 0;
        world = sceneLoader.load(levelPath);
        lightSetup.addLights(world);
        lightSetup.addLights(world);
        playerWorld = sceneLoader.load(playerModelPath);
        // Node 355 of the player model file represents the remote player.
        monster = (Group) playerWorld.find(355);
        playerWorld.removeChild(monster);
        world.addChild(monster);
        world.addChild(camera);
        float width = getWidth();
        float height = getHeight();
        camera.setPerspective(60.0F, width / height, 0.1F, 250.0F);
        camera.translate(0.0F, 3.0F, 0.0F);
        world.setActiveCamera(camera);
        quit = 0;
        loadingFrames = 0;
        hitShown = 0;
        // The player starts at z 8, x 0, and walk space is set to match.
        playerX = 0.0F;
        playerZ = 8.0F;
        walkX = -playerX;
        walkZ = playerZ;
        weaponTaken = 0;
        ammo = 0;
        clampAxis = 0;
        strafeEnabled = 0;
        maxZ = 8.0F;
        doorLimitZ = -0.99F;
        pickupRemoved = 0;
        heading = 0;
        remoteHeading = 0;
        monsterZ = 0.0F;
        // A -90-degree turn about -z equals the +90-degree roll about z given to the single-player
        // camera.
        camera.postRotate(-90.0F, 0.0F, 0.0F, -1.0F);
        // The quad is parked away from the start until a shot moves it.
        bulletQuad = createQuad("/men/1.png");
        world.addChild(bulletQuad);
        bulletQuad.setTranslation(0.0F, 0.0F, 0.0F);
        bulletQuad.translate(2.8F, -2.5F, 3.0F);
        // The meshes with user IDs 323 to 326, 334 and 335 are taken out of the arena.
        removedMesh = (Mesh) world.find(323);
        world.removeChild(removedMesh);
        removedMesh = (Mesh) world.find(324);
        world.removeChild(removedMesh);
        removedMesh = (Mesh) world.find(325);
        world.removeChild(removedMesh);
        removedMesh = (Mesh) world.find(326);
        world.removeChild(removedMesh);
        removedMesh = (Mesh) world.find(334);
        world.removeChild(removedMesh);
        removedMesh = (Mesh) world.find(335);
        world.removeChild(removedMesh);
        // Three textures in the arena get different images.
        setTexture("/q4/Quake4-pl0-128x128.png", 24);
        setTexture("/q4/Quake4st0-128x128.png", 22);
        setTexture("/q4/Quake4st0-128x128.png", 23);
    }

    /** Draws lowercase text with the 8x8 title font. */
    private void drawTitleText(Graphics graphics, String text, int y, int x) {
        int[] region = new int[4];
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            region[0] = -1;
            region[1] = -1;
            region[2] = -1;
            region[3] = -1;
            if (ch >= 'a' && ch <= 'z') {
                // Letters are 8x8 cells in one row at x = (ch - 'a') * 8; the shift applies after
                // the subtraction. Example: 'c' gives x 16.
                region[0] = ch - 97 << 3;
                region[1] = 0;
                region[2] = 8;
                region[3] = 8;
            }
            if (region[0] != -1) {
                graphics.drawRegion(titleFont, region[0], region[1], region[2], region[3], 0, x, y, 20);
                // Each letter advances 10 (8 plus 2 spacing); any other character advances 8 and
                // draws nothing.
                x += region[2] + 2;
            } else {
                x += 8;
            }
        }
    }

    /**
     * Draws with textFont, using glyph() for each cell. The second parameter is the coordinate
     * that advances, by each glyph's height, so text runs along the screen's y. Characters glyph()
     * lacks, such as space, advance 6.
     */
    private void drawText(Graphics graphics, String text, int y, int x) {
        int[] region = new int[4];
        for (int index = 0; index < text.length(); index++) {
            glyph(text.charAt(index), region);
            if (region[1] != -1) {
                graphics.drawRegion(textFont, region[0], region[1], region[2], region[3], 0, x, y, 20);
                y += region[3];
            } else {
                y += 6;
            }
        }
    }

    /**
     * Same as drawText, but draws with netFont.
     */
    private void drawNetText(Graphics graphics, String text, int y, int x) {
        int[] region = new int[4];
        for (int index = 0; index < text.length(); index++) {
            glyph(text.charAt(index), region);
            if (region[1] != -1) {
                graphics.drawRegion(netFont, region[0], region[1], region[2], region[3], 0, x, y, 20);
                y += region[3];
            } else {
                y += 6;
            }
        }
    }

    /** Fills the source region (x, y, width, height) of a character in the 6x6 font. */
    private static void glyph(char ch, int[] region) {
        region[0] = -1;
        region[1] = -1;
        region[2] = -1;
        region[3] = -1;
        // Letters and digits are 6x6 cells stacked along y at x 0: letters at (ch - 'a') * 6,
        // digits from y 156. Example: 'b' gives y 6 and '2' gives y 168. Punctuation uses narrower
        // cells along y 0, except '.' at x 0, y 218.
        if (ch >= 'a' && ch <= 'z') {
            region[0] = 0;
            region[1] = 0 + (ch - 97) * 6;
            region[2] = 6;
            region[3] = 6;
            // An unknown character leaves all four values at -1, which callers treat as a blank
            // advance.
            return;
        }
        if (ch >= '0' && ch <= '9') {
            region[0] = 0;
            region[1] = 156 + (ch - 48) * 6;
            region[2] = 6;
            region[3] = 6;
            return;
        }
        switch (ch) {
            case '!':
                region[0] = 225;
                region[1] = 0;
                region[2] = 3;
                region[3] = 6;
                return;
            case '#':
                region[0] = 264;
                region[1] = 0;
                region[2] = 7;
                region[3] = 6;
                return;
            case '$':
                region[0] = 257;
                region[1] = 0;
                region[2] = 7;
                region[3] = 6;
                return;
            case '\'':
                region[0] = 222;
                region[1] = 0;
                region[2] = 3;
                region[3] = 6;
                return;
            case '(':
                region[0] = 236;
                region[1] = 0;
                region[2] = 4;
                region[3] = 6;
                return;
            case ')':
                region[0] = 240;
                region[1] = 0;
                region[2] = 4;
                region[3] = 6;
                return;
            case '*':
                region[0] = 286;
                region[1] = 0;
                region[2] = 7;
                region[3] = 6;
                break;
            case ',':
                region[0] = 219;
                region[1] = 0;
                region[2] = 3;
                region[3] = 6;
                return;
            case '-':
                region[0] = 244;
                region[1] = 0;
                region[2] = 6;
                region[3] = 6;
                return;
            case '.':
                region[0] = 0;
                region[1] = 218;
                region[2] = 3;
                region[3] = 6;
                return;
            case ':':
                region[0] = 232;
                region[1] = 0;
                region[2] = 4;
                region[3] = 6;
                return;
            case ';':
                region[0] = 228;
                region[1] = 0;
                region[2] = 4;
                region[3] = 6;
                return;
            case '?':
                region[0] = 250;
                region[1] = 0;
                region[2] = 7;
                region[3] = 6;
                return;
            case '@':
                region[0] = 271;
                region[1] = 0;
                region[2] = 7;
                region[3] = 6;
                return;
            case '^':
                region[0] = 278;
                region[1] = 0;
                region[2] = 8;
                region[3] = 6;
                return;
            default:
                break;
        }
    }

    /** Slides the weapon into view after it is picked up. */
    private void drawWeaponIntro(Graphics graphics) {
        graphics.drawImage(weaponImage, weaponSlideX, 245, 10);
        // The weapon slides in 4 pixels per frame from x 0 and passes 115 on the 29th frame, at
        // 116.
        if (weaponSlideX < 115) {
            weaponSlideX += 4;
        }
        if (weaponSlideX > 115 && weaponIntroDone == 0) {
            // Seven flash frames follow. ammo is set to 10, and the weapon becomes ready for
            // drawWeapon.
            if (weaponIntroFrames < 8) {
                weaponIntroFrames++;
                graphics.drawImage(weaponFlashImage, 120, 245, 10);
                ammo = 10;
            }
            if (weaponIntroFrames == 7) {
                weaponIntroDone = 1;
                weaponReady = 1;
            }
        }
    }

    /** Networked game loop; the remote player is shown as the monster model. */
    private void runMultiplayer(Graphics graphics) {
        keyState = LEFT_PRESSED;
        remoteCommand = 0;
        // The loop ends when quit is set locally or the peer sends 11. On exit, 11 is sent to the
        // peer.
        while (quit == 0 && remoteCommand != 11) {
            // A client sends its key code every frame: 2 to 5 for moves and turns, otherwise its
            // netStatus.
            if (isClient == 1) {
                netAction = 0;
                readNetKeys();
                frameDelay = 0;
                if (netAction == 5) {
                    client.send(5, 5, 0);
                } else if (netAction == 4) {
                    client.send(4, 5, 0);
                } else if (netAction == 3) {
                    client.send(3, 5, 0);
                } else if (netAction == 2) {
                    client.send(2, 5, 0);
                } else {
                    client.send(netStatus, 10, 1);
                }
            }
            g3d.bindTarget(graphics);
            g3d.render(world);
            // Local input: LEFT/RIGHT step 0.75 and set clampAxis. UP/DOWN turn 2.13 degrees and
            // 15 heading units per frame; 15 * 0.1420118 is about 2.13, so the view and heading
            // agree.
            if (getKeyStates() != 0) {
                keyState = getKeyStates();
                if (keyState == LEFT_PRESSED || keyState == RIGHT_PRESSED) {
                    int keys = getKeyStates();
                    if (keys == RIGHT_PRESSED) {
                        moveStep -= 0.75F;
                        clampAxis = 1;
                    }
                    if (keys == LEFT_PRESSED) {
                        moveStep += 0.75F;
                        clampAxis = 2;
                    }
                    // turnStep carries the walking step into computeStep below.
                    turnStep = moveStep;
                }
                if (keyState == UP_PRESSED || keyState == DOWN_PRESSED) {
                    int keys = getKeyStates();
                    if (keys == UP_PRESSED) {
                        turnStep -= 2.13F;
                        heading -= 15;
                        turnLeft = 1;
                    }
                    if (keys == DOWN_PRESSED) {
                        turnStep += 2.13F;
                        heading += 15;
                        turnLeft = 1;
                    }
                    moveStep = turnStep;
                }
            }
            if (keyState != FIRE_PRESSED && fireHeld == 1) {
                fireHeld = 0;
                fireTriggered = 0;
                keyState = 0;
            }
            if (keyState == FIRE_PRESSED && fireHeld == 0) {
                fireTriggered = 1;
                fireHeld = 1;
                keyState = 0;
            }
            // Arena limits are z -12.18527..3 and x -7.739789..4.783398, and each limit rebuilds
            // its coordinate from the wall. In a corner the two single rules add the old values
            // and the corner rule subtracts them, leaving both coordinates rebuilt from their
            // walls. blocked 0 means a normal accumulated step.
            if (keyState == LEFT_PRESSED || keyState == RIGHT_PRESSED) {
                if (heading != 0 || heading == 0) {
                    prevWalkZ = walkZ;
                    prevWalkX = walkX;
                    computeStep(turnStep);
                    maxZ = 8.0F;
                    doorLimitZ = -0.99F;
                    blocked = 0;
                    if (playerZ < -12.18527F) {
                        walkZ -= 12.18527F;
                        walkX += prevWalkX;
                        blocked = 1;
                    }
                    if (playerZ > 3.0F) {
                        walkZ += 3.0F;
                        walkX += prevWalkX;
                        blocked = 1;
                    }
                    if (playerX < -7.739789F) {
                        walkZ += prevWalkZ;
                        walkX += 7.739789F;
                        blocked = 1;
                    }
                    if (playerX > 4.783398F) {
                        walkZ += prevWalkZ;
                        walkX -= 4.783398F;
                        blocked = 1;
                    }
                    if (playerX > 4.783398F && playerZ > 3.0F) {
                        walkZ -= prevWalkZ;
                        walkX -= prevWalkX;
                        blocked = 1;
                    }
                    if (playerX < -7.739789F && playerZ > 3.0F) {
                        walkZ -= prevWalkZ;
                        walkX -= prevWalkX;
                        blocked = 1;
                    }
                    if (playerX > 4.783398F && playerZ < -12.18527F) {
                        walkZ -= prevWalkZ;
                        walkX -= prevWalkX;
                        blocked = 1;
                    }
                    if (playerX < -7.739789F && playerZ < -12.18527F) {
                        walkZ -= prevWalkZ;
                        walkX -= prevWalkX;
                        blocked = 1;
                    }
                    if (blocked == 0) {
                        walkZ += prevWalkZ;
                        walkX += prevWalkX;
                    }
                    nextZ = walkZ;
                    nextX = walkX;
                    moveStep = 0.0F;
                    turnStep = 0.0F;
                }
                playerZ = nextZ;
                playerX = -nextX;
                keyState = 0;
            }
            keyState = 0;
            // The server reads the peer's command each frame before moving the remote model.
            if (isClient == 0) {
                server.receive();
                remoteCommand = server.command;
            }
            camera.setTranslation(playerX, 0.0F, playerZ);
            camera.translate(0.0F, 3.0F, 0.0F);
            // turnStep is non-zero only on turn frames, because a step frame zeroes it above.
            camera.postRotate(turnStep, -1.0F, 0.0F, 0.0F);
            turnStep = 0.0F;
            if (remoteCommand != 0 && monsterCycleDone == 0 && monsterAnimating == 1) {
                monsterFrame += 60;
            }
            if (monsterFrame > 376 && monsterDying != 1) {
                monsterFrame = 0;
            }
            if (monsterDying != 1) {
                // Commands 2 and 3 become a ±0.75 step kept in monsterZ. It is used as the step
                // length below and then zeroed.
                if (remoteCommand == 2) {
                    monsterZ += 0.75F;
                    remoteMoved = 1;
                }
                if (remoteCommand == 3) {
                    monsterZ -= 0.75F;
                    remoteMoved = 1;
                }
                // The model is placed before this frame's move is computed, so it shows the
                // previous position.
                monster.setTranslation(remoteX, 1.9F, remoteZ);
                if (remoteCommand == 4) {
                    remoteTurn -= 2.13F;
                    remoteHeading -= 15;
                    turnLeft = 1;
                }
                if (remoteCommand == 5) {
                    remoteTurn += 2.13F;
                    remoteHeading += 15;
                    turnLeft = 1;
                }
                // The remote model turns about -y by the accumulated remote turn, which is then
                // cleared.
                if (remoteCommand == 5 || remoteCommand == 4) {
                    monster.postRotate(remoteTurn, 0.0F, -1.0F, 0.0F);
                    remoteTurn = 0.0F;
                }
                if (remoteCommand == 9) {
                    netStatus = 9;
                }
                // The remote move uses the same rebuild-from-wall rules as local movement, driven
                // by remoteHeading.
                if (remoteMoved == 1) {
                    prevRemoteStepZ = remoteStepZ;
                    prevRemoteStepX = remoteStepX;
                    float step = monsterZ;
                    float angle = remoteHeading * 0.1420118F;
                    remoteStepX = step * (float) Math.sin(angle * Math.PI / 180.0);
                    remoteStepZ = step * (float) Math.cos(angle * Math.PI / 180.0);
                    blockedAlt = 0;
                    if (remoteZ < -12.18527F) {
                        remoteStepZ -= 12.18527F;
                        remoteStepX += prevRemoteStepX;
                        blockedAlt = 1;
                    }
                    if (remoteZ > 3.0F) {
                        remoteStepZ += 3.0F;
                        remoteStepX += prevRemoteStepX;
                        blockedAlt = 1;
                    }
                    if (remoteX < -7.739789F) {
                        remoteStepZ += prevRemoteStepZ;
                        remoteStepX += 7.739789F;
                        blockedAlt = 1;
                    }
                    if (remoteX > 4.783398F) {
                        remoteStepZ += prevRemoteStepZ;
                        remoteStepX -= 4.783398F;
                        blockedAlt = 1;
                    }
                    if (remoteX > 4.783398F && remoteZ > 3.0F) {
                        remoteStepZ -= prevRemoteStepZ;
                        remoteStepX -= prevRemoteStepX;
                        blockedAlt = 1;
                    }
                    if (remoteX < -7.739789F && remoteZ > 3.0F) {
                        remoteStepZ -= prevRemoteStepZ;
                        remoteStepX -= prevRemoteStepX;
                        blockedAlt = 1;
                    }
                    if (remoteX > 4.783398F && remoteZ < -12.18527F) {
                        remoteStepZ -= prevRemoteStepZ;
                        remoteStepX -= prevRemoteStepX;
                        blockedAlt = 1;
                    }
                    if (remoteX < -7.739789F && remoteZ < -12.18527F) {
                        remoteStepZ -= prevRemoteStepZ;
                        remoteStepX -= prevRemoteStepX;
                        blockedAlt = 1;
                    }
                    if (blockedAlt == 0) {
                        remoteStepZ += prevRemoteStepZ;
                        remoteStepX += prevRemoteStepX;
                    }
                    remoteZ = remoteStepZ;
                    remoteX = -remoteStepX;
                    monsterZ = 0.0F;
                    remoteMoved = 0;
                }
            }
            if (monsterFrame < 376 && monsterDying != 1) {
                monster.animate(monsterFrame);
            }
            // damage here counts this side's bullet hits on the remote player and wraps at 5, so
            // the dying animation plays only while it is 4.
            if (monsterFrame < 767 && monsterDying == 1 && damage == 4) {
                monsterFrame += 50;
                monster.animate(monsterFrame);
                netStatus = 7;
                pendingStatus = 7;
                // The server queues status 9, which goes out as 10 on its next send.
                if (isClient == 0) {
                    pendingStatus = 9;
                }
            }
            // Past 765 the animation stays at time 492.
            if (monsterFrame > 765) {
                monsterDying = 0;
                monsterCycleDone = 0;
                monsterFrame = 492;
            }
            // The bullet quad flies like the single-player bullet and is parked at (15, -2.8, 15)
            // after -10.
            if (bulletActive == 1) {
                bulletDistance -= 0.75F;
                advanceBullet(bulletDistance);
                bulletQuad.setTranslation(bulletX, 0.0F, bulletZ);
                bulletQuad.translate(0.0F, -2.8F, 0.0F);
                bulletQuad.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
                if (bulletDistance < -10.0F) {
                    bulletDistance = 0.0F;
                    bulletActive = 0;
                    explosionFrame = 0;
                    bulletQuad.setTranslation(15.0F, 0.0F, 15.0F);
                    bulletQuad.translate(0.0F, -2.8F, 0.0F);
                    bulletQuad.setOrientation(0.1F, 0.0F, 0.1F, 1.0F);
                }
            }
            // A bullet within 0.5 of the remote player's x and z counts as a hit.
            if (bulletActive == 1 && bulletX + 0.5F > remoteX && bulletX - 0.5F < remoteX && bulletZ - 0.5F < remoteZ && bulletZ + 0.5F > remoteZ) {
                bulletDistance = 0.0F;
                bulletActive = 0;
                exploding = 1;
                explosionFrame = 0;
                monsterDying = 1;
                playerHit = 1;
            }
            // The server sends its own key code, or its status when idle.
            if (isClient == 0) {
                frameDelay = 5;
                netAction = 0;
                readNetKeys();
                if (pendingStatus == 9) {
                    netStatus = 10;
                }
                if (netAction == 5) {
                    server.send(5, 5);
                } else if (netAction == 4) {
                    server.send(4, 5);
                } else if (netAction == 3) {
                    server.send(3, 5);
                } else if (netAction == 2) {
                    server.send(2, 5);
                } else {
                    server.send(netStatus, 5);
                }
                pendingStatus = 7;
                netStatus = 7;
            }
            if (isClient == 1) {
                frameDelay = 0;
                clientFrames++;
            }
            g3d.releaseTarget();
            // Standing past x 2.38 and z 2 picks up the weapon.
            if (playerX > 2.38 && playerZ > 2.0F) {
                weaponTaken = 1;
            }
            if (weaponTaken == 1) {
                if (weaponReady == 0) {
                    drawWeaponIntro(graphics);
                }
                if (weaponReady == 1) {
                    drawWeapon(screen);
                }
            }
            drawHud(screen);
            if (playerHit == 1) {
                damage++;
                playerHit = 0;
                if (damage == 5) {
                    damage = 0;
                }
            }
            netStatus = 7;
            flushGraphics();
            try {
                Thread.sleep(frameDelay);
            } catch (Exception ex) {
                System.out.println("Eroor e " + ex);
            }
            // The client starts reading only after the session's first 5 frames and then reads every
            // frame; clientFrames is held at 5.
            if (isClient == 1) {
                frameDelay = 0;
                if (clientFrames > 4) {
                    clientFrames = 5;
                    client.receive();
                    remoteCommand = client.command;
                }
                // Command 10 flashes hitImage on the client; on the server, command 9 does the
                // same.
                if (remoteCommand == 10) {
                    screen.drawImage(hitImage, 243, 169, 10);
                    flushGraphics();
                }
            }
            if (isClient == 0) {
                if (remoteCommand == 9) {
                    screen.drawImage(hitImage, 243, 169, 10);
                    flushGraphics();
                }
            }
        }
        // 11 tells the peer to leave its loop, then the connection is closed.
        if (isClient == 1) {
            client.send(11, 5, 0);
            client.close();
        }
        if (isClient == 0) {
            server.send(11, 5);
            server.close();
        }
    }

    /**
     * One frame of level 1: render, input with this level's own bounds, camera and aim. Then come
     * the second door and level-2 exit, the monster (patrol, chase, death and key drop), bullets
     * and hits, key pickup, damage and the alarm light. Rendering comes first, so the image shows
     * the previous frame's updates.
     */
    private void runLevel1(Graphics graphics) {
        g3d.bindTarget(graphics);
        g3d.render(world);
        updateBob();
        keyState = 0;
        walking = 0;
        if (getKeyStates() != 0 || strafeLeft == 1 || strafeRight == 1) {
            moved = 1;
            keyState = getKeyStates();
            if (keyState == LEFT_PRESSED || keyState == RIGHT_PRESSED) {
                moveStep = (float) strafe(getKeyStates());
                walking = 1;
            }
            if (keyState == UP_PRESSED || keyState == DOWN_PRESSED) {
                turnStep = (float) turn(getKeyStates());
            }
        }
        if (keyState != FIRE_PRESSED && fireHeld == 1) {
            fireHeld = 0;
            fireTriggered = 0;
            keyState = 0;
        }
        if (keyState == FIRE_PRESSED && fireHeld == 0) {
            fireTriggered = 1;
            fireHeld = 1;
            keyState = 0;
            strafeLeft = 0;
            strafeRight = 0;
        }
        if (keyState == LEFT_PRESSED || keyState == RIGHT_PRESSED) {
            if (heading != 0 || heading == 0) {
                prevWalkZ = walkZ;
                prevWalkX = walkX;
                computeStep(moveStep);
                blockedAlt = 0;
                // Bounds here are tested against the previous step-space position (nextZ/nextX),
                // not playerZ/playerX. The limits are z -12.18527..level1MaxZ and x -6..7.8, with
                // the same corner handling as the networked loop.
                if (nextZ < -12.18527F) {
                    walkZ -= 12.18527F;
                    walkX += prevWalkX;
                    blockedAlt = 1;
                }
                if (nextZ > level1MaxZ) {
                    walkZ += level1MaxZ;
                    walkX += prevWalkX;
                    blockedAlt = 1;
                }
                if (nextX < -6.0F) {
                    walkZ += prevWalkZ;
                    walkX -= 6.0F;
                    blockedAlt = 1;
                }
                if (nextX > 7.8F) {
                    walkZ += prevWalkZ;
                    walkX += 7.8F;
                    blockedAlt = 1;
                }
                if (nextX > 7.8F && nextZ > level1MaxZ) {
                    walkZ -= prevWalkZ;
                    walkX -= prevWalkX;
                    blockedAlt = 1;
                }
                if (nextX < -6.0F && nextZ > level1MaxZ) {
                    walkZ -= prevWalkZ;
                    walkX -= prevWalkX;
                    blockedAlt = 1;
                }
                if (nextX > 7.8F && nextZ < -12.18527F) {
                    walkZ -= prevWalkZ;
                    walkX -= prevWalkX;
                    blockedAlt = 1;
                }
                if (nextX < -6.0F && nextZ < -12.18527F) {
                    walkZ -= prevWalkZ;
                    walkX -= prevWalkX;
                    blockedAlt = 1;
                }
                if (blockedAlt == 0) {
                    walkZ += prevWalkZ;
                    walkX += prevWalkX;
                }
                nextZ = walkZ;
                nextX = walkX;
                moveStep = 0.0F;
                playerZ = nextZ;
                playerX = -nextX;
            }
            keyState = 0;
        }
        updateCamera(camera);
        updateAim();
        spinPickup();
        // Reaching the second door area with the key dropped flags level 2 for the rest of
        // runGame's frame.
        if (playerZ < -8.2F && playerX > 4.3F && keyDropped == 1) {
            levelChange = 2;
            level = 2;
        }
        // The second door opens with the key dropped and the player past x 4.3. Below 4.3 it snaps
        // back to -8.52 unless the spider is blocking.
        if (playerX > 4.3F && keyDropped == 1) {
            secondDoorZ -= 0.35F;
            if (secondDoorZ < -10.8F || spiderBlocking == 1) {
                secondDoorZ = -10.8F;
            }
        }
        if (playerX < 4.3F) {
            secondDoorZ += 0.35F;
            if (secondDoorZ > -8.52F || spiderBlocking == 0) {
                secondDoorZ = -8.52F;
            }
        }
        secondDoor.setTranslation(secondDoorX, 0.0F, secondDoorZ);
        secondDoor.translate(0.0F, 1.0F, 0.0F);
        // Same monster cycle as updateMonster, but without model turns, with chase ends at z 3 and
        // -10, and with other death handling.
        if (monsterDying == 0) {
            monsterFrame += 18;
        }
        monsterTrackZ = monsterZ;
        if (monsterFrame > 333 && monsterDying != 1) {
            monsterFrame = 0;
            monsterCycleDone = 1;
            monsterTrackZ = monsterZ;
        }
        if (monsterDying != 1) {
            if (monsterAlert == 0) {
                patrolMonster(monsterTrackZ);
            }
            if (monsterAlert == 1) {
                float trackZ = monsterTrackZ;
                patrolX();
                if (chasing == 0) {
                    chasing = 1;
                }
                if (monsterDirection == 0) {
                    monsterZ += 0.083F;
                    monsterNear = 1;
                    if (monsterZ > 3.0F) {
                        if (turnedAtEnd == 0) {
                            turnedAtEnd = 1;
                        }
                        monsterFrame = 0;
                        trackZ = 0.0F;
                        monsterZ -= 1.5F;
                        monsterDirection = 1;
                        monsterTurned = 1;
                    }
                } else if (monsterDirection == 1) {
                    monsterZ -= 0.083F;
                    monsterNear = 0;
                    if (monsterZ < -10.0F) {
                        if (turnedAtEnd == 0) {
                            turnedAtEnd = 1;
                        }
                        monsterFrame = 0;
                        trackZ = 0.0F;
                        monsterZ += 0.4F;
                        monsterDirection = 0;
                        monsterTurned = 1;
                    }
                }
                if (monsterTurned == 0) {
                    monster.setTranslation(monsterX, monsterY, trackZ);
                }
                monsterTurned = 0;
                if (monsterZ > 0.0F) {
                    monsterNear = 0;
                }
                if (monsterZ < 0.0F) {
                    monsterNear = 1;
                }
                if (monsterZ < -7.1F) {
                    monsterNear = 0;
                }
                // Here the shot moves on every alerted frame, without testing monsterCanShoot;
                // checkMonsterAlert below may park it again.
                updateMonsterShot();
            }
            checkMonsterAlert();
        }
        if (monsterFrame < 1000 && monsterDying != 1) {
            monster.animate(monsterFrame);
            monsterAnimating = 1;
        }
        if (monsterFrame <= 687 && monsterDying == 1) {
            monsterFrame += 25;
            monsterY -= 0.3F;
            monster.animate(monsterFrame);
            // The key drops once the death passes time 680, just before the sequence ends at 687.
            if (monsterFrame > 680 && monsterDying == 1) {
                key.setTranslation(-8.5F, 0.0F, 0.0F);
                keyDropped = 1;
            }
            if (monsterFrame > 687) {
                if (monsterSwapped == 10) {
                    key.setTranslation(-8.5F, 0.0F, 0.0F);
                    keyDropped = 1;
                    turnedAtEnd = 0;
                    monster.setTranslation(-3.5F, 3.3F, -20.0F);
                    world.removeChild(monster);
                    monster = (Group) monstersWorld.find(300);
                    chasing = 1;
                    monsterY = 2.2F;
                    monstersWorld.removeChild(monster);
                    world.addChild(monster);
                    Transform transform = new Transform();
                    world.getTransformTo(monster, transform);
                    transform.transform(upAxis);
                    monster.translate(-2.8F, 2.0F, -7.8F);
                    monsterSwapped = 1;
                }
                // After each death the monster goes to its parked position and the far patrol end.
                monsterY = 2.2F;
                monster.setTranslation(-3.5F, 3.3F, -20.0F);
                monsterTrackZ = -12.05F;
                monsterZ = -12.05F;
            }
        }
        if (monsterFrame > 687) {
            monsterDying = 0;
            monsterCycleDone = 0;
            monsterFrame = 0;
        }
        // Order matters: the bullet moves, then the hit test, then the explosion.
        updateBullet();
        checkBulletHit();
        updateExplosion();
        checkMonsterContact();
        checkShotHit();
        g3d.releaseTarget();
        checkKeyPickup();
        drawDamage(graphics);
        // The alarm light alternates between colors 16711680 and 0, changing every 6 frames.
        if (lightBlink == 0) {
            alarmLight.setColor(16711680);
            blinkTimer++;
            if (blinkTimer > 5) {
                blinkTimer = 0;
                lightBlink = 1;
            }
        } else if (lightBlink == 1) {
            blinkTimer++;
            alarmLight.setColor(0);
            if (blinkTimer > 5) {
                blinkTimer = 0;
                lightBlink = 0;
            }
        }
    }

    /**
     * One frame of level 2, using level 0's input handlers and clamp methods and updateMonster.
     * The second door sits 18.5 further in x. Opening it fully with the key dropped, while past z
     * -8.2, returns to level 1 with the shortcut set.
     */
    private void runLevel2(Graphics graphics) {
        g3d.bindTarget(graphics);
        g3d.render(world);
        updateBob();
        if (strafeEnabled == 1) {
            if (clampedMove == 0) {
                handleInput();
            }
            if (clampedMove == 1) {
                handleClampedInput();
            }
        }
        updateCamera(camera);
        updateAim();
        spinPickup();
        if (playerZ < -8.2F && playerX > 4.3F && keyDropped == 1) {
            secondDoorZ -= 0.35F;
            if (secondDoorZ < -10.8F) {
                secondDoorZ = -10.8F;
                if (playerZ < -8.2F && keyDropped == 1) {
                    levelChange = 1;
                    shortcut = 1;
                }
            }
        }
        if (playerX < 4.3F) {
            secondDoorZ += 0.35F;
            if (secondDoorZ > -8.52F) {
                secondDoorZ = -8.52F;
            }
        }
        secondDoor.setTranslation(secondDoorX + 18.5F, 0.0F, secondDoorZ);
        secondDoor.translate(0.0F, 1.0F, 0.0F);
        updateMonster();
        updateBullet();
        checkBulletHit();
        updateExplosion();
        checkMonsterContact();
        checkShotHit();
        // Clamp order: clampBounds resets the mode first, then one door clamp runs, chosen by
        // which side of z -3 the player is on.
        clampBounds();
        if (playerZ > -3.0F) {
            clampNearDoor();
        }
        if (playerZ < -3.0F) {
            clampFarDoor();
        }
        g3d.releaseTarget();
        drawDamage(graphics);
        if (lightBlink == 0) {
            alarmLight.setColor(16711680);
            blinkTimer++;
            if (blinkTimer > 5) {
                blinkTimer = 0;
                lightBlink = 1;
            }
        } else if (lightBlink == 1) {
            blinkTimer++;
            alarmLight.setColor(0);
            if (blinkTimer > 5) {
                blinkTimer = 0;
                lightBlink = 0;
            }
        }
    }

    /** Single-player game loop covering all levels and the level transitions. */
    private void runGame(Graphics graphics) {
        // Each pass is one frame: the current level's block, then any pending transition, then the
        // shared weapon, HUD and damage drawing and the flush. A transition runs in the same pass,
        // so the new level's block follows immediately.
        while (quit == 0) {
            if (level == 0) {
                g3d.bindTarget(graphics);
                g3d.render(world);
                // Level 0's bob swings between -1 and 6 and rests at 6, unlike updateBob's -6..1.
                if (walking == 1) {
                    if (bobDirection == 0) {
                        weaponBob++;
                        if (weaponBob > 5) {
                            bobDirection = 1;
                        }
                    } else if (bobDirection == 1) {
                        weaponBob--;
                        if (weaponBob < 0) {
                            bobDirection = 0;
                        }
                    }
                }
                if (walking == 0) {
                    if (weaponBob > 5) {
                        bobDirection = 1;
                    }
                    if (weaponBob < 6) {
                        weaponBob++;
                    }
                }
                if (strafeEnabled == 1) {
                    if (clampedMove == 0) {
                        handleInput();
                    }
                    if (clampedMove == 1) {
                        handleClampedInput();
                    }
                }
                updateCamera(camera);
                updateAim();
                if (doorOpening != 0 && doorOpening != 1) {
                    doorX = -3.0F;
                    doorZ = -3.22F;
                }
                // The first door slides 0.35 per frame toward x -3.9 while doorOpening is 1, and
                // back toward -1.7 otherwise.
                if (doorOpening == 1) {
                    doorX -= 0.35F;
                    if (doorX < -3.9) {
                        doorX = -3.9F;
                    }
                }
                if (doorOpening == 0) {
                    doorX += 0.35F;
                    if (doorX > -1.7F) {
                        doorX = -1.7F;
                    }
                }
                door.setTranslation(doorX, 0.0F, doorZ);
                door.translate(0.0F, 1.0F, 0.0F);
                // The second door opens with the key dropped and x past 4.3, or while the spider
                // blocks it. Once it is open and the player is between z -10.5 and -8.2, the level
                // 1 transition is flagged.
                if (playerX > 4.3F && keyDropped == 1 || spiderBlocking == 1) {
                    secondDoorZ -= 0.35F;
                    if (secondDoorZ < -10.8F || spiderBlocking == 1) {
                        secondDoorZ = -10.8F;
                        if (playerZ < -8.2F && playerZ > -10.5F && keyDropped == 1) {
                            levelChange = 1;
                        }
                    }
                }
                // Below x 4.3 it closes at once unless the spider is blocking.
                if (playerX < 4.3F) {
                    secondDoorZ += 0.35F;
                    if (secondDoorZ > -8.52F || spiderBlocking == 0) {
                        secondDoorZ = -8.52F;
                    }
                }
                secondDoor.setTranslation(secondDoorX, 0.0F, secondDoorZ);
                secondDoor.translate(0.0F, 1.0F, 0.0F);
                spinPickup();
                updateMonster();
                // Spider event: it crawls past and briefly holds the second door open
                if (spiderTrigger == 1 || spiderState == 1) {
                    spiderState = 1;
                    spider.animate(spiderFrame);
                    // Spider timeline, in animation units of 10 per frame: past 190 the event
                    // thread starts once, past 380 the spider starts moving, and past 600 the
                    // animation loops back to 391.
                    if (spiderFrame > 190 && eventStarted == 0) {
                        new Thread(eventTask).start();
                        eventStarted = 1;
                    }
                    if (spiderFrame > 380 && spiderRunning == 0) {
                        spiderRunning = 1;
                        spiderMoving = 1;
                    }
                    if (spiderMoving == 1 && spiderFrame > 600) {
                        spiderFrame = 391;
                        spiderTrigger = 1;
                        spiderRunning = 1;
                        spiderMoving = 1;
                    }
                    spiderFrame += 10;
                    // Moving 0.2 in x per frame from -0.6, the spider blocks the door after about
                    // 24 frames (x over 4) and is removed after about 44 (x over 8).
                    if (spiderMoving == 1) {
                        spiderX += 0.2F;
                        spiderProgress = spiderX;
                        spiderZ -= 0.028F;
                        spider.setTranslation(spiderX, 2.5F, spiderZ);
                        spider.translate(0.0F, 0.0F, 0.0F);
                        if (spiderProgress > 4.0F) {
                            spiderBlocking = 1;
                        }
                        if (spiderProgress > 8.0F) {
                            spiderState = 2;
                            world.removeChild(spider);
                            spiderBlocking = 0;
                            spiderTrigger = 3;
                        }
                    }
                }
                updateBullet();
                checkBulletHit();
                updateExplosion();
                checkMonsterContact();
                checkShotHit();
                clampBounds();
                if (playerZ > -3.0F) {
                    clampNearDoor();
                }
                if (playerZ < -3.0F) {
                    clampFarDoor();
                }
                // viewAngle is the heading in degrees, wrapped once into -360..360 and made
                // positive. Example: heading -3000 gives -426 degrees, which wraps to -66, so
                // viewAngle is 66.
                headingDegrees = heading * 0.1420118F;
                if (headingDegrees > 360.0F) {
                    headingDegrees -= 360.0F;
                }
                if (headingDegrees < -360.0F) {
                    headingDegrees += 360.0F;
                }
                viewAngle = headingDegrees;
                if (headingDegrees < 0.0F) {
                    viewAngle = -viewAngle;
                }
                // Show the sky only where it is visible from the player's position and view
                if (playerZ < 2.5 && (playerX > 1.4 || playerX > -4.5) || playerZ < -3.0F) {
                    // Inside the outer area the sky shows when viewAngle is 50..300 and z is above
                    // -3; otherwise it is switched off.
                    if (!(viewAngle > 300.0F) && !(viewAngle < 50.0F) && !(viewAngle > 390.0F) && !(playerZ < -3.0F)) {
                        if (playerZ > -3.0F || playerZ > 2.5 && (playerX < 1.4 || playerX < -4.5)
                                && (viewAngle < 300.0F || viewAngle > 50.0F || viewAngle < 390.0F)) {
                            setSky(1);
                            skyOff = 0;
                        }
                    } else {
                        setSky(0);
                        skyOff = 1;
                    }
                }
                // Fallback that turns the sky back on past z 2.6, or past z 1 when viewAngle
                // exceeds 50.
                if (playerZ > 2.6F && skyShown == 0 && skyHidden == 1
                        || skyShown == 0 && skyHidden == 1 && viewAngle > 50.0F && playerZ > 1.0F) {
                    setSky(1);
                    skyOff = 0;
                }
                g3d.releaseTarget();
                checkKeyPickup();
                // The overlay is drawn once the spider is gone, if there is no weapon yet or the
                // sky is off.
                if (weaponTaken == 0 && spiderState == 2 || skyOff == 1 && spiderState == 2) {
                    graphics.drawImage(overlayImage, 243, 167, 10);
                }
                // The intro thread's status gates the objective text, which is drawn while the
                // status is 0.
                introStatus = introTask.status;
                if (introStatus == 0) {
                    drawObjectives(graphics);
                }
                // The sky crop scrolls by the integer part of this frame's turn: a turnStep of
                // -1.42 moves it 1, and -0.71 does not move it.
                skyScroll = skyScroll + (int) turnStep;
                sky.setCrop(-3, skyScroll, 190, 190);
                // The blink mesh sits at y -7 for 25 frames, then at y 7 for one frame.
                if (blinkState == 0) {
                    blinkMesh.setTranslation(-8.5F, -7.0F, 7.0F);
                    blinkCounter++;
                    if (blinkCounter == 25) {
                        blinkState = 1;
                        blinkCounter = 0;
                    }
                } else if (blinkState == 1) {
                    blinkMesh.setTranslation(-8.5F, 7.0F, 7.0F);
                    blinkState = 0;
                }
                if (lightBlink == 0) {
                    alarmLight.setColor(16711680);
                    blinkTimer++;
                    if (blinkTimer > 5) {
                        blinkTimer = 0;
                        lightBlink = 1;
                    }
                } else if (lightBlink == 1) {
                    blinkTimer++;
                    alarmLight.setColor(0);
                    if (blinkTimer > 5) {
                        blinkTimer = 0;
                        lightBlink = 0;
                    }
                }
            }
            // Level 1 transition: the first door and walls 335 to 339 and 385 go to (3.8, 20.5,
            // 3), two textures change, and lights, monster and player are reset. It also loads the
            // weapon pickup; on a visit after level 2 it swaps in the other weapon images, the
            // gunner model and the pickup.
            if (levelChange == 1) {
                levelLoaded = 1;
                graphics.drawImage(loadingImage, 240, 154, 10);
                flushGraphics();
                door.setTranslation(0.0F, 0.0F, 0.0F);
                door.translate(3.8F, 20.5F, 3.0F);
                wall335 = (Mesh) world.find(335);
                wall335.setTranslation(0.0F, 0.0F, 0.0F);
                wall335.translate(3.8F, 20.5F, 3.0F);
                wall336 = (Mesh) world.find(336);
                wall336.setTranslation(0.0F, 0.0F, 0.0F);
                wall336.translate(3.8F, 20.5F, 3.0F);
                wall337 = (Mesh) world.find(337);
                wall337.setTranslation(0.0F, 0.0F, 0.0F);
                wall337.translate(3.8F, 20.5F, 3.0F);
                wall338 = (Mesh) world.find(338);
                wall338.setTranslation(0.0F, 0.0F, 0.0F);
                wall338.translate(3.8F, 20.5F, 3.0F);
                wall339 = (Mesh) world.find(339);
                wall339.setTranslation(0.0F, 0.0F, 0.0F);
                wall339.translate(3.8F, 20.5F, 3.0F);
                wall385 = (Mesh) world.find(385);
                wall385.setTranslation(0.0F, 0.0F, 0.0F);
                wall385.translate(3.8F, 20.5F, 3.0F);
                setTexture("/doors/Doom3stena2.png", 30);
                setTexture("/doors/Doom3stena2.png", 32);
                monster.postRotate(90.0F, upAxis[0], upAxis[1], upAxis[2]);
                lightSetup.resetLights(world);
                monsterY = 2.5F;
                freeMove = 1;
                monsterZ = 0.0F;
                hitShown = 0;
                playerX = 0.0F;
                playerZ = 0.0F;
                weaponTaken = 0;
                ammo = 0;
                clampAxis = 0;
                strafeEnabled = 0;
                maxZ = 8.0F;
                doorLimitZ = -0.99F;
                pickupRemoved = 0;
                // Undoes the accumulated turn, so the camera starts the level facing its start
                // direction.
                headingAngle = heading * 0.1420118F;
                resetAngle = -headingAngle;
                camera.postRotate(resetAngle, -1.0F, 0.0F, 0.0F);
                heading = 0;
                weaponReady = 1;
                fireBlocked = 0;
                weaponWorld = sceneLoader.load(weaponModelPath);
                pickup = (Group) weaponWorld.find(15);
                weaponWorld.removeChild(pickup);
                world.addChild(pickup);
                weaponWorld = null;
                pickup.setTranslation(0.0F, 0.0F, 0.0F);
                pickup.translate(3.8F, 2.5F, 3.0F);
                monsterY -= 0.3F;
                doorZ = -14.9F;
                // The first visit uses the second set of weapon images and the matching crosshair.
                if (secondWeapon == 0) {
                    weaponImage = imageLoader.load(weaponV2Path);
                    weaponIdleImage = imageLoader.load(weaponV2Path);
                    weaponFireImage = imageLoader.load(weaponV3Path);
                    weaponFlashImage = imageLoader.load(weaponV1Path);
                    aimIdleImage = imageLoader.load(aimIdleV2Path);
                }
                if (secondWeapon == 1) {
                    weaponImage = imageLoader.load(weapon2Path);
                    weaponIdleImage = imageLoader.load(weapon2Path);
                    weaponFireImage = imageLoader.load(weapon2Path);
                    weaponFlashImage = imageLoader.load(weapon2Path);
                    aimIdleImage = imageLoader.load(aimIdleWeapon2Path);
                    bullet = monsterShot;
                    gunnerWorld = sceneLoader.load("/monst/g.m3g");
                    tempGroup = (Group) gunnerWorld.find(273);
                    gunnerWorld.removeChild(tempGroup);
                    world.addChild(tempGroup);
                    monster = tempGroup;
                    world.removeChild(pickup);
                    levelWorld = sceneLoader.load("/lev/m1.m3g");
                    tempGroup = (Group) levelWorld.find(14);
                    levelWorld.removeChild(tempGroup);
                    world.addChild(tempGroup);
                    pickup = tempGroup;
                    tempGroup = null;
                    bossLevel = 1;
                    pickup.setTranslation(0.0F, 0.0F, 0.0F);
                    pickup.translate(2.8F, 2.5F, 3.0F);
                }
                // 4 marks the transition as done so it does not repeat.
                levelChange = 4;
                level = 1;
                playerZ = 0.0F;
                nextZ = 0.0F;
                nextX = 0.0F;
                playerX = 0.0F;
                strafeEnabled = 1;
                dead = 0;
                hitShown = 0;
                deathTimer = 0;
                damage = 0;
                turnedAtEnd = 0;
                patrolMaxX = -3.42F;
                patrolMinX = -7.5F;
                keyDropped = 0;
                keyTaken = 0;
                monsterDying = 0;
                monsterCycleDone = 0;
                monsterFrame = 0;
                key.setTranslation(-28.5F, 0.0F, 0.0F);
                walkZ = -9.0F;
                walkX = 7.0F;
                playerZ = -9.0F;
                nextZ = -9.0F;
                nextX = -7.0F;
                playerX = -7.0F;
                // Later assignments win: level 1 starts at z 7, x 6, which is walk x -6.
                walkZ = 7.0F;
                walkX = -6.0F;
                playerZ = 7.0F;
                nextZ = 7.0F;
                nextX = 6.0F;
                playerX = 6.0F;
                blinkMesh.setTranslation(-8.5F, -7.0F, 7.0F);
                // level1MaxZ bounds z on level 1; the shortcut lowers it to 3.
                level1MaxZ = 14.0F;
                if (shortcut == 1) {
                    level1MaxZ = 3.0F;
                }
            }
            if (level == 1) {
                runLevel1(graphics);
                // The overlay is drawn on every level-1 frame, after the level's own drawing.
                graphics.drawImage(overlayImage, 243, 167, 10);
            }
            // Level 2 transition: walls are placed for the second area, scaled once and copied
            // once. The monster, bullet and shot are repositioned, and the player is reset to the
            // origin with the level-2 bounds.
            if (levelChange == 2) {
                levelLoaded = 1;
                graphics.drawImage(loadingImage, 240, 154, 10);
                flushGraphics();
                door.setTranslation(0.0F, 0.0F, 0.0F);
                door.translate(3.8F, 20.5F, 3.0F);
                wall335 = (Mesh) world.find(335);
                wall335.setTranslation(0.0F, 0.0F, 0.0F);
                wall335.translate(-1.4F, 2.8F, -3.0F);
                wall336 = (Mesh) world.find(336);
                wall336.setTranslation(0.0F, 0.0F, 0.0F);
                wall336.translate(-7.8F, 3.0F, -3.0F);
                wall338 = (Mesh) world.find(338);
                wall338.setTranslation(0.0F, 0.0F, 0.0F);
                wall338.translate(4.8F, 3.0F, -3.0F);
                if (wallsScaled == 1) {
                    wall335.setTranslation(0.0F, 0.0F, 0.0F);
                    wall335.translate(-1.4F, 20.8F, -3.0F);
                }
                if (wallsScaled == 0) {
                    // Scaling is cumulative, so wallsScaled limits it to the first visit.
                    wall336.scale(1.8F, 1.5F, 1.5F);
                    wall338.scale(1.8F, 1.5F, 1.5F);
                    wallsScaled = 1;
                }
                // Copies of wall 338 are made only on the first visit without the shortcut.
                if (wallsDuplicated == 0 && shortcut == 0) {
                    wallCopy1 = (Mesh) world.find(338).duplicate();
                    world.addChild(wallCopy1);
                    wall339 = (Mesh) world.find(338).duplicate();
                    world.addChild(wall339);
                    wallCopy2 = (Mesh) world.find(338).duplicate();
                    world.addChild(wallCopy2);
                    wallsDuplicated = 1;
                }
                if (shortcut == 1 && shortcutApplied == 0) {
                    shortcutApplied = 1;
                }
                wall385.setTranslation(0.0F, 0.0F, 0.0F);
                wall385.translate(4.8F, 30.0F, 5.0F);
                wall385.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                wallCopy1.setTranslation(0.0F, 0.0F, 0.0F);
                wallCopy1.translate(4.8F, 3.0F, 5.0F);
                wallCopy1.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                if (shortcut == 1 && shortcutApplied == 1) {
                    wall339.setTranslation(0.0F, 0.0F, 0.0F);
                    wall339.translate(-1.4F, 30.0F, 5.0F);
                    wall339.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                    wallCopy2.setTranslation(0.0F, 0.0F, 0.0F);
                    wallCopy2.translate(-7.6F, 3.0F, 5.0F);
                    wallCopy2.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                } else {
                    wall339.setTranslation(0.0F, 0.0F, 0.0F);
                    wall339.translate(-1.4F, 3.0F, 5.0F);
                    wall339.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                }
                wallCopy2.setTranslation(0.0F, 0.0F, 0.0F);
                wallCopy2.translate(-7.6F, 3.0F, 5.0F);
                wallCopy2.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                if (shortcut == 1 && shortcutApplied == 0) {
                    shortcutApplied = 1;
                }
                setTexture("/q4/Quake4stb-64x32-0.png", 25);
                // On the boss setup, a copy of the monster shot becomes the player's bullet.
                if (bossLevel == 1) {
                    bullet = (Group) monsterShot.duplicate();
                    world.addChild(bullet);
                }
                monster.postRotate(90.0F, upAxis[0], upAxis[1], upAxis[2]);
                lightSetup.resetLights(world);
                monsterY = 2.5F;
                freeMove = 1;
                monsterZ = 0.0F;
                hitShown = 0;
                playerX = 0.0F;
                playerZ = 0.0F;
                weaponTaken = 0;
                ammo = 0;
                clampAxis = 0;
                strafeEnabled = 0;
                maxZ = 8.0F;
                doorLimitZ = -0.99F;
                pickupRemoved = 0;
                headingAngle = heading * 0.1420118F;
                resetAngle = -headingAngle;
                camera.postRotate(resetAngle, -1.0F, 0.0F, 0.0F);
                heading = 0;
                // One extra half turn when the monster was walking toward -z.
                if (monsterDirection == 1) {
                    monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                }
                weaponImage = imageLoader.load(weaponV2Path);
                weaponIdleImage = imageLoader.load(weaponV2Path);
                weaponFireImage = imageLoader.load(weaponV3Path);
                weaponFlashImage = imageLoader.load(weaponV1Path);
                aimIdleImage = imageLoader.load(aimIdleV2Path);
                weaponReady = 1;
                fireBlocked = 0;
                weaponWorld = sceneLoader.load(weaponModelPath);
                pickup = (Group) weaponWorld.find(15);
                weaponWorld.removeChild(pickup);
                world.addChild(pickup);
                weaponWorld = null;
                pickup.setTranslation(0.0F, 0.0F, 0.0F);
                pickup.translate(3.8F, 2.5F, 3.0F);
                monsterY -= 0.3F;
                // The monster and bullet are moved far from the play area until the level code
                // places them.
                monster.setTranslation(0.0F, 0.0F, 0.0F);
                monster.translate(30.8F, 2.5F, 3.0F);
                bullet.setTranslation(30.0F, 0.0F, 30.0F);
                bullet.translate(30.8F, 2.5F, 30.0F);
                bullet.setOrientation(30.1F, 0.0F, 0.1F, 30.0F);
                bulletX = 30.0F;
                bulletZ = 30.0F;
                levelChange = 4;
                level = 2;
                playerZ = 0.0F;
                nextZ = 0.0F;
                nextX = 0.0F;
                playerX = 0.0F;
                strafeEnabled = 1;
                dead = 0;
                hitShown = 0;
                deathTimer = 0;
                damage = 0;
                turnedAtEnd = 0;
                patrolMaxX = -3.42F;
                patrolMinX = -7.5F;
                keyDropped = 0;
                strafeEnabled = 1;
                // maxZ 2.4 is level 2's upper z limit for clampBounds.
                maxZ = 2.4F;
                monsterAlert = 0;
                monsterX = -3.0F;
                monster.postRotate(180.0F, upAxis[0], upAxis[1], upAxis[2]);
                // These x bounds are overwritten below; level 2 starts with x -7.5..-3.42 and z
                // -13..-4.8.
                patrolMaxX = 2.42F;
                patrolMinX = -2.5F;
                patrolMaxZ = -4.8F;
                patrolMinZ = -13.0F;
                monsterTrackZ = -12.05F;
                monsterZ = -12.05F;
                monsterShotX = -30.0F;
                monsterShotZ = -30.0F;
                monsterShot.setTranslation(monsterShotX, monsterShotY, monsterShotZ);
                key.setTranslation(-28.5F, 0.0F, 0.0F);
                playerZ = 0.0F;
                nextZ = 0.0F;
                nextX = 0.0F;
                playerX = 0.0F;
                strafeEnabled = 1;
                dead = 0;
                hitShown = 0;
                deathTimer = 0;
                damage = 0;
                turnedAtEnd = 0;
                patrolMaxX = -3.42F;
                patrolMinX = -7.5F;
                keyDropped = 0;
                keyTaken = 0;
                monsterDying = 0;
                monsterCycleDone = 0;
                monsterFrame = 0;
                keyDropped = 0;
                walkX = 0.0F;
                walkZ = 0.0F;
                secondDoorX = -10.78F;
                // The next level-1 transition will use the second weapon and the gunner model.
                secondWeapon = 1;
                world.removeChild(door);
                world.addChild(door);
                world.removeChild(secondDoor);
                world.addChild(secondDoor);
                // Both doors are moved 20 lower, away from the level-2 play area.
                door.setTranslation(doorX, 0.0F, doorZ);
                door.translate(0.0F, -20.0F, 0.0F);
                secondDoor.setTranslation(doorX, 0.0F, doorZ);
                secondDoor.translate(0.0F, -20.0F, 0.0F);
            }
            if (level == 2) {
                runLevel2(graphics);
            }
            // Shared pickup zone: standing past x 2.38 and z 2 takes the weapon on any level.
            if (playerX > 2.38 && playerZ > 2.0F) {
                weaponTaken = 1;
            }
            if (weaponTaken == 1) {
                if (weaponReady == 0) {
                    drawWeaponIntro(graphics);
                }
                if (weaponReady == 1) {
                    drawWeapon(screen);
                }
            }
            drawHud(screen);
            drawDamage(screen);
            // The spider event starts once the second objective line has been fully typed.
            if (spiderTrigger == 0 && objective2Index == 14) {
                spiderTrigger = 1;
                spiderRunning = 0;
            }
            flushGraphics();
            try {
                Thread.sleep(0L);
            } catch (Exception ex) {
                System.out.println("Eroor e " + ex);
            }
        }
    }

    /**
     * Draws three lines of title text around the screen's vertical center, then blocks, polling
     * every millisecond, until keyPressed sets anyKey.
     */
    private void showTitle(Graphics graphics) {
        int centerY = getHeight() / 2;
        titleFont = imageLoader.load(titleFontPath);
        drawTitleText(graphics, "cracked by", centerY - 20, 65);
        drawTitleText(graphics, "sample crew", centerY, 62);
        drawTitleText(graphics, "press any key", centerY + 20, 53);
        flushGraphics();
        while (anyKey == 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Thread body. It reads the first character of record 1 in "levelSsqs" as savedLevel, creating
     * the store if it is missing. Only when savedLevel is 0 does it show the title, a loading
     * image and then the menu.
     */
    public final void run() {
        try {
            RecordStore store = RecordStore.openRecordStore("levelSsqs", true);
            if (store.getNumRecords() > 0) {
                try {
                    // Only a NullPointerException is caught here; a non-digit first character
                    // throws NumberFormatException out of run().
                    savedLevel = Integer.parseInt(new String(store.getRecord(1)).substring(0, 1));
                } catch (NullPointerException ex) {
                }
            }
            store.closeRecordStore();
            showIntro = 1;
            if (savedLevel == 0) {
                // savedLevel 0 clears showIntro, which lets the title and menu run below.
                showIntro = 0;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        if (showIntro == 0) {
            Graphics graphics = getGraphics();
            showTitle(graphics);
            // overlayImage holds the loading image here; runMenu later replaces it with the
            // overlay image.
            overlayImage = imageLoader.load(loadingImagePath);
            screen.drawImage(overlayImage, 240, 154, 10);
            flushGraphics();
            try {
                Thread.sleep(0L);
            } catch (Exception ex) {
                System.out.println("Eroor e1 " + ex);
            }
            Thread.yield();
            try {
                Thread.sleep(0L);
                Thread.yield();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            setFullScreenMode(true);
            keyState = UP_PRESSED;
            // runMenu returns only after Exit is chosen, which ends this thread.
            runMenu(graphics);
        }
    }
}
