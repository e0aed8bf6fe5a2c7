/*
 * Drives the whole game on one canvas. run() repaints at a fixed frame time until screenId becomes
 * 6, and paint() dispatches on screenId to the loading bar, the actor-driven menu screens, the
 * in-game scene, the route map, the save/load journal, the credits and the help pages. setScreen()
 * frees and loads images and prepares state for each screen switch; only the help menu writes
 * screenId directly. In the game screen each frame runs updateGame(), which picks a script line
 * whose conditions hold (findNextEvent, checkCondition) and executes its mission text (runScript),
 * then draws the map, actors, HUD, overlays and dialog from shared static state. Progress is
 * stored as two RecordStore records, written by saveGame() and read by loadGame() field by field
 * in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Static fields hold nearly all game state. The single instance mainly supplies the Canvas
 * callbacks, the run loop and the few instance fields used for deferred scene moves and scrolled
 * text.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * When true, updateGame ticks screenActors[0] every game frame. The intro story overlay (event
    * 3) clears it and sets it back once the story is skipped or finishes.
    */
   public static boolean musicEnabled = true;
   public static boolean debugMode = false;
   /**
    * Raw bytes of journal records 1 and 2 as read by loadRecords. A one-byte array is the
    * placeholder for an empty slot, which the journal screen tests with length == 1; otherwise
    * that screen reads fields at fixed offsets of the saveGame layout.
    */
   public static byte[][] saveSlots = new byte[2][];
   /**
    * Set when the game must return to screen 1. setScreen(1) then detours through screen 12, which
    * drops the in-game images for six frames and clears this flag before coming back.
    */
   public static boolean needReload = false;
   /**
    * Snow line positions for event 1, created lazily by drawSnow with 13 entries each.
    */
   private static int[] snowY;
   private static int[] snowX;
   private static final byte[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
   private static final byte[] animStates = {0, 14, 15};
   /**
    * Image numbers loaded at startup by loadImages, each from "/<number>.png" into the same index
    * of images.
    */
   private static final byte[] imageIds = {0, 14, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 15, 20, 24};
   private static byte[][] scriptData = new byte[4][];
   private static String[] resourcePaths = {"/robot.bin", "/smallBeast.bin", "/superBeast.bin", "/thunder.bin"};
   /**
    * One string per '#'-separated record of /script.txt. Character 0 is a done marker ('0' or
    * '1'), then come trigger conditions up to '@', then the mission number that runScript
    * executes.
    */
   private static String[] scriptLines;
   /**
    * Record number in /mission.txt to run, or -1 when no mission is pending. findNextEvent sets it
    * and runScript clears it when it reaches the closing '#'.
    */
   private static int missionIndex = -1;
   /**
    * Index in images of the UI sheet named by /ui.bin; drawSprite and drawNumber cut their glyphs
    * from it.
    */
   public static int fontImageId;
   /**
    * Rows of [source x, source y, width, height, transform code] read from /ui.bin. uiSpriteFrames
    * lists, for each composite UI sprite, triples of (row in uiSprites, x offset, y offset).
    */
   private static short[][] uiSprites;
   private static short[][] uiSpriteFrames;
   /**
    * Unconsumed remainder of the mission text. Each command strips its own characters from the
    * front, so the first character is the next command letter.
    */
   private static String currentMission = null;
   private short[] sceneStartIndex = {0, 19, 54, 59, 78, 100, 109, 134, 148, 157, 166, 171, 178, 183, 193, 221, 238, 238, 251, 257, 294, 301, 307, 314, 318, 320, 324, 328, 340, 345, 360, 366, 368, 372, 378, 380, 384, 394, 396, 398, 402};
   /**
    * Guards createBuffer so the scene buffer is built only on the first entry to screen 3.
    */
   private static boolean imagesLoaded = false;
   /**
    * Images that enterScene drops before it loads the image group of the new scene's area.
    */
   private static byte[] unloadImageIds = {1, 8, 16, 17, 18, 19, 21, 22, 23};
   public static boolean showDebug = false;
   public static int fightTimer = 0;
   public static int waitFrames = 0;
   public static int focusTimer = 0;
   private static boolean updatesEnabled = true;
   /**
    * Per scene, the row of enemySpawnTable and enemyTriggerPos used for random encounters; -1
    * disables encounters in that scene.
    */
   private static byte[] sceneEnemyIndex = {-1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, -1, 3, -1, -1, -1, 4, -1, -1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -1, -1, -1, -1};
   /**
    * Per encounter row, one or two [lowest, highest] level ranges. updateEncounters uses the first
    * range for types 13, 9 and 14 and the second range for types 15 and 16.
    */
   private static byte[][][] enemySpawnTable = {{{3, 10}}, {{3, 10}}, {{3, 10}}, {{25, 26}, {22, 23}}, {{11, 18}, {14, 21}}, {{11, 18}, {14, 21}}, {{15, 22}}, {{15, 22}}, {{15, 22}}, {{15, 22}}, {{15, 22}}, {{15, 22}}, {{18, 20}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}, {{20, 24}, {19, 24}}};
   /**
    * Per encounter row, the player x positions where an encounter roll happens while the player is
    * within 5 px of the value.
    */
   private static short[][] enemyTriggerPos = {{100, 240, 400, 560, 720, 880}, {100, 240, 400, 560}, {100, 240, 400, 560, 720, 880}, {100, 240, 400, 560}, {100, 240, 400, 560, 720, 880, 1040, 1200, 1360, 1520}, {100, 240, 400, 560, 720, 880, 1040, 1200, 1360, 1520}, {100, 240, 400, 560, 720, 880}, {100, 240, 400, 560}, {100, 240, 400, 560, 720}, {100, 240, 400, 560}, {100, 240, 400, 560, 720, 880}, {100, 240, 400, 560, 720, 880, 1040, 1200}, {100, 240, 400, 560, 720, 880, 1040, 1200}, {100, 240}, {100, 240, 400, 560}, {100, 240, 400, 560}, {100, 240, 400, 560, 720, 880}, {100, 240, 400, 560}, {100, 240, 400, 560, 720, 880}, {100, 240, 400, 560}, {100, 240, 400, 560}};
   /**
    * Pool slot of the enemy spawned by a random encounter, read when fightCountdown reaches 5.
    */
   private static byte fightEngineId = -1;
   public static boolean spawnAllowed = true;
   /**
    * -1 when idle. After a random spawn it counts from 0 to 5 frames before the fight starts.
    */
   private static int fightCountdown = -1;
   /**
    * Frames since the last random spawn, -1 when idle. At 50 it clears lastTriggerIndex so the
    * same trigger point can roll again.
    */
   private static byte spawnCooldown = -1;
   /**
    * Index in enemyTriggerPos of the last point that spawned an enemy, so standing on that point
    * does not roll again every frame.
    */
   private static byte lastTriggerIndex = -1;
   /**
    * Width used by drawMap as the right culling edge; createBuffer sets it to 176.
    */
   private static int viewWidth;
   private static int messageTimer = 0;
   private static boolean firstFrame = true;
   /**
    * Scrolled texts use the dialog format: each '&' starts a line and '|' ends the text, which
    * drawDialogBox splits into dialogLines.
    */
   private static String storyText = "&公元2116年，发现了适合&人类居住的类地行星。&公元2200年，第一批人类&移民抵达绿之心。&公元2215年，在绿之心发&现了高能能源---芯能。&公元2220年，由于芯能的&过量开采，围绕着芯能&开采区出现了神秘的生&命，人们将之命名为&“阿蒙兽”。&公元2223年，经过长期的&作战，人类仍然在与阿&蒙兽的战斗中处于劣势&基于这种情况，人类开&始考虑终止芯能的开发&但是芯能的应用已经很&普及，在表面的终止&开采下，政府、黑市商&人都在蠢蠢欲动的继续&着开采。在这样的环境&下，绿之心的新一代机&甲---重装灵魂被开发&出来，他们伴随着新的&驾驶者们投入了无可避&免的战争……|";
   private static String controlsText = "&游戏中右软键调出菜单&*键：提示信息，&#键：调出地图，&左右方向键以及数字键&4、6控制人物行走，&战斗中敌人攻击时按住&后可防御，攻击和防御&动作均消耗能源，能源&为空时无法行动，诺婷&等级每升一级会增加一&个能力点，可以分配至&诺婷状态中攻击、防御&射击等技能，以提高相&应属性值。|";
   private static String keyHelpText = "&方向键左右及数字键4、6&控制人物走动；&跳跃攻击：1、2、3键；&普通攻击：5间；&重击：长按7键；&射击：8键；必杀：0键|";
   /**
    * Y of the first line of a scrolled text. The help pages move it with the up and down keys, and
    * the intro story lowers it by 2 px per frame.
    */
   private static int textScrollY = 140;
   /**
    * Cached lines of the text shown by drawDialogBox; null forces the next call to rebuild them.
    */
   public String[] dialogLines;
   /**
    * X of the first copy of the HUD marquee text. drawText moves it left 10 px per frame, and
    * drawHud resets it to 80 while the scene name shows.
    */
   public static int marqueeX = 80;
   /**
    * Step 0 to 8 of drawFade's growing bar; the map screen waits for 8 before leaving.
    */
   private static int flashPhase = 0;
   /**
    * Camera mode. -1 scrolls 12 px per frame and loops the area, -2 freezes the camera, 0 to 5
    * follows focusActor, and larger values are a fixed x the camera aims at. drawMap also draws a
    * third copy of the scenery unless the value is -1.
    */
   public static int cameraTarget;
   /**
    * Key code held at the end of the previous paint.
    */
   public static int lastKey = 0;
   /**
    * Current key in the game's own codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 and 7 the two
    * soft keys, otherwise the raw key code. It stays set while the key is held, unless
    * isKeyPressed consumes it.
    */
   public static int currentKey = 0;
   public static RecordStore recordStore;
   /**
    * Current screen: 0 loading, 3 game, 4 route map, 7 credits, 8 help menu, 9 about page, 10
    * journal, 12 reload wait, 13 to 15 help texts, and 1, 5 and 11 driven by screenActors. The
    * value 6 ends run().
    */
   public static int screenId = -1;
   /**
    * Frame counter of the game screen. Script lines test it with the T condition, and the T
    * command and enterScene reset it.
    */
   public static int animFrame;
   public static int screenTimer;
   /**
    * updateGame moves the camera only while this is zero or more.
    */
   public static int cameraLock;
   /**
    * True while updateCamera had to limit the camera to its 12 px step; false once the camera
    * reached its target or a scene edge. The F condition waits for false.
    */
   public static boolean cameraClamped = true;
   public static boolean fullRedraw = false;
   public static boolean drawHudEnabled = false;
   public static boolean sceneActive = true;
   /**
    * Three actors of types 0, 1 and 2 that update and draw screens 1, 5 and 11 respectively.
    */
   private static GameActor[] screenActors;
   /**
    * Two fixed player bodies: placePlayer picks pilotActor for type 7 and mechActor for type 10.
    */
   public static GameActor pilotActor;
   public static GameActor mechActor;
   public static Graphics graphics;
   public static GameCanvas instance;
   private static Image logoImage;
   /**
    * Bottom HUD frame, rendered once into a 176 by 32 image and copied to y 172 each frame.
    */
   public static Image hudBuffer;
   public static Image bufferImage;
   public static Graphics hudGraphics;
   public static Graphics bufferGraphics;
   /**
    * Images by resource number, loaded and set to null per screen and per scene, with System.gc
    * after freeing. Drawing code relies on the index it uses being loaded for the current screen.
    */
   public static Image[] images = new Image[29];
   /**
    * Width in pixels of the filled part of the 100 px loading bar.
    */
   private static byte loadProgress = 0;
   /**
    * Overlay running over the game screen, or -1 for none. eventDuration is its length in frames
    * or -1 for no end, and eventTimer counts its frames.
    */
   public static int eventType = -1;
   public static int eventDuration;
   private static int eventTimer = 0;
   /**
    * Text of the current dialog block from /dialog.txt, including its closing '|'; null until
    * loadDialog reads it.
    */
   private static String dialogPending;
   private static String currentDialog;
   /**
    * Line within dialogPending that is shown now, and the page of that line. Fire advances the
    * page first and then the line.
    */
   private static int dialogIndex = 0;
   private static int dialogPage = 0;
   /**
    * Speaker names indexed by the two-digit number after a dialog line's leading '0'; drawIcon
    * maps the same numbers to portraits.
    */
   private static String[] speakerNames = {"诺婷", "霍亚", "凯克", "雷尔", "潘多拉",
         "仓雷", "０机", "", "阿蒙兽", "？？", "母亲", "父亲",
         "", "", "", "", "组长", "小雯", "村长", "卡森", "红衣人",
         "皮埃尔", "梅雅", "商人", "红衣人", "整备员",
         "警卫员", "村妇", "文夫人", "文先生", "女孩",
         "村民"};
   private static int speakerIndex = -1;
   /**
    * Chapter numerals for chapters 0 to 4. The journal screen indexes this array and chapterTitles
    * with a save's first byte.
    */
   private static String[] numberWords = {"", "一", "二", "三", "四"};
   private static String[] chapterTitles = {"遥远的回忆", "到任", "心灵的战火",
         "特利亚的奸商", "尾声"};
   /**
    * Display name per sceneId (41 entries), shown in the HUD and the journal.
    */
   private static String[] sceneNames = {"遥远的回忆", "一号基地通路",
         "比鲁通道1", "基地机库", "基地主体", "电梯间",
         "司令室", "休息区", "霍亚房间", "诺婷房间",
         "潘多拉房间", "比鲁通道2", "比鲁通道3",
         "比鲁村", "天眼通路", "比鲁村", "遥远的回忆",
         "比鲁村", "特利亚通路", "特利亚村",
         "村长房间", "矿井通路", "矿井", "矿井", "矿井",
         "矿井", "矿井", "矿井", "梅利亚通路",
         "梅利亚荒原", "梅利亚荒原", "梅利亚荒原",
         "梅利亚荒原", "梅利亚荒原", "梅利亚荒原",
         "梅利亚荒原", "梅利亚荒原", "司令室",
         "霍亚房间", "比鲁村", "特利亚村"};
   /**
    * Names for routes 1 to 5 and villages 1 to 6, indexed by the number minus 1; 0 and -1 mean
    * none.
    */
   private static String[] routeNames = {"比鲁通路", "天眼通路",
         "特利亚通路", "矿井通路", "梅利亚通路", ""};
   private static String[] villageNames = {"比利斯基地", "比鲁村", "特利亚村",
         "特利亚矿井", "梅利亚村", "天眼之塔"};
   /**
    * Per route, four corner points. drawMapMenu fills the triangles (0,1,2) and (2,1,3), which
    * together form one quad per route segment on the map.
    */
   private static int[][][] menuHotspots = {{{15, 27}, {19, 27}, {30, 142}, {34, 142}},
         {{26, 91}, {26, 95}, {82, 105}, {82, 109}}, {{17, 25}, {17, 29}, {116, 70}, {116, 74}},
         {{114, 72}, {118, 72}, {154, 27}, {158, 27}}, {{133, 147}, {137, 147}, {109, 72}, {113, 72}}};
   private static String[] creditLines = {"芯能源", "痛苦的回忆", "阿蒙兽",
         "奸商", "仓雷", "天眼", "人造的东西", "金钱",
         "自然的报复", "未来……", "父亲的影子",
         "我的目标", "阿蒙的母体",
         "比利斯基地的毁灭？", "终极武器", "……"};
   /**
    * Hints shown in the HUD when star is pressed, indexed by selectedItem, which the N command
    * sets.
    */
   private static String[] actionHints = {"前往一号基地", "前往司令室报到",
         "通过电梯间上二楼霍亚房间",
         "回房间休息",
         "通过电梯间到一楼司令室集合",
         "前往潘多拉上尉房间",
         "前往一楼机库启动0机", "前往比鲁村",
         "前往天眼通路就出小雯",
         "司令在等这你呢", "前往司令室",
         "前往特利亚村", "向村长了解村子情况",
         "前往特利亚矿洞寻找卡森",
         "前往梅利亚荒原扫除“血痕”组织"};
   private static int selectedItem = -1;
   /**
    * Per credit line, the pixels scrolled so far. setScreen(7) starts line i at -30 * i, so lines
    * enter 30 frames apart.
    */
   private static int[] creditY = new int[creditLines.length];
   private static int[] creditX = {50, 20, 80, 30, 120, 60, 100, 10, 50, 80, 20, 70, 100, 40, 90, 80};
   /**
    * Reward text added by the G command; drawHud shows it for 50 frames and then empties it.
    */
   private static String pendingMessage = "";
   public static String battleResult = "战斗胜利！";
   /**
    * HUD message state: 0 scene name, 1 battle result with item, 2 inventory-full question, 3
    * battle result only, 4 action hint, 5 level-up notice.
    */
   public static int resultState = 0;
   public static boolean inFight = false;
   /**
    * While negative, updateGame counts it up toward 0 and shows battle results instead of running
    * the scene. Below -50 the level-up notice shows.
    */
   public static int fightEndTimer;
   /**
    * Encounter and event ids that the B condition compares.
    */
   public static int encounterId = -1;
   /**
    * Camera limits during a fight, fixed when the fight starts from the camera position at that
    * moment.
    */
   public static int cameraMinX;
   public static int cameraMaxX;
   private static int shakeX;
   private static int shakeY;
   /**
    * Lengthens frames to 400 ms in run() and makes drawBackground flash the screen instead of
    * drawing the map.
    */
   public static boolean screenFlash = false;
   public static boolean menuOpened = false;
   public static int eventId = -1;
   /**
    * When nonzero, counts up each game frame and switches to screen 2 at 10.
    */
   public static int exitTimer = 0;
   public static Random random = new Random();
   /**
    * findNextEvent starts script lines only while this is true. Random encounters, the
    * end-of-fight sequence and the eventState 1 bubble clear it; enterScene, the end of results
    * and the bubble's fire press set it again.
    */
   private static boolean playerControl = true;
   /**
    * Deferred actions. pendingLoad waits for the map screen's fade; pendingMove and
    * pendingMapScreen wait for frame 7 of fade event 6.
    */
   private static boolean pendingLoad = false;
   private static boolean pendingMove = false;
   private static boolean pendingMapScreen = false;
   /**
    * Arguments of a deferred M command, applied by drawEventOverlay when the fade reaches frame 7.
    */
   public int transitionScene;
   public int transitionPlayerType;
   public int transitionPlayerX;
   public boolean transitionFlip;
   /**
    * Script flags, incremented or decremented by the S command and compared by the S condition;
    * the whole array is saved with the game.
    */
   private static byte[] flags = new byte[100];
   /**
    * Enemy in the current fight; updateActors draws it after the player so it lands on top.
    */
   public static GameActor fightActor = null;
   public static int scrollOffset = 0;
   /**
    * activeEvent is the dialog block shown now (-1 for none). lastEvent remembers the last started
    * block for the D condition, which clears it when it matches.
    */
   public static int activeEvent = -1;
   public static int lastEvent = -1;
   /**
    * Marker state: 0 none, 1 speech bubble, 2 direction arrow, 3 interaction prompt, 4 ground
    * marker. Depending on the state, eventParam is an element index (-2 for the player), a
    * direction or an x.
    */
   public static int eventState = 0;
   private static int eventParam = -1;
   public static boolean cutscene = false;
   public static boolean storyDone = false;
   /**
    * Pool of 15 reusable actors. actorSlots maps each element index of the current scene to its
    * pool slot, or to -1 when that element has no actor.
    */
   public static GameActor[] actors;
   public static int[] actorSlots;
   /**
    * Per area, rows of [tile, x, y] from /map<area>.bin. Rows before sceneObjectStart[area] are
    * fixed scenery drawn only by drawFlashback; the rest scroll with the camera.
    */
   private static short[][][] sceneObjects;
   /**
    * Per scene, 7-byte element records from /dnElements.bin and each record's start offset, which
    * spawnActor passes to GameActor.loadFromBytes.
    */
   private static int[][] elementOffsets;
   private static byte[][] elementData;
   public static int sceneId = 3;
   /**
    * When true, drawBackground clears the screen right after drawing the map, so only actors and
    * overlays remain visible.
    */
   public static boolean hasBackground = false;
   private static int chapter = 0;
   /**
    * Route and village the player is at (set from sceneMenuIds on scene entry, or by the map
    * screen) and the route and village that the H command offers on the map; -1 means none.
    */
   private static int currentRoute = -1;
   private static int currentVillage = -1;
   private static int offeredRoute = -1;
   private static int offeredVillage = -1;
   /**
    * Per area, the count of fixed rows at the start of sceneObjects. sceneObjectCount holds the
    * scrolling-row count of the most recently loaded map.
    */
   private static int[] sceneObjectStart = new int[19];
   private static int sceneObjectCount;
   /**
    * Per image group, tile rows [source x, source y, width, height, packed byte]; drawTile unpacks
    * the byte into a transform and an image number.
    */
   public static short[][][] tileData = new short[6][][];
   /**
    * Area index per sceneId, which selects the areaInfo row, the map file and the loop width;
    * several scenes share an area.
    */
   public static int[] sceneToArea = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 2, 12, 13, 12, 14, 0, 2, 15, 3, 18, 16, 17, 16, 17, 17, 16, 1, 18, 11, 18, 18, 11, 18, 18, 18, 6, 8, 0, 15};
   /**
    * Per area: [image group, left culling margin, loop width]. The group selects imageGroups and
    * tileData, and the loop width is the repeat distance of the scenery.
    */
   public static int[][] areaInfo = {{0, 112, 704}, {0, 112, 704}, {0, 112, 704}, {1, 59, 176}, {1, 59, 528}, {1, 59, 176}, {1, 59, 352}, {1, 59, 528}, {1, 59, 176}, {1, 59, 176}, {1, 59, 176}, {2, 100, 704}, {3, 100, 704}, {2, 100, 704}, {4, 100, 704}, {3, 100, 880}, {5, 100, 704}, {5, 50, 704}, {2, 100, 704}};
   /**
    * Image numbers that enterScene loads for each group.
    */
   private static byte[][] imageGroups = {{1, 8}, {16, 17}, {8, 18}, {1, 8}, {21, 22, 23}, {17, 19}};
   /**
    * Per scene, one byte per element: 0 spawns the element on scene entry and 1 leaves it out. The
    * A command sets 1 when it removes an element, C sets 0 when it restores one, and resetGame
    * rebuilds the table.
    */
   private static byte[][] elementStates = {{0, 0, 0}, {1, 0, 1, 1, 1}, new byte[0], {0, 0, 0}, {0, 0, 0, 0}, new byte[0], {0, 0, 0, 1, 1}, new byte[0], {0}, new byte[0], {0}, new byte[0], new byte[0], {0, 0, 0, 0, 0, 0, 0}, {0, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0}, new byte[0], {0, 0, 0, 0, 0, 0}, new byte[0], {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0}, {0}, new byte[0], {0}, new byte[0], new byte[0], new byte[0], new byte[0], {0, 0, 0}, new byte[0], {0, 0, 0, 0, 0, 1, 1, 1, 0}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {0, 1, 0}, {0, 0, 0}, {0}, {0, 0}, {0, 0, 0, 0}};
   /**
    * Per scene, 1 marks an element that shows an interaction prompt while the player stands within
    * 20 px of it.
    */
   private static int[][] elementTriggers = {{0, 0, 0}, {0, 0, 0, 0, 0}, new int[0], {0, 0, 1}, {1, 0, 1, 1}, new int[0], {0, 0, 1, 0, 0}, new int[0], {1}, new int[0], {1}, new int[0], new int[0], {1, 1, 1, 0, 1, 1, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}, new int[0], {0, 0, 0, 0, 0, 0}, new int[0], {1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0}, {1}, new int[0], {0}, new int[0], new int[0], new int[0], new int[0], {0, 0, 0}, new int[0], {0, 0, 0, 0, 0, 0, 0, 0, 0}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {0, 0, 0}, {1, 1, 1}, {1}, {1, 1}, {1, 1, 1, 1}};
   /**
    * Width in pixels of each scene; the camera is bounded at sceneWidth - 176.
    */
   public static short[] sceneWidth = {704, 1056, 1056, 176, 528, 176, 352, 528, 176, 176, 176, 704, 1056, 704, 870, 704, 704, 704, 1760, 880, 176, 1760, 1056, 704, 880, 704, 1056, 1408, 1408, 704, 704, 704, 1056, 704, 1056, 704, 704, 352, 176, 704, 880};
   /**
    * Per scene, the [route, village] made current on entry; -1 means none.
    */
   public static byte[][] sceneMenuIds = {{-1, -1}, {-1, -1}, {1, -1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {1, -1}, {1, -1}, {-1, 2}, {2, -1}, {-1, 2}, {-1, -1}, {-1, -1}, {3, -1}, {-1, 3}, {-1, 3}, {4, -1}, {-1, 4}, {-1, 4}, {-1, 4}, {-1, 4}, {-1, 4}, {-1, 4}, {5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}, {5, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
   /**
    * Journal record used for loading and saving, 1 or 2.
    */
   public static int saveRecordId = 1;
   /**
    * Step of the journal screen: 0 choose a slot to load, 1 confirm the load, 2 ask to save, 3
    * choose a slot to save, 4 confirm the save, 5 saved.
    */
   public static int dialogChoice = 0;
   /**
    * updateCamera caps cameraY at scrollLimit - 152; with the initial value 152 that cap is 0.
    */
   public static int scrollLimit = 152;
   public static int cameraX;
   public static int cameraY;
   public static byte menuCursor;
   public static int[] counters = new int[4];
   /**
    * Actor the camera follows when cameraTarget is 0 to 5.
    */
   public static GameActor focusActor;
   public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   /**
    * Registers the canvas as the shared instance and takes the full screen; nothing is loaded
    * until run() starts.
    */
   public GameCanvas() {
      System.out.println(new StringBuffer().append("totalMemory is ").append(Runtime.getRuntime().totalMemory()).toString());
      instance = this;
      this.setFullScreenMode(true);
   }

   /**
    * Loads everything through loadLogo on the calling thread, then paints one frame per period
    * until screenId is 6, after which the MIDlet is destroyed.
    */
   public final void run() {
      this.loadLogo();

      while (screenId != 6) {
         // Each frame aims for 100 ms (400 ms while screenFlash is set). The empty loop below
         // busy-waits out the rest of the period after serviceRepaints has finished painting.
         long frameEnd = System.currentTimeMillis() + (screenFlash ? 400L : 100L);
         this.repaint();
         this.serviceRepaints();
         Thread.yield();

         while (frameEnd > System.currentTimeMillis()) {
         }
      }

      GameMIDlet.instance.destroyApp(true);
   }

   /**
    * Runs one frame of the current screen. paint is both the drawing step and the update step, so
    * game logic advances only as fast as repaints arrive. Exceptions are printed and swallowed so
    * one failing frame does not stop the loop.
    */
   public final void paint(Graphics g) {
      try {
         // Stored in the static field so the static draw helpers can reach the graphics context of
         // this paint call.
         graphics = g;
         switch (screenId) {
         case 0:
            if (logoImage != null) {
               g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0);
            g.drawRect(38, 197, 100, 3);
            // loadProgress is the fill width, so a value of 100 fills the 100 px outline.
            g.fillRect(38, 197, loadProgress, 3);
            break;
         case 1:
            // Screen 1 is run entirely by screenActors[0], which updates and draws itself at the
            // origin.
            if (screenActors[0] == null) {
               return;
            }

            screenActors[0].updateState();
            screenActors[0].updateAndDraw(0, 0);
            break;
         case 3:
            // animFrame counts game frames from scene entry or the last T command. It feeds the T
            // condition, blinking sprites and the flashback timeline.
            ++animFrame;
            // Scene 16 is the scripted flashback, drawn by drawFlashback instead of the normal
            // pipeline.
            if (sceneId == 16) {
               this.drawFlashback();
               return;
            }

            // In scene 1, soft key 7 pressed while the player is in state 14 sends the game back
            // to screen 1 through the reload detour.
            if (sceneId == 1 && GameActor.player != null && GameActor.player.state == 14 && isKeyPressed(7)) {
               needReload = true;
               this.setScreen((byte) 1);
               screenActors[0].setState(1, false);
               GameActor.menuPage = 0;
               return;
            }

            // A nonzero exitTimer counts frames. At 10 it switches to screen 2, which frees the
            // menu images, starts a new game and enters screen 3.
            if (exitTimer >= 1) {
               ++exitTimer;
               if (exitTimer >= 10) {
                  this.setScreen((byte) 2);
                  exitTimer = 0;
                  return;
               }
            }

            // Logic runs before drawing, so actors are drawn at this frame's positions.
            this.updateGame();
            if (sceneActive) {
               // Event 5 shakes the view: shakeX is 0 to 9 and shakeY is -2 to 2. They are added
               // to the camera only for drawing and removed again, so the stored camera position
               // does not drift.
               if (eventType == 5) {
                  shakeX = Math.abs(random.nextInt() % 10);
                  shakeY = random.nextInt() % 3;
               } else {
                  shakeX = 0;
                  shakeY = 0;
               }

               cameraX += shakeX;
               cameraY += shakeY;
               drawBackground();
               updateActors();
               cameraX -= shakeX;
               cameraY -= shakeY;
            }

            // HUD, markers, overlays and dialog are drawn last so they cover the scene.
            // drawEventOverlay can also change screens or scenes, so it runs after the scene has
            // been drawn.
            drawHud();
            this.updateEvents();
            this.drawEventOverlay();
            this.drawDialog();
            break;
         case 4:
            ++screenTimer;
            this.drawMapMenu();
            // With nothing offered, the map is view-only and key 7 returns to the game.
            if (offeredRoute == -1 && offeredVillage == -1) {
               if (isKeyPressed(7)) {
                  this.setScreen((byte) 3);
               }
               break;
            }

            // Key 7 with an entry offered sets the route selection to 0, while key 6 takes the
            // offered route and place. The script's R and W conditions then react to currentRoute
            // and currentVillage after the 8-frame fade.
            if (!pendingLoad && isKeyPressed(7)) {
               if (offeredRoute != -1) {
                  currentRoute = 0;
               }
               pendingLoad = true;
            } else if (!pendingLoad && isKeyPressed(6)) {
               if (offeredRoute != -1) {
                  currentRoute = offeredRoute;
               }
               if (offeredVillage != -1) {
                  currentVillage = offeredVillage;
               }
               pendingLoad = true;
            }

            // The fade runs each paint until flashPhase reaches 8. Then the game screen resumes
            // and the script's R and W conditions see the new route or village.
            if (pendingLoad) {
               drawFade(0, 0, 176, 208);
               if (flashPhase >= 8) {
                  this.setScreen((byte) 3);
                  pendingLoad = false;
               }
            }
            break;
         case 5:
            ++screenTimer;
            // Screen 5 is run by screenActors[1]. updateGame opens it when the player chooses to
            // sort a full inventory.
            if (screenActors[1] == null) {
               return;
            }

            screenActors[1].updateState();
            screenActors[1].updateAndDraw(0, 0);
            break;
         case 7:
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            this.drawCredits();
            break;
         case 8:
            drawPanel(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            drawSprite(0, 0, 10, 0);
            graphics.drawString("帮   助", 88, 17, Graphics.TOP | Graphics.HCENTER);
            // The two arrow sprites and the highlight box move 40 px per menu entry, matching the
            // 40 px spacing of the three labels.
            drawSprite(17, 48, 66 + 40 * menuCursor, 0);
            drawSprite(17, 128, 66 + 40 * menuCursor, 1);
            g.setColor(16748336);
            g.fillRect(53, 70 + 40 * menuCursor, 70, 16);
            g.setColor(16777215);
            graphics.drawString("背景介绍", 88, 69, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("游戏说明", 88, 109, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("按键设置", 88, 149, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("返回", 10, 185, 0);
            graphics.drawString("确定", 166, 185, Graphics.TOP | Graphics.RIGHT);
            if (isKeyPressed(7)) {
               this.setScreen((byte) 1);
            } else if (isKeyPressed(1)) {
               // Up and down wrap around the three entries: up from 0 goes to 2, and down from 2
               // goes to 0.
               menuCursor = (byte) (menuCursor == 0 ? 2 : menuCursor - 1);
            } else if (isKeyPressed(2)) {
               menuCursor = (byte) (menuCursor == 2 ? 0 : menuCursor + 1);
            } else if (isKeyPressed(5) || isKeyPressed(6)) {
               // The help pages are entered by writing screenId directly, without setScreen.
               // dialogLines is cleared so drawDialogBox splits the new page's text, and the
               // scroll starts at 50.
               if (menuCursor == 0) {
                  screenId = 13;
                  this.dialogLines = null;
                  textScrollY = 50;
               } else if (menuCursor == 1) {
                  this.dialogLines = null;
                  textScrollY = 50;
                  screenId = 14;
               } else {
                  this.dialogLines = null;
                  textScrollY = 50;
                  screenId = 15;
               }
            }
            break;
         case 9:
            drawPanel(0, 0, 176, 208);
            graphics.setFont(smallFont);
            drawSprite(0, 0, 10, 0);
            graphics.setColor(16777215);
            graphics.drawString("关于", 88, 17, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("示例--", 5, 70, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("中国地区发行商", 5, 90, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("网址：www.publisher.example", 5, 110, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("邮箱：support@publisher.example", 5, 130, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("电话：000-00000000", 5, 150, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("返回", 5, 185, Graphics.TOP | Graphics.LEFT);
            if (isKeyPressed(7)) {
               this.setScreen((byte) 1);
            }
            break;
         case 10:
            // Journal screen: a state machine on dialogChoice for loading (0, 1) and saving (2 to
            // 5). The chosen slot is in saveRecordId, and the slots' contents come from
            // loadRecords via saveSlots.
            ++screenTimer;
            drawPanel(0, 0, 176, 208);
            drawSprite(1, 0, 0, 0);
            drawIcon(0);
            // Alternates two cursor sprites every two frames, as drawDialog does.
            if (screenTimer % 4 != 0 && screenTimer % 4 != 1) {
               if (screenTimer % 4 == 2 || screenTimer % 4 == 3) {
                  drawSprite(52, 153, 41, 0);
               }
            } else {
               drawSprite(51, 153, 36, 0);
            }

            graphics.setColor(16777215);
            String prompt = "";
            if (dialogChoice == 0) {
               prompt = "我该选用哪个日志呢？";
               // Left or right toggles between records 1 and 2; fire asks for confirmation, and
               // soft key 7 leaves.
               if (!isKeyPressed(3) && !isKeyPressed(4)) {
                  if (isKeyPressed(5)) {
                     dialogChoice = 1;
                  } else if (isKeyPressed(7)) {
                     this.setScreen((byte) 1);
                  }
               } else {
                  saveRecordId = saveRecordId == 1 ? 2 : 1;
               }
            } else if (dialogChoice == 1) {
               prompt = "要用这个吗？";
               if (isKeyPressed(5)) {
                  // A failed load keeps this prompt. A successful one has already moved the game
                  // to the saved scene through enterScene.
                  if (this.loadGame()) {
                     GameActor.menuIndex = 0;
                     screenActors[0].setState(0, false);
                     this.setScreen((byte) 3);
                  }
               } else if (isKeyPressed(7)) {
                  dialogChoice = 0;
               }
            } else if (dialogChoice == 2) {
               prompt = "要记录当前的信息吗？";
               if (isKeyPressed(7)) {
                  this.setScreen((byte) 3);
               } else if (isKeyPressed(5) || isKeyPressed(6)) {
                  dialogChoice = 3;
               }
            } else if (dialogChoice == 3) {
               prompt = "我该选用哪个日志呢？";
               if (!isKeyPressed(3) && !isKeyPressed(4)) {
                  if (isKeyPressed(5)) {
                     dialogChoice = 4;
                  } else if (isKeyPressed(7)) {
                     this.setScreen((byte) 3);
                  }
               } else {
                  saveRecordId = saveRecordId == 1 ? 2 : 1;
               }
            } else if (dialogChoice == 4) {
               prompt = "写在这里吗？";
               if (isKeyPressed(5)) {
                  // The slots are reread after writing so the summary shows the new save.
                  saveGame();
                  loadRecords();
                  dialogChoice = 5;
               } else if (isKeyPressed(7)) {
                  dialogChoice = 3;
               }
            } else if (dialogChoice == 5) {
               prompt = "写好了！";
               if (isKeyPressed(5)) {
                  this.setScreen((byte) 3);
               }
            }

            graphics.setFont(smallFont);
            // The prompt's first five characters follow the speaker name and the rest go on a
            // second line, so prompts of up to five characters use one line.
            if (prompt.length() <= 5) {
               graphics.drawString(new StringBuffer().append(speakerNames[0]).append("：").append(prompt).toString(), 48, 5, 0);
            } else {
               graphics.drawString(new StringBuffer().append(speakerNames[0]).append("：").append(prompt.substring(0, 5)).toString(), 48, 5, 0);
               graphics.drawString(prompt.substring(5, prompt.length()), 48, 23, 0);
            }

            graphics.drawString("日志-1", 15, 50, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("日志-2", 166, 186, Graphics.TOP | Graphics.RIGHT);
            // Slot 1 layout with left-aligned text. Given resetGame's array shapes, the saveGame
            // bytes are: byte 0 chapter, byte 1 scene, the int at 2 is playerStats[0], the int at
            // 26 is playerStats[6] (money), the short at 30 is upgradeLevels[0][0], the short at
            // 32 is upgradeLevels[0][1], and the short at 48 is upgradeLevels[5][0].
            if (saveRecordId == 1) {
               drawSprite(21, 0, 48, 0);
               drawSprite(25, 0, 68, 0);
               drawSprite(25, 135, 68, 0);
               drawSprite(24, 0, 184, 0);
               graphics.setColor(0);
               graphics.fillRect(138, 68, 40, 116);
               // An empty slot holds only the one-byte placeholder, so no fields are read from it.
               if (saveSlots[0].length == 1) {
                  graphics.setColor(16777215);
                  graphics.drawString("没有数据", 40, 120, 0);
                  break;
               }

               graphics.drawRegion(images[4], 0, 0, images[4].getWidth(), images[4].getHeight(), Sprite.TRANS_MIRROR, 3, 72, 0);
               drawSprite(2, 0, 68, 1);
               // One marker is drawn per full 25 of upgradeLevels[5][0], up to three markers at
               // 75; the remainder modulo 25 sets the length of the line drawn below.
               if (readShort(saveSlots[0], 48) >= 25) {
                  drawSprite(20, 56, 89, 1);
               }

               if (readShort(saveSlots[0], 48) >= 50) {
                  drawSprite(20, 65, 89, 1);
               }

               if (readShort(saveSlots[0], 48) >= 75) {
                  drawSprite(20, 74, 89, 1);
               }

               graphics.setColor(0);
               // Black covers the unfilled part of a 50 px bar. The divisor is the maximum
               // (baseMaxHp plus 500 per upgradeLevels[0][0]) divided by 50. If that maximum is
               // 5000, the divisor is 100, and a value of 2500 covers 25 px starting at x 72.
               graphics.fillRect(47 + readShort(saveSlots[0], 32) / ((GameActor.baseMaxHp + readShort(saveSlots[0], 30) * 500) / 50), 81, 50 - readShort(saveSlots[0], 32) / ((GameActor.baseMaxHp + readShort(saveSlots[0], 30) * 500) / 50), 3);
               graphics.drawLine(29 + readShort(saveSlots[0], 48) % 25, 104, 54, 104);
               drawNumber(readInt(saveSlots[0], 2, 0), 14, 102);
               drawNumber(GameActor.baseMaxHp + readShort(saveSlots[0], 30) * 500, 69, 71);
               drawNumber(readShort(saveSlots[0], 32), 98, 71);
               graphics.setColor(16777215);
               graphics.drawString(new StringBuffer().append("第").append(numberWords[saveSlots[0][0]]).append("章").toString(), 10, 112, 0);
               graphics.drawString(chapterTitles[saveSlots[0][0]], 10, 130, 0);
               graphics.drawString(new StringBuffer().append("场景： ").append(sceneNames[saveSlots[0][1]]).toString(), 10, 148, 0);
               graphics.drawString(new StringBuffer().append("金钱： ").append(readInt(saveSlots[0], 26, 0)).append("卡鲁").toString(), 10, 166, 0);
               break;
            }

            // Slot 2 mirrors the slot 1 layout on the right side, with right-aligned text and the
            // portrait drawn unmirrored.
            if (saveRecordId == 2) {
               drawSprite(23, 0, 48, 0);
               drawSprite(25, 173, 68, 0);
               drawSprite(25, 40, 68, 0);
               drawSprite(22, 0, 184, 0);
               graphics.setColor(0);
               graphics.fillRect(0, 68, 40, 116);
               if (saveSlots[1].length == 1) {
                  graphics.setColor(16777215);
                  graphics.drawString("没有数据", 136, 120, Graphics.TOP | Graphics.RIGHT);
                  break;
               }

               graphics.drawImage(images[4], 137, 72, 0);
               drawSprite(2, 176, 68, 0);
               if (readShort(saveSlots[1], 48) >= 25) {
                  drawSprite(20, 120, 89, 0);
               }

               if (readShort(saveSlots[1], 48) >= 50) {
                  drawSprite(20, 111, 89, 0);
               }

               if (readShort(saveSlots[1], 48) >= 75) {
                  drawSprite(20, 102, 89, 0);
               }

               graphics.fillRect(79, 81, 50 - readShort(saveSlots[1], 32) / ((GameActor.baseMaxHp + readShort(saveSlots[1], 30) * 500) / 50), 3);
               graphics.drawLine(121, 104, 146 - readShort(saveSlots[1], 48) % 25, 104);
               drawNumber(readInt(saveSlots[1], 2, 0), 170, 102);
               drawNumber(GameActor.baseMaxHp + readShort(saveSlots[1], 30) * 500, 131, 71);
               drawNumber(readShort(saveSlots[1], 32), 102, 71);
               graphics.setColor(16777215);
               graphics.drawString(new StringBuffer().append("第").append(numberWords[saveSlots[1][0]]).append("章").toString(), 166, 112, Graphics.TOP | Graphics.RIGHT);
               graphics.drawString(chapterTitles[saveSlots[1][0]], 166, 130, Graphics.TOP | Graphics.RIGHT);
               graphics.drawString(new StringBuffer().append("场景： ").append(sceneNames[saveSlots[1][1]]).toString(), 166, 148, Graphics.TOP | Graphics.RIGHT);
               graphics.drawString(new StringBuffer().append("金钱： ").append(readInt(saveSlots[1], 26, 0)).append("卡鲁").toString(), 166, 166, Graphics.TOP | Graphics.RIGHT);
            }
            break;
         case 11:
            // Screen 11 is run by screenActors[2], whose state setScreen(11) resets to 0.
            ++screenTimer;
            if (screenActors[2] == null) {
               return;
            }

            screenActors[2].updateState();
            screenActors[2].updateAndDraw(0, 0);
            break;
         case 12:
            // Reload wait. Each frame drops the in-game images 7, 10 and 11 and collects garbage;
            // after six frames it returns to screen 1 with needReload cleared.
            logMemory("in loading ");
            images[7] = null;
            images[11] = null;
            images[10] = null;
            System.gc();
            ++screenTimer;
            if (screenTimer >= 6) {
               screenTimer = 0;
               needReload = false;
               this.setScreen((byte) 1);
            }

            System.gc();
            clearScreen();
            g.setColor(16777215);
            g.drawString("请稍候……", 88, 185, Graphics.TOP | Graphics.HCENTER);
            break;
         case 13:
            drawPanel(0, 0, 176, 208);
            drawSprite(0, 0, 10, 0);
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            graphics.drawString("背景介绍", 88, 17, Graphics.TOP | Graphics.HCENTER);
            this.drawDialogBox(storyText, 20, 10, false, 0, 0, 45, 176, 135);
            graphics.drawString("返回", 5, 185, Graphics.TOP | Graphics.LEFT);
            if (isKeyPressed(7)) {
               this.setScreen((byte) 8);
               textScrollY = 140;
            } else if (currentKey == 2) {
               // The held key is read from currentKey without consuming it, so the text scrolls 5
               // px per frame while the key is down. The story page is clamped between -345 and
               // 50.
               textScrollY = textScrollY <= -345 ? -345 : textScrollY - 5;
            } else if (currentKey == 1) {
               textScrollY = textScrollY >= 50 ? 50 : textScrollY + 5;
            }
            break;
         case 14:
            drawPanel(0, 0, 176, 208);
            drawSprite(0, 0, 10, 0);
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            graphics.drawString("游戏说明", 88, 17, Graphics.TOP | Graphics.HCENTER);
            this.drawDialogBox(controlsText, 20, 10, false, 0, 0, 45, 176, 135);
            graphics.drawString("返回", 5, 185, Graphics.TOP | Graphics.LEFT);
            if (isKeyPressed(7)) {
               this.setScreen((byte) 8);
               textScrollY = 140;
            } else if (currentKey == 2) {
               // The controls page is shorter, so its lower limit is -130.
               textScrollY = textScrollY <= -130 ? -130 : textScrollY - 5;
            } else if (currentKey == 1) {
               textScrollY = textScrollY >= 50 ? 50 : textScrollY + 5;
            }
            break;
         case 15:
            drawPanel(0, 0, 176, 208);
            drawSprite(0, 0, 10, 0);
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            graphics.drawString("按键设置", 88, 17, Graphics.TOP | Graphics.HCENTER);
            // The key page has no scroll handling and stays at the scroll position it was entered
            // with.
            this.drawDialogBox(keyHelpText, 20, 10, false, 0, 0, 45, 176, 135);
            graphics.drawString("返回", 5, 185, Graphics.TOP | Graphics.LEFT);
            if (isKeyPressed(7)) {
               this.setScreen((byte) 8);
               textScrollY = 140;
            }
            break;
         default:
            break;
         }

         // Cleared so the static helpers cannot use a stale context outside paint.
         graphics = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Recorded after the try, so it is updated even when the frame threw.
      lastKey = currentKey;
   }

   /**
    * Scrolls the credit lines up one pixel per frame. Line i is drawn at y 176 - creditY[i] while
    * creditY is between 0 and 125, that is from y 176 up to 51. The last line starts at -450: it
    * passes 125 after 576 frames, when the end title appears, and reaches 250 after 700 frames,
    * when the game returns to screen 1 through the reload detour.
    */
   private void drawCredits() {
      graphics.setColor(16777215);
      graphics.setFont(smallFont);

      for (int i = 0; i < creditLines.length; ++i) {
         if (creditY[i] >= 0 && creditY[i] <= 125) {
            graphics.drawString(creditLines[i], creditX[i], 176 - creditY[i], 0);
         }

         ++creditY[i];
      }

      if (creditY[creditLines.length - 1] > 125) {
         graphics.setFont(titleFont);
         drawSprite(0, 0, 96, 0);
         graphics.drawString("剧   终", 88, 104, Graphics.TOP | Graphics.HCENTER);
      }

      if (creditY[creditLines.length - 1] >= 250) {
         needReload = true;
         this.setScreen((byte) 1);
         screenActors[0].state = 1;
      }
   }

   /**
    * Translates a key code into currentKey. Game actions are mapped first; the codes -21/21 and
    * -22/22 then override with 7 and 6, the two soft-key codes. Any other key keeps its raw code,
    * so number keys are compared against the KEY_NUM constants.
    */
   public void keyPressed(int keyCode) {
      currentKey = keyCode;
      switch (this.getGameAction(keyCode)) {
      case UP:
         currentKey = 1;
         break;
      case LEFT:
         currentKey = 3;
         break;
      case RIGHT:
         currentKey = 4;
         break;
      case DOWN:
         currentKey = 2;
         break;
      case FIRE:
         currentKey = 5;
         break;
      default:
         break;
      }

      if (keyCode == -21 || keyCode == 21) {
         currentKey = 7;
      }

      if (keyCode == -22 || keyCode == 22) {
         currentKey = 6;
      }

      // MIDP implementations may map the 8 key to a game action such as DOWN. During fights this
      // restores the raw code, so the shooting key is not read as a direction.
      if (inFight && keyCode == KEY_NUM8) {
         currentKey = KEY_NUM8;
      }
   }

   /**
    * Any release clears the key, so releasing one key while another is held reads as no key.
    */
   public void keyReleased(int keyCode) {
      currentKey = 0;
   }

   // Reports the key once and consumes it
   public static final boolean isKeyPressed(int key) {
      // A match clears the key, so a second check for the same key in the same frame fails, and
      // the order of isKeyPressed calls decides which handler gets a press. Code that compares
      // currentKey directly reacts to a held key instead.
      if (currentKey == key) {
         currentKey = 0;
         return true;
      }
      return false;
   }

   /**
    * Shows the logo, then runs setScreen(0), which loads all resources synchronously while
    * repainting the progress bar, and moves on to screen 1. A missing logo only leaves the logo
    * area blank.
    */
   private final void loadLogo() {
      try {
         logoImage = Image.createImage("/logo.png");
      } catch (Exception e) {
      }

      this.setScreen((byte) 0);
      this.setScreen((byte) 1);
   }

   /**
    * Restores a new game's stats, inventory, element table and flags, assigning a fresh copy of
    * the initial per-scene element table.
    */
   public final void resetGame() {
      sceneId = 0;
      chapter = 0;
      GameActor.playerStats = new int[]{1, 1, 4000, 100, 100, 100, 10000};
      GameActor.upgradeLevels = new int[][]{{0, 2500}, {0, 500}, {0, 300}, {0, 6}, {12}, {0}};
      GameActor.weaponStats = new int[][]{{0, 200}, {0, 6}, {0, 16}};
      GameActor.inventory = new byte[]{3, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      elementStates = new byte[][]{{0, 0, 0}, {1, 0, 1, 1, 1}, new byte[0], {0, 0, 0}, {0, 0, 0, 0}, new byte[0], {0, 0, 0, 1, 1}, new byte[0], {0}, new byte[0], {0}, new byte[0], new byte[0], {0, 0, 0, 0, 0, 0, 0}, {0, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0}, new byte[0], {0, 0, 0, 0, 0, 0}, new byte[0], {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0}, {0}, new byte[0], {0}, new byte[0], new byte[0], new byte[0], new byte[0], {0, 0, 0}, new byte[0], {0, 0, 0, 0, 0, 1, 1, 1, 0}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {0, 1, 0}, {0, 0, 0}, {0}, {0, 0}, {0, 0, 0, 0}};

      for (int i = 0; i < flags.length; ++i) {
         flags[i] = 0;
      }

      for (int i = 0; i < 54; ++i) {
         if (scriptLines[i].charAt(0) == '1') {
            scriptLines[i] = new StringBuffer().append("0").append(scriptLines[i].substring(1, scriptLines[i].length())).toString();
         }
      }

      // Matches the three items placed at the start of the inventory above.
      GameActor.inventoryCount = 3;
   }

   /**
    * Serialises the game into record saveRecordId of the store "record5": chapter and scene bytes,
    * playerStats ints, upgradeLevels and weaponStats shorts, inventory bytes, the current scene's
    * element states, the 100 flags, then player type, facing and x, camera target, inventory count
    * and selected hint. loadGame reads the same fields in the same order, so the two methods must
    * change together.
    */
   public static final boolean saveGame() {
      try {
         recordStore = RecordStore.openRecordStore("record5", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(chapter);
         out.writeByte(sceneId);

         for (int i = 0; i < GameActor.playerStats.length; ++i) {
            out.writeInt(GameActor.playerStats[i]);
         }

         for (int i = 0; i < GameActor.upgradeLevels.length; ++i) {
            for (int j = 0; j < GameActor.upgradeLevels[i].length; ++j) {
               out.writeShort(GameActor.upgradeLevels[i][j]);
            }
         }

         for (int i = 0; i < GameActor.weaponStats.length; ++i) {
            for (int j = 0; j < GameActor.weaponStats[i].length; ++j) {
               out.writeShort(GameActor.weaponStats[i][j]);
            }
         }

         for (int i = 0; i < GameActor.inventory.length; ++i) {
            out.writeByte(GameActor.inventory[i]);
         }

         // Only the current scene's element states are stored; the other scenes' rows are not part
         // of the record.
         for (int i = 0; i < elementStates[sceneId].length; ++i) {
            out.writeByte(elementStates[sceneId][i]);
         }

         out.write(flags);
         // A missing player throws here, and the catch reports failure by returning false.
         out.writeByte(GameActor.player.type);
         out.writeBoolean(GameActor.player.flipped);
         out.writeShort(GameActor.player.posX);
         out.writeByte(cameraTarget);
         out.writeByte(GameActor.inventoryCount);
         out.writeByte(selectedItem);
         out.flush();
         out.close();
         byte[] record = bytes.toByteArray();
         // A store that has records is treated as holding both slots and is overwritten in place.
         // An empty store gets both records in order, with the unused one as the one-byte empty
         // placeholder, so record ids 1 and 2 line up with the slots.
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(saveRecordId, record, 0, record.length);
         } else {
            byte[] empty = new byte[]{0};
            if (saveRecordId == 1) {
               recordStore.addRecord(record, 0, record.length);
               recordStore.addRecord(empty, 0, 1);
            } else {
               recordStore.addRecord(empty, 0, 1);
               recordStore.addRecord(record, 0, record.length);
            }
         }

         bytes.close();
         recordStore.closeRecordStore();
         System.out.println("save game complete");
         return true;
      } catch (Exception e) {
         System.out.println("save game failed");
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Fills saveSlots from records 1 and 2, creating two one-byte placeholders in an empty store.
    * Failures are swallowed and leave saveSlots as it was.
    */
   private static final void loadRecords() {
      try {
         recordStore = RecordStore.openRecordStore("record5", true);
         if (recordStore.getNumRecords() == 0) {
            byte[][] empty = new byte[][]{{0}, {0}};
            recordStore.addRecord(empty[0], 0, 1);
            recordStore.addRecord(empty[1], 0, 1);
            saveSlots[0] = empty[0];
            saveSlots[1] = empty[1];
         } else {
            saveSlots[0] = recordStore.getRecord(1);
            saveSlots[1] = recordStore.getRecord(2);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Reads the chosen record back in saveGame's order and enters the saved scene. Returns false
    * for an empty store or any read failure, closing the store where it can.
    */
   public final boolean loadGame() {
      try {
         recordStore = RecordStore.openRecordStore("record5", true);
         boolean loaded;
         if (recordStore.getNumRecords() > 0) {
            byte[] record = recordStore.getRecord(saveRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            chapter = in.readByte();
            sceneId = in.readByte();

            for (int i = 0; i < GameActor.playerStats.length; ++i) {
               GameActor.playerStats[i] = in.readInt();
            }

            for (int i = 0; i < GameActor.upgradeLevels.length; ++i) {
               for (int j = 0; j < GameActor.upgradeLevels[i].length; ++j) {
                  GameActor.upgradeLevels[i][j] = in.readShort();
               }
            }

            for (int i = 0; i < GameActor.weaponStats.length; ++i) {
               for (int j = 0; j < GameActor.weaponStats[i].length; ++j) {
                  GameActor.weaponStats[i][j] = in.readShort();
               }
            }

            for (int i = 0; i < GameActor.inventory.length; ++i) {
               GameActor.inventory[i] = in.readByte();
            }

            // sceneId has just been read, so these bytes land in the saved scene's row; that row's
            // length must match the one used at save time.
            for (int i = 0; i < elementStates[sceneId].length; ++i) {
               elementStates[sceneId][i] = in.readByte();
            }

            in.read(flags);
            byte playerType = in.readByte();
            boolean flipped = in.readBoolean();
            short playerX = in.readShort();
            // enterScene resets cameraTarget to 0, so the saved camera target is read and applied
            // after it.
            enterScene(sceneId, playerType, playerX, 166, flipped);
            cameraTarget = in.readByte();
            GameActor.inventoryCount = in.readByte();
            selectedItem = in.readByte();
            loaded = true;
         } else {
            loaded = false;
         }

         recordStore.closeRecordStore();
         return loaded;
      } catch (Exception e) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception closed) {
         }

         return false;
      }
   }

   /**
    * New-game entry: scene 0 with the pilot (type 7) at x 39, flipped.
    */
   private static final void startGame() {
      enterScene(0, 7, 39, 166, true);
   }

   /**
    * Switches screens and runs the setup for the new one, resetting screenTimer. Screen 0 loads
    * all resources; 1 frees the logo and loads menu images 0 and 14, or detours to 12; 2 starts a
    * new game; 3 loads in-game images 7, 10 and 11; 4 cancels the running overlay; 7 lays out the
    * credits; 10 loads the journal slots; 11 resets its actor.
    */
   public final void setScreen(byte screen) {
      screenId = screen;
      screenTimer = 0;
      switch (screenId) {
      case 0:
         logMemory("11111111");
         initActors();
         logMemory("2222222222");
         this.loadAssets();
         break;
      case 1:
         if (logoImage != null) {
            logoImage = null;
            System.gc();
         }

         System.gc();
         // The reload detour runs before any menu image is loaded; screen 12 comes back here with
         // needReload false.
         if (needReload) {
            this.setScreen((byte) 12);
            break;
         }

         if (images[0] == null) {
            logMemory("in menu =");

            try {
               images[0] = Image.createImage("/0.png");
            } catch (Exception e) {
            }
         }

         if (images[14] == null) {
            try {
               images[14] = Image.createImage("/14.png");
            } catch (Exception e) {
            }
         }
         break;
      // Screen 2 is a pass-through: it drops the menu images, enters the first scene and switches
      // straight to screen 3.
      case 2:
         images[0] = null;
         images[14] = null;
         System.gc();
         startGame();
         this.setScreen((byte) 3);
         break;
      case 3:
         images[0] = null;
         images[14] = null;
         System.gc();
         if (!imagesLoaded) {
            imagesLoaded = true;
            // The buffer is created once, 176 px wide, which also sets viewWidth for drawMap's
            // culling.
            createBuffer(176, 176);
         }

         // The three in-game images are loaded as a set, keyed on image 7, which screen 12 clears
         // together with the other two.
         if (images[7] == null) {
            try {
               images[7] = Image.createImage("/7.png");
               images[11] = Image.createImage("/11.png");
               images[10] = Image.createImage("/10.png");
            } catch (Exception e) {
            }
         }
         break;
      case 4:
         eventType = -1;
         // Clears the running overlay and flag 3 before the map shows, as enterScene also does.
         flags[3] = 0;
         break;
      case 7:
         for (int i = 0; i < creditY.length; ++i) {
            creditY[i] = -30 * i;
         }
         break;
      case 10:
         saveRecordId = 1;
         loadRecords();
         break;
      case 11:
         screenActors[2].state = 0;
         break;
      default:
         break;
      }

      System.gc();
   }

   /**
    * Fills the whole 176 by 208 screen with colour 0 and leaves the clip at full screen.
    */
   public static final void clearScreen() {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
   }

   /**
    * Draws event 1's streaks: 13 horizontal lines of 176 px, spaced 10 px apart from y 48 with a
    * random shift of -4 to 4, each moving right 5 px per frame. A line whose start reaches 176
    * jumps back 352 px, so it crosses the screen and then waits one screen width before
    * reappearing.
    */
   private final void drawSnow() {
      graphics.setColor(16777215);
      if (snowX == null || snowY == null) {
         snowX = new int[13];
         snowY = new int[13];

         for (int i = 0; i < 13; ++i) {
            snowY[i] = 48 + i * 10 + random.nextInt() % 5;
            snowX[i] = random.nextInt() % 352 - 176;
         }
      }

      for (int i = 0; i < 13; ++i) {
         snowX[i] += 5;
         if (snowX[i] >= 176) {
            snowX[i] -= 352;
         }

         graphics.drawLine(snowX[i], snowY[i], snowX[i] + 176, snowY[i]);
      }
   }

   /**
    * Returns value + offset wrapped into 0 to size - 1, provided value + offset is at least -size.
    * For example, value 0, offset -1 and size 5 give 4.
    */
   public static final int wrapIndex(int value, int size, int offset) {
      return (value + offset + size) % size;
   }

   /**
    * Loads every image in imageIds after dropping the logo. The loop sits inside a single try, so
    * one failing image stops the rest.
    */
   private final void loadImages() {
      try {
         logMemory("logoImg ");
         logoImage = null;
         System.gc();
         logMemory("before load ");

         for (int i = 0; i < imageIds.length; ++i) {
            images[imageIds[i]] = Image.createImage(new StringBuffer().append("/").append(imageIds[i]).append(".png").toString());
            logMemory(new StringBuffer().append("image ").append(imageIds[i]).append("  ").toString());
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Creates the three screen actors, the pool of 15 reset actors and the two player bodies. This
    * runs on screen 0, before any menu or scene uses them.
    */
   private static final void initActors() {
      screenActors = new GameActor[3];

      for (int i = 0; i < screenActors.length; ++i) {
         screenActors[i] = new GameActor();
         screenActors[i].setType(i);
      }

      actors = new GameActor[15];

      for (int i = 0; i < 15; ++i) {
         actors[i] = new GameActor();
         actors[i].reset();
      }

      pilotActor = new GameActor();
      pilotActor.setType(7);
      pilotActor.reset();
      mechActor = new GameActor();
      mechActor.setType(10);
      mechActor.reset();
   }

   /**
    * An actor is free while its free flag is set. Claiming one clears the flag, and callers draw
    * and update only actors with free false. Returns -1 when all 15 are taken.
    */
   public static final int findFreeActor() {
      for (int i = 0; i < 15; ++i) {
         GameActor actor = actors[i];
         if (actor.free) {
            actor.free = false;
            return i;
         }
      }

      return -1;
   }

   /**
    * Draws the pool actors, then the player. In a fight the enemy is held back and drawn last, so
    * it overlaps the player.
    */
   private static final void updateActors() {
      if (!inFight) {
         for (int i = 0; i < 15; ++i) {
            if (!actors[i].free) {
               actors[i].updateAndDraw(cameraX, cameraY);
            }
         }

         if (GameActor.player != null) {
            GameActor.player.updateAndDraw(cameraX, cameraY);
         }
      } else {
         for (int i = 0; i < 15; ++i) {
            if (!actors[i].free && actors[i] != fightActor) {
               actors[i].updateAndDraw(cameraX, cameraY);
            }
         }

         if (GameActor.player != null) {
            GameActor.player.updateAndDraw(cameraX, cameraY);
         }

         if (fightActor != null) {
            fightActor.updateAndDraw(cameraX, cameraY);
         }
      }
   }

   /**
    * Draws the route map: the offered entry's name (or, with nothing offered, the current route or
    * village), five route segments, six location pictures cut from images[20] through clip
    * windows, their labels, and the location markers.
    */
   private final void drawMapMenu() {
      graphics.setClip(0, 0, 176, 208);
      graphics.setFont(smallFont);
      drawPanel(0, 0, 176, 208);
      drawSprite(0, 0, 172, 0);
      graphics.setColor(16777215);
      // routeNames and villageNames are indexed by the number minus 1, so route 3 shows the third
      // name; 0 and -1 show nothing.
      if (offeredRoute > 0) {
         graphics.drawString(new StringBuffer().append("进入").append(routeNames[offeredRoute - 1]).toString(), 88, 179, Graphics.TOP | Graphics.HCENTER);
      }

      if (offeredVillage > 0) {
         graphics.drawString(new StringBuffer().append("进入").append(villageNames[offeredVillage - 1]).toString(), 88, 179, Graphics.TOP | Graphics.HCENTER);
      }

      if (offeredRoute == -1 && offeredVillage == -1) {
         if (currentRoute > 0) {
            graphics.drawString(routeNames[currentRoute - 1], 88, 179, Graphics.TOP | Graphics.HCENTER);
         } else if (currentVillage > 0) {
            graphics.drawString(villageNames[currentVillage - 1], 88, 179, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // Segment i is route i + 1. The current route is highlighted, and the offered route is
      // highlighted on one frame in four.
      for (int i = 0; i < 5; ++i) {
         graphics.setColor(8610122);
         if (currentRoute - 1 == i) {
            graphics.setColor(10011453);
         }

         if (offeredRoute - 1 == i) {
            if (screenTimer % 4 == 0) {
               graphics.setColor(10011453);
            } else {
               graphics.setColor(8610122);
            }
         }

         graphics.fillTriangle(menuHotspots[i][0][0], menuHotspots[i][0][1], menuHotspots[i][1][0], menuHotspots[i][1][1], menuHotspots[i][2][0], menuHotspots[i][2][1]);
         graphics.fillTriangle(menuHotspots[i][2][0], menuHotspots[i][2][1], menuHotspots[i][1][0], menuHotspots[i][1][1], menuHotspots[i][3][0], menuHotspots[i][3][1]);
      }

      graphics.setColor(16777215);
      // Each 23 by 29 clip shows one part of images[20]; the image's offset against the clip
      // selects that part.
      graphics.setClip(5, 12, 23, 29);
      graphics.drawImage(images[20], -18, 12, 0);
      graphics.setClip(144, 12, 23, 29);
      graphics.drawImage(images[20], 75, 12, 0);
      graphics.setClip(104, 57, 23, 29);
      graphics.drawImage(images[20], 104, 57, 0);
      graphics.setClip(70, 87, 23, 29);
      graphics.drawImage(images[20], 24, 87, 0);
      graphics.setClip(20, 127, 23, 29);
      graphics.drawImage(images[20], 20, 127, 0);
      graphics.setClip(123, 132, 23, 29);
      graphics.drawImage(images[20], 123, 132, 0);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawString("比利斯基地", 2, 2, 0);
      graphics.drawString("特利亚矿井", 174, 2, Graphics.TOP | Graphics.RIGHT);
      graphics.drawString("特利亚村", 102, 67, Graphics.TOP | Graphics.RIGHT);
      graphics.drawString("天眼之塔", 50, 116, 0);
      graphics.drawString("比鲁村", 2, 164, 0);
      graphics.drawString("梅利亚村", 174, 164, Graphics.TOP | Graphics.RIGHT);
      // Villages 1 to 5 each have a fixed marker position. The current village's marker stays
      // drawn, while an offered village's marker is hidden on one frame in four.
      if (currentVillage == 1) {
         drawSprite(58, 11, 0, 0);
      } else if (currentVillage == 2) {
         drawSprite(58, 25, 120, 0);
      } else if (currentVillage == 3) {
         drawSprite(58, 110, 45, 0);
      } else if (currentVillage == 4) {
         drawSprite(58, 150, 11, 0);
      } else if (currentVillage == 5) {
         drawSprite(58, 129, 120, 0);
      }

      if (offeredVillage == 1) {
         if (screenTimer % 4 != 0) {
            drawSprite(58, 11, 0, 0);
         }
      } else if (offeredVillage == 2) {
         if (screenTimer % 4 != 0) {
            drawSprite(58, 25, 120, 0);
         }
      } else if (offeredVillage == 3) {
         if (screenTimer % 4 != 0) {
            drawSprite(58, 110, 45, 0);
         }
      } else if (offeredVillage == 4) {
         if (screenTimer % 4 != 0) {
            drawSprite(58, 150, 11, 0);
         }
      } else if (offeredVillage == 5 && screenTimer % 4 != 0) {
         drawSprite(58, 129, 120, 0);
      }
   }

   /**
    * Shows the active dialog block one line at a time in the top panel. It loads the block on
    * first use, ends the dialog when readDialogLine finds no more lines, and pages long lines on
    * fire. It is skipped while a speech bubble (eventState 1) waits for fire, so the two do not
    * compete for the key.
    */
   private final void drawDialog() {
      if (eventState == 1) {
         return;
      }

      graphics.setFont(smallFont);
      if (activeEvent < 0) {
         return;
      }

      if (dialogPending == null) {
         this.loadDialog();
      }

      currentDialog = this.readDialogLine();
      if (currentDialog == null) {
         if (GameActor.player != null && GameActor.player.subMode == 1 && GameActor.player.holdReason == 1) {
            GameActor.player.subMode = 0;
            GameActor.player.setState(0, false);
         }

         // With activeEvent back at -1 and lastEvent still holding the block number, a D condition
         // naming this block can now match.
         activeEvent = -1;
         dialogIndex = 0;
         dialogPending = null;
         return;
      }

      drawPanel(0, 0, 176, 45);
      drawSprite(1, 0, 0, 0);
      // A leading '0' carries the two-digit speaker index
      if (currentDialog.charAt(0) == '0') {
         speakerIndex = this.parseNumber(currentDialog, 1, 2);
         currentDialog = currentDialog.substring(3, currentDialog.length());
      }

      // speakerIndex carries over from the previous line when a line has no '0' prefix.
      drawIcon(speakerIndex);
      if (animFrame % 4 != 0 && animFrame % 4 != 1) {
         if (animFrame % 4 == 2 || animFrame % 4 == 3) {
            drawSprite(52, 153, 41, 0);
         }
      } else {
         drawSprite(51, 153, 36, 0);
      }

      graphics.setColor(16777215);
      // A page is two rows. The first row holds 8 characters minus the speaker name and colon, and
      // the second holds 8. With a two-character name the first row takes 5, so a page holds 13
      // characters: a 20-character line becomes characters 0 to 12 and 13 to 19, and since (20 -
      // 1) / 13 is 1, the second fire press moves on to the next line.
      int lineLength = 8;
      int firstLineLength = lineLength - (speakerNames[speakerIndex].length() + 1);
      String page = currentDialog.substring(dialogPage * (lineLength + firstLineLength), Math.min((dialogPage + 1) * (lineLength + firstLineLength), currentDialog.length()));
      if (page.length() <= firstLineLength) {
         graphics.drawString(new StringBuffer().append(speakerNames[speakerIndex]).append("：").append(page).toString(), 46, 4, 0);
      } else {
         graphics.drawString(new StringBuffer().append(speakerNames[speakerIndex]).append("：").append(page.substring(0, firstLineLength)).toString(), 46, 6, 0);
         graphics.drawString(page.substring(firstLineLength, page.length()), 46, 24, 0);
      }

      if (isKeyPressed(5)) {
         ++dialogPage;
         if (dialogPage > (currentDialog.length() - 1) / (lineLength + firstLineLength)) {
            ++dialogIndex;
            dialogPage = 0;
         }
      }

      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Fills the rectangle with the panel colour and draws a darker stripe every 7 px; scene 16 uses
    * its own pair of colours. The clip is left set to the rectangle.
    */
   public static final void drawPanel(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      if (sceneId == 16) {
         graphics.setColor(855309);
      } else {
         graphics.setColor(459294);
      }

      graphics.fillRect(x, y, width, height);

      for (int i = 0; i < height / 7; ++i) {
         if (sceneId == 16) {
            graphics.setColor(1447446);
         } else {
            graphics.setColor(1312327);
         }

         graphics.drawLine(x, y + (i + 1) * 7, x + width, y + (i + 1) * 7);
      }
   }

   /**
    * Draws the speaker portrait at the left of the dialog panel. Speakers 25 and 26 show portrait
    * 16, 27 and 28 show 10, 29 and 31 show 11, and 30 shows 17. Icons 0 to 4 are rows of
    * images[13], 5 and 6 are mirrored images, 8 is images[5], and 10 upward are 45 px rows of
    * images[11] drawn mirrored; 7 and 9 draw no portrait.
    */
   public static final void drawIcon(int speaker) {
      int icon = speaker;
      if (speaker == 25 || speaker == 26) {
         icon = 16;
      }

      if (speaker == 27 || speaker == 28) {
         icon = 10;
      }

      if (speaker == 29 || speaker == 31) {
         icon = 11;
      }

      if (speaker == 30) {
         icon = 17;
      }

      if (icon <= 4) {
         drawSprite(4, 4, 4, 0);
         graphics.setClip(7, 7, 36, 29);
         // The image is shifted up 29 px per icon so the clip shows that icon's row; icon 2 draws
         // at y 8 - 58 = -50.
         graphics.drawImage(images[13], 8, 8 - 29 * icon, 0);
      }

      if (icon == 5) {
         drawSprite(5, 2, 2, 0);
         graphics.setClip(6, 7, 38, 34);
         graphics.drawRegion(images[24], 0, 0, images[24].getWidth(), images[24].getHeight(), Sprite.TRANS_MIRROR, 5, 6, 0);
      } else if (icon == 6) {
         drawSprite(5, 2, 2, 0);
         graphics.setClip(8, 7, 39, 34);
         graphics.drawRegion(images[3], 0, 0, images[24].getWidth(), images[24].getHeight(), Sprite.TRANS_MIRROR, 5, 6, 0);
      } else if (icon == 8) {
         drawSprite(4, 4, 4, 0);
         graphics.setClip(7, 7, 36, 29);
         graphics.drawImage(images[5], 8, 8, 0);
      } else if (icon >= 10) {
         drawSprite(5, 2, 2, 0);
         graphics.setClip(14, 8, 26, 32);
         graphics.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_MIRROR, 12, 6 - 45 * (icon - 10), 0);
      }

      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Draws UI sprite spriteId with its top-left at (x, y). Ids 51 to 58 are fixed rectangles of
    * the UI sheet. Ids up to 50 are composites listed in uiSpriteFrames, each part clipped and
    * drawn with its own transform, and flip 1 mirrors the whole sprite around x. Ids 39 to 49 come
    * from images[23] instead of the sheet.
    */
   public static final void drawSprite(int spriteId, int x, int y, int flip) {
      int imageIndex;
      if (spriteId >= 39 && spriteId <= 49) {
         imageIndex = 23;
      } else {
         imageIndex = fontImageId;
      }

      if (spriteId == 51) {
         graphics.setClip(x, y, 13, 12);
         graphics.drawImage(images[imageIndex], x - 67, y - 13, 0);
      } else if (spriteId == 52) {
         graphics.setClip(x, y, 13, 7);
         graphics.drawImage(images[imageIndex], x - 67, y - 36, 0);
      } else if (spriteId == 53) {
         graphics.setClip(x, y, 13, 7);
         graphics.drawImage(images[imageIndex], x - 66, y - 54, 0);
      } else if (spriteId == 54) {
         graphics.setClip(x, y, 23, 22);
         graphics.drawImage(images[imageIndex], x - 0, y - 27, 0);
      } else if (spriteId == 55) {
         graphics.setClip(x, y, 7, 20);
         graphics.drawImage(images[imageIndex], x - 23, y - 27, 0);
      } else if (spriteId == 56) {
         graphics.setClip(x, y, 17, 5);
         graphics.drawImage(images[imageIndex], x - 31, y - 30, 0);
      } else if (spriteId == 57) {
         graphics.setClip(x, y, 12, 13);
         graphics.drawImage(images[imageIndex], x - 31, y - 35, 0);
      } else if (spriteId == 58) {
         // Sprite 58 is the 12 by 13 region at (31, 35), drawn with Sprite.TRANS_MIRROR_ROT180 at
         // top-left anchor 0.
         graphics.drawRegion(images[imageIndex], 31, 35, 12, 13, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
      } else if (spriteId <= 50) {
         for (int part = 0; part < uiSpriteFrames[spriteId].length; part += 3) {
            int transform = uiSprites[uiSpriteFrames[spriteId][part]][4];
            int offsetX = uiSpriteFrames[spriteId][part + 1];
            short offsetY = uiSpriteFrames[spriteId][part + 2];
            // Mirrored drawing swaps each stored transform for its mirror
            if (flip == 1) {
               if (transform == 0) {
                  transform = 4;
               } else if (transform == 1) {
                  transform = 6;
               } else if (transform == 2) {
                  transform = 5;
               } else if (transform == 3) {
                  transform = 7;
               } else if (transform == 4) {
                  transform = 0;
               } else if (transform == 5) {
                  transform = 2;
               }
            }

            int srcX = 0;
            int srcY = 0;
            short clipWidth = 0;
            short clipHeight = 0;
            int imageWidth = images[imageIndex].getWidth();
            int imageHeight = images[imageIndex].getHeight();
            // drawRegion is given the whole image, so the part's rectangle must be located in the
            // transformed image. For the mirror (code 4) the part moves to imageWidth - x - width:
            // a 20 px part at x 10 of a 100 px image sits at x 70 after mirroring. Turns by 90 or
            // 270 degrees also swap width and height.
            if (transform == 0) {
               srcX = uiSprites[uiSpriteFrames[spriteId][part]][0];
               srcY = uiSprites[uiSpriteFrames[spriteId][part]][1];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][2];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][3];
            } else if (transform == 1) {
               srcX = uiSprites[uiSpriteFrames[spriteId][part]][1];
               srcY = imageWidth - uiSprites[uiSpriteFrames[spriteId][part]][0] - uiSprites[uiSpriteFrames[spriteId][part]][2];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][3];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][2];
               transform = Sprite.TRANS_ROT270;
            } else if (transform == 2) {
               srcX = imageWidth - uiSprites[uiSpriteFrames[spriteId][part]][0] - uiSprites[uiSpriteFrames[spriteId][part]][2];
               srcY = imageHeight - uiSprites[uiSpriteFrames[spriteId][part]][1] - uiSprites[uiSpriteFrames[spriteId][part]][3];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][2];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][3];
               transform = Sprite.TRANS_ROT180;
            } else if (transform == 3) {
               srcX = imageHeight - uiSprites[uiSpriteFrames[spriteId][part]][1] - uiSprites[uiSpriteFrames[spriteId][part]][3];
               srcY = uiSprites[uiSpriteFrames[spriteId][part]][0];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][3];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][2];
               transform = Sprite.TRANS_ROT90;
            } else if (transform == 4) {
               srcX = imageWidth - uiSprites[uiSpriteFrames[spriteId][part]][0] - uiSprites[uiSpriteFrames[spriteId][part]][2];
               srcY = uiSprites[uiSpriteFrames[spriteId][part]][1];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][2];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][3];
               transform = Sprite.TRANS_MIRROR;
            } else if (transform == 5) {
               srcX = uiSprites[uiSpriteFrames[spriteId][part]][0];
               srcY = imageHeight - uiSprites[uiSpriteFrames[spriteId][part]][1] - uiSprites[uiSpriteFrames[spriteId][part]][3];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][2];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][3];
               transform = Sprite.TRANS_MIRROR_ROT180;
            } else if (transform == 6) {
               srcX = imageHeight - uiSprites[uiSpriteFrames[spriteId][part]][1] - uiSprites[uiSpriteFrames[spriteId][part]][3];
               srcY = imageWidth - uiSprites[uiSpriteFrames[spriteId][part]][0] - uiSprites[uiSpriteFrames[spriteId][part]][2];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][3];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][2];
               transform = Sprite.TRANS_MIRROR_ROT90;
            } else if (transform == 7) {
               srcX = uiSprites[uiSpriteFrames[spriteId][part]][1];
               srcY = uiSprites[uiSpriteFrames[spriteId][part]][0];
               clipWidth = uiSprites[uiSpriteFrames[spriteId][part]][3];
               clipHeight = uiSprites[uiSpriteFrames[spriteId][part]][2];
               transform = Sprite.TRANS_MIRROR_ROT270;
            }

            // Mirroring the whole sprite moves each part to the other side of x: a part at offset
            // 5 that is 20 px wide moves to offset -25.
            if (flip == 1) {
               offsetX = -uiSpriteFrames[spriteId][part + 1] - clipWidth;
            }

            // The clip is the part's box on screen; drawing the sheet shifted by the source
            // position exposes only that part.
            graphics.setClip(x + offsetX, y + uiSpriteFrames[spriteId][part + 2], clipWidth, clipHeight);
            if (transform == 0) {
               graphics.drawImage(images[imageIndex], x + offsetX - srcX, y + offsetY - srcY, 0);
            } else {
               graphics.drawRegion(images[imageIndex], 0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight(), transform, x + offsetX - srcX, y + offsetY - srcY, 0);
            }
         }
      }

      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Draws value right-aligned to end at right, 6 px per digit from the last digit leftwards. Each
    * glyph is a 3 by 7 cell at y 20 of the UI sheet, with digit d at x 1 + 4d. For 42 with right
    * 100, the 2 is clipped at x 96 and the sheet is drawn at 87, exposing source x 9; the 4 is
    * clipped at x 90.
    */
   public static final void drawNumber(int value, int right, int y) {
      String digits = new Integer(value).toString();

      for (int i = digits.length() - 1; i >= 0; --i) {
         int digit = digits.charAt(i) - '0';
         graphics.setClip(right - 4 - (digits.length() - 1 - i) * 6, y, 3, 7);
         graphics.drawImage(images[fontImageId], right - 4 - (digits.length() - 1 - i) * 6 - 1 - digit * 4, y - 20, 0);
      }

      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Reads block activeEvent of /dialog.txt into dialogPending. Blocks are separated by '|': the
    * loop stops after the (activeEvent + 1)-th '|', so block 0 follows the first '|'. The bytes up
    * to and including the next '|' are decoded as UTF-8. On any read failure dialogPending stays
    * null, which ends the dialog at once.
    */
   private final void loadDialog() {
      String path = "/dialog.txt";
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
      int index = -1;

      try {
         do {
            if (in.readByte() == '|') {
               ++index;
            }
         } while (index != activeEvent);

         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         while (true) {
            byte value = in.readByte();
            if (value == '|') {
               buffer.write(value);
               byte[] bytes = buffer.toByteArray();

               try {
                  buffer.close();
               } catch (Exception e) {
               }

               dialogPending = new String(bytes, "UTF-8");
               in.close();
               return;
            }

            buffer.write(value);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns line dialogIndex of dialogPending: the characters after the (dialogIndex + 1)-th '&'
    * up to the next '&' or '|'. For "&ab&cd|", index 1 gives "cd" and index 2 gives null, because
    * '|' is reached first.
    */
   private final String readDialogLine() {
      if (dialogPending == null) {
         return null;
      }

      String rest = dialogPending;
      int index = -1;

      while (true) {
         char ch = rest.charAt(0);
         if (ch == '|') {
            return null;
         }

         if (ch == '&') {
            ++index;
         }

         if (index == dialogIndex) {
            String text = rest.substring(1, rest.length());
            String line = "";

            while (true) {
               char next = text.charAt(0);
               if (next == '&' || next == '|') {
                  return line;
               }

               line = new StringBuffer().append(line).append(next).toString();
               text = text.substring(1, text.length());
            }
         }

         rest = rest.substring(1, rest.length());
      }
   }

   /**
    * Updates and draws the marker selected by eventState. In states 0 and 3 it rescans the scene's
    * elements each frame and shows the interaction prompt (state 3) over the first interactive
    * element within 20 px of a player who is not held. The other states are started by the
    * script's T command and end on their own conditions.
    */
   private final void updateEvents() {
      if (eventState == 0 || eventState == 3) {
         for (int i = 0; i < elementTriggers[sceneId].length; ++i) {
            // Reset for every element checked, so the prompt disappears as soon as no element is
            // in range.
            eventState = 0;
            if (elementTriggers[sceneId][i] == 1 && actorSlots[i] != -1 && GameActor.player != null && GameActor.player.subMode == 0 && Math.abs(GameActor.player.posX - actors[actorSlots[i]].posX) <= 20) {
               eventState = 3;
               eventParam = i;
               break;
            }
         }
      }

      if (eventState == 0) {
         return;
      }

      if (eventState == 1) {
         playerControl = false;
         // eventParam -2 puts the bubble over the player, otherwise over the element's actor. The
         // height offset depends on whether the player is the pilot (type 7) or another body.
         drawSprite(54, (eventParam != -2 ? actors[actorSlots[eventParam]].posX : GameActor.player.posX) - cameraX, (eventParam != -2 ? actors[actorSlots[eventParam]].posY : GameActor.player.posY) - (GameActor.player.type == 7 ? 60 : 75), 0);
         drawSprite(55, (eventParam != -2 ? actors[actorSlots[eventParam]].posX : GameActor.player.posX) - cameraX + 7, (eventParam != -2 ? actors[actorSlots[eventParam]].posY : GameActor.player.posY) - (GameActor.player.type == 7 ? 65 : 80), 0);
         // The bubble keeps the player frozen until fire is pressed while no overlay runs.
         if (eventType == -1 && isKeyPressed(5)) {
            eventState = 0;
            playerControl = true;
         }
      } else if (eventState == 2) {
         // The arrow shows on three frames in four, at the left edge for direction 0 and at the
         // right edge otherwise. It ends when the player presses toward it; currentKey is read
         // without consuming, so the press still moves the player.
         if (animFrame % 4 != 3) {
            drawSprite(15, eventParam == 0 ? 20 : 176 - 20 - 26, 90, eventParam == 0 ? 1 : 0);
         }

         if (currentKey == (eventParam == 0 ? 3 : 4)) {
            eventState = 0;
         }
      } else if (eventState == 3) {
         drawSprite(54, actors[actorSlots[eventParam]].posX - cameraX, actors[actorSlots[eventParam]].posY - (GameActor.player.type == 7 ? 60 : 75), 0);
         drawSprite(56, actors[actorSlots[eventParam]].posX - cameraX + 3, actors[actorSlots[eventParam]].posY - (GameActor.player.type == 7 ? 54 : 69), 0);
      } else if (eventState == 4) {
         // State 4 marks scene x eventParam on three frames in four, for 15 frames after the T
         // command reset animFrame.
         if (animFrame % 4 != 3) {
            drawSprite(57, eventParam - cameraX, 80, 0);
         }

         if (animFrame >= 15) {
            eventState = 0;
         }
      }
   }

   /**
    * Reads /a.bin: a size for GameActor.initArrays and a count of sprite sets, each read by
    * GameActor.loadSprites after its id byte. Errors are printed, and the result is 0 either way.
    */
   public final int loadSpriteSets() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/a.bin"));
         byte arraySize = in.readByte();
         byte spriteCount = in.readByte();
         GameActor.initArrays(arraySize);

         for (int i = 0; i < spriteCount; ++i) {
            GameActor.loadSprites(in, in.readByte());
         }

         in.close();
         return 0;
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Reads an unsigned big-endian 16-bit value. The 256 added for negative bytes undoes Java's
    * sign: the bytes 0x01 and 0xF4 give 256 + (-12) + 256 = 500.
    */
   public static final int readShort(byte[] data, int offset) {
      int high = data[offset++];
      if (high < 0) {
         high += 256;
      }

      int value = (high << 8) + data[offset];
      if (data[offset] < 0) {
         value += 256;
      }

      return value;
   }

   /**
    * Reads four bytes big-endian, adding 256 after each negative byte to undo sign extension; the
    * bytes 0, 0, 0x27, 0x10 give 10000.
    */
   private static final int readInt(byte[] data, int offset, int unused) {
      int value = 0;

      for (int i = 0; i <= 3; ++i) {
         value = (value << 8) + data[i + offset];
         if (data[i + offset] < 0) {
            value += 256;
         }
      }

      return value;
   }

   private static final void logMemory(String label) {
      System.out.println(new StringBuffer().append(label).append("leftMemory is ").append(Runtime.getRuntime().freeMemory()).toString());
   }

   /**
    * Loads every startup resource in order: map tiles, scene elements, actor sprites, images,
    * script, then UI data. Between steps the bar grows to 15, 25, 35 and 45 px and is pushed to
    * the screen with serviceRepaints. It jumps to 100 before the UI data, which drawSprite needs,
    * is read last.
    */
   private final void loadAssets() {
      loadProgress += 15;
      this.repaint();
      this.serviceRepaints();
      sceneObjects = new short[19][][];
      logMemory("before load scene ");
      loadTiles();
      logMemory("after load scene ");
      loadProgress += 10;
      this.repaint();
      this.serviceRepaints();
      this.loadElements();
      loadProgress += 10;
      this.repaint();
      this.serviceRepaints();
      this.loadSpriteSets();
      loadProgress += 10;
      this.repaint();
      this.serviceRepaints();
      logMemory("4444444444");
      this.loadImages();
      this.loadScript();
      loadProgress = 100;
      this.repaint();
      this.serviceRepaints();
      this.loadUi();
   }

   /**
    * Reads /script.txt twice. The first pass counts '#' to size scriptLines; the second puts the
    * bytes after the (i + 1)-th '#' into line i, up to the next '#'. Each byte becomes one char,
    * and the last line ends where readByte throws at the end of the stream.
    */
   private final void loadScript() {
      String path = "/script.txt";
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
      int count = -1;

      while (true) {
         try {
            int read = in.read();
            if (read == -1) {
               break;
            }

            if (read == '#') {
               ++count;
            }
         } catch (Exception e) {
         }
      }

      try {
         in.close();
      } catch (Exception e) {
      }

      DataInputStream lines = new DataInputStream(path.getClass().getResourceAsStream(path));
      scriptLines = new String[count];
      int current = -1;

      for (int i = 0; i < scriptLines.length; ++i) {
         scriptLines[i] = "";

         try {
            while (true) {
               byte value = lines.readByte();
               if (value == -1) {
                  break;
               }

               // Bytes before the first '#' belong to no line, since current starts at -1.
               if (value != '#' && current == i) {
                  scriptLines[i] = new StringBuffer().append(scriptLines[i]).append((char) value).toString();
               } else if (value == '#') {
                  ++current;
                  if (current > i) {
                     break;
                  }
               }
            }
         } catch (Exception e) {
            System.out.println("loadscript error");
         }
      }

      try {
         lines.close();
      } catch (Exception e) {
      }
   }

   /**
    * Reads /ui.bin: the sheet's image number; sprite rows of byte x, byte y, short width, short
    * height and byte transform; then each frame's length in shorts, followed by each frame's (byte
    * row, short x, short y) triples.
    */
   private final void loadUi() {
      String path = "/ui.bin";
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

      try {
         fontImageId = in.readByte();
         byte spriteCount = in.readByte();
         uiSprites = new short[spriteCount][5];

         for (int i = 0; i < spriteCount; ++i) {
            uiSprites[i][0] = in.readByte();
            uiSprites[i][1] = in.readByte();
            uiSprites[i][2] = in.readShort();
            uiSprites[i][3] = in.readShort();
            uiSprites[i][4] = in.readByte();
         }

         byte frameCount = in.readByte();
         uiSpriteFrames = new short[frameCount][];

         for (int i = 0; i < frameCount; ++i) {
            uiSpriteFrames[i] = new short[in.readShort()];
         }

         for (int i = 0; i < uiSpriteFrames.length; ++i) {
            for (int j = 0; j < uiSpriteFrames[i].length; j += 3) {
               uiSpriteFrames[i][j] = in.readByte();
               uiSpriteFrames[i][j + 1] = in.readShort();
               uiSpriteFrames[i][j + 2] = in.readShort();
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns mission missionIndex from /mission.txt: the bytes after the (missionIndex + 1)-th '#'
    * up to the next '#', with '#' appended so runScript finds its end marker. Returns null if the
    * file ends first.
    */
   private final String readMissionLine() {
      String path = "/mission.txt";
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
      String line = "";
      int index = -1;

      byte value;
      do {
         try {
            value = in.readByte();
         } catch (Exception e) {
            return null;
         }

         if (value == '#') {
            ++index;
         }
      } while (index != missionIndex);

      while (true) {
         try {
            value = in.readByte();
         } catch (Exception e) {
            return null;
         }

         if (value == '#') {
            String result = new StringBuffer().append(line).append('#').toString();

            try {
               in.close();
            } catch (Exception e) {
            }

            return result;
         }

         line = new StringBuffer().append(line).append((char) value).toString();
      }
   }

   /**
    * Picks the first script line of the current scene that is not marked done and whose conditions
    * hold, and sets missionIndex from the number after its '@'. It does nothing while a dialog
    * block above 0 runs, while player control is off or during a fight. Lines of scenes 0 and 1
    * are marked done with '1' so they run once per game; lines in other scenes can fire again
    * whenever their conditions hold.
    */
   private final void findNextEvent() {
      if (activeEvent <= 0 && playerControl && !inFight) {
         for (int i = sceneStartIndex[sceneId]; i < (sceneId == 40 ? scriptLines.length : sceneStartIndex[sceneId + 1]); ++i) {
            // Lines are tested in order until one succeeds. A D or K condition that matches
            // consumes its state even when a later condition of the same line fails.
            if (this.parseNumber(scriptLines[i], 0, 0) != 1 && this.checkCondition(i)) {
               String line = scriptLines[i];
               int at;

               for (at = 0; line.charAt(at) != '@'; ++at) {
               }

               missionIndex = Integer.parseInt(line.substring(at + 1, line.length()));
               if ((sceneId == 0 || sceneId == 1) && scriptLines[i].charAt(0) == '0') {
                  scriptLines[i] = new StringBuffer().append("1").append(scriptLines[i].substring(1, scriptLines[i].length())).toString();
               }
               break;
            }
         }
      }
   }

   // Evaluates the trigger conditions of a script line; '|' and '&' chain conditions up to '@'
   private final boolean checkCondition(int line) {
      // Conditions are evaluated left to right with no precedence: '&' stops with false when the
      // result so far is false, '|' stops with true when it is true, and otherwise the next
      // condition overwrites the result. In "0A-201000200&S051@12", after the leading marker, the
      // player's x must lie between 100 and 200 and flag 5 must equal 1; the line then starts
      // mission 12.
      boolean result = false;
      String rest = scriptLines[line].substring(1, scriptLines[line].length());

      char ch;
      while ((ch = rest.charAt(0)) != '@') {
         if (ch == '|') {
            if (!result) {
               rest = rest.substring(1, rest.length());
               continue;
            }
         } else {
            if (ch != '&') {
               if (ch == 'A') {
                  // A: a two-digit target followed by two four-digit bounds (11 characters).
                  // Target -1 tests cameraX, -2 tests the player's x, and 0 upward tests an
                  // element's actor; an absent player or actor fails at once. For the player and
                  // actors, the bounds may come in either order.
                  int target = this.parseNumber(rest, 1, 2);
                  if (target == -1) {
                     int from = this.parseNumber(rest, 3, 6);
                     int to = this.parseNumber(rest, 7, 10);
                     rest = rest.substring(11, rest.length());
                     if (cameraX >= from && cameraX <= to) {
                        result = true;
                     } else {
                        result = false;
                     }
                     continue;
                  }

                  if (target >= 0 && actorSlots[target] == -1) {
                     return false;
                  }

                  if (target == -2 && GameActor.player == null) {
                     return false;
                  }

                  short posX = target >= 0 ? actors[actorSlots[target]].posX : GameActor.player.posX;
                  int from = this.parseNumber(rest, 3, 6);
                  int to = this.parseNumber(rest, 7, 10);
                  rest = rest.substring(11, rest.length());
                  if (posX >= from && posX <= to || posX <= from && posX >= to) {
                     result = true;
                  } else {
                     result = false;
                  }
                  continue;
               }

               // C: a mode digit, two two-digit targets and a four-digit distance (10 characters).
               // It measures the second actor's x minus the first's, using the player when the
               // first target is -2. Mode 0 accepts a signed distance within 5 of the value; mode
               // 1 accepts an absolute distance up to the value.
               if (ch == 'C') {
                  int mode = this.parseNumber(rest, 1, 1);
                  int first = this.parseNumber(rest, 2, 3);
                  int second = this.parseNumber(rest, 4, 5);
                  if (first == -2) {
                     if (GameActor.player != null && actorSlots[second] != -1) {
                        int distance = actors[actorSlots[second]].posX - GameActor.player.posX;
                        if (mode == 0) {
                           if (distance >= this.parseNumber(rest, 6, 9) - 5 && distance <= this.parseNumber(rest, 6, 9) + 5) {
                              result = true;
                           } else {
                              result = false;
                           }
                        } else if (mode == 1) {
                           if (Math.abs(distance) <= this.parseNumber(rest, 6, 9)) {
                              result = true;
                           } else {
                              result = false;
                           }
                        }
                     } else {
                        result = false;
                     }
                  } else if (actorSlots[second] != -1 && actorSlots[first] != -1) {
                     int distance = actors[actorSlots[second]].posX - actors[actorSlots[first]].posX;
                     if (mode == 0) {
                        if (distance >= this.parseNumber(rest, 6, 9) - 5 && distance <= this.parseNumber(rest, 6, 9) + 5) {
                           result = true;
                        } else {
                           result = false;
                        }
                     } else if (mode == 1) {
                        if (Math.abs(distance) <= this.parseNumber(rest, 6, 9)) {
                           result = true;
                        } else {
                           result = false;
                        }
                     }
                  } else {
                     result = false;
                  }

                  rest = rest.substring(10, rest.length());
                  continue;
               }

               // T: true only on the frame where animFrame equals the three-digit value.
               if (ch == 'T') {
                  int frame = this.parseNumber(rest, 1, 3);
                  rest = rest.substring(4, rest.length());
                  if (animFrame == frame) {
                     result = true;
                  } else {
                     result = false;
                  }
                  continue;
               }

               // D: true once after dialog block N has finished. A match clears lastEvent, so the
               // condition cannot match again until the block is shown again.
               if (ch == 'D') {
                  int dialog = this.parseNumber(rest, 1, 3);
                  rest = rest.substring(4, rest.length());
                  if (lastEvent == dialog && activeEvent == -1) {
                     lastEvent = -1;
                     result = true;
                  } else {
                     result = false;
                  }
                  continue;
               }

               // F: true when the camera has settled (cameraClamped false) on the given target.
               // Values from 1000 name element value - 1000 as the focused actor; smaller values
               // are compared with cameraTarget.
               if (ch == 'F') {
                  int focus = this.parseNumber(rest, 1, 4);
                  rest = rest.substring(5, rest.length());
                  if (focus >= 1000) {
                     if (actorSlots[focus - 1000] != -1 && focusActor == actors[actorSlots[focus - 1000]] && !cameraClamped) {
                        result = true;
                     } else {
                        result = false;
                     }
                     continue;
                  }

                  if (focus == cameraTarget && !cameraClamped) {
                     result = true;
                  } else {
                     result = false;
                  }
                  continue;
               }

               // E: an overlay type digit and a two-digit frame; true on the frame where that
               // overlay's eventTimer equals the value.
               if (ch == 'E') {
                  int type = this.parseNumber(rest, 1, 1);
                  int time = this.parseNumber(rest, 2, 3);
                  rest = rest.substring(4, rest.length());
                  if (eventType == type && eventTimer == time) {
                     result = true;
                  } else {
                     result = false;
                  }
                  continue;
               }

               // B: a two-digit encounterId and a one-digit eventId.
               if (ch == 'B') {
                  if (encounterId == this.parseNumber(rest, 1, 2) && eventId == this.parseNumber(rest, 3, 3)) {
                     result = true;
                  } else {
                     result = false;
                  }

                  rest = rest.substring(4, rest.length());
                  continue;
               }

               // S: the flag named by two digits must equal the one-digit value.
               if (ch == 'S') {
                  if (flags[this.parseNumber(rest, 1, 2)] == this.parseNumber(rest, 3, 3)) {
                     result = true;
                  } else {
                     result = false;
                  }

                  rest = rest.substring(4, rest.length());
                  if (line == 345) {
                     System.out.println(new StringBuffer().append("isCondition - ").append(result).toString());
                  }
                  continue;
               }

               // K: true when fire is pressed while no overlay runs. It consumes the press and
               // skips the two characters after the K.
               if (ch == 'K') {
                  if (eventType == -1 && isKeyPressed(5)) {
                     result = true;
                  } else {
                     result = false;
                  }

                  rest = rest.substring(3, rest.length());
                  continue;
               }

               // R and W: the current route or village must equal the two-digit value, for example
               // after a choice on the map screen.
               if (ch == 'R') {
                  if (currentRoute == this.parseNumber(rest, 1, 2)) {
                     result = true;
                  } else {
                     result = false;
                  }

                  rest = rest.substring(3, rest.length());
                  continue;
               }

               if (ch == 'W') {
                  if (currentVillage == this.parseNumber(rest, 1, 2)) {
                     result = true;
                  } else {
                     result = false;
                  }

                  rest = rest.substring(3, rest.length());
               }
               continue;
            }

            // After '&' with a true result, the next condition decides. With a false result the
            // loop reaches the break and returns false.
            if (result) {
               rest = rest.substring(1, rest.length());
               continue;
            }
         }
         break;
      }

      return result;
   }

   /**
    * Parses the characters from start to end inclusive. Integer.parseInt accepts a leading '-', so
    * fields such as "-2" give negative targets.
    */
   private final int parseNumber(String text, int start, int end) {
      return Integer.parseInt(text.substring(start, end + 1));
   }

   /**
    * Executes the current mission text command by command until its closing '#', reading the text
    * on the first call. Each case parses fixed-width fields with parseNumber and strips exactly
    * its own characters, so the field widths here and in the data files must agree. An A command
    * with target -1 returns without consuming anything, and the next call resumes at it.
    */
   private final void runScript() {
      if (missionIndex == -1) {
         return;
      }

      if (currentMission == null) {
         currentMission = this.readMissionLine();
      }

      do {
         switch (currentMission.charAt(0)) {
         case '#':
            missionIndex = -1;
            currentMission = null;
            break;
         // A: a two-digit target and a two-digit state (5 characters). A state other than -1 is
         // applied with setState. State -1 removes the target: the player is cleared, or the
         // element's actor is released and its element state set to 1, so scene entry does not
         // spawn it again.
         case 'A': {
            int target = this.parseNumber(currentMission, 1, 2);
            if (target == -1) {
               return;
            }

            int state = this.parseNumber(currentMission, 3, 4);
            currentMission = currentMission.substring(5, currentMission.length());
            if (state != -1) {
               if (target == -2) {
                  if (GameActor.player == null) {
                     break;
                  }

                  GameActor.player.setState(state, false);
                  break;
               }

               if (actorSlots[target] != -1) {
                  actors[actorSlots[target]].setState(state, false);
               }
               break;
            }

            if (target == -2) {
               GameActor.player = null;
               break;
            }

            if (actorSlots[target] == -1) {
               break;
            }

            actors[actorSlots[target]].releaseSlot();
            elementStates[sceneId][target] = 1;
            break;
         }
         // B: target -1 starts a fight against an element's actor with the given encounterId,
         // fixing the camera range around the current view. With cameraX 300 in a 704 px scene,
         // the camera stays between 212 and 300, and fightTimer -5 freezes both fighters for five
         // frames. Other targets only skip three characters.
         case 'B':
            if (this.parseNumber(currentMission, 1, 2) == -1) {
               inFight = true;
               fightTimer = -5;
               eventId = -1;
               cameraMinX = Math.max(cameraX - 88, 0);
               cameraMaxX = Math.min(cameraX, sceneWidth[sceneId] - 176);
               int opponent = this.parseNumber(currentMission, 3, 4);
               encounterId = this.parseNumber(currentMission, 5, 6);
               fightActor = actors[actorSlots[opponent]];
               GameActor.playerOnLeft = GameActor.player.flipped;
               currentMission = currentMission.substring(7, currentMission.length());
               break;
            }

            currentMission = currentMission.substring(3, currentMission.length());
            break;
         // C: -1 and -2 place the pilot or the mech at a four-digit x, where digit 7 equal to 0
         // means flipped. -3 takes a pool actor of a two-digit type, with a facing digit, an x
         // relative to the player and a three-digit y (13 characters). An element index respawns
         // that element if it has no actor and marks it present.
         case 'C': {
            int target = this.parseNumber(currentMission, 1, 2);
            if (target == -1) {
               placePlayer(7, this.parseNumber(currentMission, 3, 6), 166, this.parseNumber(currentMission, 7, 7) == 0);
               currentMission = currentMission.substring(8, currentMission.length());
               break;
            }

            if (target == -2) {
               placePlayer(10, this.parseNumber(currentMission, 3, 6), 166, this.parseNumber(currentMission, 7, 7) == 0);
               currentMission = currentMission.substring(8, currentMission.length());
               break;
            }

            if (target == -3) {
               int slot = findFreeActor();
               if (slot != -1) {
                  GameActor actor = actors[slot];
                  actor.setType(this.parseNumber(currentMission, 3, 4));
                  actor.setFacing(this.parseNumber(currentMission, 5, 5) == 0);
                  actor.posX = (short) (this.parseNumber(currentMission, 6, 9) + GameActor.player.posX);
                  actor.posY = this.parseNumber(currentMission, 10, 12);
                  actor.free = false;
               }

               currentMission = currentMission.substring(13, currentMission.length());
               break;
            }

            if (actorSlots[target] == -1) {
               spawnActor(target);
               elementStates[sceneId][target] = 0;
            }

            currentMission = currentMission.substring(3, currentMission.length());
            break;
         }
         case 'D':
            // Freezes the player for the dialog. drawDialog releases it at the end only if subMode
            // and holdReason are both still 1.
            if (GameActor.player != null && GameActor.player.subMode == 0) {
               GameActor.player.subMode = 1;
               GameActor.player.holdReason = 1;
               GameActor.player.setState(0, false);
            }

            activeEvent = this.parseNumber(currentMission, 1, 3);
            lastEvent = activeEvent;
            dialogIndex = 0;
            currentMission = currentMission.substring(4, currentMission.length());
            break;
         case 'E': {
            flashPhase = 0;
            this.dialogLines = null;
            eventType = this.parseNumber(currentMission, 1, 1);
            int duration = this.parseNumber(currentMission, 2, 3);
            // Duration -2 cancels the running event and -1 makes it last until cancelled;
            // drawEventOverlay never advances the timer then. Any other value is a length in
            // frames.
            if (duration == -2) {
               eventType = -1;
               eventTimer = 0;
            } else if (duration == -1) {
               eventDuration = -1;
            } else {
               eventDuration = duration;
            }

            eventTimer = 0;
            currentMission = currentMission.substring(4, currentMission.length());
            break;
         }
         // F: values from 1000 focus the actor of element value - 1000 without changing
         // cameraTarget; smaller values focus the player and become cameraTarget. cameraClamped is
         // set so that an F condition waits until updateCamera has settled.
         case 'F': {
            int focus = this.parseNumber(currentMission, 1, 4);
            if (focus >= 1000) {
               focusActor = actors[actorSlots[focus - 1000]];
               System.out.println(new StringBuffer().append("focusEngine = ").append(focusActor.type).toString());
            } else {
               if (GameActor.player != null) {
                  focusActor = GameActor.player;
               }

               cameraTarget = this.parseNumber(currentMission, 1, 4);
            }

            cameraClamped = true;
            currentMission = currentMission.substring(5, currentMission.length());
            break;
         }
         // G: an id up to 10 adds that item a two-digit number of times and appends it to the
         // reward message. A larger id adds money in hundreds and replaces the message, so
         // "G110005" adds 500.
         case 'G': {
            byte item = (byte) this.parseNumber(currentMission, 1, 2);
            if (item <= 10) {
               GameActor.droppedItemId = item;
               GameActor.pendingItem = this.parseNumber(currentMission, 3, 4);

               for (int i = 0; i < GameActor.pendingItem; ++i) {
                  GameActor.updateInventory(1);
               }

               pendingMessage = new StringBuffer().append(pendingMessage).append("  ").append(GameActor.itemNames[GameActor.droppedItemId]).append("X").append(GameActor.pendingItem).toString();
               currentMission = currentMission.substring(5, currentMission.length());
               break;
            }

            GameActor.playerStats[6] += this.parseNumber(currentMission, 3, 6) * 100;
            pendingMessage = new StringBuffer().append("卡鲁：").append(this.parseNumber(currentMission, 3, 6) * 100).toString();
            currentMission = currentMission.substring(7, currentMission.length());
            break;
         }
         // H: a two-digit screen number. Screen 4 also carries the offered route and village, two
         // digits each.
         case 'H': {
            byte screen = (byte) this.parseNumber(currentMission, 1, 2);
            if (screen != 4) {
               this.setScreen(screen);
               currentMission = currentMission.substring(3, currentMission.length());
               break;
            }

            // The map screen is not opened here. It waits for the fade (event 6) to reach frame 7
            // in drawEventOverlay.
            pendingMapScreen = true;
            offeredRoute = this.parseNumber(currentMission, 3, 4);
            offeredVillage = this.parseNumber(currentMission, 5, 6);
            currentMission = currentMission.substring(7, currentMission.length());
            break;
         }
         // I: a two-digit target and a mode digit: 0 frees the target, 1 holds it as the D command
         // does, and 2 holds it with reason 2, which drawDialog does not release.
         case 'I': {
            int subMode = 0;
            int holdReason = 0;
            if (this.parseNumber(currentMission, 3, 3) == 0) {
               subMode = 0;
               holdReason = 0;
            } else if (this.parseNumber(currentMission, 3, 3) == 1) {
               subMode = 1;
               holdReason = 1;
            } else if (this.parseNumber(currentMission, 3, 3) == 2) {
               subMode = 1;
               holdReason = 2;
            }

            if (this.parseNumber(currentMission, 1, 2) == -2) {
               if (GameActor.player != null) {
                  GameActor.player.subMode = subMode;
                  GameActor.player.holdReason = holdReason;
               }
            } else if (actorSlots[this.parseNumber(currentMission, 1, 2)] != -1) {
               actors[actorSlots[this.parseNumber(currentMission, 1, 2)]].subMode = subMode;
               actors[actorSlots[this.parseNumber(currentMission, 1, 2)]].holdReason = holdReason;
            }

            currentMission = currentMission.substring(4, currentMission.length());
            break;
         }
         case 'M':
            // The player type and x position follow enterScene's argument order. The move is
            // deferred while a fade is running.
            this.transitionScene = this.parseNumber(currentMission, 1, 2);
            this.transitionPlayerType = this.parseNumber(currentMission, 3, 4);
            this.transitionPlayerX = this.parseNumber(currentMission, 5, 8);
            this.transitionFlip = this.parseNumber(currentMission, 9, 9) == 0;
            if (eventType == 6) {
               pendingMove = true;
            } else {
               enterScene(this.parseNumber(currentMission, 1, 2), this.parseNumber(currentMission, 3, 4), this.parseNumber(currentMission, 5, 8), 166, this.parseNumber(currentMission, 9, 9) == 0);
            }

            currentMission = currentMission.substring(10, currentMission.length());
            break;
         // N: selects actionHints[value] for the star key and clears the HUD message state.
         case 'N':
            resultState = 0;
            selectedItem = this.parseNumber(currentMission, 1, 2);
            currentMission = currentMission.substring(3, currentMission.length());
            break;
         // P: with a leading 1, sets upgradeLevels[row][column], given as one-digit indices, to a
         // four-digit value.
         case 'P':
            if (this.parseNumber(currentMission, 1, 1) == 1) {
               GameActor.upgradeLevels[this.parseNumber(currentMission, 2, 2)][this.parseNumber(currentMission, 3, 3)] = this.parseNumber(currentMission, 4, 7);
               currentMission = currentMission.substring(8, currentMission.length());
            }
            break;
         // R: stores a three-digit value in scrollOffset.
         case 'R':
            scrollOffset = this.parseNumber(currentMission, 1, 3);
            currentMission = currentMission.substring(4, currentMission.length());
            break;
         // S: 0 increments and 1 decrements the flag with the two-digit index; the S condition
         // then compares exact values.
         case 'S':
            if (this.parseNumber(currentMission, 1, 1) == 0) {
               ++flags[this.parseNumber(currentMission, 2, 3)];
            } else if (this.parseNumber(currentMission, 1, 1) == 1) {
               --flags[this.parseNumber(currentMission, 2, 3)];
            }

            currentMission = currentMission.substring(4, currentMission.length());
            break;
         // T: starts a marker by its state digit. The parameter is a two-digit element (or -2 for
         // the player) for the bubble, one digit for the arrow's side, or a four-digit x for the
         // ground marker. animFrame is reset to time the marker.
         case 'T':
            eventState = this.parseNumber(currentMission, 1, 1);
            if (eventState == 0) {
               currentMission = currentMission.substring(2, currentMission.length());
               break;
            }

            if (eventState == 1) {
               animFrame = 0;
               eventParam = this.parseNumber(currentMission, 2, 3);
               currentMission = currentMission.substring(4, currentMission.length());
               break;
            }

            if (eventState == 2) {
               animFrame = 0;
               eventParam = this.parseNumber(currentMission, 2, 2);
               currentMission = currentMission.substring(3, currentMission.length());
               break;
            }

            if (eventState == 4) {
               animFrame = 0;
               eventParam = this.parseNumber(currentMission, 2, 5);
               currentMission = currentMission.substring(6, currentMission.length());
            }
            break;
         // W: sets the camera x (-1), the player's x (-2) or an element actor's x to a four-digit
         // value (7 characters).
         case 'W':
            if (this.parseNumber(currentMission, 1, 2) == -1) {
               cameraX = this.parseNumber(currentMission, 3, 6);
            } else if (this.parseNumber(currentMission, 1, 2) == -2) {
               if (GameActor.player != null) {
                  GameActor.player.posX = (short) this.parseNumber(currentMission, 3, 6);
               }
            } else if (actorSlots[this.parseNumber(currentMission, 1, 2)] != -1) {
               actors[actorSlots[this.parseNumber(currentMission, 1, 2)]].posX = (short) this.parseNumber(currentMission, 3, 6);
            }

            currentMission = currentMission.substring(7, currentMission.length());
            break;
         // X: turns the player (-2) or an element's actor; digit 0 passes true to setFacing.
         case 'X': {
            int target = this.parseNumber(currentMission, 1, 2);
            if (target == -2) {
               if (GameActor.player != null) {
                  GameActor.player.setFacing(this.parseNumber(currentMission, 3, 3) == 0);
               }
            } else if (actorSlots[target] != -1) {
               actors[actorSlots[target]].setFacing(this.parseNumber(currentMission, 3, 3) == 0);
            }

            currentMission = currentMission.substring(4, currentMission.length());
            break;
         }
         default:
            break;
         }
      } while (missionIndex != -1);
   }

   /**
    * Reads /map<area>.bin into sceneObjects[area]: two shorts for the fixed-row count and the
    * scrolling-row count, then that many rows of byte tile, short x and short y.
    */
   private static final void loadMap(int area) {
      String path = new StringBuffer().append("/map").append(area).append(".bin").toString();
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

      try {
         sceneObjectStart[area] = in.readShort();
         sceneObjectCount = in.readShort();
         sceneObjects[area] = new short[sceneObjectStart[area] + sceneObjectCount][3];

         for (int i = 0; i < sceneObjectStart[area] + sceneObjectCount; ++i) {
            sceneObjects[area][i][0] = in.readByte();
            sceneObjects[area][i][1] = in.readShort();
            sceneObjects[area][i][2] = in.readShort();
         }

         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the element records of all 41 scenes from /dnElements.bin: a count byte per scene
    * followed by count 7-byte records, at offsets 0, 7, 14 and so on.
    */
   private final void loadElements() {
      elementOffsets = new int[41][];
      elementData = new byte[41][];
      String path = "/dnElements.bin";
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

      try {
         for (int i = 0; i < 41; ++i) {
            byte count = in.readByte();
            int size = count * 7;
            elementData[i] = new byte[size];
            in.read(elementData[i], 0, size);
            elementOffsets[i] = new int[count];

            for (int j = 0; j < count; ++j) {
               elementOffsets[i][j] = j * 7;
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads /tiles0.bin to /tiles5.bin into tileData: a count byte, then rows of short source x,
    * short source y, byte width, byte height and the packed transform-and-image byte.
    */
   private static final void loadTiles() {
      for (int i = 0; i < 6; ++i) {
         String path = new StringBuffer().append("/tiles").append(i).append(".bin").toString();
         DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

         try {
            byte count = in.readByte();
            tileData[i] = new short[count][5];

            for (int j = 0; j < count; ++j) {
               tileData[i][j][0] = in.readShort();
               tileData[i][j][1] = in.readShort();
               tileData[i][j][2] = in.readByte();
               tileData[i][j][3] = in.readByte();
               tileData[i][j][4] = in.readByte();
            }

            in.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Moves the game into a scene. It swaps in the area's images and loads its map; resets camera,
    * fight, dialog, overlay and marker state; sets route and village from sceneMenuIds; resets the
    * actor pool; maps elements to actors afresh and spawns those whose element state is 0; and
    * finally places the player, which sets focusActor again after the reset above cleared it.
    */
   private static final void enterScene(int scene, int playerType, int playerX, int playerY, boolean flipped) {
      sceneId = scene;
      images[0] = null;
      images[14] = null;

      for (int i = 0; i < unloadImageIds.length; ++i) {
         images[unloadImageIds[i]] = null;
      }

      // Images are loaded by the area's group. For example, scene 13 is area 12, whose group 3
      // loads images 1 and 8.
      int group = areaInfo[sceneToArea[sceneId]][0];

      for (int i = 0; i < imageGroups[group].length; ++i) {
         try {
            images[imageGroups[group][i]] = Image.createImage(new StringBuffer().append("/").append(imageGroups[group][i]).append(".png").toString());
            if (sceneId == 1) {
               images[6] = Image.createImage("/6.png");
            }
         } catch (Exception e) {
         }
      }

      loadMap(sceneToArea[sceneId]);
      logMemory(new StringBuffer().append("curScene = ").append(sceneId).toString());
      cameraX = 0;
      cameraY = 0;
      inFight = false;
      playerControl = true;
      resultState = 0;
      animFrame = 0;
      eventState = 0;
      eventId = -1;
      eventType = -1;
      activeEvent = -1;
      encounterId = -1;
      dialogIndex = 0;
      dialogPending = null;
      flags[3] = 0;
      flags[10] = 0;
      spawnAllowed = true;
      currentRoute = sceneMenuIds[sceneId][0];
      currentVillage = sceneMenuIds[sceneId][1];

      for (int i = 0; i < 15; ++i) {
         actors[i].reset();
      }

      cameraTarget = 0;
      fightActor = null;
      fightCountdown = -1;
      focusActor = null;
      actorSlots = null;
      System.gc();
      // actorSlots has one entry per 7-byte element record of the scene, each -1 until spawnActor
      // fills it.
      actorSlots = new int[elementData[sceneId].length / 7];
      System.out.println(new StringBuffer().append("dnelementsflag length = ").append(actorSlots.length).toString());

      for (int i = 0; i < elementData[sceneId].length / 7; ++i) {
         actorSlots[i] = -1;
      }

      for (int i = 0; i < elementData[sceneId].length / 7; ++i) {
         if (elementStates[sceneId][i] == 0) {
            spawnActor(i);
         }
      }

      placePlayer(playerType, playerX, playerY, flipped);
   }

   /**
    * Type 0 clears the player, 7 selects pilotActor and 10 selects mechActor. The camera puts the
    * player 58 px from the left edge when flipped, else 117 px, clamped at 0 and sceneWidth -
    * 176.
    */
   public static final void placePlayer(int type, int x, int y, boolean flipped) {
      if (type == 0) {
         GameActor.player = null;
      } else {
         if (type == 7) {
            GameActor.player = pilotActor;
         }

         if (type == 10) {
            GameActor.player = mechActor;
         }

         GameActor.player.posX = (short) x;
         GameActor.player.posY = y;
         GameActor.player.flipped = flipped;
         GameActor.player.free = false;
         GameActor.player.subMode = 0;
         GameActor.player.setState(0, false);
         focusActor = GameActor.player;
         // The camera is set at once, without updateCamera's 12 px step; for startGame's x 39
         // flipped it is max(39 - 58, 0) = 0.
         if (type == 7 || type == 10) {
            if (flipped) {
               cameraX = Math.max(x - 58, 0);
            } else {
               cameraX = Math.min(x - 117, sceneWidth[sceneId] - 176);
            }
         }
      }
   }

   /**
    * Claims a pool actor for element, records the slot in actorSlots and loads the element's
    * 7-byte record into it. When the pool is full it returns null and leaves the slot at -1.
    */
   public static final GameActor spawnActor(int element) {
      int slot = findFreeActor();
      if (slot >= 0) {
         GameActor actor = actors[slot];
         actor.slotIndex = element;
         actorSlots[element] = slot;
         actor.loadFromBytes(elementData[sceneId], elementOffsets[sceneId][element]);
         return actor;
      }
      return null;
   }

   /**
    * Runs one game frame of logic. Save points and the pound-key map come first, then the
    * post-fight result sequence, which suspends everything else while fightEndTimer is negative.
    * Otherwise it ticks the screen actors, starts and runs script missions, handles encounters and
    * the fight-start freeze, updates the player and pool actors, and moves the camera.
    */
   private final void updateGame() {
      if (GameActor.player != null && !inFight && activeEvent == -1) {
         short playerX = GameActor.player.posX;
         // Save points are scene 4 between x 166 and 194, and scenes 13, 19, 22, 27, 29 and 36
         // between x 46 and 74. Fire, as the raw 5 key or the mapped code 5, opens the journal at
         // the save question.
         if ((sceneId == 4 && playerX > 165 && playerX < 195 || (sceneId == 13 || sceneId == 19 || sceneId == 22 || sceneId == 27 || sceneId == 29 || sceneId == 36) && playerX > 45 && playerX < 75) && (isKeyPressed(KEY_NUM5) || isKeyPressed(5))) {
            dialogChoice = 2;
            this.setScreen((byte) 10);
         }
      }

      // Pound opens the map view-only: nothing is offered, so key 7 simply returns.
      if (!inFight && eventType == -1 && isKeyPressed(KEY_POUND)) {
         this.setScreen((byte) 4);
         offeredRoute = -1;
         offeredVillage = -1;
      }

      // A nonzero focusTimer counts to 8 and then moves the camera focus to element 4's actor.
      if (focusTimer > 0) {
         ++focusTimer;
         if (focusTimer >= 8) {
            focusActor = actors[actorSlots[4]];
            focusTimer = 0;
         }
      }

      // Post-fight sequence. Below -50 only the level-up notice shows. From -50 on, a dropped item
      // is added and announced (state 1), or the plain result shows (state 3). Each frame adds 1
      // until 0 restores control.
      if (fightEndTimer < 0) {
         playerControl = false;
         ++fightEndTimer;
         if (fightEndTimer < -50) {
            resultState = 5;
            return;
         }

         if (fightEndTimer == -50) {
            resultState = 0;
         }

         // With a full inventory the timer is pushed back by the step it just gained, holding the
         // question until the player answers: key 6 opens screen 5 to sort items, and key 7 gives
         // up the drop.
         if (GameActor.propDropped) {
            if (GameActor.inventoryCount >= GameActor.upgradeLevels[3][1]) {
               resultState = 2;
               --fightEndTimer;
               if (isKeyPressed(6)) {
                  this.setScreen((byte) 5);
                  screenActors[1].setState(1, false);
                  GameActor.cursor = 0;
               } else if (isKeyPressed(7)) {
                  resultState = 0;
                  GameActor.propDropped = false;
                  playerControl = true;
                  fightEndTimer = 0;
                  battleResult = "战斗胜利！";
               }

               return;
            }

            GameActor.updateInventory(1);
            GameActor.propDropped = false;
            resultState = 1;
         } else if (resultState == 0) {
            resultState = 3;
         }

         if (fightEndTimer == 0) {
            playerControl = true;
            resultState = 0;
            battleResult = "战斗胜利！";
         }

         return;
      }

      if (musicEnabled) {
         screenActors[0].updateState();
      }

      screenActors[1].updateState();
      this.findNextEvent();
      this.runScript();
      if (!updatesEnabled) {
         return;
      }

      this.updateEncounters();
      // A negative fightTimer is the fight's opening freeze. For five frames both fighters are
      // held (subMode 1) and the enemy is kept in state 0; then both are released.
      if (fightTimer < 0) {
         ++fightTimer;
         GameActor.player.subMode = 1;
         fightActor.subMode = 1;
         fightActor.state = 0;
         if (fightTimer == 0) {
            GameActor.player.subMode = 0;
            fightActor.subMode = 0;
         }
      }

      if (GameActor.player != null) {
         GameActor.player.updateState();
      }

      for (int i = 0; i < 15; ++i) {
         GameActor actor = actors[i];
         if (!actor.free) {
            actor.updateState();
         }
      }

      // Camera updates stop during cutscenes and while cameraLock is negative.
      if (!cutscene && cameraLock >= 0) {
         updateCamera();
      }
   }

   /**
    * Starts fights. A pending random encounter becomes a fight after 5 frames. Otherwise, in
    * scenes with encounters and outside fights, holds and result sequences, crossing a trigger x
    * can spawn an enemy at the edge of the view, freeze the player and start that countdown.
    */
   private final void updateEncounters() {
      if (fightCountdown >= 0) {
         ++fightCountdown;
         // At frame 5 the spawned enemy becomes the opponent with the same camera range and
         // opening freeze as the B command.
         if (fightCountdown == 5) {
            actors[fightEngineId].setState(0, false);
            fightCountdown = -1;
            inFight = true;
            fightTimer = -5;
            eventId = -1;
            cameraMinX = Math.max(cameraX - 88, 0);
            cameraMaxX = Math.min(cameraX, sceneWidth[sceneId] - 176);
            fightActor = actors[fightEngineId];
            GameActor.playerOnLeft = GameActor.player.flipped;
            System.out.println(new StringBuffer().append("fightEngineId = ").append(fightEngineId).toString());
         }
      }

      if (!inFight && spawnAllowed && fightEndTimer >= 0 && sceneEnemyIndex[sceneId] != -1 && GameActor.player != null && GameActor.player.subMode != 1) {
         // The cooldown advances only while encounters are possible.
         if (spawnCooldown >= 0) {
            ++spawnCooldown;
            if (spawnCooldown >= 50) {
               spawnCooldown = -1;
               lastTriggerIndex = -1;
            }
         }

         // Each trigger point is compared with the player's x within 5 px. lastTriggerIndex stops
         // the point just used from rolling again until the cooldown clears it.
         for (int i = 0; i < enemyTriggerPos[sceneEnemyIndex[sceneId]].length; ++i) {
            GameActor player = GameActor.player;
            if (player.posX >= enemyTriggerPos[sceneEnemyIndex[sceneId]][i] - 5 && player.posX <= enemyTriggerPos[sceneEnemyIndex[sceneId]][i] + 5 && lastTriggerIndex != i) {
               // chance is 0 to 99, so values of 40 and up spawn an enemy: a 60 percent chance per
               // trigger crossing.
               int chance = Math.abs(random.nextInt() % 100);
               System.out.println(new StringBuffer().append("temp == ").append(chance).toString());
               if (chance >= 40) {
                  int slot = findFreeActor();
                  if (slot >= 0) {
                     GameActor enemy = actors[slot];
                     // The enemy appears at the right edge of the view when the player is flipped,
                     // otherwise at the left edge.
                     enemy.posX = (short) (player.flipped ? cameraX + 176 : cameraX);
                     enemy.posY = 166;
                     int level;
                     // A row with one range uses that range. With two ranges, a coin flip picks
                     // one, 0 choosing the first. Row 3, {{25, 26}, {22, 23}}, gives level 25 or
                     // 26 and type 14 from the first range, or level 22 or 23 and type 16 from the
                     // second.
                     if (enemySpawnTable[sceneEnemyIndex[sceneId]].length != 1 && (enemySpawnTable[sceneEnemyIndex[sceneId]].length != 2 || Math.abs(random.nextInt() % 2) != 0)) {
                        enemy.flipped = !player.flipped;
                        byte minLevel = enemySpawnTable[sceneEnemyIndex[sceneId]][1][0];
                        byte maxLevel = enemySpawnTable[sceneEnemyIndex[sceneId]][1][1];
                        level = minLevel + Math.abs(random.nextInt() % (maxLevel - minLevel + 1));
                        if (level < 21) {
                           enemy.type = 15;
                           enemy.setState(7, false);
                        } else if (level >= 21) {
                           enemy.type = 16;
                           enemy.setState(7, false);
                        }
                     } else {
                        byte minLevel = enemySpawnTable[sceneEnemyIndex[sceneId]][0][0];
                        byte maxLevel = enemySpawnTable[sceneEnemyIndex[sceneId]][0][1];
                        level = minLevel + Math.abs(random.nextInt() % (maxLevel - minLevel + 1));
                        if (level < 16) {
                           enemy.type = 13;
                        } else if (level >= 16 && level < 25) {
                           enemy.type = 9;
                        } else {
                           enemy.type = 14;
                        }

                        enemy.flipped = player.flipped;
                        enemy.setState(1, false);
                     }

                     // The spawn turns off spawnAllowed and player control, puts the player in
                     // state 13 and starts the 5-frame countdown; enterScene sets spawnAllowed
                     // back to true.
                     spawnCooldown = 0;
                     lastTriggerIndex = (byte) i;
                     enemy.slotIndex = -1;
                     fightEngineId = (byte) slot;
                     player.setState(13, false);
                     player.subMode = 1;
                     spawnAllowed = false;
                     fightCountdown = 0;
                     playerControl = false;
                     enemy.stats[0] = level;
                     // Stats grow with level. For type 13 at level 10: stats[1] and maxHp 3500,
                     // stats[2] 550, stats[3] 300, stats[4] 500 and stats[5] 200. Types above 14
                     // use higher bases and factors.
                     enemy.stats[1] = (enemy.type <= 14 ? 2500 : 2000) + enemy.stats[0] * 100;
                     enemy.maxHp = enemy.stats[1];
                     enemy.stats[2] = (enemy.type <= 14 ? 350 : 370) + enemy.stats[0] * 20;
                     enemy.stats[3] = (enemy.type <= 14 ? 200 : 300) + enemy.stats[0] * 10;
                     enemy.stats[4] = enemy.stats[0] * (enemy.type <= 14 ? 50 : 80);
                     enemy.stats[5] = enemy.stats[0] * (enemy.type <= 14 ? 20 : 30);
                  }
               }
            }
         }
      }
   }

   /**
    * Draws a tile of the current area's image group at screen (x, y). The packed byte holds the
    * transform in its low 3 bits and the image number above them: 44 gives transform 4 (mirror)
    * from images[5]. As in drawSprite, the source rectangle is moved to where the transform puts
    * it in the whole image, and 90 and 270 degree turns swap width and height.
    */
   private static final void drawTile(Graphics g, int tile, int x, int y) {
      int group = areaInfo[sceneToArea[sceneId]][0];
      int srcX = tileData[group][tile][0];
      int srcY = tileData[group][tile][1];
      short width = tileData[group][tile][2];
      short height = tileData[group][tile][3];
      int transform = tileData[group][tile][4] & 7;
      int imageIndex = tileData[group][tile][4] >> 3 & 0x1f;
      Image image = images[imageIndex];
      if (transform == 4) {
         transform = Sprite.TRANS_MIRROR;
         srcX = image.getWidth() - tileData[group][tile][0] - tileData[group][tile][2];
      } else if (transform == 5) {
         transform = Sprite.TRANS_MIRROR_ROT180;
         srcY = image.getHeight() - tileData[group][tile][1] - tileData[group][tile][3];
      } else if (transform == 2) {
         transform = Sprite.TRANS_ROT180;
         srcX = image.getWidth() - tileData[group][tile][0] - tileData[group][tile][2];
         srcY = image.getHeight() - tileData[group][tile][1] - tileData[group][tile][3];
      } else if (transform == 3) {
         transform = Sprite.TRANS_ROT90;
         srcX = image.getHeight() - tileData[group][tile][1] - tileData[group][tile][3];
         srcY = tileData[group][tile][0];
         width = tileData[group][tile][3];
         height = tileData[group][tile][2];
      } else if (transform == 1) {
         transform = Sprite.TRANS_ROT270;
         srcX = tileData[group][tile][1];
         srcY = image.getWidth() - tileData[group][tile][0] - tileData[group][tile][2];
         width = tileData[group][tile][3];
         height = tileData[group][tile][2];
      }

      g.setClip(x, y, width, height);
      if (transform == 0) {
         g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Records the view width and creates a width by 44 image with its Graphics.
    */
   private static final void createBuffer(int width, int height) {
      viewWidth = width;
      bufferImage = Image.createImage(width, 44);
      bufferGraphics = bufferImage.getGraphics();
   }

   /**
    * Draws the map, or, while screenFlash is set, fills the screen with colours alternating each
    * frame instead.
    */
   private static final void drawBackground() {
      if (screenFlash) {
         graphics.setClip(0, 0, 176, 208);
         if (animFrame % 2 == 0) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(0);
         }

         graphics.fillRect(0, 0, 176, 208);
      } else {
         drawMap();
         if (hasBackground) {
            clearScreen();
         }
      }
   }

   /**
    * Draws the bottom HUD when enabled: the cached frame image, then either a message line driven
    * by resultState and pendingMessage outside fights, or the energy and ammo bars during fights.
    */
   private static final void drawHud() {
      if (!drawHudEnabled) {
         return;
      }

      if (hudBuffer == null) {
         hudBuffer = Image.createImage(176, 32);
         hudGraphics = hudBuffer.getGraphics();
         Graphics screen = graphics;
         graphics = hudGraphics;
         drawPanel(0, 0, 176, 32);
         drawSprite(0, 0, 0, 0);
         drawSprite(6, 5, 6, 0);
         drawSprite(7, 171, 6, 0);
         graphics = screen;
      }

      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(hudBuffer, 0, 172, 0);
      if (!inFight) {
         drawPanel(5, 176, 166, 24);
         drawSprite(52, 10, 197, 0);
         drawSprite(53, 153, 197, 0);
         graphics.setFont(smallFont);
         graphics.setColor(16777215);
         // The scene name shows when no reward message is pending; star then switches to the
         // current action hint if one is set.
         if (pendingMessage.equals("")) {
            if (resultState == 0) {
               marqueeX = 80;
               graphics.drawString(sceneNames[sceneId], 88, 179, Graphics.TOP | Graphics.HCENTER);
               if (isKeyPressed(KEY_STAR) && selectedItem != -1 && activeEvent == -1 && eventType == -1) {
                  resultState = 4;
               }
            } else if (resultState == 1) {
               drawText(new StringBuffer().append(battleResult).append("，得到").append(GameActor.itemNames[GameActor.droppedItemId]).toString(), 30);
               if (isKeyPressed(KEY_NUM5) || isKeyPressed(5)) {
                  fightEndTimer = 0;
                  resultState = 0;
                  battleResult = "战斗胜利！";
                  playerControl = true;
               }
            } else if (resultState == 2) {
               graphics.drawString("否", 5, 179, 0);
               graphics.drawString("是", 171, 179, Graphics.TOP | Graphics.RIGHT);
               drawText(new StringBuffer().append(battleResult).append("，得到").append(GameActor.itemNames[GameActor.droppedItemId]).append("  道具栏已满，是否整理道具？").toString(), 30);
            } else if (resultState == 3) {
               drawText(battleResult, 30);
               if (isKeyPressed(KEY_NUM5) || isKeyPressed(5)) {
                  fightEndTimer = 0;
                  resultState = 0;
                  battleResult = "战斗胜利！";
                  playerControl = true;
               }
            } else if (resultState == 4) {
               ++messageTimer;
               if (messageTimer >= 40) {
                  messageTimer = 0;
                  resultState = 0;
               }

               drawText(actionHints[selectedItem], 30);
            } else if (resultState == 5) {
               graphics.setColor(16711680);
               graphics.drawString("等级提升", 88, 179, Graphics.TOP | Graphics.HCENTER);
               graphics.setColor(16777215);
            }
         } else {
            // On its first frame the reward message gets the gain prefix and, if the inventory is
            // full, a full-inventory note; it then scrolls for 50 frames.
            if (messageTimer == 0) {
               pendingMessage = new StringBuffer().append("得到").append(pendingMessage).toString();
               if (GameActor.inventoryCount >= GameActor.upgradeLevels[3][1]) {
                  pendingMessage = new StringBuffer().append(pendingMessage).append("  道具栏已满").toString();
               }
            }

            drawText(pendingMessage, 30);
            ++messageTimer;
            if (messageTimer >= 50) {
               pendingMessage = "";
               messageTimer = 0;
            }
         }
      } else {
         messageTimer = 0;
         graphics.setColor(0);
         // Energy is upgradeLevels[4][0] out of 12. The black triangles cover 7 px per missing
         // unit from the right end of the bar: at 8 the cover spans x 104 to 132.
         int energy = GameActor.upgradeLevels[4][0];
         if (energy < 12) {
            if (energy == 0) {
               graphics.fillTriangle(51, 181, 132, 181, 128, 185);
               graphics.fillTriangle(47, 185, 51, 181, 128, 185);
            } else {
               graphics.fillTriangle(132 - (12 - energy) * 7, 181, 132, 181, 128, 185);
               graphics.fillTriangle(128 - (12 - energy) * 7, 185, 132 - (12 - energy) * 7, 181, 128, 185);
            }
         }

         int ammo = GameActor.weaponStats[1][1];
         // Ammo capacity is 6 plus weaponStats[1][0], each round worth 81 / capacity px, and the
         // cover grows from the left. With capacity 6 the step is 13, and 4 rounds left cover x 46
         // to 72.
         int step = 81 / (6 + GameActor.weaponStats[1][0]);
         if (ammo < 6 + GameActor.weaponStats[1][0]) {
            if (ammo == 0) {
               graphics.fillTriangle(127, 191, 46, 191, 42, 195);
               graphics.fillTriangle(123, 195, 127, 191, 42, 195);
            } else {
               graphics.fillTriangle(46 + (6 + GameActor.weaponStats[1][0] - ammo) * step, 191, 46, 191, 42, 195);
               graphics.fillTriangle(42 + (6 + GameActor.weaponStats[1][0] - ammo) * step, 195, 46 + (6 + GameActor.weaponStats[1][0] - ammo) * step, 191, 42, 195);
            }
         }

         graphics.setFont(smallFont);
         graphics.setColor(16777215);
         graphics.drawString("能源", 7, 179, Graphics.TOP | Graphics.LEFT);
         graphics.drawString("弹药", 168, 179, Graphics.TOP | Graphics.RIGHT);
      }
   }

   /**
    * Fills the sky by image group, then draws the area's scrolling rows culled to screen x from
    * -margin to viewWidth. Each row is also drawn one loop width further on, and two loop widths
    * on unless cameraTarget is -1, so the scenery repeats. In area 11 (loop 704, margin 100), a
    * row at x 50 with cameraX 700 draws its second copy at screen x 54.
    */
   private static final void drawMap() {
      int area = sceneToArea[sceneId];
      int margin = areaInfo[sceneToArea[sceneId]][1];
      int count = sceneObjects[area].length;
      int group = areaInfo[sceneToArea[sceneId]][0];
      graphics.setClip(0, 0, 176, 176);
      if (firstFrame) {
         firstFrame = false;
      }

      if (group != 0 && group != 2 && group != 3) {
         if (group == 1) {
            graphics.setColor(4873872);
            graphics.fillRect(0, 0, 176, 176);
         } else if (group == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 176);
         }
      } else {
         graphics.setColor(10086911);
         graphics.fillRect(0, 0, 176, 176);
      }

      if (cameraTarget != -1) {
         for (int i = sceneObjectStart[area]; i < count; ++i) {
            if (sceneObjects[area][i][1] > cameraX - margin && sceneObjects[area][i][1] < cameraX + viewWidth) {
               drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1] - cameraX, sceneObjects[area][i][2]);
            }

            if (sceneObjects[area][i][1] + areaInfo[area][2] > cameraX - margin && sceneObjects[area][i][1] + areaInfo[area][2] < cameraX + viewWidth) {
               drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1] + areaInfo[area][2] - cameraX, sceneObjects[area][i][2]);
            }

            if (sceneObjects[area][i][1] + areaInfo[area][2] * 2 > cameraX - margin && sceneObjects[area][i][1] + areaInfo[area][2] * 2 < cameraX + viewWidth) {
               drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1] + areaInfo[area][2] * 2 - cameraX, sceneObjects[area][i][2]);
            }
         }
      } else if (cameraTarget == -1) {
         for (int i = sceneObjectStart[area]; i < count; ++i) {
            if (sceneObjects[area][i][1] > cameraX - margin && sceneObjects[area][i][1] < cameraX + viewWidth) {
               drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1] - cameraX, sceneObjects[area][i][2]);
            }

            if (sceneObjects[area][i][1] + areaInfo[area][2] > cameraX - margin && sceneObjects[area][i][1] + areaInfo[area][2] < cameraX + viewWidth) {
               drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1] + areaInfo[area][2] - cameraX, sceneObjects[area][i][2]);
            }
         }
      }
   }

   /**
    * Plays scene 16 as a fixed timeline on animFrame: four 20-frame shots, each with its own
    * camera x, portraits, figures and line, drawn over the area's fixed rows and culled scrolling
    * rows. From frame 80 it fades, and at frame 87 it enters scene 15 with the pilot at x 190.
    */
   private final void drawFlashback() {
      int area = sceneToArea[sceneId];
      int margin = areaInfo[sceneToArea[sceneId]][1];
      int count = sceneObjects[area].length;
      if (animFrame < 20) {
         cameraX = 224;
      } else if (animFrame >= 20 && animFrame < 40) {
         cameraX = 510;
      } else if (animFrame >= 40 && animFrame < 60) {
         cameraX = 510;
      } else if (animFrame >= 60) {
         cameraX = 224;
      }

      graphics.setColor(14408667);
      graphics.fillRect(0, 0, 176, 176);

      // Fixed rows are drawn at their stored screen positions, without the camera offset.
      for (int i = 0; i < sceneObjectStart[area]; ++i) {
         drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1], sceneObjects[area][i][2]);
      }

      for (int i = sceneObjectStart[area]; i < count; ++i) {
         if (sceneObjects[area][i][1] > cameraX - margin && sceneObjects[area][i][1] < cameraX + viewWidth) {
            drawTile(graphics, sceneObjects[area][i][0], sceneObjects[area][i][1] - cameraX, sceneObjects[area][i][2]);
         }
      }

      drawPanel(0, 172, 176, 36);
      drawSprite(39, 0, 172, 0);
      drawPanel(0, 0, 176, 45);
      drawSprite(40, 0, 0, 0);
      graphics.setFont(smallFont);
      graphics.setColor(16777215);
      graphics.drawString("遥远的回忆", 88, 179, Graphics.TOP | Graphics.HCENTER);
      if (animFrame < 20) {
         GameActor.drawShadow(7, 50, 165);
         drawSprite(41, 4, 4, 0);
         drawSprite(47, 7, 7, 0);
         drawSprite(43, 50, 166, 0);
         graphics.setColor(16777215);
         graphics.drawString("诺婷：爸爸！妈妈！", 48, 6, 0);
      } else if (animFrame >= 20 && animFrame < 40) {
         GameActor.drawShadow(7, 80, 165);
         GameActor.drawShadow(7, 110, 165);
         drawSprite(42, 2, 2, 0);
         drawSprite(49, 14, 5, 0);
         drawSprite(44, 80, 166, 0);
         drawSprite(45, 110, 166, 0);
         graphics.setColor(16777215);
         graphics.drawString("父亲：小婷！快跑！", 48, 6, 0);
      } else if (animFrame >= 40 && animFrame < 60) {
         GameActor.drawShadow(21, 80, 165);
         GameActor.drawShadow(22, 110, 165);
         GameActor.drawShadow(9, 150, 165);
         drawSprite(42, 2, 2, 0);
         drawSprite(48, 14, 5, 0);
         drawSprite(44, 80, 166, 0);
         drawSprite(45, 110, 166, 0);
         drawSprite(46, 130, 160, 0);
         graphics.setColor(16777215);
         graphics.drawString("母亲：啊！", 48, 6, 0);
      } else if (animFrame >= 60) {
         GameActor.drawShadow(7, 50, 165);
         drawSprite(41, 4, 4, 0);
         drawSprite(47, 7, 7, 0);
         drawSprite(43, 50, 166, 0);
         graphics.setColor(16777215);
         graphics.drawString("诺婷：不！！！！", 48, 6, 0);
      }

      if (animFrame >= 80) {
         drawFade(0, 0, 176, 208);
         if (animFrame >= 87) {
            enterScene(15, 7, 190, 166, true);
         }
      }
   }

   /**
    * Draws the overlay given by eventType and advances its timer, ending it after eventDuration
    * frames unless the duration is -1. With no overlay it restores scene drawing and the HUD. Some
    * overlays switch scenes or screens themselves.
    */
   private final void drawEventOverlay() {
      if (eventType == -1) {
         sceneActive = true;
         flashPhase = 0;
         drawHudEnabled = true;
         return;
      }

      switch (eventType) {
      // Title card. It draws the chapter title and also sets chapter by scene, with scene 9
      // choosing chapter 2 or 3 by flag 57; it fades from frame 20.
      case 0:
         sceneActive = false;
         drawPanel(0, 0, 176, 208);
         graphics.setColor(16777215);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
         if (sceneId == 0) {
            drawSprite(0, 0, 96, 0);
            graphics.drawString("遥 远 的 回 忆", 88, 104, Graphics.TOP | Graphics.HCENTER);
         } else if (sceneId == 1) {
            chapter = 1;
            drawSprite(0, 0, 96, 0);
            graphics.drawString("第一章   到任", 88, 104, Graphics.TOP | Graphics.HCENTER);
         } else if (sceneId == 9 && flags[57] == 0) {
            chapter = 2;
            drawSprite(0, 0, 96, 0);
            graphics.drawString("第二章  心灵的战火", 88, 104, Graphics.TOP | Graphics.HCENTER);
         } else if (sceneId == 9 && flags[57] == 1) {
            chapter = 3;
            drawSprite(0, 0, 96, 0);
            graphics.drawString("第三章  特利亚的奸商", 88, 104, Graphics.TOP | Graphics.HCENTER);
         }

         graphics.setFont(smallFont);
         if (eventTimer >= 20) {
            drawFade(0, 0, 176, 208);
         }

         drawHudEnabled = false;
         break;
      // Snow over a black middle band; a snow overlay with a finite duration also runs the fade.
      case 1:
         sceneActive = false;
         graphics.setClip(0, 48, 176, 124);
         graphics.setColor(0);
         graphics.fillRect(0, 48, 176, 124);
         this.drawSnow();
         drawHudEnabled = true;
         if (eventDuration != -1) {
            drawFade(0, 0, 176, 208);
         }
         break;
      // Fades for 8 frames, then shows a two-line time caption on a black screen until frame 30.
      case 2:
         graphics.setClip(0, 0, 176, 208);
         if (eventTimer < 8) {
            drawFade(0, 0, 176, 208);
         }

         if (eventTimer >= 8 && eventTimer <= 30) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            graphics.drawString("公元 2223-6-12", 88, 89, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("凌晨 2：08", 88, 119, Graphics.TOP | Graphics.HCENTER);
         }
         break;
      // Intro story. It frees images[1], stops the screen actor's ticking (musicEnabled false) and
      // scrolls storyText 2 px per frame until key 6 is pressed or the scroll reaches -600, which
      // takes 370 frames from the usual start of 140. It then moves to scene 1 without a player.
      case 3:
         if (images[1] != null) {
            images[1] = null;
            System.gc();
         }

         System.gc();
         musicEnabled = false;
         sceneActive = false;
         drawPanel(0, 0, 176, 208);
         drawHudEnabled = false;
         drawSprite(1, 0, 10, 0);
         graphics.drawString("重 装 灵 魂", 88, 20, Graphics.TOP | Graphics.HCENTER);
         this.drawDialogBox(storyText, 30, 88, true, Graphics.TOP | Graphics.HCENTER, 0, 90, 176, 85);
         if (!isKeyPressed(6) && textScrollY != -600) {
            break;
         }

         textScrollY = 140;
         ++sceneId;
         eventType = -1;
         enterScene(1, 0, 0, 0, true);
         musicEnabled = true;
         break;
      case 4:
         drawPanel(0, 0, 176, 208);
         break;
      // The fade's frame 7 is the common switch point: a deferred M move, a deferred map screen,
      // or a return to the menu when the player is in state 14.
      case 6:
         drawFade(0, 0, 176, 208);
         if (eventTimer == 7 && pendingMove) {
            pendingMove = false;
            enterScene(this.transitionScene, this.transitionPlayerType, this.transitionPlayerX, 166, this.transitionFlip);
         }

         if (eventTimer == 7 && pendingMapScreen) {
            pendingMapScreen = false;
            this.setScreen((byte) 4);
         }

         if (eventTimer == 7 && GameActor.player != null && GameActor.player.state == 14) {
            needReload = true;
            this.setScreen((byte) 1);
            GameActor.menuPage = 0;
            screenActors[0].state = 1;
         }
         break;
      case 7:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         break;
      default:
         break;
      }

      // eventTimer counts from 0, and the overlay ends on the frame it exceeds eventDuration, so a
      // duration of 10 draws for 11 frames.
      if (eventDuration != -1) {
         ++eventTimer;
         if (eventTimer > eventDuration) {
            eventTimer = 0;
            eventType = -1;
            sceneActive = true;
         }
      }
   }

   /**
    * Builds dialogLines once per text and reuses it until someone sets it to null, which the help
    * menu does before switching pages and the E command before an event such as the intro story
    * starts. lineCount starts at -1, so "&a&b|" gives 2 lines. It
    * borrows dialogPending and dialogIndex as scratch and resets them afterwards.
    */
   private final void drawDialogBox(String text, int lineHeight, int x, boolean autoScroll, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
      if (this.dialogLines == null) {
         int lineCount = -1;
         String rest = text;

         while (true) {
            char ch = rest.charAt(0);
            if (ch == '&') {
               ++lineCount;
            }

            if (ch == '|') {
               ++lineCount;
               this.dialogLines = new String[lineCount];
               dialogPending = text;

               for (int i = 0; i < lineCount; ++i) {
                  dialogIndex = i;
                  this.dialogLines[i] = this.readDialogLine();
               }

               dialogPending = null;
               dialogIndex = -1;
               break;
            }

            rest = rest.substring(1, rest.length());
         }
      }

      graphics.setColor(16777215);
      graphics.setFont(smallFont);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);

      // Lines are lineHeight apart, starting at textScrollY and clipped to the box, so scrolling
      // only changes textScrollY.
      for (int i = 0; i < this.dialogLines.length; ++i) {
         graphics.drawString(this.dialogLines[i], x, textScrollY + lineHeight * i, anchor);
      }

      graphics.setClip(0, 0, 176, 208);
      // Auto-scroll moves 2 px per call; the caller tests textScrollY to end it.
      if (autoScroll) {
         graphics.drawString("跳过", 166, 188, Graphics.TOP | Graphics.RIGHT);
         textScrollY -= 2;
      }
   }

   /**
    * Scrolls text through the HUD line as a marquee of two copies. The width is estimated as the
    * width of one wide character times the length. A text whose width plus gap is at most 140 px
    * gets its second copy one screen width behind; a longer text's second copy follows at its
    * width plus gap. If characters measure 12 px, a 20-character text is 240 px wide, so its
    * second copy starts 270 px after the first.
    */
   public static final void drawText(String text, int gap) {
      Graphics g = graphics;
      int textWidth = smallFont.charWidth('好') * text.length();
      int nextX;
      if (textWidth + gap <= 140) {
         nextX = marqueeX + 176;
      } else {
         nextX = marqueeX + textWidth + gap;
      }

      g.setClip(25, 176, 126, 30);
      g.drawString(text, marqueeX, 179, 0);
      g.drawString(text, nextX, 179, 0);
      // Each call moves 10 px left; once the first copy is fully off the left edge, the position
      // jumps to the second copy.
      marqueeX -= 10;
      if (marqueeX + textWidth < 0) {
         marqueeX = nextX;
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Blacks out the area and draws a bar centred at x 88 that widens 10 px per call, its colour
    * starting at 0xFF0000 and dropping by 0x0F0000 per step. flashPhase goes from 0 to 8 and wraps
    * to 0 after 8, so one fade is nine calls and the bar reaches 80 px.
    */
   private static final void drawFade(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(0);
      graphics.fillRect(x, y, width, height);
      int color = 16711680 - flashPhase * 983040;
      graphics.setColor(color);
      graphics.fillRect(88 - 5 * flashPhase, 180, 10 * flashPhase, 3);
      graphics.setColor(0);
      ++flashPhase;
      if (flashPhase > 8) {
         flashPhase = 0;
      }
   }

   /**
    * Moves the camera toward its target by at most 12 px per frame. Target -1 keeps scrolling and
    * wraps at the loop width, shifting actors and player back by the same amount so they keep
    * their place on screen; -2 leaves the camera alone. Otherwise the target is the fighters'
    * midpoint in a fight, or a point ahead of focusActor or of a fixed cameraTarget x, clamped to
    * the scene or fight range.
    */
   private static final void updateCamera() {
      if (cameraTarget == -1) {
         cameraX += 12;
         if (cameraX >= areaInfo[sceneToArea[sceneId]][2]) {
            cameraX -= areaInfo[sceneToArea[sceneId]][2];

            for (int i = 0; i < elementData[sceneId].length / 7; ++i) {
               if (actorSlots[i] != -1) {
                  actors[actorSlots[i]].posX -= areaInfo[sceneToArea[sceneId]][2];
               }
            }

            if (GameActor.player != null) {
               GameActor.player.posX -= areaInfo[sceneToArea[sceneId]][2];
            }
         }
         return;
      }

      if (cameraTarget == -2) {
         return;
      }

      int maxStep = cameraX + 12;
      int minStep = cameraX - 12;
      int targetX;
      int targetY;
      if (inFight && GameActor.player != null && fightActor != null) {
         // Fight camera: centred on the fighters' midpoint, since 88 is half the 176 px view.
         targetX = (GameActor.player.posX + fightActor.posX) / 2 - 88;
         targetY = 28;
      } else if (focusActor == null) {
         targetX = 0;
         targetY = 0;
      } else {
         if (!focusActor.flipped) {
            int lead;
            // Types 9 and 13 use the mirrored lead. Otherwise the actor sits 117 px from the left
            // edge when not flipped and 58 px when flipped.
            if (focusActor.type != 9 && focusActor.type != 13) {
               lead = 117;
            } else {
               lead = 58;
            }

            // cameraTarget 0 to 5 follows the actor's x; larger values are an x to aim at, using
            // the same lead.
            if (cameraTarget <= 5) {
               targetX = focusActor.posX - lead;
            } else {
               targetX = cameraTarget - lead;
            }
         } else {
            int lead;
            if (focusActor.type != 9 && focusActor.type != 13) {
               lead = 58;
            } else {
               lead = 117;
            }

            if (cameraTarget <= 5) {
               targetX = focusActor.posX - lead;
            } else {
               targetX = cameraTarget - lead;
            }
         }

         targetY = 28;
      }

      // For example, focus type 7 not flipped at x 400 with cameraX 250 gives a target of 283,
      // limited to 262; cameraClamped stays true until a frame reaches the target.
      if (targetX > maxStep) {
         cameraClamped = true;
         targetX = maxStep;
      } else if (targetX < minStep) {
         cameraClamped = true;
         targetX = minStep;
      } else {
         cameraClamped = false;
      }

      // The edge clamps clear cameraClamped, so stopping at a scene edge also counts as settled
      // for the F condition.
      if (targetX < (inFight ? cameraMinX : 0)) {
         targetX = inFight ? cameraMinX : 0;
         cameraClamped = false;
      } else if (targetX > (inFight ? cameraMaxX : sceneWidth[sceneId] - 176)) {
         targetX = inFight ? cameraMaxX : sceneWidth[sceneId] - 176;
         cameraClamped = false;
      }

      // With scrollLimit at 152 the cap is 0, so the 28 chosen above becomes 0.
      if (targetY < 0) {
         targetY = 0;
      } else if (targetY > scrollLimit - 152) {
         targetY = scrollLimit - 152;
      }

      cameraX = targetX;
      cameraY = targetY;
   }

   /**
    * When the game screen loses visibility, sends the game back to screen 1 through the reload
    * detour, with menu page 1.
    */
   public final void hideNotify() {
      if (screenId == 3) {
         needReload = true;
         this.setScreen((byte) 1);
         GameActor.menuPage = 1;
         screenActors[0].setState(1, false);
      }
   }

   public final void showNotify() {
   }
}
