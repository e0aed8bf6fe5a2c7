/*
 * Runs every menu and sprite actor through one class whose type field picks the behaviour: types 0
 * to 2 are full-screen menus and a shop, and higher types are animated actors. Each frame,
 * updateState dispatches to a per-type update and then applies velocity, and updateAndDraw draws
 * the HUD, shadow and frame before advancing the animation. Player progress lives in shared static
 * arrays that the menus, combat and HUD all read and write. Fights pair the static player with
 * GameCanvas.fightActor through dealDamage and onBattleEnd. initArrays and then loadSprites must
 * fill a type's static animation tables before setState or drawFrame use it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameActor {

	/**
	 * Read by updateAndDraw and passed to drawPanel, which picks between two mirrored HUD layouts.
	 * True puts the player's panel on the left and the enemy's on the right.
	 */
	public static boolean playerOnLeft = true;
	/**
	 * Shadow width in pixels for each actor type, read by drawShadow. The shadow's height is a
	 * third of the width, capped at 8. Types with 0 get a zero-sized ellipse, so no shadow shows.
	 */
	private static byte[] entitySizes = { 0, 0, 0, 0, 0, 0, 0, 16, 0, 45, 40, 0, 0, 40, 50, 40, 40, 40, 0, 0, 0, 16,
			16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 0 };

	/**
	 * Shop feedback timer drawn by drawBuyMenu. updateShop sets it to -30 when funds are short and
	 * 30 when the bag is full. Each draw moves it one step toward 0, and the message shows until
	 * it gets there. Any navigation key clears it at once.
	 */
	private static int messageTimer = 0;
	/**
	 * Frames left on an energy-refill item. While it is above 0, updatePlayerControl pins
	 * upgradeLevels[4][0] at 12 and counts this down once per frame.
	 */
	public static int healFrames;
	/**
	 * Frames left on an attack boost from applyItem. When the countdown in updatePlayerControl
	 * reaches 0, upgradeLevels[1][1] is rebuilt from the level as 500 + 120 per level, which drops
	 * the boost.
	 */
	public static int attackBoostFrames;
	/**
	 * The same countdown for the defense boost. At 0, upgradeLevels[2][1] returns to 300 + 80 per
	 * level.
	 */
	public static int defenseBoostFrames;
	/**
	 * Set by onBattleEnd when the drop roll lands inside a row of dropTable. droppedItemId then
	 * holds the item id.
	 */
	public static boolean propDropped = false;

	/** 加速度 */
	private int accel;

	/** 消逝动画计时 */
	private int vanishTimer = -1;

	/**
	 * AI plan chosen in state 0 of the enemy update methods; later states read it to decide when
	 * to stop. Negative values are a cooldown: state 0 adds 1 per frame and picks a new plan only
	 * after reaching 0. So -3 idles three frames, and the summon's -15 idles fifteen.
	 */
	private int aiState = 0;
	/**
	 * Counts shots fired in the special sequence (subMode 1, state 2). The second shot ends the
	 * sequence and resets this to 0.
	 */
	private byte comboCount = 0;

	/**
	 * Scroll offset for the upgrade page (item menu state 3), which has four rows but room for
	 * three. It becomes 1 when the cursor reaches row 3 and 0 when it reaches row 0. drawItemMenu
	 * shifts rows up by 31 px per unit, so rows 1 and 2 keep whichever view was set last.
	 */
	private static int shopTab = 0;

	/**
	 * Player progress, indexed by how the code uses it: 0 level, 1 unspent ability points, 2
	 * experience still needed for the next level, 3/4/5 attack, defense and shooting skill in
	 * percent (each point adds 10), 6 money. The combat formulas multiply by skill/100, so 100 is
	 * neutral.
	 */
	public static int[] playerStats = { 1, 1, 4000, 100, 100, 100, 10000};

	/**
	 * Level and current value per upgrade, as used elsewhere: [0] HP level and current HP (max is
	 * baseMaxHp + 500 per level), [1] sword level and sword power, [2] defense level and defense,
	 * [3] carry level and bag capacity. [4][0] is energy (0..12) and [5][0] is the special gauge
	 * (capped at 98).
	 */
	public static int[][] upgradeLevels = { { 0, 2500 }, { 0, 500 }, { 0, 300 }, { 0, 6 }, { 12 },
			{ 0 } };

	/**
	 * Max HP at HP level 0; drawPanel, drawBar and applyItem add 500 per level. Changing this
	 * field does not change heal amounts, because applyItem computes them from a literal 2500.
	 */
	public static int baseMaxHp = 2500;

	/**
	 * Gun upgrades as level/value pairs: [0] gun level and power (+30 per level), [1] ammo level
	 * and rounds left (a full load is level + 6), [2] reload level and a value lowered by 1 per
	 * level. updateEnergy derives the reload wait from the level alone, as 16 − level seconds.
	 */
	public static int[][] weaponStats = { { 0, 200 }, {  0, 6 }, { 0, 16 } };

	/**
	 * Enemy stats, filled by loadFromBytes for fight types: 0 level, 1 current HP, 2 attack, 3
	 * defense, 4 experience reward, 5 money reward. The level is also the percent chance the
	 * player passes to useItemOnTarget.
	 */
	public int[] stats = new int[6];

	/**
	 * HP at spawn. The enemy HUD bar scales current HP against it.
	 */
	public int maxHp;

	/* 每组三个值：道具索引、随机数下限、随机数上限 */
	private byte[][] dropTable = { { 0, 0, 30, 1, 30, 40, 5, 40, 50 }, { 0, 0, 10, 1, 10, 30, 2, 30, 40, 6, 40, 50 },
			{ 1, 0, 10, 2, 10, 30, 3, 30, 35, 4, 35, 40, 6, 40, 50 }, { 2, 0, 10, 7, 10, 30, 9, 30, 50 },
			{ 3, 0, 10, 4, 10, 20, 8, 20, 35, 10, 35, 50 } };

	/**
	 * One name per item id, in the same order as itemTable and the first eleven itemDescriptions.
	 */
	public static String[] itemNames = {"芯矿石", "芯结晶", "芯能药剂", "芯能胶囊", "绿之芯", "助燃剂", "催化剂",
			"能爆药剂", "核爆药剂", "液态凝胶", "芯能凝胶"};

	/**
	 * Bag contents as item ids, kept sorted ascending with every empty slot (-1) after the last
	 * item. Only the first upgradeLevels[3][1] slots are in use. The three starting items agree
	 * with inventoryCount = 3, and every insert and removal must keep the two in step.
	 */
	public static byte[] inventory = { 3, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/** 待存入背包的物品 */
	public static byte droppedItemId = -1;

	public static int pendingItem = -1;

	/** 道具数量 */
	public static int inventoryCount = 3;

	/**
	 * Per item id: an effect kind, a percent, a duration in frames and a price. Heals use the
	 * percent of max HP. Ids 5 and 6 use the frames for an energy refill, and ids 7 to 10 multiply
	 * attack or defense by percent/100 for that many frames. Column 3 is both the buy price and
	 * the sell refund. applyItem branches on the item id, not on the kind column.
	 */
	private int[][] itemTable = { { 0, 10, 0, 50 }, { 0, 15, 0, 150 }, { 0, 25, 0, 400 }, { 0, 50, 0, 900 },
			{ 0, 100, 0, 2000 }, { 4, 10, 100, 100 }, { 4, 10, 200, 200 }, { 1, 133, 100, 300 },
			{ 1, 150, 200, 800 }, { 2, 133, 100, 300 }, { 2, 150, 200, 800 } };

	/** 物品选中标记 */
	public static int cursor = 0;

	/**
	 * Indexed by item id (0..10) and then by page cursor. The skill page adds 11, the mech upgrade
	 * page 14 and the gun page 18, so each page's rows map onto consecutive entries.
	 */
	private String[] itemDescriptions = { "芯矿石，机体耐久恢复10%", "芯结晶，机体耐久恢复15%", "芯能药剂，机体耐久恢复25%",
			"芯能胶囊，机体耐久恢复50%", "绿之芯，机体耐久恢复100%",

			"助燃剂，机体能源持续10秒为最大状态", "催化剂，机体能源持续20秒为最大状态",

			"能爆药剂，战斗力*4/3，持续10秒", "核爆药剂，战斗力*3/2，持续20秒",

			"液态凝胶，防御力*4/3，持续10秒", "芯能凝胶，防御力*3/2，持续20秒",

			"点击确定键增加攻击技巧", "点击确定键增加防御技巧", "点击确定键增加射击技巧",

			"点击确定键增加机体耐久力", "点击确定键增加机体光剑攻击力",
			"点击确定键增加机体防御力", "点击确定键增加机体承重量", "点击确定键增加枪械威力", "点击确定键增加弹药数量",
			"点击确定键加快上弹速度" };

	/**
	 * Wall-clock bookkeeping for updateEnergy. A lastTickMillis of 0 means there was no earlier
	 * tick, so the first fight tick only records the time. The other two fields add up
	 * milliseconds toward the next energy change and the next reload.
	 */
	private long lastTickMillis;
	private long energyAccumMillis;
	private long reloadAccumMillis;

	/** X坐标 */
	public short posX;

	/** Y坐标 */
	public int posY;

	/** 面向 */
	public boolean flipped;

	/** 角色类型 */
	public int type;

	/** 管理槽索引 */
	public int slotIndex;

	/**
	 * The one actor that the enemy AI, damage and energy code treat as the player. Most update
	 * methods read its position and state every frame.
	 */
	public static GameActor player;

	/**
	 * Maps an animation type to the spriteData set whose modules drawFrame uses, so types share an
	 * atlas. Types 9, 12, 13 and 14 all draw from set 9, and types 6, 15 and 16 from set 15.
	 * Entries of -1 are types with no sprite drawing.
	 */
	private static final byte[] atlasIndex = { -1, -1, -1, -1, -1, -1,
			15, 7, 8, 9, 10, 11,
			9, 9, 9,
			15, 15,
			-1, -1, -1, -1,
			21, 21, 21, 21, 21, 21, 21, 21,
			21, 21, 21, 21, 21, 21, 21 };

	/**
	 * Pool flag: reset sets it true, and spawn code takes a free actor and sets it false.
	 */
	public boolean free;

	public static int difficulty = 1;

	/** 暂停 */
	public static boolean paused = false;

	/**
	 * Per-frame movement in pixels. updateState adds accel and accelY to these, then adds them to
	 * the position. Most behaviour code sets velX afresh each frame as a speed times getDirection.
	 */
	private int velX;
	private int velY;
	/**
	 * Behaviour variant. For the player, 1 is the special-attack sequence: damage it deals is
	 * halved, enemy AI makes no new decisions, and support actors are released. Type 7 and type 13
	 * use 0 and 1 to choose between two state tables.
	 */
	public int subMode;

	public int holdReason;

	/** 状态 */
	public int state;

	private int accelY;
	private boolean enabled = true;

	/**
	 * Current frame, step within the state's animation, and ticks spent on that step. setState
	 * resets them and advanceFrame moves them on. A negative frameTick makes advanceFrame stop.
	 */
	private int frameIndex;
	private int stepIndex;
	private byte frameTick;

	/**
	 * True when the state's last step has a duration of 0. advanceFrame then stays on that step
	 * instead of looping to step 0.
	 */
	private boolean holdLastFrame;

	/**
	 * Turns true on the tick the animation passes its last step, whether it loops or holds, and
	 * stays true until the next setState. Update methods use it to chain states.
	 */
	public boolean animEnded = false;

	private byte[] hitbox;

	/**
	 * slotIndex -1 detaches the actor from GameCanvas.actorSlots, so a later releaseSlot leaves
	 * the registry alone. Type 0 starts in state 1, the main menu's active state. The animation
	 * step and frame are left as they were.
	 */
	public final void setType(int type) {
		slotIndex = -1;
		this.type = type;
		if (this.type == 0) {
			state = 1;
		} else {
			state = 0;
		}
	}

	/**
	 * Frames since the last restarting setState or reset. totalFrames counts updateState calls and
	 * only grows.
	 */
	private int ageFrames = 0;

	private int totalFrames = 0;

	/**
	 * Reads one spawn record: a type byte, a level byte, and a flag byte whose bit 0 sets flipped.
	 * Then X is read through GameCanvas.readShort with the offset advanced by 2, and Y is read the
	 * same way. Only fight types 9 and 13 to 16 turn the level into stats.
	 */
	public final void loadFromBytes(byte[] data, int offset) {
		this.type = data[offset++];
		byte level = data[offset++];

		// Type 17 uses the level byte as its starting state instead; every other type starts in
		// state 0.
		if (type == 17) {
			state = level;
		} else {
			state = 0;
		}

		flipped = (data[offset++] & 1) != 0;
		this.posX = (short) GameCanvas.readShort(data, offset);
		offset += 2;
		this.posY = GameCanvas.readShort(data, offset++);
		if (type == 9 || type == 13 || type == 14 || type == 15 || type == 16) {
			this.stats[0] = level;
			// Types 9, 13 and 14 use the first base value of each pair and types 15 and 16 the
			// second. A level 3 type 9 gets HP 2800, attack 410, defense 230, exp 150 and money
			// 60. A level 3 type 15 gets HP 2300, attack 430, defense 330, exp 240 and money 90.
			this.stats[1] = ((type <= 14 ? 2500 : 2000) + this.stats[0] * 100);
			this.maxHp = stats[1];
			this.stats[2] = ((type <= 14 ? 350 : 370) + this.stats[0] * 20);
			this.stats[3] = ((type <= 14 ? 200 : 300) + this.stats[0] * 10);
			this.stats[4] = (this.stats[0] * (type <= 14 ? 50 : 80));
			this.stats[5] = (this.stats[0] * (type <= 14 ? 20 : 30));

		}
	}

	/**
	 * Switches state and restarts its animation. Types 0 and 1 have no animation, so only the
	 * number changes. Type 17 plays type 10's animations.
	 */
	public final void setState(int newState, boolean force) {
		int animType = type == 17 ? 10 : type;
		if (animType == 0 || animType == 1) {
			state = newState;
			return;
		}
		// A state of -1 leaves everything unchanged.
		if (newState == -1) {
			return;
		}
		// Asking for the current state does nothing without force. So the setState(0, false) calls
		// made every frame in idle states never restart the animation.
		if ((newState == state) && !force)
			return;
		ageFrames = 0;
		animEnded = false;
		state = newState;
		stepIndex = 0;
		frameTick = 0;
		// Table lookups throw when a type or state has no loaded animation. The exception is
		// printed and swallowed, and state has already changed, so the actor keeps the new state
		// with the old frame data.
		try {
			frameIndex = readFrameIndex(state, stepIndex, animType);
			holdLastFrame = false;
			computeHitbox();
			// Each step is a pair of bytes, frame then duration, so the last step's duration sits
			// at lastIndex*2+1. A duration of 0 there marks an animation that holds its last
			// frame.
			int lastIndex = stepCounts[animType][state] - 1;
			if (frameTimings[animType][state][lastIndex * 2 + 1] == 0) {
				holdLastFrame = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called once per drawn frame. animType names the type whose tables are used (10 for type 17).
	 */
	private final void advanceFrame(int animType) {
		if (frameIndex == -1)
			return;
		if(frameTick < 0)
			return;
		frameTick++;
		// A step lasts as many calls as its duration byte. With duration 3, the first two calls
		// return here and the third moves to the next step. A duration of 0 still lasts one call,
		// since frameTick is already 1.
		if (frameTick < frameTimings[animType][state][stepIndex * 2 + 1]) {
			return;
		}
		stepIndex++;
		int lastIndex = stepCounts[animType][state] - 1;
		// Past the last step, the animation loops to step 0, or stays on the last step when
		// holdLastFrame is set. animEnded is set in both cases, and while holding it is set again
		// on every later call.
		if (stepIndex > lastIndex) {
			if (holdLastFrame) {
				stepIndex = lastIndex;
			} else {
				stepIndex = 0;
			}
			animEnded = true;
		}
		frameIndex = readFrameIndex(state, stepIndex, animType);
		computeHitbox();
		frameTick = 0;
	}

	/**
	 * Blacks out the empty part of a 50-px bar instead of drawing the filled part. Player HP
	 * (barKind 0) is scaled by max/50: max 2500 and HP 1000 give 1000/50 = 20 px filled, so the
	 * black rect starts 20 px in and is 30 wide. Other bar kinds use this actor's stats[1] and
	 * maxHp, and at 0 HP the whole 52 px is blacked out.
	 */
	private final void drawBar(int x, int y, int barKind, boolean playerOnLeft) {
		GameCanvas.graphics.setColor(0);
		if (barKind == 0) {
			if (playerOnLeft) {
				GameCanvas.graphics
						.fillRect(
								x
										+ ((upgradeLevels[0][1]) / ((baseMaxHp + upgradeLevels[0][0] * 500)
												/ 50)), y, (50 - (upgradeLevels[0][1])
										/ ((baseMaxHp + upgradeLevels[0][0] * 500) / 50)), 3);
				// Masks the part of the gauge line not yet filled within the current 25-point
				// segment. A gauge of 60 gives 60 % 25 = 10, so black runs from 39 to 54 and 10 px
				// stay lit. The fightTimer*20 term slides the line with the panel.
				GameCanvas.graphics
						.drawLine((29 + upgradeLevels[5][0] % 25 + GameCanvas.fightTimer * 20),
								36, (54 + GameCanvas.fightTimer * 20), 36);
			} else {
				// The mirrored layout puts the black strip at the left end of the bar, 48 px
				// before x, with the same width as the empty part.
				GameCanvas.graphics.fillRect(x - 1 - 23 - 24, y,
						(50 - (upgradeLevels[0][1])
								/ ((baseMaxHp + upgradeLevels[0][0] * 500) / 50)), 3);
				GameCanvas.graphics
						.drawLine((121 - GameCanvas.fightTimer * 20), 36,
								(146 - upgradeLevels[5][0] % 25 - GameCanvas.fightTimer * 20), 36);
			}
		} else {
			if (playerOnLeft) {
				if (this.stats[1] > 0) {
					GameCanvas.graphics.fillRect(x - 1 - 23 - 28, y,
							(50 - (this.stats[1]) / (maxHp / 50)), 3);
				} else {
					GameCanvas.graphics.fillRect(x - 1 - 23 - 28, y, 52, 3);
				}
			} else {
				if (this.stats[1] > 0) {
					GameCanvas.graphics.fillRect(x
									+ ((this.stats[1]) / (maxHp / 50)), y,
							(50 - (this.stats[1]) / (maxHp / 50)), 3);
				} else {
					GameCanvas.graphics.fillRect(x -2, y, 52, 3);
				}
			}
		}
	}

	/**
	 * Draws one fighter's HUD: panelType 10 is the player's panel, and fight types 9 and 13 to 16
	 * draw this enemy's. Every horizontal position is offset by fightTimer*20. At -4, left-side
	 * parts sit 80 px further left and right-side parts 80 px further right; at 0 they sit in
	 * place.
	 */
	public final void drawPanel(int panelType, boolean playerOnLeft) {
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		if (panelType == 10) {
			if (playerOnLeft) {
				// At fightTimer -4, the panel background, both portraits and both frames are drawn
				// once into bufferImage by swapping GameCanvas.graphics, which is then restored.
				// Portrait image 5 is used for types up to 14 and image 24 otherwise, mirrored as
				// the side needs.
				if(GameCanvas.fightTimer == -4){
					Graphics savedGraphics = GameCanvas.graphics;
					GameCanvas.graphics = GameCanvas.bufferGraphics;
					GameCanvas.drawPanel(0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
					GameCanvas.graphics.drawRegion(GameCanvas.images[4], 0, 0, GameCanvas.images[4].getWidth(), GameCanvas.images[4].getHeight(), Sprite.TRANS_MIRROR,  3,  4, 0);
					if(GameCanvas.fightActor.type <= 14){
						GameCanvas.graphics.drawRegion(GameCanvas.images[5], 0, 0, GameCanvas.images[5].getWidth(), GameCanvas.images[5].getHeight(), Sprite.TRANS_MIRROR,  176 - 3,  4, Graphics.TOP+Graphics.RIGHT);
					}else{
						GameCanvas.graphics.drawImage(GameCanvas.images[24],  176,  4, Graphics.RIGHT+Graphics.TOP);
					}
					GameCanvas.drawSprite(2, 0, 0, 1);
					GameCanvas.drawSprite(3, 176, 0, 1);
					GameCanvas.graphics = savedGraphics;
				}
				// When fightTimer is 0 on screen 3 during a fight, the cached buffer is drawn in
				// one call. Otherwise the portrait and frame are drawn piece by piece at the
				// sliding offset.
				if(GameCanvas.screenId == 3 && GameCanvas.inFight && GameCanvas.fightTimer == 0){
					GameCanvas.graphics.drawImage(GameCanvas.bufferImage, 0, 0, 0);
				}else{
					GameCanvas.graphics.drawRegion(GameCanvas.images[4], 0, 0, GameCanvas.images[4].getWidth(), GameCanvas.images[4].getHeight(), Sprite.TRANS_MIRROR, 3 + GameCanvas.fightTimer * 20,  4, 0);
					GameCanvas.drawSprite(2, 0 + GameCanvas.fightTimer * 20, 0, 1);
				}
				// One marker for each full 25 points of special gauge. The gauge is capped at 98,
				// so there are at most three.
				if(upgradeLevels[5][0] >= 25){
					GameCanvas.drawSprite(20, 56 + GameCanvas.fightTimer * 20, 21, 1);
				}
				if(upgradeLevels[5][0] >= 50){
					GameCanvas.drawSprite(20, 65 + GameCanvas.fightTimer * 20, 21, 1);
				}
				if(upgradeLevels[5][0] >= 75){
					GameCanvas.drawSprite(20, 74 + GameCanvas.fightTimer * 20, 21, 1);
				}
				// Then the HP bar and three numbers: level, max HP (baseMaxHp + 500 per HP level)
				// and current HP.
				drawBar(47 + GameCanvas.fightTimer * 20, 13, 0, playerOnLeft);
				GameCanvas.drawNumber(playerStats[0], 14 + GameCanvas.fightTimer * 20, 34);
				GameCanvas.drawNumber(baseMaxHp + upgradeLevels[0][0] * 500, 69 + GameCanvas.fightTimer * 20, 3);
				GameCanvas.drawNumber(upgradeLevels[0][1], 98 + GameCanvas.fightTimer * 20, 3);
			} else {
				if(GameCanvas.fightTimer == -4){
					Graphics savedGraphics = GameCanvas.graphics;
					GameCanvas.graphics = GameCanvas.bufferGraphics;
					GameCanvas.drawPanel(0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
					GameCanvas.graphics.drawImage(GameCanvas.images[4], 137, 4, 0);
					if(GameCanvas.fightActor.type <= 14){
						GameCanvas.graphics.drawImage(GameCanvas.images[5], 3,  4, Graphics.TOP+Graphics.LEFT);
					}else{
						GameCanvas.graphics.drawRegion(GameCanvas.images[24], 0, 0, GameCanvas.images[24].getWidth(), GameCanvas.images[24].getHeight(), Sprite.TRANS_MIRROR,  3,  4, Graphics.TOP+Graphics.LEFT);
					}
					GameCanvas.drawSprite(2, 176, 0, 0);
					GameCanvas.drawSprite(3, 0, 0, 0);
					GameCanvas.graphics = savedGraphics;
				}
				if(GameCanvas.screenId == 3 && GameCanvas.inFight && GameCanvas.fightTimer == 0){
					GameCanvas.graphics.drawImage(GameCanvas.bufferImage, 0, 0, 0);
				}else{
					GameCanvas.graphics.drawImage(GameCanvas.images[4], 137 - GameCanvas.fightTimer * 20, 4, 0);
					GameCanvas.drawSprite(2, 176 - GameCanvas.fightTimer * 20, 0, 0);
				}
				if(upgradeLevels[5][0] >= 25){
					GameCanvas.drawSprite(20, 120 - GameCanvas.fightTimer * 20, 21, 0);
				}
				if(upgradeLevels[5][0] >= 50){
					GameCanvas.drawSprite(20, 111 - GameCanvas.fightTimer * 20, 21, 0);
				}
				if(upgradeLevels[5][0] >= 75){
					GameCanvas.drawSprite(20, 102 - GameCanvas.fightTimer * 20, 21, 0);
				}
				drawBar(127 - GameCanvas.fightTimer * 20, 13, 0, playerOnLeft);
				GameCanvas.drawNumber(playerStats[0], 170 - GameCanvas.fightTimer * 20, 34);
				GameCanvas.drawNumber(baseMaxHp + upgradeLevels[0][0] * 500, 131 - GameCanvas.fightTimer * 20, 3);
				GameCanvas.drawNumber(upgradeLevels[0][1], 102 - GameCanvas.fightTimer * 20, 3);
			}
		} else if (type == 9 || type == 13 || type == 14 || type == 15 || type == 16) {
			// Enemy HUD. While fightTimer is not 0, the portrait box is filled, clipped and
			// redrawn at the sliding offset. At 0, only the bar and numbers are drawn here.
			if (playerOnLeft) {
				if(GameCanvas.fightTimer != 0){
					GameCanvas.graphics.fillRect(136 - GameCanvas.fightTimer * 20, 4, 38,  32);
					GameCanvas.graphics.setClip(136 - GameCanvas.fightTimer * 20, 4, 38, 32);
					if(type <= 14){
						GameCanvas.graphics.drawRegion(GameCanvas.images[5], 0, 0, GameCanvas.images[5].getWidth(), GameCanvas.images[5].getHeight(), Sprite.TRANS_MIRROR,  173 - GameCanvas.fightTimer * 20,  4, Graphics.TOP+Graphics.RIGHT);
					}else{
						GameCanvas.graphics.drawImage(GameCanvas.images[24], 173 - GameCanvas.fightTimer * 20,  4, Graphics.TOP+Graphics.RIGHT);
					}
					GameCanvas.drawSprite(3, 176 - GameCanvas.fightTimer * 20, 0, 1);
				}
				// Bar and numbers for this enemy: level, maxHp and current HP, all from its own
				// fields.
				drawBar(127 - GameCanvas.fightTimer * 20, 35, 1, playerOnLeft);
				GameCanvas.drawNumber(this.stats[0], 160 - GameCanvas.fightTimer * 20, 34);
				GameCanvas.drawNumber(this.maxHp, 128 - GameCanvas.fightTimer * 20, 25);
				GameCanvas.drawNumber((this.stats[1]), 98 - GameCanvas.fightTimer * 20, 25);
			} else {
				if(GameCanvas.fightTimer != 0){
					GameCanvas.graphics.fillRect(2 + GameCanvas.fightTimer * 20, 4, 38, 32);
					GameCanvas.graphics.setClip(2 + GameCanvas.fightTimer * 20, 4, 38, 32);
					if(type <= 14){
						GameCanvas.graphics.drawImage(GameCanvas.images[5], 3 + GameCanvas.fightTimer * 20, 4, Graphics.TOP+Graphics.LEFT);
					}else{
						GameCanvas.graphics.drawRegion(GameCanvas.images[24], 0, 0, GameCanvas.images[24].getWidth(), GameCanvas.images[24].getHeight(), Sprite.TRANS_MIRROR, 3 + GameCanvas.fightTimer * 20,  4, Graphics.TOP+Graphics.LEFT);
					}
					GameCanvas.drawSprite(3, 0 + GameCanvas.fightTimer * 20, 0, 0);
				}
				drawBar(51 + GameCanvas.fightTimer * 20, 35, 1, playerOnLeft);
				GameCanvas.drawNumber(this.stats[0], 24 + GameCanvas.fightTimer * 20, 34);
				GameCanvas.drawNumber(this.maxHp, 70 + GameCanvas.fightTimer * 20, 25);
				GameCanvas.drawNumber((this.stats[1]), 100 + GameCanvas.fightTimer * 20, 25);
			}
		}
	}

	/**
	 * Menu types draw their screen and return before any sprite work. Sprite types draw HUD panels
	 * when fighting, then the shadow and frame relative to the camera offset, and then advance the
	 * animation by one tick.
	 */
	public final void updateAndDraw(int offsetX, int offsetY) {
		if (!enabled)
			return;

		try {
			int relX;
			int relY;
			if (type == 0) {
				drawMenu();
			}
			if (type == 1) {
				drawItemMenu();
			}
			if (type == 2) {
				drawBuyMenu();
			}

			if (type < 3)
				return;


			// Both panels come from this method: the type 10 actor draws the player panel, and
			// whichever actor is GameCanvas.fightActor draws its own.
			if (GameCanvas.inFight && type == 10) {
				drawPanel(10, playerOnLeft);
			}
			if (GameCanvas.inFight
					&& GameCanvas.fightActor == this) {
				drawPanel(GameCanvas.fightActor.type, playerOnLeft);
			}
			relX = posX - offsetX;
			relY = posY - offsetY;
			drawShadow(type, relX, relY);

			// While vanishTimer runs, frames where vanishTimer % 3 is 2 are skipped. The actor
			// blinks in the pattern drawn, drawn, hidden.
			if (vanishTimer >= 0) {
				if (vanishTimer % 3 != 2) {
					drawFrame(relX, relY, flipped, false, frameIndex, 0, type);
				}
			} else {
				drawFrame(relX, relY, flipped, false, frameIndex, 0, type);
			}

			// Pausing stops only the animation tick; the actor is still drawn on its current
			// frame.
			if (paused) {
				return;
			}
			if (type == 17) {
				advanceFrame(10);
			} else {
				advanceFrame(type);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws a black ellipse centred under the actor, 2 px above y. Size 40 gives height 40/3 = 13,
	 * capped to 8, so the ellipse spans x-20..x+20 and y-4..y+4. Each fill sets its own clip, and
	 * the clip is reset to the full 176x208 screen at the end.
	 */
	public static final void drawShadow(int type, int x, int y) {
		y = y - 2;
		byte size = entitySizes[type];
		int height = size / 3;
		if (height > 8) {
			height = 8;
		}
		GameCanvas.graphics.setColor(0);
		// Type 8 gets two shadows, one shifted 12 px left of centre and one 14 px right.
		if (type == 8) {
			GameCanvas.graphics.setClip(x - size / 2 - (12),
					y - (height / 2), size, height);
			GameCanvas.graphics.fillArc(x - size / 2 - (12), y - height
					/ 2, size, height, 0, 360);

			GameCanvas.graphics.setClip(x - size / 2 + (14),
					y - (height / 2), size, height);
			GameCanvas.graphics.fillArc(x - size / 2 + (14), y - height
					/ 2, size, height, 0, 360);
		} else {
			GameCanvas.graphics.setClip(x - size / 2,
					y - (height / 2), size, height);
			GameCanvas.graphics.fillArc(x - size / 2, y - height / 2,
					size, height, 0, 360);
		}
		GameCanvas.graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * The 4-byte hitbox array is reused on every call, so the returned array changes on the next
	 * call for this actor. When flipped, x is mirrored: left becomes minus the stored right,
	 * and right becomes minus the stored left. The box still runs from low x to high x. With no
	 * frame or no frame data, the previous box is kept.
	 */
	private final byte[] computeHitbox() {
		if (hitbox == null) {
			hitbox = new byte[4];
		}
		// Frame records in frameData are 9 bytes: a flags byte, then left, top, right and bottom
		// relative to the actor's position. The lookup uses type itself, without the 17-to-10
		// mapping that setState and drawFrame apply.
		byte[] frames = frameData[type];
		if ((frameIndex != -1) && (frames != null) && (frames.length != 0)) {
			hitbox[1] = frames[frameIndex * 9 + 1 + 1];
			hitbox[3] = frames[frameIndex * 9 + 3 + 1];

			if (flipped) {
				hitbox[0] = (byte) (-frames[frameIndex * 9 + 2 + 1]);
				hitbox[2] = (byte) (-frames[frameIndex * 9 + 0 + 1]);
			} else {
				hitbox[0] = frames[frameIndex * 9 + 0 + 1];
				hitbox[2] = frames[frameIndex * 9 + 2 + 1];
			}
		}
		return hitbox;
	}

	/**
	 * Tests overlap of the two actors' boxes in world space, one axis at a time. On each axis, one
	 * box's low edge must lie strictly inside the other box's span. Boxes whose low edges are
	 * equal count as not overlapping on that axis.
	 */
	private final boolean collidesWith(GameActor other) {
		byte[] box = computeHitbox();
		byte[] otherBox = other.computeHitbox();

		int left = this.posX + box[0];
		int top = this.posY + box[1];
		int right = this.posX + box[2];
		int bottom = this.posY + box[3];

		int otherLeft = other.posX + otherBox[0];
		int otherTop = other.posY + otherBox[1];
		int otherRight = other.posX + otherBox[2];
		int otherBottom = other.posY + otherBox[3];

		if (!(((left > otherLeft) && (left < otherRight)) || ((otherLeft > left) && (otherLeft < right))))
			return false;

		if (!(((top > otherTop) && (top < otherBottom)) || ((otherTop > top) && (otherTop < bottom))))
			return false;

		return true;
	}

	/**
	 * reset leaves free true. Spawning code sets it false after taking the actor.
	 */
	public final void releaseSlot() {
		// A slotIndex of -1 means the actor was never registered in actorSlots, as with helpers
		// spawned through setType.
		if (this.slotIndex != -1) {
			GameCanvas.actorSlots[this.slotIndex] = -1;
		}
		reset();
	}

	/**
	 * Runs the type's behaviour first, then applies accel and accelY to the velocities, then
	 * moves the actor. The player is clamped between those two steps, so a blocked velX never
	 * reaches posX. The method always returns true.
	 */
	public final boolean updateState() {
		// Types with no case here, such as 3 to 5 and 8, only have velocity and acceleration
		// applied below.
		switch (this.type) {
		case 0:
			updateMainMenu();
			break;
		case 1:
			updateItemMenu();
			break;
		case 2:
			updateShop();
			break;
		case 6:
			updateChase();
			break;
		case 7:
			updateGuard();
			break;
		case 9:
			updateSwordsman();
			break;
		case 10:
			updatePlayerControl();
			break;
		case 11:
			updateWait();
			break;
		case 12:
			updateSupport();
			break;
		case 13:
			updateArcher();
			break;
		case 14:
			updateCavalry();
			break;
		case 15:
			updateRanged();
			break;
		case 16:
			updateMage();
			break;
		case 17:
			// Type 17 follows scripted states: 0 stands, 11 walks at 6 px per frame, 19 dashes at
			// 12 px per frame, and 20 stands.
			if (this.state == 0) {
				this.velX = 0;
			}
			if (this.state == 11) {
				this.velX = (6 * getDirection());
			}
			// In state 2, after five qualifying frames while GameCanvas.focusActor is the actor in
			// slot 4 and cameraClamped is false, it switches to state 11 and resets waitFrames.
			// The break skips the setState(2) below, which is otherwise a no-op.
			if (this.state == 2) {
				if (GameCanvas.focusActor == GameCanvas.actors[GameCanvas.actorSlots[4]]
						&& !GameCanvas.cameraClamped) {
					GameCanvas.waitFrames++;
					if (GameCanvas.waitFrames >= 5) {
						setState(11, false);
						GameCanvas.waitFrames = 0;
						break;
					}
				}
				setState(2, false);
			}
			if (this.state == 19) {
				this.velX = (12 * getDirection());
			}
			if (this.state == 20) {
				this.velX = 0;
			}
			break;
		// Types 21 and 22 share updateTimer. Type 23 walks at 6 px per frame in state 1 and stands
		// in state 0.
		case 21:
		case 22:
			updateTimer();
			break;
		case 23:
			if (this.state == 0) {
				this.velX = 0;
			}
			if (this.state == 1) {
				this.velX = (6 * getDirection());
			}
			break;
		case 32:
			updateHealer();
			break;
		}

		// Velocity takes the acceleration after the behaviour code has set it, and position takes
		// the velocity last.
		this.ageFrames += 1;
		this.totalFrames += 1;
		this.velX += this.accel;
		this.velY += accelY;

		// Only the player is clamped, and only after acceleration, so the check sees this frame's
		// final velocity.
		if (this == player) {
			clampToScreen();  
		}

		this.posX += this.velX;
		this.posY += this.velY;
		return true;
	}

	/**
	 * Stops the actor at a margin from the visible edges: 20 px, or 12 for type 7, plus 8 more on
	 * the left in scene 9. It only stops the actor when it is moving further outward; moving back
	 * inward is never blocked. With cameraX 100, an actor moving right at posX 260 is past
	 * 100+176-20 = 256 and is stopped. cameraTarget -2 turns the clamp off.
	 */
	private final void clampToScreen() {
		if (GameCanvas.cameraTarget == -2) {
			return;
		} else if (((this.velX > 0) && (this.posX > GameCanvas.cameraX + 176 - (type == 7 ? 12 : 20)))
				|| ((this.velX < 0) && (this.posX < GameCanvas.cameraX + (GameCanvas.sceneId == 9 ? 8 : 0) + (type == 7 ? 12 : 20)))) {
			this.velX = 0;
			this.accel = 0;
		}
	}

	/**
	 * Returns the actor to the pool. Type, position, slotIndex, vanishTimer and accelerations are
	 * left as they were.
	 */
	public final void reset() {
		this.flipped = false;
		this.frameIndex = 0;
		this.stepIndex = 0;
		this.velX = 0;
		this.velY = 0;
		this.state = 0;
		this.aiState = 0;
		this.ageFrames = 0;
		this.animEnded = false;
		this.free = true;
	}

	/**
	 * The type 1 state is the open page: 0 closed, 1 items, 2 ability points, 3 mech upgrades, 4
	 * gun upgrades. Key codes go to GameCanvas.isKeyPressed, and every cursor move resets marqueeX
	 * to 150.
	 */
	private final void updateItemMenu() {
		switch (state) {
		case 0:
			// The menu opens only on screen 3, with no active event and no screen flash. The
			// screen switches to 5 and the cursor starts at slot 0.
			if (GameCanvas.screenId == 3 && GameCanvas.activeEvent == -1
					&& !GameCanvas.screenFlash && GameCanvas.isKeyPressed(7)) {
				state = 1;
				cursor = 0;
				GameCanvas.screenId = 5;
				GameCanvas.marqueeX = 150;
			}
			break;
		case 1:
			// The cursor wraps across the current bag capacity, so with 6 slots, moving forward
			// from 5 lands on 0.
			if (GameCanvas.isKeyPressed(2)) {
				cursor = cursor == upgradeLevels[3][1] - 1 ? 0
						: cursor + 1;
				GameCanvas.marqueeX = 150;
			} else if (GameCanvas.isKeyPressed(1)) {
				cursor = cursor == 0 ? upgradeLevels[3][1] - 1 : cursor - 1;
				GameCanvas.marqueeX = 150;
			}
			if (GameCanvas.isKeyPressed(6)) {
				// An empty slot does nothing, and outside fights only ids 0 to 4 are usable.
				// applyItem runs before updateInventory(0) removes the slot at cursor and shifts
				// later items down.
				if (inventory[cursor] != -1 && (GameCanvas.inFight || inventory[cursor] <= 4)) {
					applyItem(inventory[cursor]);
					updateInventory(0);
					GameCanvas.marqueeX = 150;
				}
			}
			break;
		case 2:
			if (GameCanvas.isKeyPressed(2)) {
				cursor = cursor == 2 ? 0 : cursor + 1;
				GameCanvas.marqueeX = 150;
			} else if (GameCanvas.isKeyPressed(1)) {
				cursor = cursor == 0 ? 2 : cursor - 1;
				GameCanvas.marqueeX = 150;
			}
			// Each press spends one ability point and adds 10 to attack, defense or shooting skill
			// (playerStats 3, 4 or 5, by cursor row).
			if (GameCanvas.isKeyPressed(6) && (playerStats[1] > 0)) {
				playerStats[1] -= 1;
				playerStats[3 + cursor] += 10;
			}
			break;
		case 3:
			if (GameCanvas.isKeyPressed(2)) {
				cursor = cursor == 3 ? 0 : cursor + 1;
				GameCanvas.marqueeX = 150;
				if (cursor == 3)
					shopTab = 1;
				else if (cursor == 0)
					shopTab = 0;
			} else if (GameCanvas.isKeyPressed(1)) {
				cursor = cursor == 0 ? 3 : cursor - 1;
				GameCanvas.marqueeX = 150;
				if (cursor == 3)
					shopTab = 1;
				else if (cursor == 0)
					shopTab = 0;
			}
			if (GameCanvas.isKeyPressed(6)) {
				// Each upgrade costs base*(level+1)^2 money and stops at level 10. For HP, sword
				// and defense the base is 500, so level 0 costs 500 and level 4 costs 12500. HP
				// also adds 500 to current HP. Sword adds 500*24/100 = 120 and defense adds
				// 500*16/100 = 80, the same steps as the base formulas used when boosts end.
				if (cursor == 0) {
					/**
					 * 机体耐久
					 */
					if (playerStats[6] >= 500 * (upgradeLevels[0][0] + 1)
							* (upgradeLevels[0][0] + 1)
							&& upgradeLevels[0][0] < 10) {
						playerStats[6] -= 500 * (upgradeLevels[0][0] + 1)
								* (upgradeLevels[0][0] + 1);
						upgradeLevels[0][0] += 1;
						upgradeLevels[0][1] += 500;
					}
				} else if (cursor == 1) {
					/**
					 * 光剑攻击力
					 */
					if (playerStats[6] >= 500 * (upgradeLevels[1][0] + 1)
							* (upgradeLevels[1][0] + 1)
							&& upgradeLevels[1][0] < 10) {
						playerStats[6] -= 500 * (upgradeLevels[1][0] + 1)
								* (upgradeLevels[1][0] + 1);
						upgradeLevels[1][0] += 1;
						upgradeLevels[1][1] += 500 * 24 / 100;
					}
				} else if (cursor == 2) {
					/**
					 * 防御力
					 */
					if (playerStats[6] >= 500 * (upgradeLevels[2][0] + 1)
							* (upgradeLevels[2][0] + 1)
							&& upgradeLevels[2][0] < 10) {
						playerStats[6] -= 500 * (upgradeLevels[2][0] + 1)
								* (upgradeLevels[2][0] + 1);
						upgradeLevels[2][0] += 1;
						upgradeLevels[2][1] += 500 * 16 / 100;
					}
				} else if (cursor == 3) {
					/**
					 * 背包负重
					 */
					if (playerStats[6] >= 200 * (upgradeLevels[3][0] + 1)
							* (upgradeLevels[3][0] + 1)
							&& upgradeLevels[3][0] < 10) {
						// Carry costs 200*(level+1)^2. Capacity grows by 1 per level, except the
						// step from 10, which adds 3. That gives 6, 7, 8, 9, 10, 13, 14 and so on,
						// up to 18 at level 10, the length of inventory.
						playerStats[6] -= 200 * (upgradeLevels[3][0] + 1)
								* (upgradeLevels[3][0] + 1);
						upgradeLevels[3][0] += 1;
						upgradeLevels[3][1] += upgradeLevels[3][1] == 10 ? 3
								: 1;
					}
				}
			}
			break;
		case 4:
			if (GameCanvas.isKeyPressed(2)) {
				cursor = cursor == 2 ? 0 : cursor + 1;
				GameCanvas.marqueeX = 150;
			} else if (GameCanvas.isKeyPressed(1)) {
				cursor = cursor == 0 ? 2 : cursor - 1;
				GameCanvas.marqueeX = 150;
			}
			if (GameCanvas.isKeyPressed(6)) {
				// Gun power costs 800*(level+1)^2 and adds 200*15/100 = 30. Ammo costs
				// 500*(level+1)^2 and raises the stored rounds by 1. Reload costs 300*(level+1)^2.
				if (cursor == 0) {
					/**
					 * 枪械威力
					 */
					if (playerStats[6] >= 800 * (weaponStats[0][0] + 1)
							* (weaponStats[0][0] + 1)
							&& weaponStats[0][0] < 10) {
						playerStats[6] -= 800 * (weaponStats[0][0] + 1)
								* (weaponStats[0][0] + 1);
						weaponStats[0][0] += 1;
						weaponStats[0][1] += 200 * 15 / 100;
					}
				} else if (cursor == 1) {
					/**
					 * 弹药总量
					 */
					if (playerStats[6] >= 500 * (weaponStats[1][0] + 1)
							* (weaponStats[1][0] + 1)
							&& weaponStats[1][0] < 10) {
						playerStats[6] -= 500 * (weaponStats[1][0] + 1)
								* (weaponStats[1][0] + 1);
						weaponStats[1][0] += 1;
						weaponStats[1][1] += 1;
					}
				} else if (cursor == 2) {
					/**
					 * 上弹速度
					 */
					if (playerStats[6] >= 300 * (weaponStats[2][0] + 1)
							* (weaponStats[2][0] + 1)
							&& weaponStats[2][0] < 10) {
						playerStats[6] -= 300 * (weaponStats[2][0] + 1)
								* (weaponStats[2][0] + 1);
						weaponStats[2][0] += 1;
						weaponStats[2][1] -= 1;
					}
				}
			}
			break;
		}
		// Keys 3 and 4 cycle pages 1 to 4 with wraparound and reset the cursor. Key 7 closes the
		// menu through setScreen(3).
		if (state != 0) {
			if (GameCanvas.isKeyPressed(3)) {
				state = state == 1 ? 4 : state - 1;
				cursor = 0;
				GameCanvas.marqueeX = 150;
			} else if (GameCanvas.isKeyPressed(4)) {
				state = state == 4 ? 1 : state + 1;
				cursor = 0;
				GameCanvas.marqueeX = 150;
			} else if (GameCanvas.isKeyPressed(7)) {
				state = 0;
				GameCanvas.instance.setScreen((byte) 3);
			}
		}
	}

	/**
	 * Type 2 state 0 is the buy list of all 11 item ids, and state 1 is the sell list over the
	 * bag. Keys 5 and 6 both confirm.
	 */
	private final void updateShop() {
		switch (state) {
		case 0:
			if (GameCanvas.isKeyPressed(6)
					|| GameCanvas.isKeyPressed(5)) {
				// A purchase needs both the price and a free slot. Failure only sets messageTimer,
				// and the money check comes first.
				if (playerStats[6] < itemTable[cursor][3]) {
					messageTimer = -30;
				} else if (inventoryCount >= upgradeLevels[3][1]) {
					messageTimer = 30;
				} else {
					playerStats[6] -= itemTable[cursor][3];

					// Inserts the bought id before the first larger id to keep the bag sorted,
					// shifting the rest right within capacity. The slot pushed off the end is
					// empty, because a free slot was checked first. Buying 2 into {0,3,5}: slot 1
					// holds 3 > 2, so 3 and 5 move right and the bag becomes {0,2,3,5}. Empty
					// slots never compare larger, so an id above all others goes into the first
					// -1.
					for (int i = 0; i < inventory.length; i++) {
						if (inventory[i] > cursor) {
							System.arraycopy(inventory, i, inventory, i + 1,
									upgradeLevels[3][1] - 1 - i);
							inventory[i] = (byte) cursor;
							inventoryCount += 1;
							break;
						} else if (inventory[i] == -1) {
							inventory[i] = (byte) cursor;
							inventoryCount += 1;
							break;
						}
					}
				}
			}

			break;
		case 1:
			// Selling refunds the full price, then shifts later items left and clears the last
			// used slot, which keeps the empties at the tail.
			if ((GameCanvas.isKeyPressed(6) || GameCanvas
					.isKeyPressed(5)) && inventory[cursor] != -1) {
				playerStats[6] += itemTable[inventory[cursor]][3];
				System.arraycopy(inventory, cursor + 1, inventory, cursor,
						upgradeLevels[3][1] - 1 - cursor);
				inventory[upgradeLevels[3][1] - 1] = -1;
				inventoryCount -= 1;
			}
			break;
		}
		// Switching between buy and sell resets the cursor. The buy list wraps over ids 0..10, and
		// the sell list over the bag capacity.
		if (GameCanvas.isKeyPressed(3)
				|| GameCanvas.isKeyPressed(4)) {
			state = state == 0 ? 1 : 0;
			cursor = 0;
			messageTimer = 0;
		} else if (GameCanvas.isKeyPressed(7)) {
			messageTimer = 0;
			GameCanvas.instance.setScreen((byte) 3);
		} else if (GameCanvas.isKeyPressed(1)) {
			messageTimer = 0;
			if (state == 0) {
				cursor = cursor == 0 ? 10 : cursor - 1;
			} else {
				cursor = cursor == 0 ? upgradeLevels[3][1] - 1 : cursor - 1;
			}
			GameCanvas.marqueeX = 150;
		} else if (GameCanvas.isKeyPressed(2)) {
			messageTimer = 0;
			if (state == 0) {
				cursor = cursor == 10 ? 0 : cursor + 1;
			} else {
				cursor = cursor == upgradeLevels[3][1] - 1 ? 0 : cursor + 1;
			}

			GameCanvas.marqueeX = 150;
		}
	}

	/**
	 * Outside a fight only healing items (ids 0..4) take effect, and the item menu uses no other
	 * item there. Healing is a percentage of 2500 + 500*level. At HP level 2, 芯结晶 heals
	 * 3500*15/100 = 525, and the result is clamped to max HP.
	 */
	private final void applyItem(int itemIndex) {
		if (!GameCanvas.inFight && itemIndex > 4) {
			return;
		} else if (itemIndex <= 4) {
			upgradeLevels[0][1] += ((upgradeLevels[0][0] * 500 + 2500)
					* itemTable[itemIndex][1] / 100);
			if (upgradeLevels[0][1] >= (baseMaxHp + upgradeLevels[0][0] * 500)) {
				upgradeLevels[0][1] = (baseMaxHp + upgradeLevels[0][0] * 500);
			}
		} else if (itemIndex == 5 || itemIndex == 6) {
			// Energy jumps to 12, and healFrames keeps it there for 100 or 200 frames.
			upgradeLevels[4][0] = 12;
			healFrames = itemTable[itemIndex][2];
		} else if (itemIndex == 7 || itemIndex == 8) {
			// The boost replaces the stored value instead of multiplying it, so a second boost
			// does not stack on the first; only the frame count is refreshed. At sword level 2,
			// 能爆药剂 gives (2*120+500)*133/100 = 984.
			upgradeLevels[1][1] = ((upgradeLevels[1][0] * 120 + 500)
					* itemTable[itemIndex][1] / 100);
			attackBoostFrames = itemTable[itemIndex][2];
		} else if (itemIndex == 9 || itemIndex == 10) {
			// Defense works the same way: at level 0, 芯能凝胶 gives 300*150/100 = 450.
			upgradeLevels[2][1] = ((upgradeLevels[2][0] * 80 + 300)
					* itemTable[itemIndex][1] / 100);
			defenseBoostFrames = itemTable[itemIndex][2];
		}
	}

	/**
	 * Action 0 removes the slot at cursor and shifts later items left; the caller must already
	 * have checked that the slot holds an item. Any other action inserts droppedItemId in sorted
	 * position, the same way a purchase does, and does nothing when the bag is full.
	 */
	public static final void updateInventory(int action) {
		if (action == 0) {
			System.arraycopy(inventory, cursor + 1, inventory, cursor,
					upgradeLevels[3][1] - 1 - cursor);
			inventory[upgradeLevels[3][1] - 1] = -1;
			inventoryCount -= 1;
		} else {
			if (inventoryCount >= upgradeLevels[3][1]) {
				return;
			} else {
				for (int i = 0; i < inventory.length; i++) {
					if (inventory[i] > droppedItemId) {
						System.arraycopy(inventory, i, inventory, i + 1,
								upgradeLevels[3][1] - 1 - i);
						inventory[i] = droppedItemId;
						inventoryCount += 1;
						break;
					} else if (inventory[i] == -1) {
						inventory[i] = droppedItemId;
						inventoryCount += 1;
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs when a defeated enemy's recoil animation ends. It resets fight-only state: energy 12, a
	 * full ammo load, no refill or boosts, and base attack and defense restored. It then pays
	 * money and experience, may level up, and rolls the item drop from dropTable[dropRow].
	 */
	private final void onBattleEnd(int dropRow) {
		GameCanvas.marqueeX = 80;
		upgradeLevels[4][0] = 12;
		// A full load is ammo level + 6, the same refill updateEnergy applies after a reload.
		weaponStats[1][1] = weaponStats[1][0] + 6;
		reloadAccumMillis = 0;
		player.setState(0, false);
		healFrames = 0;
		if (attackBoostFrames > 0) {
			attackBoostFrames = 0;
			upgradeLevels[1][1] = upgradeLevels[1][0] * 120 + 500;
		}
		if (defenseBoostFrames > 0) {
			defenseBoostFrames = 0;
			upgradeLevels[2][1] = upgradeLevels[2][0] * 80 + 300;
		}
		GameCanvas.fightEndTimer = -50;
		playerStats[6] += stats[5];
		playerStats[2] -= stats[4];
		if(playerStats[2] <= 0){
			playerStats[0] ++;
			playerStats[1] ++;
			// 30 frames of the level-up banner before the after-fight messages at -50.
			GameCanvas.fightEndTimer = -80;
			// The new requirement is (level+1)^2 * 1000 plus the negative remainder, so extra
			// experience carries over. With 100 needed and 150 gained, -50 is left, and level 2
			// then needs 9*1000 - 50 = 8950. At most one level is gained per battle.
			playerStats[2] = (playerStats[0] + 1) * (playerStats[0] + 1) * 1000 + playerStats[2];
			System.out.println("level = " + playerStats[0] + "  need point = " + playerStats[2]);
		}
		GameCanvas.battleResult = GameCanvas.battleResult + "得到卡鲁：" + stats[5] + "，得到经验：" + stats[4];
		// The roll is 0..99, and each row holds [lower, upper) ranges that all end at 50, so a
		// roll of 50 or more drops nothing. With row 0, a roll of 35 falls in 30..39 and drops
		// item 1.
		int randNumber = Math.abs(GameCanvas.random.nextInt() % 100);
		for(int i = 0 ; i < dropTable[dropRow].length ; i += 3){
			if(randNumber >= dropTable[dropRow][i + 1] && randNumber < dropTable[dropRow][i + 2]){
				droppedItemId = dropTable[dropRow][i];
				System.out.println("getPropIndex = " + droppedItemId);
				propDropped = true ;
				break;
			}
		}
	}

	/**
	 * Type 6 projectile: it flies 10 px per frame in its facing direction. On touching the player
	 * it deals damage and switches to state 1, and it is released when that animation ends.
	 * Outside a fight it is released at once.
	 */
	private final void updateChase() {
		switch (state) {
		case 0:
			velX = 10 * getDirection();
			if (GameCanvas.inFight) {
				if (collidesWith(player)) {
					dealDamage(0);
					setState(1, false);
				}
			} else {
				releaseSlot();
			}
			break;
		case 1:
			velX = 0;
			if (animEnded) {
				releaseSlot();
			}
			break;
		}
	}

	/**
	 * Type 7. In subMode 0 it walks from key input: key 3 turns it to face left and key 4 to face
	 * right, both at 6 px per frame, and no key (0) stops it. subMode 1 uses the same states with
	 * no input handling.
	 */
	private final void updateGuard() {
		if (subMode == 0) {
			switch (state) {
			case 0:
				setState(0, false);
				velX = 0;
				if (GameCanvas.currentKey == 3) {
					setState(1, false);
					setFacing(false);
				} else if (GameCanvas.currentKey == 4) {
					setState(1, false);
					setFacing(true);
				}
				break;
			case 1:
				velX = (6 * getDirection());
				if (GameCanvas.currentKey == 0) {
					setState(0, false);
				}
				break;
			case 2:
				if (GameCanvas.currentKey == 2) {
					setState(3, false);
				} else {
					velX = 0;
				}

				break;
			default:
				if (animEnded) {
					setState(0, false);
				}
				break;
			}
		} else if (subMode == 1) {
			switch (state) {
			case 0:
				velX = 0;
				break;
			case 1:
				velX = (6 * getDirection());
				break;
			case 2:
				velX = 0;
				break;
			default:
				if (animEnded) {
					setState(0, false);
				}
				break;
			}
		}
	}

	/**
	 * isFacingRight returns flipped unchanged. For most types, +1 therefore goes with
	 * flipped = true. Types 9, 13 and 14 invert the sign. All velX = k * getDirection() calls
	 * depend on this pairing.
	 */
	private final int getDirection() {
		if (type == 9 || type == 13 || type == 14)
			return isFacingRight() ? -1 : 1;
		else
			return isFacingRight() ? 1 : -1;
	}

	private final boolean isFacingRight() {
		return this.flipped;
	}

	/**
	 * velX and accel are in world coordinates, so turning negates them to keep the motion the same
	 * relative to the facing. The hitbox is recomputed because flipping mirrors it.
	 */
	public final void setFacing(boolean right) {
		if (this.flipped != right) {
			this.flipped = right;
			this.velX = -this.velX;
			this.accel = -this.accel;
			computeHitbox();
		}
	}

	/**
	 * Starts counting when the actor in slot 1 is on step 2 of state 7. In that first frame,
	 * vanishTimer goes from -1 to 1. At 15 the actor is released. updateAndDraw skips every third
	 * frame while vanishTimer is 0 or more, so it blinks.
	 */
	private final void updateTimer() {
		switch (this.state) {
		case 0:
			if (GameCanvas.actorSlots[1] != -1)
				if (GameCanvas.actors[GameCanvas.actorSlots[1]].state == 7)
					if (GameCanvas.actors[GameCanvas.actorSlots[1]].stepIndex == 2) {
						vanishTimer += 1;
					}
			if (vanishTimer >= 0) {
				vanishTimer += 1;
				if (vanishTimer >= 15) {
					releaseSlot();
					this.free = true;
					vanishTimer = -1;
				}
			}
			break;
		}
	}

	/**
	 * Type 32 behaves like updateTimer outside fights, and also sets activeEvent and lastEvent to
	 * 124 on each frame the trigger holds. During a fight, a vanish that has started releases the
	 * actor in the same update instead of blinking up to 15.
	 */
	private final void updateHealer() {
		switch (this.state) {
		case 0:
			if (!GameCanvas.inFight) {
				if (GameCanvas.actorSlots[1] != -1)
					if (GameCanvas.actors[GameCanvas.actorSlots[1]].state == 7)
						if (GameCanvas.actors[GameCanvas.actorSlots[1]].stepIndex == 2) {
							vanishTimer += 1;
							GameCanvas.activeEvent = 124;
							GameCanvas.lastEvent = 124;
						}
			}
			if (vanishTimer >= 0) {
				vanishTimer += 1;
				if (vanishTimer >= 15) {
					releaseSlot();
					this.free = true;
					vanishTimer = -1;
				}
			}
			if (GameCanvas.inFight) {
				if (vanishTimer >= 0) {
					releaseSlot();
					this.free = true;
					vanishTimer = -1;
				}
			}
			break;
		}
	}

	/**
	 * Type 11: state 0 stands, and state 1 moves right at 12 px per frame whatever its facing.
	 */
	private final void updateWait() {
		switch (this.state) {
		case 0:
			this.velX = 0;
			setState(0, false);
			break;
		case 1:
			this.velX = 12;
			break;
		}
	}

	/**
	 * Type 9 enemy AI. The random roll and the player distance are only computed in fights;
	 * elsewhere both stay 0.
	 */
	private final void updateSwordsman() {
		int randNumber = 0;
		int posXgap = 0;
		if (GameCanvas.inFight) {
			randNumber = Math.abs(GameCanvas.random.nextInt()) % 100;
			posXgap = Math.abs(player.posX - this.posX);
		}
		switch (this.state) {
		case 0:
			this.velX = 0;
			// It turns to face the player. For type 9, getDirection inverts the sign, so facing
			// false with the player to the right gives +1 and moves it toward the player.
			if (GameCanvas.fightActor == this && player.subMode == 0) {
				if (player.posX > this.posX) {
					setFacing(false);
				} else {
					setFacing(true);
				}

				if (this.aiState < 0) {
					this.aiState += 1;
				} else {
					// Chooses a plan from the distance band (120+, 80–119, 60–79, 40–59) and the
					// roll; under 40 nothing is chosen. A roll that matches no branch, such as 95
					// at distance 100, leaves the actor idle to roll again next frame.
					if (posXgap >= 120) {
						if (randNumber < 20) {
							this.aiState = 1;
							setState(2, false);
						} else if (randNumber >= 20 && randNumber < 40) {
							this.aiState = 2;
							setState(4, false);
						} else if (randNumber >= 40 && randNumber < 80) {
							this.aiState = 3;
							setState(1, false);
						} else {
							this.aiState = -3;
						}
					} else if (posXgap >= 80 && posXgap < 120) {
						if (randNumber < 20) {
							this.aiState = 2;
							setState(4, false);
						} else if (randNumber >= 20 && randNumber < 40) {
							this.aiState = 4;
							setState(8, false);
						} else if (randNumber >= 40 && randNumber < 70) {
							this.aiState = 5;
							setState(1, false);
						} else if (randNumber >= 70 && randNumber < 90) {
							this.aiState = 6;
							setState(5, false);
						}
					} else if (posXgap >= 60 && posXgap < 80) {
						if (randNumber < 40) {
							this.aiState = 7;
							setState(7, false);
						} else if (randNumber >= 40 && randNumber < 80) {
							this.aiState = 9;
							setState(8, false);
						} else {
							this.aiState = -3;
						}
					} else if (posXgap >= 40 && posXgap < 60) {
						if (randNumber < 20) {
							this.aiState = 7;
							setState(7, false);
						} else if (randNumber >= 20 && randNumber < 40) {
							this.aiState = 8;
							setState(5, false);
						} else {
							this.aiState = 9;
							setState(8, false);
						}
					}
				}
			}
			break;
		case 1:
			// Approaches at 10 px per frame but stops moving within 40 px of the player. Plan 3
			// returns to idle under 90 px, plan 5 switches to attack state 7 under 60 px, and plan
			// 6 switches to attack state 5 under 50 px.
			this.velX = (10 * getDirection());
			if (GameCanvas.fightActor == this) {
				if (Math.abs(this.posX + this.velX - player.posX) < 40) {
					this.velX = 0;
				}
				if (this.aiState == 3) {
					if (posXgap < 90) {
						setState(0, false);
						this.aiState = 0;
						break;
					}
				} else if (this.aiState == 5) {
					if (posXgap < 60) {
						setState(7, false);
					}
				} else if (this.aiState == 6) {
					if (posXgap < 50) {
						setState(5, false);
					}
				}
			}
			break;
		case 2:
			// The animation end returns to idle with a 3-frame cooldown. The spawn below runs on
			// every frame spent on step 2, so that step's duration decides how many helpers can
			// appear.
			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			// The helper is spawned 40 px beyond the player on the side this actor faces. setType
			// marks it unregistered (slotIndex -1), and free is set false after it is taken.
			if (this.stepIndex == 2) {
				int helperSlot = GameCanvas.findFreeActor();
				if (helperSlot != -1) {
					GameActor helper = GameCanvas.actors[helperSlot];
					helper.setFacing(isFacingRight());
					helper.posX = (short) (isFacingRight() ? player.posX + 40
							: player.posX - 40);
					helper.posY = this.posY;
					helper.setType(12);
					helper.free = false;
				}
			}
			break;
		case 3:
			// Recoil: drifts back 3 px per frame unless already 140 px away. When the animation
			// ends with HP at 0 and the player not in the special sequence, the fight is torn down
			// and onBattleEnd pays out with drop row 0. The return skips the wall check below.
			if (GameCanvas.inFight && posXgap >= 140) {
				this.velX = 0;
			} else {
				this.velX = (-3 * getDirection());
			}

			if (this.animEnded) {
				if (this.stats[1] <= 0 && player.subMode == 0) {
					releaseSlot();
					GameCanvas.fightActor = null;
					GameCanvas.screenFlash = false;
					GameCanvas.eventId = 0;
					GameCanvas.spawnAllowed = true;
					GameCanvas.inFight = false;
					onBattleEnd(0);
					player.setState(0, false);
					return;
				} else {
					setState(0, false);
				}
				this.aiState = 0;
			}
			break;
		// Heavy attack resolved at the animation end with no hitbox test. It hits unless the
		// player is in state 10, which sends the player to state 16 instead.
		case 4:
			this.velX = 0;
			if (this.animEnded) {
				if (player.state != 10) {
					dealDamage(0);
				} else {
					player.setState(16, false);
				}

				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 5:
			this.velX = 0;
			// Active only on steps 2 and 3. A touching player takes damage, a player in state 10
			// is sent to state 21, and a player already in state 21 is left alone. dealDamage
			// itself also ignores a player in state 7.
			if (this.stepIndex == 2 || this.stepIndex == 3) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}
			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			break;
		// Stagger state entered through useItemOnTarget; it holds until the player returns to
		// state 1.
		case 6:
			this.velX = 0;
			this.aiState = 0;
			this.velX = 0;
			if (player.state == 1) {
				setState(0, false);
				this.aiState = 0;
			}
			break;
		case 7:
			this.velX = 0;
			if (this.stepIndex == 1 || this.stepIndex == 2) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {

				setState(0, false);
				this.aiState = -3;
			}
			break;
		// Backs off at 10 px per frame until the plan's distance is reached: beyond 120 px for
		// plan 4, beyond 90 px for plan 9.
		case 8:
			this.velX = (-10 * getDirection());
			if (GameCanvas.fightActor == this) {
				if (this.aiState == 4) {
					if (posXgap > 120) {
						setState(0, false);
						this.aiState = 0;
						break;
					}
				} else if (this.aiState == 9) {
					if (posXgap > 90) {
						setState(0, false);
						this.aiState = 0;
					}
				}
			}
			break;
		case 9:
			// Entered from triggerSpecial: drifts back 2 px per frame, then returns to stagger
			// state 6.
			this.velX = (-2 * getDirection());
			if (this.animEnded) {

				setState(6, false);
			}
			break;
		default:
			this.velX = 0;
			if (this.animEnded) {
				setState(0, false);
			}
			break;
		}

		// In fights, keeps the enemy 20 px inside the camera's range. Reaching that edge stops it
		// and returns it to idle, except during recoil (state 3 here), so the defeat check can
		// still run.
		if (GameCanvas.inFight
				&& ((this.posX + this.velX >= GameCanvas.cameraMaxX + 176 - 20 && this.velX > 0) || (this.posX
						+ this.velX <= GameCanvas.cameraMinX + 20 && this.velX < 0))) {
			this.velX = 0;
			if(this.state != 3)
				setState(0, false);
		}
	}

	/**
	 * Type 13 AI, built like updateSwordsman with its own state numbers: 1 approach, 2 recoil and
	 * defeat, 3 and 5 melee, 4 stagger, 6 retreat, and 7 a drift after triggerSpecial that returns
	 * to 4.
	 */
	private final void updateArcher() {
		int randNumber = 0;
		int posXgap = 0;
		if (GameCanvas.inFight) {
			randNumber = Math.abs(GameCanvas.random.nextInt()) % 100;
			posXgap = Math.abs(player.posX - this.posX);
		}
		// With subMode other than 0, only state 0 has a case, and it stops the actor.
		if (subMode == 0) {
			switch (this.state) {
			case 0:
				this.velX = 0;
				if (GameCanvas.fightActor == this && player.subMode == 0) {
					if (player.posX > this.posX) {
						setFacing(false);
					} else {
						setFacing(true);
					}

					if (this.aiState < 0) {
						this.aiState += 1;
					} else {
						if (posXgap < 50) {
							if (randNumber < 60) {
								this.aiState = 6;
								setState(6, false);
							} else {
								this.aiState = 3;
								setState(3, false);
							}
						} else if (posXgap >= 50 && posXgap < 70) {
							if (randNumber < 30) {
								this.aiState = 1;
								setState(1, false);
							} else if (randNumber >= 30 && randNumber < 50) {
								this.aiState = 2;
								setState(1, false);
							} else {
								this.aiState = 6;
								setState(6, false);
							}
						} else if (posXgap >= 70) {
							if (randNumber < 30) {
								this.aiState = 1;
								setState(1, false);
							} else if (randNumber >= 30 && randNumber < 50) {
								this.aiState = 2;
								setState(1, false);
							} else if (!(randNumber >= 80 && randNumber < 70)) {
								this.aiState = 5;
								setState(6, false);
							}
						}
					}
				}
				break;
			case 1:
				this.velX = (10 * getDirection());
				if (GameCanvas.fightActor == this) {
					if (Math.abs(this.posX + this.velX - player.posX) < 40) {
						this.velX = 0;
					}
					if (this.aiState == 1) {
						if (posXgap <= 60) {
							setState(5, false);
						}
					} else if (this.aiState == 2) {
						if (posXgap <= 60) {
							setState(3, false);
						}
					} else if (this.aiState == 4) {
						setState(0, false);
						this.aiState = -3;
					}
				}
				break;
			case 2:
				if (GameCanvas.inFight && posXgap >= 140) {
					this.velX = 0;
				} else {
					this.velX = (-3 * getDirection());
				}
				// With no fight actor, the recoil end releases this actor, turns the player to
				// face right and adds 1 to GameCanvas.focusTimer.
				if (GameCanvas.fightActor == null) {
					if (this.animEnded) {
						releaseSlot();
						player.setFacing(true);
						GameCanvas.focusTimer += 1;
					}
					break;
				}
				if (this.animEnded) {
					if (this.stats[1] <= 0 && player.subMode == 0) {
						releaseSlot();
						GameCanvas.fightActor = null;
						GameCanvas.screenFlash = false;
						GameCanvas.spawnAllowed = true;
						GameCanvas.eventId = 0;
						GameCanvas.inFight = false;
						onBattleEnd(1);
						player.setState(0, false);
						// In scene 1, encounter 2, the player is also turned to face right after
						// the win.
						if (GameCanvas.sceneId == 1
								&& GameCanvas.encounterId == 2) {
							player.setFacing(true);
						}
						break;
					} else {
						setState(0, false);
					}

					this.aiState = 0;
				}
				break;
			case 3:
				this.velX = 0;
				if (this.stepIndex == 2 || this.stepIndex == 3) {
					if (player.state != 10 && player.state != 21
							&& collidesWith(player)) {
						dealDamage(0);
					} else if (player.state == 10 && collidesWith(player)) {
						player.setState(21, false);
					}
				}

				if (this.animEnded) {
					setState(0, false);
					this.aiState = -3;
				}
				break;
			case 4:
				this.aiState = 0;
				this.velX = 0;
				if (player.state == 1) {
					setState(0, false);
					this.aiState = 0;
				}
				break;
			case 5:
				this.velX = 0;
				if (this.stepIndex == 1 || this.stepIndex == 2) {
					if (player.state != 10 && player.state != 21
							&& collidesWith(player)) {
						dealDamage(0);
					} else if (player.state == 10 && collidesWith(player)) {
						player.setState(21, false);
					}
				}

				if (this.animEnded) {
					if (GameCanvas.fightActor != this) {
						setState(0, false);
					} else {
						setState(0, false);
						this.aiState = -3;
					}
				}
				break;
			case 6:
				this.velX = (-10 * getDirection());
				if (this.aiState == 6) {
					if (posXgap >= 80) {
						setState(0, false);
						break;
					}
				} else if (this.aiState == 5) {
					if (posXgap >= 100) {
						setState(0, false);
						break;
					}
				}
				break;
			case 7:
				this.velX = (-2 * getDirection());
				if (this.animEnded) {

					setState(4, false);
				}
				break;
			default:
				this.velX = 0;
				break;
			}
		} else {
			switch (this.state) {
			case 0:
				this.velX = 0;
				break;
			}
		}

		if (GameCanvas.inFight
				&& ((this.posX + this.velX >= GameCanvas.cameraMaxX + 176 - 20 && this.velX > 0) || (this.posX
						+ this.velX <= GameCanvas.cameraMinX + 20 && this.velX < 0))) {
			this.velX = 0;
			if(this.state != 2)
				setState(0, false);
		}
	}

	/**
	 * Type 14 AI, built like updateSwordsman plus a charge: at 120 px or more, a roll of 80..89
	 * starts state 9. Its approach stops within 50 px instead of 40.
	 */
	private final void updateCavalry() {
		int randNumber = 0;
		int posXgap = 0;
		if (GameCanvas.inFight) {
			randNumber = Math.abs(GameCanvas.random.nextInt()) % 100;
			posXgap = Math.abs(player.posX - this.posX);
		}
		switch (this.state) {
		case 0:
			this.velX = 0;
			if (GameCanvas.fightActor == this && player.subMode == 0) {
				if (player.posX > this.posX) {
					setFacing(false);
				} else {
					setFacing(true);
				}

				if (this.aiState < 0) {
					this.aiState += 1;
				} else {
					if (posXgap >= 120) {
						if (randNumber < 15) {
							this.aiState = 1;
							setState(2, false);
						} else if (randNumber >= 15 && randNumber < 30) {
							this.aiState = 2;
							setState(4, false);
						} else if (randNumber >= 30 && randNumber < 80) {
							this.aiState = 3;
							setState(1, false);
						} else if (randNumber >= 80 && randNumber < 90) {
							this.aiState = 10;
							setState(9, false);
						} else {
							this.aiState = -3;
						}
					} else if (posXgap >= 80 && posXgap < 120) {
						if (randNumber < 20) {
							this.aiState = 2;
							setState(4, false);
						} else if (randNumber >= 20 && randNumber < 40) {
							this.aiState = 4;
							setState(8, false);
						} else if (randNumber >= 40 && randNumber < 70) {
							this.aiState = 5;
							setState(1, false);
						} else if (randNumber >= 70 && randNumber < 90) {
							this.aiState = 6;
							setState(5, false);
						}
					} else if (posXgap >= 60 && posXgap < 80) {
						if (randNumber < 40) {
							this.aiState = 7;
							setState(7, false);
						} else if (randNumber >= 40 && randNumber < 80) {
							this.aiState = 9;
							setState(8, false);
						} else {
							this.aiState = -3;
						}
					} else if (posXgap >= 40 && posXgap < 60) {
						if (randNumber < 20) {
							this.aiState = 7;
							setState(7, false);
						} else if (randNumber >= 20 && randNumber < 40) {
							this.aiState = 8;
							setState(5, false);
						} else {
							this.aiState = 9;
							setState(8, false);
						}
					}
				}
			}
			break;
		case 1:
			this.velX = (10 * getDirection());
			if (GameCanvas.fightActor == this) {
				if (Math.abs(this.posX + this.velX - player.posX) <= 50) {
					this.velX = 0;
				}
				if (this.aiState == 3) {
					if (posXgap < 90) {
						setState(0, false);
						this.aiState = 0;
						break;
					}
				} else if (this.aiState == 5) {
					if (posXgap < 60) {
						setState(7, false);
					}
				} else if (this.aiState == 6) {
					if (posXgap < 50) {
						setState(5, false);
					}
				}
			}
			break;
		case 2:
			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			if (this.stepIndex == 2) {
				int helperSlot = GameCanvas.findFreeActor();
				if (helperSlot != -1) {
					GameActor helper = GameCanvas.actors[helperSlot];
					helper.setFacing(isFacingRight());
					helper.posX = (short) (isFacingRight() ? player.posX + 40
							: player.posX - 40);
					helper.posY = this.posY;
					helper.setType(12);
					helper.free = false;
				}
			}
			break;
		case 3:
			if (GameCanvas.inFight && posXgap >= 140) {
				this.velX = 0;
			} else {
				this.velX = (-3 * getDirection());
			}

			if (this.animEnded) {
				if (this.stats[1] <= 0 && player.subMode == 0) {
					releaseSlot();
					GameCanvas.fightActor = null;
					GameCanvas.screenFlash = false;
					GameCanvas.eventId = 0;
					GameCanvas.spawnAllowed = true;
					GameCanvas.inFight = false;
					onBattleEnd(2);
					player.setState(0, false);
					return;
				} else {
					setState(0, false);
				}
				this.aiState = 0;
			}
			break;
		case 4:
			this.velX = 0;
			if (this.animEnded) {
				if (player.state != 10) {
					dealDamage(0);
				} else {
					player.setState(16, false);
				}
				setState(0, false);

				this.aiState = -3;
			}
			break;
		case 5:
			this.velX = 0;
			if (this.stepIndex == 2 || this.stepIndex == 3) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 6:
			this.velX = 0;
			this.aiState = 0;
			this.velX = 0;
			if (player.state == 1) {
				setState(0, false);
				this.aiState = 0;
			}
			break;
		case 7:
			this.velX = 0;
			if (this.stepIndex == 1 || this.stepIndex == 2) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {

				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 8:
			this.velX = (-10 * getDirection());
			if (GameCanvas.fightActor == this) {
				if (this.aiState == 4) {
					if (posXgap > 120) {
						setState(0, false);
						this.aiState = 0;
						break;
					}
				} else if (this.aiState == 9) {
					if (posXgap > 90) {
						setState(0, false);
						this.aiState = 0;
						break;
					}
				} else if (this.aiState == 10) {
					if (posXgap > 100) {
						setState(0, false);
						this.aiState = -3;
					}
				}
			}
			break;
		// Charge: stands still through steps 0 to 2, then runs at 15 px per frame and deals damage
		// on contact from step 3. Under 60 px it switches to backing off (state 8 with plan 10),
		// which returns to idle with a 3-frame cooldown once past 100 px.
		case 9:
			this.aiState = 10;
			if (this.stepIndex == 0) {
				this.velX -= 30;
			}
			if (this.stepIndex == 0 || this.stepIndex == 1 || this.stepIndex == 2) {
				this.velX = 0;
			} else {
				this.velX = (15 * getDirection());
			}

			if (this.stepIndex >= 3) {
				if (collidesWith(player)) {
					dealDamage(0);
				}
			}

			if (posXgap < 60) {
				setState(8, false);
			}
			break;
		case 10:
			this.velX = (-2 * getDirection());
			if (this.animEnded) {

				setState(6, false);
			}
			break;
		default:
			this.velX = 0;
			if (this.animEnded) {
				setState(0, false);
			}
			break;
		}

		if (GameCanvas.inFight
				&& ((this.posX + this.velX >= GameCanvas.cameraMaxX + 176 - 20 && this.velX > 0) || (this.posX
						+ this.velX <= GameCanvas.cameraMinX + 20 && this.velX < 0))) {
			this.velX = 0;
			if(this.state != 3)
				setState(0, false);
		}
	}

	/**
	 * Type 15 AI. getDirection does not invert for this type as it does for 9, 13 and 14, so it
	 * faces true when the player is to its right, and the +6 in state 7 moves it toward the
	 * player.
	 */
	private final void updateRanged() {
		int randNumber = 0;
		int posXgap = 0;
		if (GameCanvas.inFight) {
			randNumber = Math.abs(GameCanvas.random.nextInt()) % 100;
			posXgap = Math.abs(player.posX - this.posX);
		}
		switch (this.state) {
		case 0:
			this.velX = 0;
			if (GameCanvas.fightActor == this && player.subMode == 0) {
				if (player.posX > this.posX) {
					setFacing(true);
				} else {
					setFacing(false);
				}

				if (this.aiState < 0) {
					this.aiState += 1;
				} else {
					// Under 50 px it always melees (state 2). Farther bands mix approaches (7),
					// backsteps (8), the ranged state 1 and attack 5. Rolls of 80+ at 70–99 px and
					// 75+ at 100+ px choose nothing.
					if (posXgap < 50) {
						this.aiState = 1;
						setState(2, false);
					} else if (posXgap >= 50 && posXgap < 70) {
						if (randNumber < 30) {
							this.aiState = 1;
							setState(2, false);
						} else if (randNumber >= 30 && randNumber < 60) {
							this.aiState = 4;
							setState(8, false);
						} else if (randNumber >= 60 && randNumber < 80) {
							this.aiState = 2;
							setState(5, false);
						} else {
							this.aiState = 5;
							setState(8, false);
						}
					} else if (posXgap >= 70 && posXgap < 100) {
						if (randNumber < 30) {
							this.aiState = 3;
							setState(7, false);
						} else if (randNumber >= 30 && randNumber < 60) {
							this.aiState = 2;
							setState(5, false);
						} else if (randNumber >= 60 && randNumber < 80) {
							this.aiState = 5;
							setState(8, false);
						}
					} else if (posXgap >= 100) {
						if (randNumber < 25) {
							this.aiState = 3;
							setState(7, false);
						} else if (randNumber >= 25 && randNumber < 50) {
							this.aiState = 7;
							setState(1, false);
						} else if (randNumber >= 50 && randNumber < 75) {
							this.aiState = 6;
							setState(7, false);
						}
					}
				}
			}
			break;
		case 1:
			// State 1, chosen only at 100+ px, deals its damage when the animation ends, with no
			// hitbox test; dealDamage gives it 1.5 times attack.
			this.velX = 0;
			if (this.animEnded) {
				dealDamage(0);
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 2:
			this.velX = 0;
			if (this.stepIndex == 2 || this.stepIndex == 3
					|| this.stepIndex == 4) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			// After the melee, a 40% roll chains into follow-up state 3 unless the player is in
			// state 10. Otherwise the actor idles with a 3-frame cooldown.
			if (this.animEnded) {
				if (Math.abs(GameCanvas.random.nextInt()) % 100 < 40) {
					if (player.state != 10) {
						setState(3, false);
						break;
					}
				}
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 3:
			this.velX = 0;
			if (this.stepIndex == 1 || this.stepIndex == 2) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 4:
			// Recoil and defeat for this type, with a 4 px drift and drop row 3.
			if (GameCanvas.inFight && posXgap >= 140) {
				this.velX = 0;
			} else {
				this.velX = (-4 * getDirection());
			}

			if (this.animEnded) {
				if (this.stats[1] <= 0 && player.subMode == 0) {
					releaseSlot();
					GameCanvas.fightActor = null;
					GameCanvas.screenFlash = false;
					GameCanvas.eventId = 0;
					GameCanvas.spawnAllowed = true;
					GameCanvas.inFight = false;
					onBattleEnd(3);
					player.setState(0, false);
					return;
				} else {
					setState(0, false);
				}
				this.aiState = 0;
			}
			break;
		case 5:
			this.velX = 0;
			if (this.stepIndex == 2 || this.stepIndex == 3
					|| this.stepIndex == 4) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 6:
			this.aiState = 0;
			this.velX = 0;
			if (player.state == 1) {
				setState(0, false);
				this.aiState = 0;
			}
			break;
		case 7:
			this.velX = (6 * getDirection());
			if (GameCanvas.inFight && Math.abs(this.posX + this.velX - player.posX) < 50) {
				this.velX = 0;
			}
			if (this.aiState == 3) {
				if (posXgap <= 60) {
					setState(2, false);
				}
				break;
			} else if (this.aiState == 6) {
				if (posXgap <= 70) {
					setState(5, false);
				}
			}
			break;
		case 8:
			// Backstep at 6 px per frame. Plans 4 and 5 stop at 80 and 100 px, and plan 8 turns
			// into attack state 5 at 70 px.
			this.velX = (-6 * getDirection());
			if (this.aiState == 4) {
				if (posXgap >= 80) {
					setState(0, false);
					this.aiState = -3;
					break;
				}
			} else if (this.aiState == 5) {
				if (posXgap >= 100) {
					setState(0, false);
					this.aiState = -3;
					break;
				}
			} else if (this.aiState == 8) {
				if (posXgap >= 70) {
					setState(5, false);
					this.aiState = -3;
					break;
				}
			}
			break;
		case 9:
			break;
		case 10:
			this.velX = (-2 * getDirection());
			if (this.animEnded) {

				setState(6, false);
			}
			break;
		default:
			if (this.animEnded) {
				setState(0, false);
			}
			break;
		}

		if (GameCanvas.inFight
				&& ((this.posX + this.velX >= GameCanvas.cameraMaxX + 176 - 20 && this.velX > 0) || (this.posX
						+ this.velX <= GameCanvas.cameraMinX + 20 && this.velX < 0))) {
			this.velX = 0;
			if(this.state != 4)
				setState(0, false);
		}
	}

	/**
	 * Type 16 AI, built like updateRanged plus a summon. At 100 px or more, a roll of 85 or higher
	 * starts state 10 unless the player is in state 7; rolls of 75..84 choose nothing there.
	 */
	private final void updateMage() {
		int randNumber = 0;
		int posXgap = 0;
		if (GameCanvas.inFight) {
			randNumber = Math.abs(GameCanvas.random.nextInt()) % 100;
			posXgap = Math.abs(player.posX - this.posX);
		}
		switch (this.state) {
		case 0:
			this.velX = 0;
			if (GameCanvas.fightActor == this && player.subMode == 0) {
				if (player.posX > this.posX) {
					setFacing(true);
				} else {
					setFacing(false);
				}

				if (this.aiState < 0) {
					this.aiState += 1;
				} else {
					if (posXgap < 50) {
						this.aiState = 1;
						setState(2, false);
					} else if (posXgap >= 50 && posXgap < 70) {
						if (randNumber < 30) {
							this.aiState = 1;
							setState(2, false);
						} else if (randNumber >= 30 && randNumber < 60) {
							this.aiState = 4;
							setState(8, false);
						} else if (randNumber >= 60 && randNumber < 80) {
							this.aiState = 2;
							setState(5, false);
						} else {
							this.aiState = 5;
							setState(8, false);
						}
					} else if (posXgap >= 70 && posXgap < 100) {
						if (randNumber < 30) {
							this.aiState = 3;
							setState(7, false);
						} else if (randNumber >= 30 && randNumber < 60) {
							this.aiState = 2;
							setState(5, false);
						} else if (randNumber >= 60 && randNumber < 80) {
							this.aiState = 5;
							setState(8, false);
						}
					} else if (posXgap >= 100) {
						if (randNumber < 25) {
							this.aiState = 3;
							setState(7, false);
						} else if (randNumber >= 25 && randNumber < 45) {
							this.aiState = 7;
							setState(1, false);
						} else if (randNumber >= 45 && randNumber < 75) {
							this.aiState = 6;
							setState(7, false);
						} else if (randNumber >= 85) {
							if (player != null && player.state != 7) {
								this.aiState = 9;
								setState(10, false);
							}
						}
					}
				}
			}
			break;
		case 1:
			if (this.animEnded) {
				dealDamage(0);
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 2:
			this.velX = 0;
			if (this.stepIndex == 2 || this.stepIndex == 3
					|| this.stepIndex == 4) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {
				if (Math.abs(GameCanvas.random.nextInt()) % 100 < 40) {
					if (player.state != 10) {
						setState(3, false);
						break;
					}
				}
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 3:
			this.velX = 0;
			if (this.stepIndex == 1 || this.stepIndex == 2) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 4:
			if (GameCanvas.inFight && posXgap >= 140) {
				this.velX = 0;
			} else {
				this.velX = (-4 * getDirection());
			}

			if (this.animEnded) {
				if (this.stats[1] <= 0 && player.subMode == 0) {
					releaseSlot();
					GameCanvas.fightActor = null;
					GameCanvas.screenFlash = false;
					GameCanvas.eventId = 0;
					GameCanvas.spawnAllowed = true;
					GameCanvas.inFight = false;
					onBattleEnd(4);
					player.setState(0, false);
					return;
				} else {
					setState(0, false);
				}
				this.aiState = 0;
			}
			break;
		case 5:
			if (this.stepIndex == 2 || this.stepIndex == 3
					|| this.stepIndex == 4) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}

			if (this.animEnded) {
				setState(0, false);
				this.aiState = -3;
			}
			break;
		case 6:
			this.aiState = 0;
			this.velX = 0;
			if (player.state == 1) {
				setState(0, false);
				this.aiState = 0;
			}
			break;
		case 7:
			this.velX = (6 * getDirection());
			if (GameCanvas.inFight && Math.abs(this.posX + this.velX - player.posX) < 50) {
				this.velX = 0;
			}
			if (this.aiState == 3) {
				if (posXgap <= 60) {
					setState(2, false);
				}
				break;
			} else if (this.aiState == 6) {
				if (posXgap <= 70) {
					setState(5, false);
				}
			}
			break;
		case 8:
			this.velX = (-6 * getDirection());
			if (this.aiState == 4) {
				if (posXgap >= 80) {
					setState(0, false);
					this.aiState = -3;
					break;
				}
			} else if (this.aiState == 5) {
				if (posXgap >= 100) {
					setState(0, false);
					this.aiState = -3;
					break;
				}
			} else if (this.aiState == 8) {
				if (posXgap >= 70) {
					setState(5, false);
					this.aiState = -3;
					break;
				}
			}
			break;
		case 9:
			break;
		// When the summon ends, a type 6 projectile is placed 40 px ahead of this actor on its
		// facing side. The plan becomes -15, so the next decision waits 15 frames.
		case 10:
			if (this.animEnded) {
				int helperSlot = GameCanvas.findFreeActor();
				if (helperSlot != -1) {
					GameActor helper = GameCanvas.actors[helperSlot];
					helper.setFacing(isFacingRight());
					helper.posX = (short) (isFacingRight() ? this.posX + 40
							: this.posX - 40);
					helper.posY = this.posY;
					helper.setType(6);
					helper.free = false;
				}

				this.aiState = -15;
				setState(0, false);
			}

			break;
		case 11:
			this.velX = (-2 * getDirection());
			if (this.animEnded) {

				setState(6, false);
			}
			break;
		default:
			if (this.animEnded) {
				setState(0, false);
			}
			break;
		}

		if (GameCanvas.inFight
				&& ((this.posX + this.velX >= GameCanvas.cameraMaxX + 176 - 20 && this.velX > 0) || (this.posX
						+ this.velX <= GameCanvas.cameraMinX + 20 && this.velX < 0))) {
			this.velX = 0;
			if(this.state != 4)
				setState(0, false);
		}
	}

	/**
	 * With target 0, this actor hits the player; any other value means the player hits
	 * GameCanvas.fightActor. While the player is in state 7 (the hit reaction), enemy hits are
	 * ignored. That gives a short stretch with no further damage.
	 */
	private final void dealDamage(int target) {
		int damage = 0;
		if (target == 0) {
			if (player.state == 7) {
				return;
			} else {
				// Raw damage by attacker type and state; any state not listed leaves it at 0.
				// Projectiles (6) and helpers (12) use twice the current fight actor's attack
				// instead of stats of their own.
				switch (this.type) {
				case 6:
					damage = GameCanvas.fightActor.stats[2] * 2;
					break;
				case 9:
					if (this.state == 7) {
						damage = this.stats[2];
					} else if (this.state == 5) {
						damage = this.stats[2] * 3 / 2;
					} else if (this.state == 4) {
						damage = this.stats[2] * 2;
					}
					break;
				case 12:
					damage = GameCanvas.fightActor.stats[2] * 2;
					break;
				case 13:
					if (this.state == 3) {
						damage = this.stats[2];
					} else if (this.state == 5) {
						damage = this.stats[2] * 3 / 2;
					}
					break;
				case 14:
					if (this.state == 7) {
						damage = this.stats[2];
					} else if (this.state == 5) {
						damage = this.stats[2] * 3 / 2;
					} else if (this.state == 4) {
						damage = this.stats[2] * 2;
					} else if (this.state == 9) {
						damage = this.stats[2] * 3;
					}
					break;
				case 15:
				case 16:
					if (this.state == 2 || this.state == 3 || this.state == 5) {
						damage = this.stats[2];
					} else if (this.state == 1) {
						damage = this.stats[2] * 3 / 2;
					}
					break;
				}
			}

			// Mitigation is defense * (defense skill + energy/2) / 100. With defense 300, skill
			// 100 and energy 12 that is 318, so a level 3 type 9 heavy attack of 2*410 = 820
			// removes 502 HP. Damage at or below mitigation removes nothing, but the player still
			// enters state 7.
			if ((damage - upgradeLevels[2][1]
					* (playerStats[4] + upgradeLevels[4][0] / 2) / 100) > 0) {
				upgradeLevels[0][1] -= (damage - upgradeLevels[2][1]
						* (playerStats[4] + upgradeLevels[4][0] / 2) / 100);
			}
			// At 0 HP the fight ends at once: the screen flash starts and fightActor is cleared.
			if (upgradeLevels[0][1] <= 0) {
				upgradeLevels[0][1] = 0;
				GameCanvas.screenFlash = true;
				GameCanvas.animFrame = 1;
				GameCanvas.fightActor = null;
				GameCanvas.inFight = false;
			}
			player.setState(7, false);
		} else {
			// Player damage depends on the player's state. The gun (2) uses gun power and shooting
			// skill. Sword states 3–5 use sword power and attack skill; state 6 doubles that, and
			// state 9 multiplies it by 1.5. With power 500, skill 100 and energy 12, state 3 gives
			// 530 and state 6 gives 1060.
			switch (player.state) {
			case 2:
				damage = weaponStats[0][1]
						* (playerStats[5] + upgradeLevels[4][0] / 2) / 100;
				break;
			case 3:
			case 4:
			case 5:
				damage = upgradeLevels[1][1]
						* (playerStats[3] + upgradeLevels[4][0] / 2) / 100;
				break;
			case 6:
				damage = upgradeLevels[1][1]
						* (playerStats[3] + upgradeLevels[4][0] / 2) / 50;
				break;
			case 9:
				damage = upgradeLevels[1][1]
						* (playerStats[3] + upgradeLevels[4][0] / 2) * 3 / 200;
				break;
			}

			// Every hit forces the enemy into its recoil state. If it was already in that state,
			// damage becomes its defense value, so a sword hit nets 0 and a shot removes exactly
			// the defense.
			switch (GameCanvas.fightActor.type) {
			case 9:
			case 14:
				if (GameCanvas.fightActor.state == 3) {
					damage = GameCanvas.fightActor.stats[3];
				}
				GameCanvas.fightActor.setState(3, false);
				break;
			case 13:
				if (GameCanvas.fightActor.state == 2) {
					damage = GameCanvas.fightActor.stats[3];
				}
				GameCanvas.fightActor.setState(2, false);
				break;
			case 15:
				if (GameCanvas.fightActor.state == 4) {
					damage = GameCanvas.fightActor.stats[3];
				}
				GameCanvas.fightActor.setState(4, false);
				break;
			case 16:
				if (GameCanvas.fightActor.state == 4) {
					damage = GameCanvas.fightActor.stats[3];
				}
				GameCanvas.fightActor.setState(4, false);
				break;
			}
			int hpBefore = GameCanvas.fightActor.stats[1];
			// Shots ignore enemy defense, while other hits subtract it first. In the special
			// sequence (subMode 1) the result is halved. Against defense 230, the 530 sword hit
			// removes 300.
			if (this.state == 2) {
				if (subMode == 0) {
					GameCanvas.fightActor.stats[1] -= (damage);
				} else {
					GameCanvas.fightActor.stats[1] -= (damage) * 50 / 100;
				}
			} else {
				if (subMode == 0) {
					GameCanvas.fightActor.stats[1] -= (damage - GameCanvas.fightActor.stats[3]);
				} else {
					GameCanvas.fightActor.stats[1] -= (((damage - GameCanvas.fightActor.stats[3]) * 50) / 100);
				}
			}
			// A hit weaker than the defense would raise the enemy's HP, so HP is held at its
			// previous value instead.
			if (GameCanvas.fightActor.stats[1] > hpBefore) {
				GameCanvas.fightActor.stats[1] = hpBefore;
			}
			// At 0 HP outside the special sequence the screen flash starts; the enemy's recoil end
			// then calls onBattleEnd.
			if (GameCanvas.fightActor.stats[1] <= 0) {
				GameCanvas.fightActor.stats[1] = 0;
				if (subMode == 0) {
					GameCanvas.screenFlash = true;
					GameCanvas.animFrame = 1;
				}
			}
		}
	}

	/**
	 * Rolls a stagger on the fight actor. It succeeds when a 0..99 roll is at most chance and the
	 * player is within 60 px. Callers pass the enemy's level, so at level 3 rolls 0 to 3 succeed,
	 * 4 in 100. Only enemies in an idle, approach or retreat state listed for their type are
	 * staggered; any other state returns unchanged.
	 */
	private final void useItemOnTarget(int chance) {
		int randNumber = Math.abs(GameCanvas.random.nextInt()) % 100;
		GameActor target = GameCanvas.fightActor;
		int posXgap = Math.abs(player.posX - this.posX);
		if (randNumber <= chance) {
			if (posXgap <= 60) {
				switch (target.type) {
				case 9:
					if (target.state == 0) {
						;
					} else if (target.state == 1) {
						;
					} else if (target.state == 8) {
						;
					} else {
						return;
					}
					GameCanvas.fightActor.setState(6, false);
					break;
				case 13:
					if (target.state == 0) {
						;
					} else if (target.state == 1) {
						;
					} else if (target.state == 6) {
						;
					} else {
						return;
					}
					GameCanvas.fightActor.setState(4, false);
					break;
				case 14:
					if (target.state == 0) {
						;
					} else if (target.state == 1) {
						;
					} else if (target.state == 8) {
						;
					} else {
						return;
					}
					GameCanvas.fightActor.setState(6, false);
					break;
				case 15:
					if (target.state == 0) {
						;
					} else if (target.state == 7) {
						;
					} else if (target.state == 8) {
						;
					} else {
						return;
					}
					GameCanvas.fightActor.setState(6, false);
					break;
				case 16:
					if (target.state == 0) {
						;
					} else if (target.state == 7) {
						;
					} else if (target.state == 8) {
						;
					} else {
						return;
					}
					GameCanvas.fightActor.setState(6, false);
					break;
				}
			}
		}
	}

	/**
	 * Type 12 helper: its hit is live from step 4 on, with the same state 10 and 21 handling as
	 * enemy attacks. It is released when its animation ends or when the player enters the special
	 * sequence.
	 */
	private final void updateSupport() {
		switch (this.state) {
		case 0:
			if (this.stepIndex >= 4) {
				if (player.state != 10 && player.state != 21
						&& collidesWith(player)) {
					dealDamage(0);
				} else if (player.state == 10 && collidesWith(player)) {
					player.setState(21, false);
				}
			}
			if (this.animEnded || player.subMode == 1) {
				releaseSlot();
			}
			break;
		}
	}

	/**
	 * True when the fight actor is in the stagger state that useItemOnTarget puts it in. The
	 * player's hit code then calls triggerSpecial instead of dealDamage.
	 */
	private static boolean isTargetReady() {
		boolean ready = false;
		switch (GameCanvas.fightActor.type) {
		case 9:
			if (GameCanvas.fightActor.state == 6) {

				ready = true;
			}
			break;
		case 13:
			if (GameCanvas.fightActor.state == 4) {

				ready = true;
			}
			break;
		case 14:
			if (GameCanvas.fightActor.state == 6) {

				ready = true;
			}
			break;
		case 15:
		case 16:
			if (GameCanvas.fightActor.state == 6) {

				ready = true;
			}
			break;
		}
		return ready;
	}

	/**
	 * Moves a staggered fight actor into its type's follow-up state. For types 9, 14, 15 and 16
	 * that state drifts back and then returns to stagger state 6; for type 13 it returns to state
	 * 4.
	 */
	private static void triggerSpecial() {
		switch (GameCanvas.fightActor.type) {
		case 9:
			GameCanvas.fightActor.setState(9, false);
			break;
		case 13:
			GameCanvas.fightActor.setState(7, false);
			break;
		case 14:
			GameCanvas.fightActor.setState(10, false);
			break;
		case 15:
			GameCanvas.fightActor.setState(10, false);
			break;
		case 16:
			GameCanvas.fightActor.setState(11, false);
			break;
		}
	}

	/**
	 * Player input and the special sequence, followed by the item timers. With no energy left in a
	 * fight, the animation end forces state 14.
	 */
	private final void updatePlayerControl() {
		int posXgap = 0;
		if (GameCanvas.inFight) {
			posXgap = Math.abs(this.posX - GameCanvas.fightActor.posX);
		}
		if (GameCanvas.inFight && upgradeLevels[4][0] == 0 && this.animEnded) {
			setState(14, false);
		}
		
		// Special sequence, with no input read. State 19 dashes in and 17 winds up, then 6, 3, 4
		// and 5 hit in turn, 8 backs off, and 2 fires twice before subMode returns to 0.
		if (subMode == 1) {
			switch (state) {
			case 0:
				velX = 0;
				break;
			case 1:
				velX = 0;
				break;
			case 2:
				velX = 0;
				if (animEnded) {

					dealDamage(1);
					setState(2, false);
					comboCount += 1;
					if (comboCount == 2) {
						comboCount = 0;
						subMode = 0;
						GameCanvas.hasBackground = false;
					}
				}
				break;
			case 3:
				velX = 0;
				if (collidesWith(GameCanvas.fightActor)) {
					dealDamage(1);
				}
				if (animEnded) {
					setState(4, false);
				}
				break;
			case 4:
				velX = 0;
				if (collidesWith(GameCanvas.fightActor)) {
					dealDamage(1);
				}

				if (animEnded) {
					setState(5, false);
				}
				break;
			case 5:
				velX = 0;
				if (collidesWith(GameCanvas.fightActor)) {
					dealDamage(1);
				}

				if (animEnded) {
					setState(8, false);
				}
				break;
			case 6:
				velX = 0;
				if (this.stepIndex != 3 && collidesWith(GameCanvas.fightActor)) {
					dealDamage(1);
				}
				if (animEnded) {
					setState(3, false);
				}
				break;
			// Backs off at 10 px per frame, with the position pinned 20 px inside the camera
			// range.
			case 8:
				velX = (-10 * getDirection());

				if (posX >= GameCanvas.cameraMaxX + 176 - 20) {
					posX = (short) (GameCanvas.cameraMaxX + 176 - 20);
				} else if(posX <= GameCanvas.cameraMinX + 20){
					posX = (short) (GameCanvas.cameraMinX + 20);
				}
				if (this.animEnded) {
					setState(2, false);
				}
				break;
			case 11:
				velX = (6 * getDirection());
				break;
			case 13:
				velX = 0;
				if (animEnded) {

					setState(1, false);
				}
				break;
			case 17:
				velX = 0;
				if (animEnded) {

					setState(6, false);
				}
				break;
			// Within 40 px of the enemy the dash ends: velX is set to (40 − gap) in the facing
			// direction and the wind-up starts.
			case 19:
				this.velX = (12 * getDirection());
				if (GameCanvas.inFight) {
					int gap = Math.abs(this.posX + this.velX
							- GameCanvas.fightActor.posX);
					if (Math.abs(gap) < 40) {
						this.velX = ((40 - gap) * getDirection());
						setState(17, false);
					}
				}
				break;
			default:
				if (animEnded) {

					setState(0, false);
				}
				break;
			}
		} else {
			// Normal control. State 0 is free walking, where keys 3 and 4 start state 11 facing
			// left or right. State 1 is the fight stance, where most inputs start moves.
			switch (state) {
			case 0:
				setState(0, false);
				velX = 0;
				if (GameCanvas.currentKey == 3) {
					setState(11, false);
					setFacing(false);
					break;
				}
				if (GameCanvas.currentKey == 4) {
					setState(11, false);
					setFacing(true);
				}
				break;

			case 1:
				// No input is taken at 0 HP or during the screen flash.
				if (upgradeLevels[0][1] <= 0) {
					return;
				}
				if (GameCanvas.screenFlash) {
					return;
				}
				// Key 5 with energy starts the sword chain. It costs one energy, rolls a stagger,
				// and adds 2 gauge points capped at 98.
				if (GameCanvas.currentKey == 5
						&& upgradeLevels[4][0] > 0) {
					setState(3, false);
					useItemOnTarget(GameCanvas.fightActor.stats[0]);
					upgradeLevels[5][0] += 2;
					if(upgradeLevels[5][0] >= 98){
						upgradeLevels[5][0] = 98;
					}
					upgradeLevels[4][0]--;
				} else if (GameCanvas.currentKey == Canvas.KEY_NUM7) {
					setState(17, false);
				} else {
					// Otherwise the player turns toward the enemy every frame. Key 3 while facing
					// right, or key 4 while facing left, means away: state 10 if the enemy is
					// attacking, else backstep 15. The other direction steps in with state 12.
					setState(1, false);
					velX = 0;
					if (this.posX < GameCanvas.fightActor.posX) {
						setFacing(true);
					} else {
						setFacing(false);
					}
					if (GameCanvas.currentKey == 3) {
						if (flipped) {
							if (GameCanvas.fightActor.isAttacking()) {
								setState(10, false);
							} else {
								setState(15, false);
							}
						} else {
							setState(12, false);
						}
					} else if (GameCanvas.currentKey == 4) {
						if (!flipped) {
							if (GameCanvas.fightActor.isAttacking()) {
								setState(10, false);
							} else {
								setState(15, false);
							}
						} else {
							setState(12, false);
						}
					} else if (GameCanvas.currentKey == 1
							&& upgradeLevels[4][0] > 0) {
						// Key 1 and the number keys 1 and 3 all start state 9 for one energy. The
						// number keys also set a 6 px sidestep and add gauge.
						setState(9, false);
						upgradeLevels[4][0]--;
					} else if (GameCanvas.currentKey == Canvas.KEY_NUM1
							&& upgradeLevels[4][0] > 0) {
						setState(9, false);
						this.velX = -6;
						upgradeLevels[5][0] += 2;
						if(upgradeLevels[5][0] >= 98){
							upgradeLevels[5][0] = 98;
						}
						upgradeLevels[4][0]--;
					} else if (GameCanvas.currentKey == Canvas.KEY_NUM3
							&& upgradeLevels[4][0] > 0) {
						setState(9, false);
						this.velX = 6;
						upgradeLevels[5][0] += 2;
						if(upgradeLevels[5][0] >= 98){
							upgradeLevels[5][0] = 98;
						}
						upgradeLevels[4][0]--;
					}

					// A shot needs one round of ammo and adds 2 gauge points.
					if (GameCanvas.currentKey == Canvas.KEY_NUM8
							&& weaponStats[1][1] > 0) {
						setState(2, false);
						upgradeLevels[5][0] += 2;
						if(upgradeLevels[5][0] >= 98){
							upgradeLevels[5][0] = 98;
						}
						weaponStats[1][1]--;
					}

					// A gauge of 25 is needed to start the special, and starting it spends 25. Its
					// first move depends on distance: 40 px or less goes straight to state 17,
					// anything farther dashes in with state 19 first.
					if(GameCanvas.currentKey == Canvas.KEY_NUM0 && upgradeLevels[5][0] >= 25){
						upgradeLevels[5][0] -= 25;
						subMode = 1;
						GameCanvas.hasBackground = true;
						GameCanvas.fightActor.setState(0, false);
						if(posXgap <= 40){
							setState(17, false);
						}else{
							setState(19, false);
						}
					}
				}
				break;

			// The shot lands at the end of the animation with no hitbox test, then the stance
			// resumes.
			case 2:
				if (animEnded) {
					dealDamage(1);
					setState(1, false);
				}
				break;
			// Sword hits land on every frame of contact; against a staggered enemy they trigger
			// its follow-up instead. Holding key 5 as the animation ends chains state 3 to 4 to 5,
			// one energy each.
			case 3:
				velX = 0;
				if (collidesWith(GameCanvas.fightActor)) {
					if (isTargetReady()) {
						triggerSpecial();
					} else {
						dealDamage(1);
					}
				}

				if (GameCanvas.currentKey == 5 && animEnded && upgradeLevels[4][0] > 0) {
					setState(4, false);
					upgradeLevels[5][0] += 2;
					if(upgradeLevels[5][0] >= 98){
						upgradeLevels[5][0] = 98;
					}
					upgradeLevels[4][0]--;
				} else{
					if (animEnded) {
						setState(1, false);
					}
				}
				break;
			case 4:
				velX = 0;
				if (collidesWith(GameCanvas.fightActor)) {
					if (isTargetReady()) {
						triggerSpecial();
					} else {
						dealDamage(1);
					}
				}

				if (GameCanvas.currentKey == 5 && animEnded && upgradeLevels[4][0] > 0) {
					setState(5, false);
					upgradeLevels[5][0] += 2;
					if(upgradeLevels[5][0] >= 98){
						upgradeLevels[5][0] = 98;
					}
					upgradeLevels[4][0]--;
				} else {
					if (animEnded) {
						setState(1, false);
					}
				}
				break;
			// The last chain hit also pushes the enemy 3 px per frame while they touch.
			case 5:
				velX = 0;
				if (collidesWith(GameCanvas.fightActor)) {
					GameCanvas.fightActor.velX = 3;
					if (isTargetReady()) {
						triggerSpecial();
					} else {
						dealDamage(1);
					}
				}

				if (animEnded) {
					setState(1, false);
				}
				break;
			// State 6 hits on every step except step 3.
			case 6:
				if (this.stepIndex != 3 && collidesWith(GameCanvas.fightActor)) {
					if (isTargetReady()) {
						triggerSpecial();
					} else {
						dealDamage(1);
					}
				}
				if (animEnded) {
					setState(1, false);
				}
				break;
			// Hit reaction: the player is pushed 8 px per frame away from the side it faces. If HP
			// is 0 when the animation ends, the player goes to state 14 and eventId becomes 1.
			case 7:
				if (flipped) {
					this.velX = -8;
				} else {
					this.velX = 8;
				}
				if (animEnded) {
					if (upgradeLevels[0][1] <= 0) {
						setState(14, false);
						velX = 0;
						GameCanvas.screenFlash = false;
						GameCanvas.eventId = 1;
						break;
					}
					setState(1, false);
				}
				break;
			// Step 1 rolls a stagger and steps 2 and 3 hit, so a successful roll lets the step-2
			// hit trigger the follow-up.
			case 9:
				if (stepIndex == 1) {
					useItemOnTarget(GameCanvas.fightActor.stats[0]);
				}
				if (stepIndex == 2 || stepIndex == 3) {
					if (collidesWith(GameCanvas.fightActor)) {
						if (isTargetReady()) {
							triggerSpecial();
						} else {
							dealDamage(1);
						}
					}
				}
				if (animEnded) {
					setState(1, false);
				}
				break;
			case 10:
				velX = 0;
				if (GameCanvas.currentKey == 0) {
					setState(1, false);
				}
				break;
			case 11:
				velX = (6 * getDirection());
				if (GameCanvas.currentKey == 0) {
					setState(0, false);
				}
				break;
			case 12:
				velX = (6 * getDirection());
				if (GameCanvas.currentKey == 0) {
					setState(1, false);
				}
				break;
			case 13:
				velX = 0;
				if (animEnded) {

					setState(1, false);
				}
				break;
			// Out of energy. Outside a fight this sets eventType 6 with duration 8 on every frame.
			// In a fight it waits for energy to return and the animation to end.
			case 14:
				velX = 0;

				if (!GameCanvas.inFight) {
					GameCanvas.eventType = 6;
					GameCanvas.eventDuration = 8;
				} else if (upgradeLevels[4][0] > 0) {
					if (animEnded) {

						setState(1, false);
					}
				}
				break;
			// Backstep at 6 px per frame; it turns to state 10 as soon as the enemy attacks.
			case 15:
				velX = (-6 * getDirection());
				if (GameCanvas.fightActor.isAttacking()) {
					setState(10, false);
				} else if (GameCanvas.currentKey == 0) {
					setState(1, false);
				}
				break;
			case 16:
				if (animEnded) {
					setState(10, false);
				}
				break;
			// Charge: releasing all keys with 3 or more energy fires state 6 for 3 energy. With
			// less energy the player stays charging.
			case 17:
				velX = 0;
				if (GameCanvas.currentKey == 0
						&& upgradeLevels[4][0] >= 3) {
					useItemOnTarget(GameCanvas.fightActor.stats[0]);
					setState(6, false);
					upgradeLevels[5][0] += 2;
					if(upgradeLevels[5][0] >= 98){
						upgradeLevels[5][0] = 98;
					}
					upgradeLevels[4][0] -= 3;
				}
				break;
			case 18:
				if (animEnded) {

					setState(19, false);
				}
				break;
			case 19:
				this.velX = (12 * getDirection());
				break;
			// Deflect slide at 2 px per frame, then back to state 10.
			case 21:
				velX = (-2 * getDirection());
				if (animEnded) {
					setState(10, false);
				}
				break;
			default:
				if (animEnded) {
					setState(1, false);
				}
				break;
			}
		}

		// Keeps the player at least 40 px from the enemy: any move that would end closer is
		// cancelled.
		if (GameCanvas.inFight)
			if (GameCanvas.fightActor != null) {
				if (Math.abs(this.posX + this.velX - GameCanvas.fightActor.posX) < 40) {
					this.velX = 0;
				}
			}

		updateEnergy();

		// Item timers tick once per update; healFrames keeps energy full until it runs out.
		if (healFrames > 0) {
			upgradeLevels[4][0] = 12;
			healFrames--;
		}
		if (attackBoostFrames > 0) {
			attackBoostFrames--;
			if (attackBoostFrames == 0) {
				upgradeLevels[1][1] = upgradeLevels[1][0] * 120 + 500;
			}
		}
		if (defenseBoostFrames > 0) {
			defenseBoostFrames--;
			if (defenseBoostFrames == 0) {
				upgradeLevels[2][1] = upgradeLevels[2][0] * 80 + 300;
			}
		}
	}

	/**
	 * Uses wall-clock milliseconds, not frames. With no ammo, a full load returns after 16 −
	 * reload level seconds: at level 3 the wait is 13 s, and the load refills to ammo level + 6.
	 */
	private final void updateEnergy() {
		if (GameCanvas.inFight) {
			long now = System.currentTimeMillis();
			if (lastTickMillis != 0) {
				// Energy rises by 1 each second (cap 12) while the player is in none of the action
				// states 2–6, 9, 10 and 17. It falls by 1 each second in state 10 and holds steady
				// in the others.
				if (player.state != 2 && player.state != 3 && player.state != 4
						&& player.state != 5 && player.state != 6
						&& player.state != 9 && player.state != 10
						&& player.state != 17) {
					energyAccumMillis += (now - lastTickMillis);
					if (energyAccumMillis >= 1000) {
						
						upgradeLevels[4][0] = upgradeLevels[4][0] == 12 ? 12
								: upgradeLevels[4][0] + 1;

						energyAccumMillis = 0;
					}
				} else if (player.state == 10) {
					energyAccumMillis += (now - lastTickMillis);
					if (energyAccumMillis >= 1000) {

						upgradeLevels[4][0] = upgradeLevels[4][0] - 1;

						energyAccumMillis = 0;
					}
				}
				if(weaponStats[1][1] == 0){
					reloadAccumMillis += (now - lastTickMillis);
					if (reloadAccumMillis >= (16 - weaponStats[2][0]) * 1000) {

						weaponStats[1][1] = weaponStats[1][0] + 6;

						reloadAccumMillis = 0;
					}
				}
			}
			lastTickMillis = now;
		}
	}

	/**
	 * Attack states for each enemy type. The player reads this to choose guard state 10 over
	 * backstepping.
	 */
	private final boolean isAttacking() {
		switch (this.type) {
		case 9:
			if (this.state == 2 || this.state == 4 || this.state == 5
					|| this.state == 7) {
				return true;
			} else {
				return false;
			}
		case 13:
			if (this.state == 3 || this.state == 5) {
				return true;
			} else {
				return false;
			}
		case 14:
			if (this.state == 2 || this.state == 4 || this.state == 5
					|| this.state == 7 || this.state == 9) {
				return true;
			} else {
				return false;
			}
		case 15:
			if (this.state == 2 || this.state == 3 || this.state == 5) {
				return true;
			} else {
				return false;
			}
		case 16:
			if (this.state == 2 || this.state == 3 || this.state == 5) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Type 0. State 0 waits for key 6 on screen 3 and opens page 1 of the menu; state 1 handles
	 * the list for pages 0 and 1.
	 */
	private final void updateMainMenu() {
		switch (state) {
		case 0:
			if (GameCanvas.screenId == 3 && GameCanvas.isKeyPressed(6)) {

				GameCanvas.menuOpened = true;
				GameCanvas.instance.setScreen((byte) 1);
				menuPage = 1;
				state = 1;
			}
			break;
		case 1:
			switch (menuPage) {
			case 0:
			case 1:
				if (GameCanvas.isKeyPressed(6)
						|| GameCanvas.isKeyPressed(5)) {
					executeMenuAction();
				}
				if (GameCanvas.isKeyPressed(1)
						|| GameCanvas.isKeyPressed(3)) {
					// Keys 1 and 3 move up, and keys 4, 2 and number 8 move down, wrapping through
					// GameCanvas.wrapIndex over the page's entry count.
					menuIndex = GameCanvas.wrapIndex(menuIndex, menuTable[menuPage].length, -1);
				}
				if (GameCanvas.isKeyPressed(4)
						|| GameCanvas.isKeyPressed(2)
						|| GameCanvas.isKeyPressed(Canvas.KEY_NUM8)) {
					menuIndex = GameCanvas.wrapIndex(menuIndex, menuTable[menuPage].length, 1);
				}
				// Only page 1 can be closed with key 7, which returns to screen 3 with the key
				// state cleared.
				if (menuPage == 1 && GameCanvas.isKeyPressed(7)) {
					setState(0, false);
					GameCanvas.screenId = 3;
					GameCanvas.currentKey = 0;
					menuIndex = 0;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Entries in menuTable are action ids that also index menuLabels. Action 0 calls resetGame and
	 * switches to screen 2, and 1 returns to screen 3. Actions 2 and 3 switch to screens 8 and 9,
	 * 4 to screen 6, and 5 opens screen 10 with dialogChoice 0.
	 */
	private final void executeMenuAction() {
		switch (menuTable[menuPage][menuIndex]) {
		case 0:
			setState(0, false);
			GameCanvas.instance.resetGame();
			GameCanvas.instance.setScreen((byte) 2);
			break;
		case 1:
			setState(0, false);
			GameCanvas.instance.setScreen((byte) 3);
			GameCanvas.currentKey = 0;
			break;
		case 2:
			GameCanvas.screenId = 8;
			GameCanvas.currentKey = 0;
			break;
		case 3:
			GameCanvas.screenId = 9;
			GameCanvas.currentKey = 0;
			break;
		case 4:
			GameCanvas.screenId = 6;
			break;
		case 5:
			GameCanvas.dialogChoice = 0;
			GameCanvas.instance.setScreen((byte) 10);
			break;
		}
	}

	/**
	 * Page 0 starts with action 0 (新游戏) and page 1 with action 1 (继续游戏); the other four entries
	 * are shared.
	 */
	private static final byte[][] menuTable = { { 0, 5, 2, 3, 4 }, { 1, 5, 2, 3, 4 } };
	/**
	 * Selected row and page, shared by updateMainMenu, executeMenuAction and the draw methods.
	 */
	public static int menuIndex = 0;
	public static int menuPage = 0;

	public final void drawMenu() {
		switch (menuPage) {
		case 0:
			drawTitle();
			break;
		case 1:
			drawContinueMenu();
			break;
		}
	}
	
	/**
	 * Draws the page that state selects, over a full-screen background and the player's HUD panel.
	 * It ends with a description from itemDescriptions, or 无道具 for an empty slot.
	 */
	private final void drawItemMenu(){
		Graphics graphics = GameCanvas.graphics;
		graphics.setClip(0, 0, 176, 208);
		GameCanvas.drawPanel(0, 0, 176, 208);
		drawPanel(10, false);

		if(state == 2){
			graphics.setClip(137, 3, 36, 28);
			graphics.drawImage(GameCanvas.images[13], 137, 3, 0);
		}
		GameCanvas.drawSprite(8, 0, 0, 0);
		GameCanvas.drawSprite(13, 0, 60, 0);

		GameCanvas.drawSprite(0, 0, 172, 0);
		GameCanvas.drawSprite(52, 10, 197, 0);
		GameCanvas.drawSprite(53, 153, 197, 0);

		graphics.setColor(0xffffff);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		graphics.drawString("资金", 5, 4, 0);
		graphics.drawString("卡鲁", 58, 23, 0);
		graphics.drawString(playerStats[6] + "", 55,
				23, Graphics.TOP | Graphics.RIGHT);

		String label = "";
		switch (state) {
		case 1:
			GameCanvas.drawSprite(9, 0, 43, 0);
			graphics.drawString("道具", 30, 46, 0);
			// Slots sit in a 6-wide grid, 27 px per column and 30 px per row. Slot 7 is column 1,
			// row 1, at x 34, y 108, with its icon 5 px right and 4 px down.
			for (int i = 0; i < upgradeLevels[3][1]; i++) {
				if (i == cursor) {
					// The selected slot's brackets sit 2 px closer on one of every four
					// screenTimer values and wider on the other three, so they pulse.
					if ((GameCanvas.screenTimer % 4) == 0) {
						GameCanvas.drawSprite(17, 7 + i % 6 * 27,
								78 + (i / 6) * 30, 0);
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 + 26, 78
								+ (i / 6) * 30, 1);
					} else {
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 - 2,
								78 + (i / 6) * 30, 0);
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 + 28, 78
								+ (i / 6) * 30, 1);
					}
				} else {
					GameCanvas.drawSprite(16, 7 + i % 6 * 27, 78 + (i / 6) * 30, 0);
					GameCanvas.drawSprite(16, 7 + i % 6 * 27 + 26, 78 + (i / 6) * 30, 1);
				}
				if (inventory[i] != -1) {
					GameCanvas.drawSprite(26 + inventory[i],
							7 + (i % 6 * 27) + 5, 78 + (i / 6) * 30 + 4, 0);
				}
			}
			if (inventory[cursor] == -1)
				label = "无道具";
			else
				label = itemDescriptions[inventory[cursor]];
			break;
		case 2:
			GameCanvas.drawSprite(10, 0, 43, 0);
			graphics.drawString("诺婷", 43, 46, 0);

			GameCanvas.drawSprite(17, 8, 69 + cursor * 23, 0);
			GameCanvas.drawSprite(17, 52, 69 + cursor * 23, 1);
			graphics.setColor(0xff8f30);
			graphics.fillRect(13, 73 + cursor * 23, 34, 16);

			graphics.setColor(0xffffff);
			graphics.drawString("攻击", 15, 72, 0);
			GameCanvas.drawSprite(14, 55, 74, 0);

			// One pip per 10 skill points above 100: an attack skill of 130 shows three pips.
			for (int i = 0; i < (playerStats[3] - 100) / 10; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 74, 0);
			}
			graphics.drawString("防御", 15, 95, 0);

			GameCanvas.drawSprite(14, 55, 97, 0);
			for (int i = 0; i < (playerStats[4] - 100) / 10; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 97, 0);
			}
			graphics.drawString("射击", 15, 118, 0);

			GameCanvas.drawSprite(14, 55, 120, 0);
			for (int i = 0; i < (playerStats[5] - 100) / 10; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 120, 0);
			}
			graphics.drawString("能力点"+playerStats[1], 100, 134, 0);
			graphics.drawString("下次升级所需经验"+playerStats[2], 5, 153, 0);
			label = itemDescriptions[cursor + 11];
			break;
		case 3:
			GameCanvas.drawSprite(11, 0, 43, 0);
			graphics.drawString("机甲", 56, 46, 0);
			// Rows shift up by 31 px per shopTab, so row 1 appears second with shopTab 0 and first
			// with shopTab 1. The HP row is drawn only on tab 0 and the carry row only on tab 1.
			GameCanvas.drawSprite(17, 8, 66 + (cursor-shopTab) * 31, 0);
			GameCanvas.drawSprite(17, 52, 66 + (cursor-shopTab) * 31, 1);
			graphics.setColor(0xff8f30);
			graphics.fillRect(13, 70 + (cursor-shopTab) * 31, 34, 16);

			graphics.setColor(0xffffff);
			if(shopTab == 0){
				graphics.drawString("耐久", 15, 69, 0);
				// Cost strings repeat the formulas in updateItemMenu and disappear at level 10.
				if (upgradeLevels[0][0] < 10) {
					graphics.drawString(
							""
									+ (500 * (upgradeLevels[0][0] + 1) * (upgradeLevels[0][0] + 1))
									+ " 卡鲁", 166, 84, Graphics.TOP
									| Graphics.RIGHT);
				}
				GameCanvas.drawSprite(14, 55, 72, 0);
				for (int i = 0; i < upgradeLevels[0][0]; i++) {
					GameCanvas.drawSprite(20, 56 + i * 10, 72, 0);
				}
			}
			graphics.drawString("光剑", 15, 100 - shopTab * 31, 0);
			if (upgradeLevels[1][0] < 10) {
				graphics.drawString(
						""
								+ (500 * (upgradeLevels[1][0] + 1) * (upgradeLevels[1][0] + 1))
								+ " 卡鲁", 166, 115 - shopTab * 31, Graphics.TOP
								| Graphics.RIGHT);
			}
			GameCanvas.drawSprite(14, 55, 103 - shopTab * 31, 0);
			for (int i = 0; i < upgradeLevels[1][0]; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 103 - shopTab * 31, 0);
			}

			graphics.drawString("防御", 15, 131 - shopTab * 31, 0);
			if (upgradeLevels[2][0] < 10) {
				graphics.drawString(
						""
								+ (500 * (upgradeLevels[2][0] + 1) * (upgradeLevels[2][0] + 1))
								+ " 卡鲁", 166, 146 - shopTab * 31, Graphics.TOP
								| Graphics.RIGHT);
			}
			GameCanvas.drawSprite(14, 55, 134 - shopTab * 31, 0);
			for (int i = 0; i < upgradeLevels[2][0]; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 134 - shopTab * 31, 0);
			}
			
			if(shopTab == 1){
				graphics.drawString("承重", 15, 162 - shopTab * 31, 0);
				if (upgradeLevels[3][0] < 10) {
					graphics.drawString(
							""
									+ (200 * (upgradeLevels[3][0] + 1) * (upgradeLevels[3][0] + 1))
									+ " 卡鲁", 166, 177 - shopTab * 31, Graphics.TOP
									| Graphics.RIGHT);
				}
				GameCanvas.drawSprite(14, 55, 165 - shopTab * 31, 0);
				for (int i = 0; i < upgradeLevels[3][0]; i++) {
					GameCanvas.drawSprite(20, 56 + i * 10, 165 - shopTab * 31, 0);
				}
			}
			label = itemDescriptions[cursor + 14];
			break;
		case 4:
			GameCanvas.drawSprite(12, 0, 43, 0);
			graphics.drawString("枪械", 70, 46, 0);
			GameCanvas.drawSprite(17, 8, 67 + cursor * 31, 0);
			GameCanvas.drawSprite(17, 52, 67 + cursor * 31, 1);
			graphics.setColor(0xff8f30);
			graphics.fillRect(13, 71 + cursor * 31, 34, 16);

			graphics.setColor(0xffffff);
			graphics.drawString("威力", 15, 70, 0);
			if (weaponStats[0][0] < 10) {
				graphics.drawString(
						""
								+ (800 * (weaponStats[0][0] + 1) * (weaponStats[0][0] + 1))
								+ " 卡鲁", 166, 84, Graphics.TOP
								| Graphics.RIGHT);
			}
			GameCanvas.drawSprite(14, 55, 72, 0);
			for (int i = 0; i < weaponStats[0][0]; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 72, 0);
			}
			graphics.drawString("弹药", 15, 101, 0);

			if (weaponStats[1][0] < 10) {
				graphics.drawString(
						""
								+ (500 * (weaponStats[1][0] + 1) * (weaponStats[1][0] + 1))
								+ " 卡鲁", 166, 115, Graphics.TOP
								| Graphics.RIGHT);
			}
			GameCanvas.drawSprite(14, 55, 103, 0);
			for (int i = 0; i < weaponStats[1][0]; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 103, 0);
			}

			graphics.drawString("上弹", 15, 132, 0);
			if (weaponStats[2][0] < 10) {
				graphics.drawString(
						""
								+ (300 * (weaponStats[2][0] + 1) * (weaponStats[2][0] + 1))
								+ " 卡鲁", 166, 146, Graphics.TOP
								| Graphics.RIGHT);
			}
			GameCanvas.drawSprite(14, 55, 134, 0);
			for (int i = 0; i < weaponStats[2][0]; i++) {
				GameCanvas.drawSprite(20, 56 + i * 10, 134, 0);
			}
			label = itemDescriptions[cursor + 18];
			break;
		}

		GameCanvas.drawText(label, 30);
	}

	/**
	 * Shop screen for type 2. The funds figure and the bottom text both depend on messageTimer,
	 * which this method, not updateShop, moves back toward 0.
	 */
	private final void drawBuyMenu() {
		Graphics graphics = GameCanvas.graphics;
		graphics.setClip(0, 0, 176, 208);
		GameCanvas.drawPanel(0, 0, 176, 208);
		GameCanvas.drawSprite(13, 0, 63, 0);
		GameCanvas.drawPanel(0, 0, 176, 66);

		GameCanvas.drawSprite(0, 0, 172, 0);
		GameCanvas.drawSprite(1, 0, 0, 0);
		GameCanvas.drawSprite(52, 10, 197, 0);
		GameCanvas.drawSprite(53, 153, 197, 0);

		graphics.setColor(0xffffff);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		graphics.drawString("资金：", 56, 6, 0);
		graphics.drawString("卡鲁", 139, 6, 0);
		// While the timer is negative, the funds figure is hidden on odd values, so it blinks as
		// the timer climbs.
		if(messageTimer < 0){
			if(messageTimer % 2 == 0){
				graphics.drawString("" + playerStats[6], 136,
						6, Graphics.TOP | Graphics.RIGHT);
			}
		}else{
			graphics.drawString("" + playerStats[6], 136,
					6, Graphics.TOP | Graphics.RIGHT);
		}

		graphics.drawString("价格：", 56, 26, 0);
		graphics.drawString("卡鲁", 139, 26, 0);

		GameCanvas.drawIcon(23);

		String label = "";
		switch (state) {
		case 0:
			GameCanvas.drawSprite(37, 0, 48, 0);
			graphics.setColor(0xffffff);
			graphics.drawString("购买", 30, 53, 0);
			// All 11 items in a 6-wide grid with 50-px rows. The owned count for the selected item
			// comes from scanning the whole bag.
			for (int i = 0; i < 11; i++) {
				int owned = 0;
				for(int j = 0 ; j<inventory.length ; j++){
					if(i == inventory[j]){
						owned++;
					}
				}
				if (i == cursor) {
					if ((GameCanvas.screenTimer % 4) == 0) {
						GameCanvas.drawSprite(17, 7 + i % 6 * 27,
								78 + (i / 6) * 50, 0);
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 + 26, 78
								+ (i / 6) * 50, 1);
					} else {
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 - 2,
								78 + (i / 6) * 50, 0);
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 + 28, 78
								+ (i / 6) * 50, 1);
					}
					graphics.drawString("拥有量：" + owned, 100, 48,
							0);
				} else {
					GameCanvas.drawSprite(16, 7 + i % 6 * 27, 78 + (i / 6) * 50, 0);
					GameCanvas.drawSprite(16, 7 + i % 6 * 27 + 26, 78 + (i / 6) * 50, 1);
				}

				GameCanvas.drawSprite(26 + i, 7 + (i % 6 * 27) + 5, 78 + (i / 6) * 50 + 4, 0);
			}
			graphics.drawString("" + itemTable[cursor][3], 136, 26,
					Graphics.TOP | Graphics.RIGHT);
			label = itemDescriptions[cursor];
			break;
		case 1:
			GameCanvas.drawSprite(38, 0, 48, 0);
			graphics.drawString("出售", 42, 53, 0);

			for (int i = 0; i < upgradeLevels[3][1]; i++) {
				if (i == cursor) {
					if ((GameCanvas.screenTimer % 4) == 0) {
						GameCanvas.drawSprite(17, 7 + i % 6 * 27,
								78 + (i / 6) * 30, 0);
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 + 26, 78
								+ (i / 6) * 30, 1);
					} else {
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 - 2,
								78 + (i / 6) * 30, 0);
						GameCanvas.drawSprite(17, 7 + i % 6 * 27 + 28, 78
								+ (i / 6) * 30, 1);
					}
				} else {
					GameCanvas.drawSprite(16, 7 + i % 6 * 27, 78 + (i / 6) * 30, 0);
					GameCanvas.drawSprite(16, 7 + i % 6 * 27 + 26, 78 + (i / 6) * 30, 1);
				}
				if (inventory[i] != -1) {
					GameCanvas.drawSprite(26 + inventory[i],
							7 + (i % 6 * 27) + 5, 78 + (i / 6) * 30 + 4, 0);
				}
			}
			if (inventory[cursor] != -1) {
				graphics.drawString("" + itemTable[inventory[cursor]][3],
						136, 26, Graphics.TOP | Graphics.RIGHT);
				label = itemDescriptions[inventory[cursor]];
			} else {
				label = "无道具";
			}
			break;
		}
		// A nonzero timer replaces the description with its message, once per draw for as many
		// draws as its size, 30 when set by updateShop.
		if(messageTimer < 0){
			messageTimer += 1;
			graphics.drawString("余额不足", 88, 175 + 10, Graphics.TOP
					| Graphics.HCENTER);
		}else if(messageTimer > 0){
			messageTimer -= 1;
			graphics.drawString("道具栏已满", 88, 175 + 10, Graphics.TOP
					| Graphics.HCENTER);
		}else{
			GameCanvas.drawText(label, 30);
		}
	}

	/**
	 * Draws the title image, a second image at y 102, and the selected entry's label centred near
	 * the bottom; null images are skipped.
	 */
	private final void drawTitle() {
		Graphics graphics = GameCanvas.graphics;
		if (GameCanvas.images[0] != null) {
			graphics.drawImage(GameCanvas.images[0], 0, 0,
					0);
		} 
		if (GameCanvas.images[14] != null) {
			graphics.drawImage(GameCanvas.images[14], 0, 102,
					0);
		}

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		graphics.setColor(0xffffff);
		graphics.drawString(menuLabels[menuTable[menuPage][menuIndex]],
				88, 175 + 2, Graphics.TOP
				| Graphics.HCENTER);
	}

	private static final String[] menuLabels = { "新游戏", "继续游戏", "帮助", "关于", "退出", "读取进度" };

	/**
	 * Lists every page-1 entry in 23-px rows, with the selected one drawn in black on an orange
	 * bar.
	 */
	private final void drawContinueMenu() {
		Graphics graphics = GameCanvas.graphics;
		GameCanvas.drawPanel(0, 0, 176, 208);

		if (GameCanvas.images[14] != null) {
			graphics.drawImage(GameCanvas.images[14], 0, 2, 0);
		}

		GameCanvas.drawSprite(17, 48, 75 + (23 * menuIndex), 0);
		GameCanvas.drawSprite(17, 128, 75 + (23 * menuIndex), 1);
		graphics.setColor(0xff8f30);
		graphics.fillRect(53, 79 + (23 * menuIndex), 70, 16);

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		for (int index = 0; index < menuTable[1].length; index++) {
			if (index == menuIndex) {
				graphics.setColor(0x000000);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString(menuLabels[menuTable[1][index]],
					88, 78 + (23 * index), Graphics.TOP
					| Graphics.HCENTER);
		}

		graphics.setColor(0xffffff);
		graphics.drawString("返回", 10, 175 + 10, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString("确定", 166, 175 + 10,
				Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Must run before any loadSprites call, and count must cover every type index used with these
	 * tables.
	 */
	public static final void initArrays(int count) {
		spriteData = new short[count][];
		frameData = new byte[count][];
		frameParts = new byte[count][][];
		frameTimings = new byte[count][][];
		stepCounts = new byte[count][];
	}

	/**
	 * Reads one type's sprite data and returns the number of bytes it counted. The layout is an
	 * optional module table, then frames, then animations. Any read error is printed and
	 * swallowed, which leaves the type's tables partly filled.
	 */
	public static final int loadSprites(DataInputStream stream, int type) {
		int bytesRead = 0;
		try {
			// Moduldaten
			int moduleFlag = stream.readByte();
			// Flag 0 means a module table follows. Each module has X and Y as shorts, then width,
			// height, and a byte whose low 3 bits are a transform code and upper 5 bits an image
			// index. A nonzero flag skips the table, and drawFrame reaches modules only through
			// atlasIndex.
			if (moduleFlag == 0) {
				int moduleCount = stream.readUnsignedShort();
				bytesRead += 2;

				spriteData[type] = new short[moduleCount * 5];
				for (int module = 0; module < moduleCount; module++) {
					spriteData[type][5 * module + 0] = stream.readShort();
					spriteData[type][5 * module + 1] = stream.readShort();
					spriteData[type][5 * module + 2] = stream.readByte();
					spriteData[type][5 * module + 3] = stream.readByte();
					spriteData[type][5 * module + 4] = stream.readByte();

					// Bytes are read signed, so the three byte fields are brought back to 0..255.
					if (spriteData[type][5 * module + 4] < 0) {
						spriteData[type][5 * module + 4] += 256;
					}
					spriteData[type][5 * module + 2] = (short) (spriteData[type][5 * module + 2] & 0xff);
					spriteData[type][5 * module + 3] = (short) (spriteData[type][5 * module + 3] & 0xff);

					bytesRead += 6;
				}
			}

			// Animationsbild
			int frameTotal = stream.readUnsignedShort();
			bytesRead += 2;

			// Per frame: a skipped byte, a flags byte whose low 6 bits are kept in slot 0 of the
			// 9-byte record, a part count, and 3 bytes per part (module id, X offset, Y offset).
			// Bit 7 of the flags means 4 hitbox bytes follow, and they go to slots 1 to 4.
			frameData[type] = new byte[frameTotal * 9];
			frameParts[type] = new byte[frameTotal][];
			for (int frame = 0; frame < frameTotal; frame++) {
				stream.readUnsignedByte();

				int frameFlags = stream.readUnsignedByte();
				int partCount = stream.readUnsignedByte();
				bytesRead += 3;
				frameParts[type][frame] = new byte[partCount * 3];
				int partBytes = stream.read(frameParts[type][frame], 0,
						partCount * 3);
				bytesRead += partBytes;
				frameData[type][frame * 9 + 0] = (byte) (frameFlags & 0x3f);
				if ((frameFlags & 0x80) != 0) {
					int boxBytes = stream.read(frameData[type], frame * 9 + 1,
							4);
					bytesRead += boxBytes;
				}
			}

			// Animationsdaten
			int animTotal = stream.readUnsignedShort();
			bytesRead += 2;

			// Animations are indexed by state number. Each holds its step count, then
			// frame/duration pairs, which readFrameIndex and advanceFrame read.
			stepCounts[type] = new byte[animTotal];
			frameTimings[type] = new byte[animTotal][];
			for (int anim = 0; anim < animTotal; anim++) {
				// The animation's length byte is read and dropped.
				stream.readUnsignedByte();

				int stepCount = stream.readUnsignedByte();
				bytesRead += 2;
				stepCounts[type][anim] = (byte) stepCount;

				frameTimings[type][anim] = new byte[stepCount * 2];

				int timingBytes = stream.read(frameTimings[type][anim], 0,
						stepCount * 2);
				bytesRead += timingBytes;
				// The trailer byte is read only to keep the stream position right.
				stream.readUnsignedByte();
				bytesRead++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		return bytesRead;
	}

	/**
	 * Returns the frame index, the even entry of a step's pair in frameTimings. The odd entry of
	 * the pair is that step's tick count. Bytes are signed, so 256 is added to get 0..255.
	 */
	private static final int readFrameIndex(int state, int step, int kind) {
		int frame = frameTimings[kind][state][2 * step];
		if (frame < 0)
			frame += 256;
		return frame;
	}

	/**
	 * Draws every part of a frame at x, y, mirrored around x when flip is set. clipTop trims
	 * anything above that line.
	 */
	public final void drawFrame(int x, int y, boolean flip, boolean unused,
								int frame, int clipTop, int type) {
		int actualType;
		if (type == 17) {
			actualType = 10;
		} else {
			actualType = type;
		}
		byte[] frameIds = frameParts[actualType][frame];
		for (int index = 0; index < frameIds.length; index += 3) {
			// The module id is treated as unsigned, so ids up to 255 index the module table.
			if (frameIds[index] < 0)
				frameIds[index] += 256;
			int spriteDataBaseIndex = (frameIds[index] & 0xff) * 5;
			int spriteX = spriteData[atlasIndex[actualType]][spriteDataBaseIndex];
			int spriteY = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1];
			short spriteWidth = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
			int spriteHeight = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
			// The low 3 bits are the transform code, and the next 5 bits pick the image in
			// GameCanvas.images.
			int rotation = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 4] & 7;
			int imageIndex = (spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 4] >> 3) & 0x1f;
			int drawX = x;
			int drawY = y;
			// A flipped sprite swaps each transform code 0 to 5 for its mirrored partner: 0 and 4
			// swap, 2 and 5 swap, 1 becomes 6 and 3 becomes 7.
			if (flip) {
				if (rotation == 0)
					rotation = 4;
				else if (rotation == 1)
					rotation = 6;
				else if (rotation == 2)
					rotation = 5;
				else if (rotation == 3)
					rotation = 7;
				else if (rotation == 4)
					rotation = 0;
				else if (rotation == 5)
					rotation = 2;
			}
			Image image = GameCanvas.images[imageIndex];
			int spriteTransform = 0;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			// drawRegion transforms the whole image, so the module's source rectangle is moved to
			// where it lands in the transformed image, and the clip then shows only that part.
			// With a mirror (4), an image 100 wide and a module at x 10 of width 20, the source
			// starts at 100 − 10 − 20 = 70. Rotations by 90 or 270 degrees also swap width and
			// height.
			if (rotation != 0) {
				if (rotation == 1) {
					spriteX = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1];
					spriteY = imageWidth
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteWidth = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteHeight = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteTransform = Sprite.TRANS_ROT270;
				} else if (rotation == 2) {
					spriteX = imageWidth
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteY = imageHeight
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteTransform = Sprite.TRANS_ROT180;
				} else if (rotation == 3) {
					spriteX = imageHeight
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteY = spriteData[atlasIndex[actualType]][spriteDataBaseIndex];
					spriteWidth = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteHeight = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteTransform = Sprite.TRANS_ROT90;
				} else if (rotation == 4) {
					spriteX = imageWidth
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteTransform = Sprite.TRANS_MIRROR;
				} else if (rotation == 5) {
					spriteY = imageHeight
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteTransform = Sprite.TRANS_MIRROR_ROT180;
				} else if (rotation == 6) {
					spriteX = imageHeight
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteY = imageWidth
							- spriteData[atlasIndex[actualType]][spriteDataBaseIndex]
									- spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteWidth = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteHeight = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteTransform = Sprite.TRANS_MIRROR_ROT90;
				} else if (rotation == 7) {
					spriteX = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 1];
					spriteY = spriteData[atlasIndex[actualType]][spriteDataBaseIndex];
					spriteWidth = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 3];
					spriteHeight = spriteData[atlasIndex[actualType]][spriteDataBaseIndex + 2];
					spriteTransform = Sprite.TRANS_MIRROR_ROT270;
				}
			}
			int spriteDrawX;
			// A flipped part is mirrored around x: offset 5 and width 20 at x 100 covers 105..124
			// unflipped and 75..94 flipped.
			if (flip) {
				spriteDrawX = (drawX - (frameIds[index + 1] + spriteWidth));
			} else {
				spriteDrawX = (drawX + frameIds[index + 1]);
			}
			int spriteDrawY = drawY + frameIds[index + 2];
			// Parts fully off the 176x208 screen or fully above clipTop are skipped. Parts that
			// straddle clipTop are trimmed from the top.
			if (spriteDrawY + spriteHeight < clipTop
					|| spriteDrawY >= 208
					|| spriteDrawX + spriteWidth < 0
					|| spriteDrawX >= 176) {
				continue;
			}
			if (spriteDrawY < clipTop) {
				spriteY += clipTop - spriteDrawY;
				spriteHeight -= clipTop - spriteDrawY;
				spriteDrawY = clipTop;
			}
			// The clip limits the whole-image draw to the part's rectangle, and the image is
			// offset so the module's source corner lands on that rectangle.
			GameCanvas.graphics.setClip(spriteDrawX, spriteDrawY, spriteWidth, spriteHeight);
			if (spriteTransform == 0) {
				GameCanvas.graphics.drawImage(image, spriteDrawX - spriteX, spriteDrawY - spriteY, 0);
			} else {
				GameCanvas.graphics.drawRegion(image, 0, 0, image.getWidth(),
						image.getHeight(), spriteTransform, spriteDrawX
								- spriteX, spriteDrawY - spriteY, 0);
			}
		}
	}

	/**
	 * Per-type static tables filled by loadSprites: spriteData holds 5 shorts per module,
	 * frameData 9 bytes per frame, frameParts the part triples, frameTimings the frame/duration
	 * pairs per state, and stepCounts the number of steps per state.
	 */
	private static short[][] spriteData;
	private static byte[][] frameData;
	private static byte[][][] frameParts;
	private static byte[][][] frameTimings;
	private static byte[][] stepCounts;
}
