/*
 * Runs the game's town menu screens as numbered scenes. Each scene has an entry routine, a
 * per-tick input routine and a draw routine, which enterScene, processScene and drawSceneContent
 * select by scene id. gotoScene keeps a stack of scene ids: it returns to an id already on the
 * stack by cutting the stack back to it, or pushes a new id, and in both cases then runs that
 * scene's entry routine. Each tick, processCurrentScene handles input for sceneId and paintScene
 * draws the id at the stack top. All scenes share static state: one ItemList reloaded with a
 * different list number per scene, one reused icon sprite, and boolean prompt flags that each
 * update routine checks first, so an open prompt takes all input; handleTouch turns taps into
 * gameCanvas.keyPressed calls, so touch reaches the same update code as keys.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;

public class TownScene
{
	/**
	 * Shared list reused by every scene. Each entry routine calls load with its own list number (0
	 * to 3 for equipment, 4 to 7 for the bag tabs, 8 and 9 for the shop tabs, 10 for skills, 12
	 * for the exchange), so switching scenes replaces whatever the previous scene had loaded.
	 */
	public static ItemList listMenu = ItemList.shared;
	
	/**
	 * Set by gotoScene to the scene that was pushed over. When returning to an earlier entry, it
	 * is the id just below that entry on the stack, or -1 at the bottom.
	 */
	public static int prevSceneId;
	public static int sceneId;
	
	/**
	 * Scene ids in visit order, with room for 15 entries. stackTop is -1 while the stack is empty,
	 * and paintScene indexes sceneStack[stackTop], so gotoScene must run at least once before the
	 * first paint.
	 */
	private static int[] sceneStack = new int[15];
	private static int stackTop = -1;
	
	/**
	 * Set from GameCanvas.playerActor only when scene 0 is entered. The bag, shop, skill and
	 * equipment code read this field, so scene 0 has to be entered before any of them.
	 */
	public static TileActor player;
	/**
	 * Built once, on first use, by showItemSprite; after that it is only moved and given a new
	 * frame, so every icon on every scene is drawn through this one Portrait.
	 */
	public static Portrait itemSprite;
	/**
	 * Refreshed from CMIDlet.canvas on each gotoScene; handleTouch sends its synthetic key presses
	 * through it.
	 */
	public static GameCanvas gameCanvas;
	
	public static int unusedTab = 0;
	/**
	 * Town menu selection in 0..5 with wrap-around. Value 5 opens settings (scene 7), and any
	 * other value n opens scene n + 1.
	 */
	public static int townMenuCursor = 0;
	/**
	 * Counts draws of the town menu to drive the blinking hint line; stopSound sets it back to 0.
	 */
	private static int animFrame = 0;
	
	public static String[][] questRows; // quest rows: [i][0]=title with status, [i][1] and [i][2]=detail texts
	public static int rowOffset;       // scroll offset for list
	public static int rowCursor;       // selected row within the visible rows
	
	/**
	 * Labels for the three rows of the equipment slot view, in the same order as the slot stats
	 * 20, 21 and 24 that updateEquipInput reads for list positions 0, 1 and 2.
	 */
	private static final String[] equipCategoryNames = new String[] { "\u6b66\u5668", "\u62a4\u7532", "\u9970\u54c1" };
	/**
	 * Differences between a candidate item and the item in the same slot, for stats 1, 3, 4, 5 and
	 * 6 in that order. All five are zero when no candidate is shown.
	 */
	public static short[] statDeltas = new short[5];
	/**
	 * False while scene 2 lists the three slots, true while it lists candidate items for the
	 * chosen slot.
	 */
	private static boolean equipMode = false;
	/**
	 * The equipped id held in the chosen slot stat when equip mode opened; a negative value means
	 * the slot was empty.
	 */
	private static int pendingValue;
	
	/**
	 * Raised when equipping a candidate fails. While it is set, updateEquipInput only answers the
	 * prompt, and handleTouch routes scene 2 taps to the popup buttons.
	 */
	public static boolean popupOpen;

	public static String levelLowText = "\u7b49\u7ea7\u4e0d\u591f\uff0c\u662f\u8d2d\u4e70\u7b49\u7ea7\uff1f";
	
	/**
	 * Items that can be forged, from getForgeableItems. When this is null, the forge scene draws
	 * nothing and ignores every key except the leave key.
	 */
	public static Item[] forgeItems;
	/**
	 * Position in forgeItems; it wraps in both directions and is reset to 0 on each entry.
	 */
	public static int forgeIndex;
	/**
	 * The next three strings are rebuilt by refreshForgeInfo from the item at forgeIndex and are
	 * only drawn by drawForge.
	 */
	public static String forgeItemName;
	public static String forgeStatusText;
	public static String forgeBonusText;
	
	public static boolean forgeBlocked;
	/**
	 * slotFull and gemsShort describe the current item and are recomputed by refreshForgeInfo. The
	 * matching Shown flags are prompts, raised only when confirm is pressed while the condition
	 * holds.
	 */
	public static boolean slotFull;
	public static boolean gemsShort;
	/**
	 * Success prompt flag. Dismissing the prompt clears it and refreshes the texts, so the new
	 * level shows.
	 */
	public static boolean forgeSuccess;

	public static String forgeSuccessText = "\u606d\u559c\uff0c\u9576\u5d4c\u6210\u529f\uff01";
	
	/**
	 * Prompt flag for the full-slot case; it is set only by the confirm handling in updateForge.
	 */
	public static boolean slotFullShown;
	public static String slotFullText = "\u88c5\u5907\u63d2\u69fd\u5df2\u6ee1";
	
	public static boolean gemsShortShown;

	public static String gemShortText = "\u5b9d\u77f3\u4e0d\u591f";
	
	/**
	 * Set after a failed roll. Its prompt offers the level-keeping purchase only when
	 * Flags.stageUnlocked is true; otherwise it offers only the decline path.
	 */
	public static boolean forgeFailed;
	public static String forgeFailText = "\u5f88\u9057\u61be\uff0c\u6253\u9020\u5931\u8d25\uff01\u662f\u5426\u4fdd\u7ea7\uff1f";

	/**
	 * Gem cost of the current forge item, read again at the start of every updateForge tick while
	 * forgeItems is not null.
	 */
	public static int forgeCost;
	
	/**
	 * Bag tab in 0..3 with wrap-around. Tab n shows list 4 + n and highlights panel 3 element 5 +
	 * n.
	 */
	public static int bagTab = 0;
	/**
	 * Use-or-sell picker for bag tab 0. useSellChoice 0 uses the item, and 1 opens the sell
	 * quantity panel.
	 */
	private static boolean useSellPickerOpen = false;
	private static int useSellChoice;
	
	/**
	 * Sell quantity panel. quantity stays in the range 1 to the selected item's count and wraps at
	 * both ends.
	 */
	private static boolean quantityOpen = false;
	private static int quantity = 1;
	private static String sellLabel = "\u51fa\u552e";
	/**
	 * Prompt shown when a bag item may not be sold; only the right soft key dismisses it.
	 */
	private static boolean sellBlocked;
	private static String sellBlockedText = "\u65e0\u6cd5\u51fa\u552e\uff01";
	
	/**
	 * Confirmation for using an item of kind 5 away from map 3; confirming calls useItem on the
	 * selected entry.
	 */
	private static boolean recallConfirm = false;
	private static String recallConfirmText = "\u786e\u5b9a\u4f7f\u7528\u56de\u5f52\u4e4b\u7ffc?";

	/**
	 * Three skill prompt flags. While any one is set, updateSkillUpgrade waits for the right soft
	 * key, which clears all three.
	 */
	private static boolean skillUpgraded;
	private static String skillUpgradedText = "\u606d\u559c\uff0c\u6280\u80fd\u5df2\u5347\u7ea7\uff01";
	public static boolean noSkillPoints;
	private static String noSkillPointsText = "\u6ca1\u6709\u6280\u80fd\u70b9\u4e86";
	public static boolean skillMaxed;
	private static String skillMaxedText = "\u6280\u80fd\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7";
	
	/**
	 * Portrait of the hero, created on first draw. clearEquipSprite sets it back to null, so the
	 * next drawEquipSprite builds a fresh one.
	 */
	public static Portrait equipSprite = null;
	
	/**
	 * Settings row in 0..2 with wrap-around, matching settingsNames and panel 7 elements 8 to 10.
	 */
	public static int settingsCursor;
	private static final String[] settingsNames = new String[] { "\u97f3\u4e50\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
	/**
	 * While true, settings shows only the return text, and the confirm key resets the game instead
	 * of acting on the selected row.
	 */
	private static boolean returnConfirmOpen = false;
	
	private static String returnMenuText = "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355?";
	
	/**
	 * Set from outside through setShopMode before the shop opens; enterBuy reads it only to pick
	 * the starting tab.
	 */
	private static byte shopMode = 0;
	private static int shopTab = 0;
	/**
	 * Buy quantity panel. buyQuantity starts at 1 when the panel opens and is set back to 0 when
	 * the panel is cancelled.
	 */
	private static boolean buyQuantityOpen = false;
	private static int buyQuantity = 0;
	/**
	 * Shop prompt flags. updateBuy handles the success prompt first and the gold prompt second,
	 * before any list input.
	 */
	private static boolean buySuccess = false;
	private static boolean notEnoughGold = false;
	private static String buySuccessText = "\u8d2d\u4e70\u6210\u529f";
	private static String notEnoughGoldText = "\u91d1\u94b1\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70\u91d1\u94b1\uff1f";
	
	/**
	 * GameCanvas.prevState, saved just before each SmsPurchase.buyItem call in this file.
	 */
	public static int previousMode;
	public static boolean pendingPayment;
	/**
	 * Set just before the gold purchase in the shop. It is cleared whenever the equipment, forge,
	 * skill or shop scene is left with the leave key.
	 */
	public static boolean returnPending;

	/**
	 * Exchange result prompts. Either one blocks the exchange list until the right soft key clears
	 * both.
	 */
	private static boolean exchangeDone = false;
	private static boolean exchangeFailed = false;
	private static String exchangeSuccessText = "\u5151\u6362\u6210\u529f";
	private static String exchangeFailText = "\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f";
	/**
	 * Gold paid for one exchange of 10 units, indexed by absolute position in list 12. There are
	 * ten entries, so that list's positions must stay below 10.
	 */
	private static final short[] exchangeGold = new short[]
	{
		500, 500, 400, 400, 800,
		600, 600, 500, 500, 225
	};
	
	/**
	 * Inventory key of the exchange row selected at the last paint, computed as 4096 | data[1] of
	 * the selected item. updateExchange looks up the inventory with its decimal string.
	 */
	private static int selectedItemKey = 0;
	
	/**
	 * Number of the panel on top. gotoScene stores the scene id; the bag and shop store 9 or 12
	 * when the picker or quantity panel opens, and 3 or 11 when it closes.
	 */
	public static int nextState;
	
	// selected hero (0 or 1)
	public static byte selectedSide = 0;
	
	// UI button rectangles (x,y,x2,y2)
	public static short[] rightSoftKeyRect = new short[]
	{
		(short)(240 - UiLayout.offsetX - 40), // left
		(short)(320 - UiLayout.offsetY - 40), // top
		(short)(240 - UiLayout.offsetX),      // right
		(short)(320 - UiLayout.offsetY)       // bottom
	};
	/**
	 * The bottom-left 40x40 square of the 240x320 screen, shifted by the layout offsets like the
	 * right-hand rectangle above. It uses the corner-to-corner form that TextRenderer.hitTest
	 * receives.
	 */
	public static short[] leftSoftKeyRect = new short[]
	{
		(short)(0 - UiLayout.offsetX),
		(short)(320 - UiLayout.offsetY - 40),
		(short)(40 - UiLayout.offsetX),
		(short)(320 - UiLayout.offsetY)
	};
	
	// popup buttons for prompts
	public static short[] popupLeftRect = new short[]
	{
		(short)(5),
		(short)173,
		(short)(65),
		(short)213
	};
	/**
	 * Right button of the popup prompt, at fixed screen coordinates, 60 wide and 40 high and level
	 * with the left button. Unlike the soft key rectangles, these are not shifted by the UiLayout
	 * offsets.
	 */
	public static short[] popupRightRect = new short[]
	{
		(short)(175),
		(short)(173),
		(short)(235),
		(short)(213)
	};
	
	/**
	 * Draws only the scrollbar thumb, inside the element (panel, element), whose rectangle is x,
	 * y, width, height before the layout offsets are subtracted. Nothing is drawn when all rows
	 * fit.
	 */
	public static void drawScrollBar(Graphics g, int panel, int element, int total, int visible, int position, int color)
	{
		if (total <= visible)
		{
			return;
		}
		
		short[] pos = UiLayout.getRect(panel, element);
		int x = pos[0] - UiLayout.offsetX;
		int y = pos[1] - UiLayout.offsetY;
		short w = pos[2];
		short h = pos[3];
		
		int barH;
		int barY;
		if (total <= visible)
		{
			barH = h;
			barY = y;
		}
		else
		{
			// Thumb height is the visible share of the track, and its top moves linearly with
			// position over total - 1 steps, so the last position puts the thumb flush with the
			// bottom. Example: a track 100 high with 4 of 10 rows visible at position 3 gives barH
			// = 40 and barY = y + 3 * 60 / 9 = y + 20.
			barH = visible * h / total;
			barY = y + position * (h - barH) / (total - 1);
		}
		
		// The clip is left at the thumb rectangle on return, so later drawing in the same paint
		// depends on the next routine setting its own clip.
		g.setClip(x, barY, w, barH);
		g.setColor(color);
		g.fillRect(x, barY, w, barH);
	}
	
	/**
	 * Fills statDeltas with the change the given item would make against what the player has
	 * equipped in that item's slot; null clears every delta to 0.
	 */
	public static void updateStatDeltas(Item item)
	{
		if (item == null)
		{
			for (int i = 0; i < statDeltas.length; i++)
			{
				statDeltas[i] = 0;
			}
			return;
		}
		
		short[] newStats = item.getStats();
		short[] currentStats = null;
		
		// Only item types 0, 1 and 4 have a slot stat (20, 21 and 24), so callers must pass an
		// item of one of these types.
		int slot = -1;
		switch (item.getType())
		{
		case 0:
			slot = 20;
			break;
		case 1:
			slot = 21;
			break;
		case 4:
			slot = 24;
			break;
		}
		
		// The slot stat holds the equipped item's id, or a negative value when the slot is empty,
		// and equipment is keyed by that id's decimal string. If the slot is empty or no item sits
		// under the key, currentStats stays null and each delta equals the new item's own stat.
		if (player.stats[slot] >= 0)
		{
			Item current = (Item)player.equipment.get(String.valueOf(player.stats[slot]));
			if (current != null)
			{
				currentStats = current.getStats();
			}
			else
			{
				System.out.println("------------------\u5f53\u524d\u6b66\u5668\u4e3a\u7a7a");
			}
		}
		
		// Example: a new item with stat 1 of 12 against an equipped 9 gives +3, and an empty slot
		// gives +12. Results are cast to short, and drawEquipScreen reads them back in the same 1,
		// 3, 4, 5, 6 order.
		statDeltas[0] = (short)(newStats[1] - (currentStats != null ? currentStats[1] : (short)0));
		statDeltas[1] = (short)(newStats[3] - (currentStats != null ? currentStats[3] : (short)0));
		statDeltas[2] = (short)(newStats[4] - (currentStats != null ? currentStats[4] : (short)0));
		statDeltas[3] = (short)(newStats[5] - (currentStats != null ? currentStats[5] : (short)0));
		statDeltas[4] = (short)(newStats[6] - (currentStats != null ? currentStats[6] : (short)0));
	}
	
	/**
	 * Places itemSprite at the centre of a layout element and shows frame spriteIdx. A value of -1
	 * returns without moving or changing the sprite.
	 */
	public static void showItemSprite(int panel, int element, int spriteIdx)
	{
		int id = spriteIdx;
		if (id == -1)
		{
			return;
		}

		short[] o = UiLayout.getRect(panel, element);
		int cx = o[0] + o[2] / 2 - UiLayout.offsetX;
		int cy = o[1] + o[3] / 2 - UiLayout.offsetY;

		short set = GameData.itemSetIndex;
		// The first call builds the sprite from the item animation set and loads the shared
		// animation images; later calls only move it and change its frame.
		if (itemSprite == null)
		{
			itemSprite = new Portrait(
				GameData.animationSets[set], cx, cy, id
			);
			Animation.loadImages(GameData.animationImages);
		}
		
		itemSprite.setX(cx);
		itemSprite.setY(cy);
		itemSprite.setFrame(spriteIdx);
	}
	
	/**
	 * Stops playback only when sound is enabled, and restarts the town menu blink count.
	 */
	public static void stopSound()
	{
		if (SoundPlayer.enabled)
		{
			SoundPlayer.stop();
		}
		animFrame = 0;
	}
	
	/**
	 * Drops the hero portrait so it is rebuilt on the next draw, then calls SoundPlayer.play(0,
	 * -1) when sound is enabled.
	 */
	public static void clearEquipSprite()
	{
		equipSprite = null;
		if (SoundPlayer.enabled)
		{
			SoundPlayer.play(0, -1);
		}
	}
	
	public static void processCurrentScene()
	{
		processScene(sceneId);
	}
	
	/**
	 * Makes sure animation images are loaded, resets the clip to the full 240x320 screen, covers
	 * the screen with a fillAlphaRect layer, sets the UI font and draws the scene at the stack
	 * top. The clip reset matters because drawScrollBar leaves a narrower clip behind.
	 */
	public static void paintScene(Graphics g)
	{
		Animation.loadImages(GameData.animationImages);
		g.setClip(0, 0, 240, 320);
		TextRenderer.fillAlphaRect(g, 0, 0, 240, 320, 1610612736);
		g.setFont(UiMetrics.font);
		drawSceneContent(g, sceneStack[stackTop]);
	}

	// goes back to the scene if it is already on the stack, else pushes it
	public static void gotoScene(int id)
	{
		gameCanvas = CMIDlet.canvas;
		nextState = id;
		
		// Example: with stack [0, 3, 4], gotoScene(3) cuts stackTop to 1, giving sceneId 3 and
		// prevSceneId 0; gotoScene(0) then gives stackTop 0 and prevSceneId -1. Entries above
		// stackTop stay in the array until later pushes overwrite them.
		boolean found = false;
		for (int i = 0; i <= stackTop; i++)
		{
			if (sceneStack[i] == id)
			{
				found = true;
				stackTop = i;
				sceneId = sceneStack[stackTop];
				if (stackTop > 0)
				{
					prevSceneId = sceneStack[stackTop - 1];
				}
				else
				{
					prevSceneId = -1;
				}
				break;
			}
		}
		
		// A new id goes on top, and the scene it covers becomes prevSceneId.
		if (!found)
		{
			prevSceneId = sceneId;
			sceneId = id;
			stackTop++;
			sceneStack[stackTop] = sceneId;
		}
		
		// Runs on both paths, so going back to a scene initialises it again; for example, the bag
		// returns to tab 0.
		enterScene(sceneId);
	}
	
	/**
	 * Runs the entry routine for a scene id. Scenes 1 and 7 have empty entry routines, and ids
	 * without a case do nothing.
	 */
	private static void enterScene(int id)
	{
		switch (id)
		{
		case 0:
			initPlayerRef();
			break;
		case 1:
			enterStats();
			break;
		case 2:
			resetEquipView();
			break;
		case 3:
			enterBag();
			break;
		case 4:
			enterForge();
			break;
		case 5:
			enterSkillUpgrade();
			break;
		case 6:
			loadQuestList();
			break;
		case 7:
			enterSettings();
			break;
		case 10:
			initSideSelect();
			break;
		case 11:
			enterBuy();
			break;
		case 13:
			enterExchange();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Selects hero 0 and sets the same actions as a LEFT press in updateSideSelect: action 41 on
	 * hero 0 and action 3 on hero 1.
	 */
	private static void initSideSelect()
	{
		selectedSide = 0;
		GameCanvas.actors[GameCanvas.heroIndices[0]].setAction(41);
		GameCanvas.actors[GameCanvas.heroIndices[1]].setAction(3);
	}
	
	/**
	 * Hands the tick's input to the current scene's update routine.
	 */
	private static void processScene(int id)
	{
		switch (id)
		{
		case 0:
			updateTownMenu();
			break;
		case 1:
			updateBackToMain();
			break;
		case 2:
			updateEquipInput();
			break;
		case 3:
			updateBag();
			break;
		case 4:
			updateForge();
			break;
		case 5:
			updateSkillUpgrade();
			break;
		case 6:
			updateQuestList();
			break;
		case 7:
			updateSettings();
			break;
		case 10:
			updateSideSelect();
			break;
		case 11:
			updateBuy();
			break;
		case 13:
			updateExchange();
			break;
		default:
			break;
		}
		
		// Checked after the scene has handled input, so any key press resets UiLayout.holdCounter
		// to 0 for the next tick.
		if (KeyInput.anyKeyPressed())
		{
			UiLayout.holdCounter = 0;
		}
	}
	
	private static void drawSceneContent(Graphics g, int id)
	{
		switch (id)
		{
		case 0:
			drawTownMenu(g);
			break;
		case 1:
			drawStatsPanel(g);
			break;
		case 2:
			drawEquipScreen(g);
			break;
		case 3:
			drawBag(g);
			break;
		case 4:
			drawForge(g);
			break;
		case 5:
			drawSkillUpgrade(g);
			break;
		case 6:
			drawQuestList(g);
			break;
		case 7:
			drawSettings(g);
			break;
		case 10:
			drawSideSelect(g);
			break;
		case 11:
			drawBuy(g);
			break;
		case 13:
			drawExchange(g);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws every element of a layout panel in index order, so later elements paint over earlier
	 * ones; callers draw highlights and text after this call.
	 */
	public static void drawPanelItems(Graphics g, int panelId)
	{
		for (int i = 0; i < UiLayout.panels[panelId].length; i++)
		{
			UiLayout.drawElement(g, panelId, i);
		}
	}
	
	/**
	 * Caches the player actor for use by the other scenes.
	 */
	private static void initPlayerRef()
	{
		player = GameCanvas.playerActor;
	}
	
	/**
	 * Town menu input: key 2048 switches GameCanvas to state 7, keys 4 and 8 move the cursor with
	 * wrap-around, key 20480 opens the chosen scene, and key 8192 switches to state 4.
	 */
	private static void updateTownMenu()
	{
		if (KeyInput.isPressed(2048))
		{
			KeyInput.clearKeys();
			GameCanvas.setState(7);
		}
		
		if (KeyInput.isPressed(4))
		{
			if (townMenuCursor > 0)
			{
				townMenuCursor--;
			}
			else
			{
				townMenuCursor = 5;
			}
		}
		
		if (KeyInput.isPressed(8))
		{
			if (townMenuCursor < 5)
			{
				townMenuCursor++;
			}
			else
			{
				townMenuCursor = 0;
			}
		}
		
		if (KeyInput.isPressed(20480))
		{
			// Example: cursor 2 opens scene 3, the bag. While Flags.stageUnlocked is false, cursor
			// 3 (scene 4, the forge) shows a dialog and returns instead.
			if (townMenuCursor == 5)
			{
				gotoScene(7);
			}
			else if (!Flags.stageUnlocked)
			{
				if (townMenuCursor == 3)
				{
					GameCanvas.showDialogBox((byte)2, "\u8bd5\u73a9\u5173\u5361\u5c1a\u672a\u5f00\u542f\uff01", (short) 240);
					return;
				}
				gotoScene(townMenuCursor + 1);
			}
			else
			{
				gotoScene(townMenuCursor + 1);
			}
		}
		
		if (KeyInput.isPressed(8192))
		{
			KeyInput.clearKeys();
			GameCanvas.setState(4);
		}
	}
	
	/**
	 * Draws panel 0, then element 2 + cursor again as the highlight, then a shaded strip one line
	 * high along the bottom, the confirm soft key and the blinking hint.
	 */
	private static void drawTownMenu(Graphics g)
	{
		drawPanelItems(g, 0);
		UiLayout.drawElementOffset(g, 0, 2 + townMenuCursor, new short[] { 0, 0 });
		
		TextRenderer.fillAlphaRect(g, 0, 320 - UiMetrics.lineHeight, 240, UiMetrics.lineHeight, -1862270976);
		GameCanvas.drawSoftKey(g, "\u786e\u5b9a", UiMetrics.softKeyX[0], 16764672, 0);
		
		// The test animFrame % 5 > 2 holds on counts 3 and 4 of every five, so two of every five
		// draws use the first colour and three use the second. The post-increment advances the
		// counter once per draw. Anchor 33 is HCENTER | BOTTOM, which centres the text on x 120
		// with its bottom at y 315.
		g.setColor(animFrame++ % 5 > 2 ? 16764672 : 2815);
		g.drawString("#\u952e\u8fdb\u5165\u7cbe\u54c1\u5546\u57ce\uff01", 120, 315, 33);
	}
	
	private static void enterStats()
	{
	}
	
	/**
	 * Stats scene input: only the right soft key, which returns to scene 0.
	 */
	private static void updateBackToMain()
	{
		if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			KeyInput.clearKeys();
			gotoScene(0);
		}
	}
	
	/**
	 * Writes player stats into panel 1: stat 5 at element 14, stat 4 at 15, stat 6 with a percent
	 * sign at 20, stats 2/3 at 16, stats 0/1 at 17, stat 19 at 19 and gold at 13. It then draws
	 * the hero portrait at panel 14 element 1.
	 */
	private static void drawStatsPanel(Graphics g)
	{
		drawPanelItems(g, 1);
	
		StringBuffer sb = new StringBuffer();
		short[] stats = GameCanvas.playerActor.stats;
		UiLayout.drawText(g, sb.append(stats[5]).append("").toString(), 1, 14, 0, 14089984, -1, 14);
		
		sb = new StringBuffer();
		UiLayout.drawText(g, sb.append(stats[4]).append("").toString(), 1, 15, 0, 14089984, -1, 15);
		
		sb = new StringBuffer();
		UiLayout.drawText(g, sb.append(stats[6]).append("%").toString(), 1, 20, 0, 14089984, -1, 20);
		
		sb = new StringBuffer();
		sb.append(stats[2]).append("/");
		UiLayout.drawText(g, sb.append(stats[3]).toString(), 1, 16, 0, 14089984, -1, 16);
		
		sb = new StringBuffer();
		sb.append(stats[0]).append("/");
		UiLayout.drawText(g, sb.append(stats[1]).toString(), 1, 17, 0, 14089984, -1, 17);

		// Percentage of stat 35 against stat 11, in integer arithmetic; for example, 350 of 700
		// shows 50%. Stat 11 must be non-zero.
		UiLayout.drawText(g, new StringBuffer().append(100 * GameCanvas.playerActor.stats[35] / GameCanvas.playerActor.stats[11]).append("%").toString(), 1, 18, 0, 14089984, -1, 18);
		sb = new StringBuffer();
		UiLayout.drawText(g, sb.append(stats[19]).append("").toString(), 1, 19, 0, 14089984, -1, -1);

		UiLayout.drawText(g, new StringBuffer().append(GameCanvas.playerActor.gold).append("").toString(), 1, 13, 0, 14089984, -1, -1);
		drawEquipSprite(g, 14, 1);
	}
	
	/**
	 * Builds one row per active quest key. Each row holds the title with a status suffix (one
	 * suffix for state 99, another for every other state), the description, and the reward text
	 * from GameCanvas.questRewardText. Scrolling is then reset to the first row.
	 */
	private static void loadQuestList()
	{
		int[] keys = Flags.activeQuests();
		questRows = new String[keys.length][3];
		for (int i = 0; i < keys.length; i++)
		{
			questRows[i][0] = QuestEntry.entries[keys[i]].title;
			if (QuestEntry.entries[keys[i]].state == 99)
			{
				StringBuffer sb = new StringBuffer();
				String[] row = questRows[i];
				row[0] = sb.append(row[0]).append("(\u672a\u63d0\u4ea4)").toString();
			}
			else
			{
				StringBuffer sb = new StringBuffer();
				String[] row = questRows[i];
				row[0] = sb.append(row[0]).append("(\u672a\u5b8c\u6210)").toString();
			}
			questRows[i][1] = QuestEntry.entries[keys[i]].description;
			questRows[i][2] = GameCanvas.questRewardText(keys[i]);
		}

		rowOffset = 0;
		rowCursor = 0;
		UiLayout.textScroll = -1;
		UiLayout.setActiveLine(0);
	}

	/**
	 * The right soft key leaves straight to GameCanvas state 4 rather than going back through
	 * gotoScene.
	 */
	private static void updateQuestList()
	{
		if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			GameCanvas.setState(4);
			return;
		}

		// The cursor moves inside the visible rows (at most four), and the offset scrolls only at
		// the edges. Example with 6 quests: DOWN at cursor 3 and offset 0 gives offset 1, and the
		// offset stops at 2. With four or fewer quests, the limit questRows.length - 4 is zero or
		// negative, so only the cursor moves.
		if (KeyInput.isPressed(KeyInput.UP))
		{
			if (rowCursor > 0)
			{
				rowCursor--;
			}
			else if (rowOffset > 0)
			{
				rowOffset--;
			}
			// The active line is the absolute row, so the text scroller follows the selected
			// quest.
			UiLayout.setActiveLine(rowCursor + rowOffset);
		}
		else if (KeyInput.isPressed(KeyInput.DOWN))
		{
			int visible = Math.min(4, questRows.length);
			if (rowCursor < visible - 1)
			{
				rowCursor++;
			}
			else if (rowOffset < questRows.length - 4)
			{
				rowOffset++;
			}
			UiLayout.setActiveLine(rowCursor + rowOffset);
		}
	}

	// draws the quest list
	private static void drawQuestList(Graphics g)
	{
		// Panel 6 shows up to four title rows at elements 14 to 17, with the highlight at 10 +
		// rowCursor. The scrollbar at element 9 follows rowOffset rather than the selection. The
		// selected quest's description goes at element 8 and its reward text at element 18.
		drawPanelItems(g, 6);
		if (questRows.length > 0)
		{
			UiLayout.drawElementOffset(g, 6, 10 + rowCursor, null);
		}
		int visible = Math.min(4, questRows.length);
		if (questRows.length > 0)
		{
			drawScrollBar(g, 6, 9, questRows.length, 4, rowOffset, 16711680);
		}
		for (int i = 0; i < visible; i++)
		{
			short[] o = UiLayout.getRect(6, 14 + i);
			Rect area = new Rect(o[0] - UiLayout.offsetX, o[1] - UiLayout.offsetY, o[2], o[3]);
			UiLayout.drawTextInRect(g, questRows[rowOffset + i][0], area, 14089984, -1, i + rowOffset);
		}
		if (rowCursor + rowOffset < questRows.length)
		{
			UiLayout.drawText(g, questRows[rowCursor + rowOffset][1], 6, 8, UiLayout.getAnchor(6, 8), 14089984, -1, rowCursor + rowOffset);
		}
		if (rowCursor + rowOffset < questRows.length)
		{
			short[] o = UiLayout.getRect(6, 18);
			Rect area = new Rect(o[0] - UiLayout.offsetX, o[1] - UiLayout.offsetY, o[2], o[3]);
			UiLayout.drawTextInRect(g, questRows[rowCursor + rowOffset][2], area, 14089984, -1, rowCursor + rowOffset);
		}
	}
	
	/**
	 * Opens scene 2 in the slot view with all deltas zeroed.
	 */
	private static void resetEquipView()
	{
		equipMode = false;
		updateStatDeltas(null);
		listMenu.load(0, true);
	}

	/**
	 * Order of checks each tick: the failed-equip prompt first, then list movement, then the keys
	 * for whichever view equipMode selects.
	 */
	private static void updateEquipInput()
	{
		if (popupOpen)
		{
			// Confirm on the prompt calls SmsPurchase.buyItem with code 8 when Flags.stageUnlocked
			// is true, and shows a dialog otherwise; key 8192 just closes the prompt.
			if (KeyInput.isPressed(20480))
			{
				KeyInput.clearKeys();
				previousMode = GameCanvas.prevState;
				popupOpen = false;
				if (Flags.stageUnlocked)
				{
					SmsPurchase.buyItem((byte) 8, false);
				}
				else
				{
					GameCanvas.showDialogBox((byte)2, "\u8bd5\u73a9\u5173\u5361\u672a\u5f00\u542f\u6b64\u529f\u80fd\uff01", (short) 240);
				}
			}
			else if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				popupOpen = false;
			}
			return;
		}
		
		boolean selectionChanged = listMenu.update();
		Item selected = listMenu.getSelected();
		
		// Deltas are recomputed only in equip mode and only when update reports a selection
		// change, so they stay zero in the slot view.
		if (selectionChanged && equipMode)
		{
			updateStatDeltas(selected);
		}
		
		if (equipMode)
		{
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				equipMode = false;
				updateStatDeltas(null);
				listMenu.load(0, false);
			}
			if (KeyInput.isPressed(20480))
			{
				// Position 0 of a candidate list is the back row. Confirming it, or any successful
				// player.equip, returns to the slot view and reloads list 0; a failed equip keeps
				// the candidate list and opens the prompt.
				if (listMenu.getSelectedIndex() != 0 && !player.equip(selected))
				{
					popupOpen = true;
				}
				else
				{
					equipMode = false;
					updateStatDeltas(null);
					listMenu.load(0, false);
				}
			}
		}
		else
		{
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				// Leaving goes to GameCanvas state 16 when the previous state was 15, 16 or 18,
				// and back to scene 0 otherwise. The forge and skill scenes use the same rule.
				if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18)
				{
					GameCanvas.setState(16);
				}
				else
				{
					gotoScene(0);
				}
				returnPending = false;
			}
			else if (KeyInput.isPressed(20480))
			{
				// Confirm on slot row 0, 1 or 2 loads candidate list 1, 2 or 3 and records that
				// slot's equipped id in pendingValue.
				equipMode = true;
				switch (listMenu.getSelectedIndex())
				{
					case 0:
						listMenu.load(1, true);
						pendingValue = player.stats[20];
						break;
					case 1:
						listMenu.load(2, true);
						pendingValue = player.stats[21];
						break;
					case 2:
						listMenu.load(3, true);
						pendingValue = player.stats[24];
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Draws panel 2 and the five stat rows with their deltas. It then draws either the candidate
	 * list or the three slots, followed by the scrollbar, the selected item's description and the
	 * prompt.
	 */
	private static void drawEquipScreen(Graphics g)
	{
		drawPanelItems(g, 2);
		
		for (int i = 0; i < statDeltas.length; i++)
		{
			// Uses the same index mapping as updateStatDeltas, so each row shows the current stat
			// plus its delta. Example: stat 1 of 20 with a delta of -3 shows 17, drawn with the
			// negative colour and marker.
			int statIndex = 0;
			switch (i)
			{
				case 0:
					statIndex = 1;
					break;
				case 1:
					statIndex = 3;
					break;
				case 2:
					statIndex = 4;
					break;
				case 3:
					statIndex = 5;
					break;
				case 4:
					statIndex = 6;
					break;
			}
			
			String arrow = " ";
			int textColor;
			if (statDeltas[i] > 0)
			{
				textColor = 65280;
				arrow = "\u5347";
			}
			else if (statDeltas[i] < 0)
			{
				textColor = 16711680;
				arrow = "\u964d";
			}
			else
			{
				textColor = 14089984;
			}
			
			// The fifth row (stat 6) uses elements 34 and 35 and adds a percent sign. The other
			// rows use elements 12 - i and 32 - i, so rows 0 to 3 occupy elements 12 to 9 and 32
			// to 29.
			if (i == 4)
			{
				UiLayout.drawText(
					g,
					new StringBuffer().append(
						GameCanvas.playerActor.stats[statIndex] + statDeltas[i]
					).append("%").toString(),
					2, 34, 0, textColor, -1, 12 - i
				);
				UiLayout.drawText(g,
					arrow,
					2, 35, 0, textColor, -1, 32 - i
				);
			}
			else
			{
				UiLayout.drawText(
					g,
					new StringBuffer().append(
						GameCanvas.playerActor.stats[statIndex] + statDeltas[i]
					).append("").toString(),
					2, 12 - i, 0, textColor, -1, 12 - i
				);
				
				UiLayout.drawText(g,
					arrow,
					2, 32 - i, 0, textColor, -1, 32 - i
				);
			}
		}
		
		// Candidate rows are drawn at elements starting from 15. Absolute position 0 is the back
		// row and always gets fixed text, whatever pendingValue holds; every other row gets a
		// prefix plus the item name.
		if (equipMode)
		{
			int visibleCount = Math.min(listMenu.getPageSize(), listMenu.getCount());
			UiLayout.drawElementOffset(g, 2, 15 + listMenu.getCursor(), null);
			for (int i = 0; i < visibleCount; i++)
			{
				if (i + listMenu.getScrollOffset() == 0)
				{
					UiLayout.drawText(g,
						pendingValue < 0 ? "\u8fd4\u56de" : "\u8fd4\u56de",
						2, 15, 0, 14089984, -1, 15
					);
				}
				else
				{
					Item item = listMenu.getItem(i + listMenu.getScrollOffset());
					UiLayout.drawText(g,
						new StringBuffer().append(
							"\u88c5\u5907"
						).append(item.getName()).toString(),
						2, 15 + i, 0, 14089984, -1, 15
					);
				}
			}
		}
		else
		{
			// Slot view: each slot takes three elements starting at 18 (label, icon, name), so
			// slot i uses 18 + 3i, 19 + 3i and 20 + 3i. An empty slot shows fixed text and no
			// icon.
			UiLayout.drawElementOffset(g, 2, 15 + listMenu.getCursor(), null);
			for (int i = 0; i < listMenu.getPageSize(); i++)
			{
				UiLayout.drawText(g,
					equipCategoryNames[i + listMenu.getScrollOffset()],
					2, 18 + i * 3, 0, 14089984, -1, 18
				);
				
				Item item = listMenu.getItem(i + listMenu.getScrollOffset());
				if (item != null)
				{
					UiLayout.drawText(g, item.getName(), 2, 20 + i * 3, 0, 14089984, -1, 20);
					showItemSprite(2, 19 + i * 3, item.getIcon());
					GameCanvas.drawPortrait(g, itemSprite);
				}
				else
				{
					UiLayout.drawText(g, "\u672a\u88c5\u5907", 2, 20 + i * 3, 0, 14089984, -1, 20);
				}
			}
		}
		
		if (listMenu.getCount() > 0)
		{
			// The thumb follows the selected index, not the scroll offset.
			drawScrollBar(g, 2, 27, listMenu.getCount(), listMenu.getPageSize(), listMenu.getSelectedIndex(), 16711680);
		}
	
		if (listMenu.getSelected() != null)
		{
			UiLayout.drawText(g,
				listMenu.getSelected().getDescription(),
				2, 14, 17, 14089984, -1, 15 + listMenu.getSelectedIndex()
			);
		}
		
		// With Flags.stageUnlocked the prompt offers confirm and back; otherwise it offers only
		// back, matching what updateEquipInput does on confirm.
		if (popupOpen)
		{
			if (Flags.stageUnlocked)
			{
				TextRenderer.drawPrompt(g, levelLowText, "\u786e\u5b9a", "\u8fd4\u56de", 14089984, 0);
			}
			else
			{
				TextRenderer.drawPrompt(g, "\u7b49\u7ea7\u4e0d\u591f\uff01", null, "\u8fd4\u56de", 14089984, 0);
			}
		}
	}
	
	/**
	 * Fetches the forgeable items and resets the selection and the cached conditions. When there
	 * are none, the old values stay and every draw returns early.
	 */
	private static void enterForge()
	{
		forgeItems = GameCanvas.playerActor.getForgeableItems();
		if (forgeItems == null)
		{
			return;
		}
		
		forgeIndex = 0;
		gemsShort = false;
		slotFull = false;
		forgeBlocked = false;
		refreshForgeInfo();
	}
	
	/**
	 * Prompts are checked in the order success, gems short, slot full. Each returns after handling
	 * its own key, so only the topmost prompt takes input in a tick.
	 */
	private static void updateForge()
	{
		if (forgeItems != null)
		{
			forgeCost = forgeItems[forgeIndex].getForgeCost();
		}
		
		if (forgeSuccess)
		{
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				refreshForgeInfo();
				forgeSuccess = false;
			}
			return;
		}
		
		if (gemsShortShown)
		{
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				gemsShortShown = false;
			}
			return;
		}
		
		if (slotFullShown)
		{
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				slotFullShown = false;
			}
			return;
		}
		
		// When SmsPurchase.bonusActive is set, the current item gains a level without a roll. It
		// is unequipped before levelUp and equipped again after, the same sequence as a successful
		// forge, and the flag is cleared so this runs once.
		if (SmsPurchase.bonusActive)
		{
			GameCanvas.playerActor.unequip(forgeItems[forgeIndex]);
			forgeItems[forgeIndex].levelUp();
			GameCanvas.playerActor.equip(forgeItems[forgeIndex]);
			refreshForgeInfo();
			SmsPurchase.bonusActive = false;
		}
		
		if (forgeFailed)
		{
			// Confirm acts only when SmsPurchase.valid[9] is true, and buys with code 9 only while
			// Flags.stageUnlocked is true. The prompt stays up because only the decline path
			// clears forgeFailed.
			if (KeyInput.isPressed(20480) && SmsPurchase.valid[9])
			{
				KeyInput.clearKeys();
				if (Flags.stageUnlocked)
				{
					previousMode = GameCanvas.prevState;
					SmsPurchase.buyItem((byte) 9, false);
					refreshForgeInfo();
				}
			}
			else if (KeyInput.isPressed(8192))
			{
				// Declining drops the item one level. The stat array for its current level is
				// subtracted from the player's stats index by index, then levelDown runs and the
				// texts are rebuilt.
				KeyInput.clearKeys();
				short[] levelGain = forgeItems[forgeIndex].getStatsForLevel(forgeItems[forgeIndex].getLevel());
				for (int i = 0; i < levelGain.length; i++)
				{
					GameCanvas.playerActor.stats[i] -= levelGain[i];
				}
				forgeItems[forgeIndex].levelDown();
				refreshForgeInfo();
				forgeFailed = false;
			}
			return;
		}
		
		// The leave key follows the same destination rule as the equipment scene.
		if (KeyInput.isPressed(8192))
		{
			if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18)
			{
				GameCanvas.setState(16);
			}
			else
			{
				gotoScene(0);
			}
			returnPending = false;
		}
		
		if (forgeItems == null)
		{
			return;
		}
		
		// Confirm raises the matching prompt when the slot is full or gems are short (both
		// computed by refreshForgeInfo), and attempts the forge otherwise.
		if (KeyInput.isPressed(20480))
		{
			if (slotFull)
			{
				slotFullShown = true;
				return;
			}
			if (gemsShort)
			{
				gemsShortShown = true;
				return;
			}
					
			// The forge succeeds when the 1..100 roll is at or below the next level's rate; for
			// example, a rate of 85 passes on rolls 1 to 85. The gems for that level, under key
			// 4096 | getGemId, are consumed on both outcomes.
			int roll = TextRenderer.randomInt(1, 100);
			int nextLevel = forgeItems[forgeIndex].getLevel() + 1;
			if (roll <= forgeItems[forgeIndex].getSuccessRate(nextLevel))
			{
				GameCanvas.playerActor.unequip(forgeItems[forgeIndex]);
				forgeItems[forgeIndex].levelUp();
				GameCanvas.playerActor.equip(forgeItems[forgeIndex]);
				GameCanvas.playerActor.consumeItem(
					4096 | forgeItems[forgeIndex].getGemId(),
					forgeItems[forgeIndex].getGemCost(nextLevel)
				);
				forgeSuccess = true;
				return;
			}
			GameCanvas.playerActor.consumeItem(
				4096 | forgeItems[forgeIndex].getGemId(),
				forgeItems[forgeIndex].getGemCost(nextLevel)
			);
			forgeFailed = true;
			KeyInput.clearKeys();
			return;
		}
		
		// With a single item, the left and right keys do nothing.
		if (forgeItems.length < 2)
		{
			return;
		}
		
		// Keys 4 and 8 step the index with wrap-around (key 4 at index 0 of three items gives
		// index 2), then refresh the texts.
		if (KeyInput.isPressed(4))
		{
			forgeIndex--;
			if (forgeIndex < 0)
			{
				forgeIndex = forgeItems.length - 1;
			}
			refreshForgeInfo();
		}
		else if (KeyInput.isPressed(8))
		{
			forgeIndex++;
			if (forgeIndex >= forgeItems.length)
			{
				forgeIndex = 0;
			}
			refreshForgeInfo();
		}
	}
	
	/**
	 * Draws the current forge item's icon, name, wrapped status text and bonus line on panel 4,
	 * then every prompt whose flag is set.
	 */
	private static void drawForge(Graphics g)
	{
		if (forgeItems == null)
		{
			return;
		}
		
		drawPanelItems(g, 4);
		
		if (forgeItems == null)
		{
			return;
		}
		
		// Loads the animation images before showItemSprite, as paintScene does.
		Animation.loadImages(GameData.animationImages);
		
		showItemSprite(4, 10, forgeItems[forgeIndex].getIcon());
		GameCanvas.drawPortrait(g, itemSprite);
		UiLayout.drawText(g, forgeItemName, 4, 9, 17, 14089984, -1, 9);
		
		short[] o = UiLayout.getRect(4, 12);
		TextWrapper.drawWrapped(g, forgeStatusText, 0, o[0] - UiLayout.offsetX, o[1] - UiLayout.offsetY, o[2], o[3], 17, 14089984, -1);
		UiLayout.drawText(g, forgeBonusText, 4, 11, 17, 14089984, -1, 11);
		
		if (forgeSuccess)
		{
			TextRenderer.drawPrompt(g, forgeSuccessText, null, "\u8fd4\u56de", 14089984, 0);
		}
		
		if (gemsShortShown)
		{
			TextRenderer.drawPrompt(g, gemShortText, null, "\u8fd4\u56de", 14089984, 0);
		}
		
		if (slotFullShown)
		{
			TextRenderer.drawPrompt(g, slotFullText, null, "\u8fd4\u56de", 14089984, 0);
		}
		
		// The failure prompt offers confirm only when Flags.stageUnlocked is true, matching the
		// purchase guard in updateForge.
		if (forgeFailed)
		{
			TextRenderer.drawPrompt(g, 
				Flags.stageUnlocked ? forgeFailText : "\u5f88\u9057\u61be \uff0c\u6253\u9020\u5931\u8d25&\u8bd5\u73a9\u9636\u6bb5\u65e0\u6cd5\u4fdd\u7ea7\uff01", 
				Flags.stageUnlocked ? "\u786e\u5b9a" : null, "\u8fd4\u56de", 14089984, 0);
		}
	}
	
	/**
	 * Rebuilds forgeItemName, forgeStatusText and forgeBonusText, and recomputes slotFull and
	 * gemsShort, for the item at forgeIndex. Setting textScroll to -1 restarts the text scroller.
	 */
	public static void refreshForgeInfo()
	{
		if (forgeItems == null)
		{
			return;
		}
		
		UiLayout.textScroll = -1;
		Item item = forgeItems[forgeIndex];
		forgeItemName = item.getName();
		
		// A full item gets fixed status text and a blank bonus line, and gemsShort keeps whatever
		// value it had.
		if (item.isSlotsFull())
		{
			forgeStatusText = "\u88c5\u5907\u63d2\u69fd\u5df2\u6ee1\uff01";
			forgeBonusText = " ";
			slotFull = true;
		}
		else
		{
			int nextLevel = item.getLevel() + 1;
			// The item type picks the gem name: one for type 0, one for type 1, and one shared by
			// all other types.
			short gemType = item.getType();
			String gemName;
			if (gemType == 0)
			{
				gemName = "\u7ea2\u7425\u73c0";
			}
			else if (gemType == 1)
			{
				gemName = "\u84dd\u739b\u7459";
			}
			else
			{
				gemName = "\u9ed1\u66dc\u77f3";
			}
			
			// gemsShort is set when the next level costs more gems than getGemCount reports.
			int cost = item.getGemCost(nextLevel);
			int gems = GameCanvas.playerActor.getGemCount(item);
			if (cost > gems)
			{
				gemsShort = true;
			}
			else
			{
				gemsShort = false;
			}
			
			// The status text shows the gem count, then level - 1 against data[5] - 1, then a rate
			// taken from this table at nextLevel. Example: level 3 with data[5] = 6 shows 2/5 and
			// rates[4] = 80. The table covers nextLevel 0 to 10; the roll in updateForge uses
			// getSuccessRate instead.
			int[] rates = new int[] { 100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30 };
			forgeStatusText = new StringBuffer().append(
				"\u6709"
			).append(gemName).append(gems).append(
				"&"
			).append("\u5df2\u9576\u5d4c\u5b9d\u77f3").append(
				item.getLevel() - 1
			).append("/").append(item.data[5] - 1).append(
				"&\u6210\u529f\u7387\uff1a"
			).append(rates[nextLevel]).append("%").toString();
			
			// The bonus line shows one entry of the next level's stats, chosen by type: index 4
			// for type 0, index 5 for type 1, and index 6 with a percent sign for all other types.
			short[] base = item.getStatsForLevel((short)(item.getLevel() + 1));
			short atkBonus = base[4];
			short defBonus = base[5];
			short critBonus = base[6];
			
			if (gemType == 0)
			{
				forgeBonusText = new StringBuffer().append(
					"\u653b\u51fb + "
				).append(atkBonus).toString();
			}
			else
			{
				if (gemType == 1)
				{
					forgeBonusText = new StringBuffer().append(
						"\u9632\u5fa1 + "
					).append(defBonus).toString();
				}
				else
				{
					forgeBonusText = new StringBuffer().append(
						"\u66b4\u51fb + "
					).append(critBonus).append("%").toString();
				}
			}
			
			slotFull = false;
		}
	}
	
	/**
	 * Opens the bag on tab 0 with both bag popups closed.
	 */
	private static void enterBag()
	{
		quantityOpen = false;
		useSellPickerOpen = false;
		bagTab = 0;
		listMenu.load(4, true);
	}
	
	/**
	 * Popups are checked in the order blocked-sale prompt, recall confirmation, quantity panel,
	 * use/sell picker. Each one returns, so only the top popup reacts, and list and tab keys run
	 * only when none is open.
	 */
	private static void updateBag()
	{
		if (sellBlocked)
		{
			if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				sellBlocked = false;
			}
			return;
		}
		
		if (recallConfirm)
		{
			if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE))
			{
				GameCanvas.playerActor.useItem(listMenu.getSelected());
				recallConfirm = false;
			}
			else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				recallConfirm = false;
			}
			return;
		}
		
		if (quantityOpen)
		{
			// Wraps within 1..count: with 5 held, LEFT at 1 gives 5 and RIGHT at 5 gives 1.
			if (KeyInput.isPressed(KeyInput.LEFT))
			{
				if (quantity > 1)
				{
					quantity--;
				}
				else
				{
					quantity = listMenu.getSelected().getCount();
				}
			}
			else if (KeyInput.isPressed(KeyInput.RIGHT))
			{
				if (quantity < listMenu.getSelected().getCount())
				{
					quantity++;
				}
				else
				{
					quantity = 1;
				}
			}
			else if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE))
			{
				// Tab 1 removes through removeEquipment, and the other tabs through removeItem.
				// The gold gained is quantity times getPrice(true); for example, 3 at 20 gives 60.
				// The row is dropped from the list once the item's count reaches 0.
				switch (bagTab)
				{
				case 1:
					{
						player.removeEquipment(listMenu.getSelected(), quantity);
					}
					break;
				default:
					{
						player.removeItem(listMenu.getSelected(), quantity);
					}
					break;
				}
				player.addGold(quantity * listMenu.getSelected().getPrice(true));
				quantityOpen = false;
				nextState = 3;
				if (listMenu.getSelected().getCount() <= 0)
				{
					listMenu.remove(listMenu.getSelectedIndex());
				}
			}
			else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				quantityOpen = false;
				nextState = 3;
			}
			return;
		}
		
		if (useSellPickerOpen)
		{
			if (KeyInput.isPressed(KeyInput.UP) || KeyInput.isPressed(KeyInput.DOWN))
			{
				// UP or DOWN toggles between the two choices.
				useSellChoice = (useSellChoice == 0) ? 1 : 0;
			}
			if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE))
			{
				switch (useSellChoice)
				{
					case 0:
					{
						useSellPickerOpen = false;
						Item item = listMenu.getSelected();
						// The kind is stored as a string and parsed. Kind 5 items are never used
						// directly: on map 3 a dialog shows and the method returns; when
						// Flags.vars[10] is non-zero another dialog shows; otherwise the recall
						// confirmation opens.
						if (Integer.parseInt(item.getKind()) == 5)
						{
							if (GameCanvas.mapId == 3)
							{
								GameCanvas.showDialogBox((byte)2, "\u4f60\u73b0\u5728\u6b63\u5728\u4e3b\u57ce\uff0c\u4e0d\u9700\u8981\u4f7f\u7528\u56de\u57ce\u5377\uff01", (short)242);
								return;
							}
							else if (Flags.vars[10] != 0)
							{
								GameCanvas.showDialogBox((byte)2, "\u63d0\u793a:\u5f53\u524d\u4e0d\u80fd\u4f7f\u7528\u56de\u57ce\u5377\uff01", (short)242);
							}
							else
							{
								recallConfirm = true;
							}
						}
						else
						{
							// Any other item is used at once, and its row is removed when its
							// count drops to 0.
							GameCanvas.playerActor.useItem(item);
							nextState = 3;
							if (listMenu.getSelected().getCount() <= 0)
							{
								listMenu.remove(listMenu.getSelectedIndex());
							}
						}
					}
					break;
					case 1:
					{
						useSellPickerOpen = false;
						// Choice 1 switches to the sell quantity panel, starting at quantity 1.
						quantityOpen = true;
						nextState = 12;
						quantity = 1;
					}
					break;
				}
			}
			if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				useSellPickerOpen = false;
				nextState = 3;
			}
			return;
		}
		
		listMenu.update();
		int previousTab = bagTab;
		
		// Tabs wrap over 0..3. A change reloads list 4 + tab and restarts the text scroller.
		if (KeyInput.isPressed(KeyInput.LEFT))
		{
			if (bagTab > 0)
			{
				bagTab--;
			}
			else
			{
				bagTab = 3;
			}
		}
		
		if (KeyInput.isPressed(KeyInput.RIGHT))
		{
			if (bagTab < 3)
			{
				bagTab++;
			}
			else
			{
				bagTab = 0;
			}
		}
		
		if (previousTab != bagTab)
		{
			UiLayout.textScroll = -1;
			switch (bagTab)
			{
				case 0:
					listMenu.load(4, true);
					break;
				case 1:
					listMenu.load(5, true);
					break;
				case 2:
					listMenu.load(6, true);
					break;
				case 3:
					listMenu.load(7, true);
					break;
			}
		}
		
		// Confirm on an empty list is ignored. Tab 0 opens the use/sell picker. Tabs 1 to 3 open
		// the sell panel only for an item with a positive getPrice(false) and a template id
		// outside 7..16, and show the blocked-sale prompt otherwise.
		if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE))
		{
			if (listMenu.getCount() <= 0)
			{
				return;
			}
			
			Item item = listMenu.getSelected();
			switch (bagTab)
			{
				case 0:
					useSellPickerOpen = true;
					useSellChoice = 0;
					nextState = 9;
					break;
				case 1:
				case 2:
				case 3:
					if (item.getPrice(false) > 0 && (item.getTemplateId() < 7 || item.getTemplateId() > 16))
					{
						quantityOpen = true;
						nextState = 12;
						quantity = 1;
					}
					else
					{
						sellBlocked = true;
						return;
					}
					break;
			}
		}
		
		if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			gotoScene(0);
		}
	}
	
	private static void drawBag(Graphics g)
	{
		// The selected tab is drawn by swapping the image and frame of element 5 + bagTab for
		// their selected variants during drawPanelItems, then restoring -1 afterwards, so the
		// highlight lasts only for this draw.
		int maskRow = 5 + bagTab;
		
		UiLayout.setImageOverride(3, maskRow, UiLayout.getSelectedImage(3, maskRow));
		UiLayout.setFrameOverride(3, maskRow, UiLayout.getSelectedFrame(3, maskRow));
		
		drawPanelItems(g, 3);
		
		UiLayout.setImageOverride(3, maskRow, (short) -1);
		UiLayout.setFrameOverride(3, maskRow, (short) -1);
		
		// Each row uses three elements: icon at 23 + 3i, name at 24 + 3i and count at 25 + 3i. A
		// null item ends the whole draw, skipping the description, scrollbar and popups.
		int visibleCount = Math.min(listMenu.getCount(), listMenu.getPageSize());
		Item item = null;
		UiLayout.drawElementOffset(g, 3, 19 + listMenu.getCursor(), null);
		
		for (int i = 0; i < visibleCount; i++)
		{
			item = listMenu.getItem(i + listMenu.getScrollOffset());
			if (item == null)
			{
				return;
			}
			
			UiLayout.drawText(g, item.getName(), 3, 24 + i * 3, 0, 14089984, -1, 24);
			UiLayout.drawText(g,
				new StringBuffer().append(item.getCount()).append("").toString(),
				3, 25 + i * 3, 0, 14089984, -1, 25
			);
			
			showItemSprite(3, 23 + i * 3, item.getIcon());
			GameCanvas.drawPortrait(g, itemSprite);
		}
		
		if (listMenu.getSelected() != null)
		{
			UiLayout.drawText(g,
				listMenu.getSelected().getDescription(),
				3, 18, 17, 14089984, -1, listMenu.getSelectedIndex()
			);
		}
		
		if (listMenu.getCount() > 0)
		{
			drawScrollBar(g, 3, 36, listMenu.getCount(), listMenu.getPageSize(), listMenu.getSelectedIndex(), 16711680);
		}
		
		// The picker highlights its choice with the same image swap on panel 9 elements 2 and 3.
		// The quantity panel shows the sale total, quantity * getPrice(true).
		if (useSellPickerOpen)
		{
			UiLayout.setImageOverride(9, 2 + useSellChoice, UiLayout.getSelectedImage(9, 2 + useSellChoice));
			UiLayout.setFrameOverride(9, 2 + useSellChoice, UiLayout.getSelectedFrame(9, 2 + useSellChoice));
			
			drawPanelItems(g, 9);
			
			UiLayout.setImageOverride(9, 2 + useSellChoice, (short) -1);
			UiLayout.setFrameOverride(9, 2 + useSellChoice, (short) -1);
		}
		else if (quantityOpen)
		{
			drawPanelItems(g, 12);
			UiLayout.drawText(g, sellLabel, 12, 5, 17, 240895, -1, 5);
			UiLayout.drawText(g, listMenu.getSelected().getName(), 12, 7, 17, 14089984, -1, 7);
			UiLayout.drawText(g, new StringBuffer().append(quantity).append("").toString(), 12, 4, 17, 14089984, -1, 4);
			UiLayout.drawText(g,
				new StringBuffer().append(
					quantity * listMenu.getSelected().getPrice(true)
				).append("").toString(),
				12, 6, 17, 14089984, -1, 6
			);
		}
		
		// The blocked-sale prompt takes precedence over the recall confirmation, matching the
		// order in updateBag.
		if (sellBlocked)
		{
			TextRenderer.drawPrompt(g, sellBlockedText, null, "\u8fd4\u56de", 14089984, 0);
		}
		else if (recallConfirm)
		{
			TextRenderer.drawPrompt(g, recallConfirmText, "\u786e\u5b9a", "\u53d6\u6d88", 14089984, 0);
		}
	}
	
	/**
	 * Loads the skill list and clears pending keys.
	 */
	private static void enterSkillUpgrade()
	{
		listMenu.load(10, true);
		KeyInput.clearKeys();
	}
	
	/**
	 * Skill points live in hero.stats[36]. Each tick in which the confirm key is pressed or held
	 * spends one point on the selected skill.
	 */
	private static void updateSkillUpgrade()
	{
		TileActor hero = GameCanvas.playerActor;
		
		if (noSkillPoints || skillMaxed)
		{
			if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				skillMaxed = false;
				noSkillPoints = false;
				skillUpgraded = false;
				KeyInput.clearKeys();
			}
			return;
		}
		
		// After an upgrade, the same key also refreshes the list, so the replacement skill item
		// shows.
		if (skillUpgraded)
		{
			if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				skillMaxed = false;
				noSkillPoints = false;
				skillUpgraded = false;
				KeyInput.clearKeys();
				listMenu.refresh();
			}
			return;
		}
		
		listMenu.update();
		
		if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			// Leaving follows the same prevState 15/16/18 rule as the equipment and forge scenes.
			if (GameCanvas.prevState == 15 || GameCanvas.prevState == 16 || GameCanvas.prevState == 18)
			{
				GameCanvas.setState(16);
			}
			else
			{
				gotoScene(0);
			}
			returnPending = false;
		}
		else if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE) || KeyInput.isHeld(KeyInput.SOFT_LEFT | KeyInput.FIRE))
		{
			// Points are checked before the maximum, so with no points the maximum prompt never
			// shows. A negative getNextSkillId marks a skill that cannot be upgraded any further.
			if (hero.stats[36] <= 0)
			{
				noSkillPoints = true;
				return;
			}
			if (listMenu.getSelected().getNextSkillId() < 0)
			{
				skillMaxed = true;
				return;
			}
			short cap = GameData.skillTable[listMenu.getSelected().getTemplateId()][6];
			// One point moves from the hero to data[4] of the selected skill.
			hero.stats[36]--;
			listMenu.getSelected().data[4]++;
			// When data[4] reaches the table cap in column 6, every reference to this skill in
			// hero.skills is replaced by a new item from column 2. For example, with a cap of 5,
			// the fifth point triggers the swap.
			if (listMenu.getSelected().data[4] >= cap)
			{
				Item upgraded = Item.create(
					(short) 2,
					GameData.skillTable[listMenu.getSelected().getTemplateId()][2]
				);
				for (int i = 0; i < hero.skills.length; i++)
				{
					if (hero.skills[i] == listMenu.getSelected())
					{
						hero.skills[i] = upgraded;
					}
				}
				// The swap opens the upgraded prompt and clears keys.
				skillUpgraded = true;
				KeyInput.clearKeys();
			}
		}
	}
	
	/**
	 * Draws the skill points, the highlight at element 6 + cursor, and, for each row, a progress
	 * bar plus the name with points spent over the cap from skillTable column 6.
	 */
	private static void drawSkillUpgrade(Graphics g)
	{
		drawPanelItems(g, 5);
		
		StringBuffer sb = new StringBuffer();
		short[] stats = player.stats;
		UiLayout.drawText(g, sb.append(stats[36]).append("").toString(), 5, 13, 17, 14089984, -1, 13);
		UiLayout.drawElementOffset(g, 5, 6 + listMenu.getCursor(), new short[] { 0, 0 });
		
		for (int i = 0; i < listMenu.getCount(); i++)
		{
			short[] o = UiLayout.getRect(5, 9 + i);
			Rect area = new Rect(o[0] - UiLayout.offsetX, o[1] - UiLayout.offsetY, o[2], o[3]);
			short pointCap = GameData.skillTable[listMenu.getItem(i + listMenu.getScrollOffset()).getTemplateId()][6];
			short pointsSpent = listMenu.getItem(i + listMenu.getScrollOffset()).data[4];
			
			if (pointCap > 0)
			{
				// Fill width is the element width times spent over cap; for example, 120 wide with
				// 2 of 5 gives 48. The bar is skipped when the cap is 0, which also keeps the
				// division safe.
				int fill = o[2] * pointsSpent / pointCap;
				g.setClip(0, 0, 240, 320);
				g.setColor(16763648);
				g.fillRoundRect(o[0] - UiLayout.offsetX, o[1] - UiLayout.offsetY + 1, fill, o[3] - 2, 3, 3);
			}
			// The last argument is 0 for the row under the cursor and 1 for every other row.
			UiLayout.drawTextInRect(g,
				new StringBuffer().append(
					listMenu.getItem(i + listMenu.getScrollOffset()).getName()
				).append(" ").append(pointsSpent).append("/").append(pointCap).toString(),
				area, 14089984, -1, i == listMenu.getCursor() ? 0 : 1
			);
		}
		
		drawEquipSprite(g, 14, 1);
		UiLayout.drawText(g,
			listMenu.getSelected().getDescription(),
			5, 4, 17, 14089984, -1, listMenu.getSelectedIndex()
		);
		
		if (skillUpgraded)
		{
			TextRenderer.drawPrompt(g, skillUpgradedText, null, "\u8fd4\u56de", 14089984, 0);
		}
		else if (noSkillPoints)
		{
			TextRenderer.drawPrompt(g, noSkillPointsText, null, "\u8fd4\u56de", 14089984, 0);
		}
		else if (skillMaxed)
		{
			TextRenderer.drawPrompt(g, skillMaxedText, null, "\u8fd4\u56de", 14089984, 0);
		}
	}
	
	private static void enterSettings()
	{
	}
	
	/**
	 * Draws the hero portrait centred in a layout element, using frame 9 for heroType 0 and frame
	 * 10 otherwise; the shift >> 1 halves the width and height.
	 */
	private static void drawEquipSprite(Graphics g, int panel, int element)
	{
		int spriteIdx = player.heroType == 0 ? 9 : 10;
		short[] o = UiLayout.getRect(panel, element);
		int cx = o[0] + (o[2] >> 1) - UiLayout.offsetX;
		int cy = o[1] + (o[3] >> 1) - UiLayout.offsetY;
		short set = GameData.portraitIndex;
		Animation.loadImages(GameData.animationImages);
		if (equipSprite == null)
		{
			equipSprite = new Portrait(
				GameData.animationSets[set], cx, cy, spriteIdx
			);
		}
		equipSprite.setX(cx);
		equipSprite.setY(cy);
		equipSprite.setFrame(spriteIdx);
		equipSprite.draw(g);
	}
	
	/**
	 * UP and DOWN move the cursor with wrap-around even while the return confirmation is shown;
	 * only confirm and the right soft key check that flag.
	 */
	private static void updateSettings()
	{
		if (KeyInput.isPressed(KeyInput.UP))
		{
			settingsCursor--;
			if (settingsCursor < 0)
			{
				settingsCursor = settingsNames.length - 1;
			}
		}
		else if (KeyInput.isPressed(KeyInput.DOWN))
		{
			settingsCursor++;
			if (settingsCursor > settingsNames.length - 1)
			{
				settingsCursor = 0;
			}
		}
		else if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE))
		{
			// Inside the confirmation, confirm resets the game with resetGame(true) and switches
			// to state 2, while the right soft key only closes the confirmation.
			if (returnConfirmOpen)
			{
				returnConfirmOpen = false;
				GameCanvas.resetGame(true);
				GameCanvas.setState(2);
			}
			else
			{
				switch (settingsCursor)
				{
					// Row 0 flips SoundPlayer.enabled, row 1 switches to state 9, and row 2 opens
					// the return confirmation.
					case 0:
					{
						SoundPlayer.enabled = !SoundPlayer.enabled;
						break;
					}
					case 1:
					{
						GameCanvas.setState(9);
						break;
					}
					case 2:
						returnConfirmOpen = true;
						break;
				}
			}
		}
		else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			if (returnConfirmOpen)
			{
				returnConfirmOpen = false;
			}
			else
			{
				gotoScene(0);
			}
		}
	}
	
	/**
	 * While the return confirmation is open, only the panel and its text are drawn; anchor 33
	 * (HCENTER | BOTTOM) centres the text on x 120 with its bottom at y 160.
	 */
	private static void drawSettings(Graphics g)
	{
		drawPanelItems(g, 7);
		
		if (returnConfirmOpen)
		{
			g.setColor(14089984);
			g.drawString(returnMenuText, 120, 160, 33);
			return;
		}
		
		// Draws the title, the highlight at element 4 + cursor, the names at elements 8 to 10 and
		// the sound state at element 12.
		UiLayout.drawText(g, "- \u8bbe\u7f6e -", 7, 3, 17, 240895, 0, 0);
		UiLayout.drawElementOffset(g, 7, 4 + settingsCursor, null);
		for (int i = 0; i < settingsNames.length; i++)
		{
			UiLayout.drawText(g, settingsNames[i], 7, i + 8, 17, 14089984, -1, 0);
		}
		UiLayout.drawText(
			g,
			SoundPlayer.enabled ? "\u5f00" : "\u5173",
			7, 12, 17, 14089984, -1, 0
		);
	}
	
	/**
	 * Stores the mode that enterBuy uses to pick its first tab.
	 */
	public static void setShopMode(byte mode)
	{
		shopMode = mode;
	}
	
	public static byte getShopMode()
	{
		return shopMode;
	}
	
	/**
	 * Opens the shop with every shop prompt and the quantity panel closed.
	 */
	public static void enterBuy()
	{
		notEnoughGold = false;
		buySuccess = false;
		buyQuantity = 0;
		buyQuantityOpen = false;
		// shopMode 1 opens shop tab 0, which is list 9. Any other mode opens tab 1, which is
		// list 8. Switching tabs later toggles between the same two lists.
		shopTab = (shopMode == 1) ? 0 : 1;
		listMenu.load(shopTab == 1 ? 8 : 9, true);
	}
	
	/**
	 * Empties the shared list when the shop is left.
	 */
	public static void leaveMenu()
	{
		listMenu.clear();
	}
	
	/**
	 * Checks the success prompt, then the gold prompt, then the quantity panel, each returning
	 * early, before tab and list input.
	 */
	public static void updateBuy()
	{
		if (buySuccess)
		{
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				buySuccess = false;
			}
			return;
		}
		
		if (notEnoughGold)
		{
			// Before the stage is unlocked, the gold prompt can only be closed. Afterwards,
			// confirm saves prevState, sets returnPending and calls SmsPurchase.buyItem with code
			// 5.
			if (!Flags.stageUnlocked)
			{
				if (KeyInput.isPressed(8192))
				{
					KeyInput.clearKeys();
					notEnoughGold = false;
				}
			}
			else if (KeyInput.isPressed(20480))
			{
				KeyInput.clearKeys();
				previousMode = GameCanvas.prevState;
				returnPending = true;
				SmsPurchase.buyItem((byte)5, false);
				notEnoughGold = false;
			}
			else if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				notEnoughGold = false;
			}
			return;
		}
	
		if (buyQuantityOpen)
		{
			// Key 4 lowers the quantity but not below 1, and key 8 raises it.
			if (KeyInput.isPressed(4) && buyQuantity > 1)
			{
				buyQuantity--;
			}
			if (KeyInput.isPressed(8))
			{
				buyQuantity++;
			}
			// The total price is recomputed every tick; for example, 4 at 30 gives 120. When it
			// exceeds the gold held, the gold prompt opens over the still-open panel.
			int total = listMenu.getSelected().getPrice(false) * buyQuantity;
			if (KeyInput.isPressed(20480))
			{
				if (total > player.gold)
				{
					notEnoughGold = true;
					return;
				}
				buyQuantityOpen = false;
				buySuccess = true;
				// The total is deducted once, then data[0] decides how each unit is added: 0
				// through addItem and 1 through addEquipment, with one call per unit.
				player.addGold(-total);
				switch (listMenu.getSelected().data[0])
				{
					case 0:
						for (int i = 0; i < buyQuantity; i++)
						{
							player.addItem(listMenu.getSelected());
						}
						break;
					case 1:
						for (int i = 0; i < buyQuantity; i++)
						{
							player.addEquipment(listMenu.getSelected());
						}
						break;
				}
				nextState = 11;
			}
			if (KeyInput.isPressed(8192))
			{
				KeyInput.clearKeys();
				buyQuantityOpen = false;
				nextState = 11;
				buyQuantity = 0;
			}
			return;
		}
	
		// Keys 4 and 8 toggle between the two tabs and reload the list; list movement is skipped
		// on that tick.
		if (KeyInput.isPressed(4) || KeyInput.isPressed(8))
		{
			shopTab = (shopTab == 0) ? 1 : 0;
			listMenu.load(shopTab == 1 ? 8 : 9, true);
		}
		else
		{
			listMenu.update();
		}
	
		if (KeyInput.isPressed(8192))
		{
			KeyInput.clearKeys();
			// Leaving returns to state 16 when that was the previous state, and to state 4
			// otherwise; the list is cleared either way.
			if (GameCanvas.prevState == 16)
			{
				leaveMenu();
				GameCanvas.setState(GameCanvas.prevState);
			}
			else
			{
				leaveMenu();
				GameCanvas.setState(4);
			}
			returnPending = false;
		}
		
		// Confirm opens the quantity panel at 1.
		if (KeyInput.isPressed(20480))
		{
			KeyInput.clearKeys();
			buyQuantity = 1;
			buyQuantityOpen = true;
			nextState = 12;
		}
	}
	
	/**
	 * Draws the gold, the tab highlight at 6 + shopTab, and the rows (icon at 22 + 2i, name at 23
	 * + 2i, price at 32 + i), then the quantity panel and the prompts.
	 */
	public static void drawBuy(Graphics g)
	{
		drawPanelItems(g, 11);
	
		UiLayout.drawElementOffset(g, 11, 6 + shopTab, new short[] { 0, 0 });
		UiLayout.drawElement(g, 11, 10);
		UiLayout.drawElement(g, 11, 12);
		UiLayout.drawText(g,
			new StringBuffer().append(player.gold).append("").toString(),
			11, 20, 17, 14089984, -1, 20
		);
		
		int visibleCount = Math.min(listMenu.getPageSize(), listMenu.getCount());
		
		UiLayout.drawElementOffset(g, 11, 15 + listMenu.getCursor(), new short[] { 0, 0 });
		Item item = null;

		for (int i = 0; i < visibleCount; i++)
		{
			item = listMenu.getItem(i + listMenu.getScrollOffset());
			UiLayout.drawText(g, item.getName(), 11, 23 + i * 2, 0, 14089984, -1, 29);
			
			showItemSprite(11, 22 + i * 2, item.getIcon());
			GameCanvas.drawPortrait(g, itemSprite);

			UiLayout.drawText(g,
				new StringBuffer().append(item.getPrice(false)).append("").toString(),
				11, 32 + i, 0, 14089984, -1, 32
			);
		}
	
		if (listMenu.getCount() > 0)
		{
			drawScrollBar(g, 11, 21, listMenu.getCount(), listMenu.getPageSize(), listMenu.getSelectedIndex(), 16711680);
		}

		if (listMenu.getSelected() != null)
		{
			UiLayout.drawText(g,
				listMenu.getSelected().getDescription(),
				11, 14, 17, 14089984, -1, listMenu.getSelectedIndex()
			);
		}
	
		if (buyQuantityOpen)
		{
			drawPanelItems(g, 12);
			UiLayout.drawText(g, "\u8d2d\u4e70", 12, 5, 17, 240895, -1, 5);
			UiLayout.drawText(g, listMenu.getSelected().getName(), 12, 7, 17, 14089984, -1, 7);
			UiLayout.drawText(g,
				new StringBuffer().append(buyQuantity).append("").toString(),
				12, 4, 17, 14089984, -1, 4
			);
			UiLayout.drawText(g,
				new StringBuffer().append(
					listMenu.getSelected().getPrice(false) * buyQuantity
				).append("").toString(),
				12, 6, 17, 14089984, -1, 6
			);
		}
	
		if (buySuccess)
		{
			TextRenderer.drawPrompt(g, buySuccessText, null, "\u8fd4\u56de", 14089984, 0);
		}
		else if (notEnoughGold)
		{
			if (!Flags.stageUnlocked)
			{
				TextRenderer.drawPrompt(g, "\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\uff01", null, "\u8fd4\u56de", 14089984, 0);
			}
			else
			{
				TextRenderer.drawPrompt(g, notEnoughGoldText, "\u786e\u5b9a", "\u8fd4\u56de", 14089984, 0);
			}
		}
	}
	
	/**
	 * Loads exchange list 12.
	 */
	public static void enterExchange()
	{
		listMenu.load(12, true);
	}
	
	/**
	 * Empties the shared list when the exchange is left.
	 */
	public static void exitMenu()
	{
		listMenu.clear();
	}
	
	/**
	 * While a result prompt is open, only the right soft key works, and it clears both flags.
	 */
	public static void updateExchange()
	{
		if (exchangeDone || exchangeFailed)
		{
			if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				exchangeDone = false;
				exchangeFailed = false;
			}
			return;
		}
		
		// The right soft key clears the list and returns to GameCanvas.prevState.
		if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			exitMenu();
			GameCanvas.setState(GameCanvas.prevState);
		}
		
		if (KeyInput.isPressed(KeyInput.SOFT_LEFT | KeyInput.FIRE))
		{
			// The item is looked up by selectedItemKey, which drawExchange sets from the selected
			// row, so it reflects the row shown at the last paint. An absent item opens the
			// failure prompt.
			Item item = (Item) GameCanvas.playerActor.inventory.get(
				new StringBuffer().append(
					selectedItemKey
				).append("").toString()
			);
			
			if (item == null)
			{
				exchangeFailed = true;
				return;
			}
			// An exchange always takes exactly 10 units. The reward is the exchangeGold entry at the
			// absolute list position. For example, cursor 1 with scroll offset 1 is index 2, which
			// pays 400 gold. When fewer than 10 units are held, the shared failure dialog shows.
			if (item.getCount() >= 10)
			{
				// data[2] holds the count that getCount reports after the subtraction. An emptied
				// stack is removed from the inventory under the same key.
				item.data[2] -= 10;
				GameCanvas.playerActor.addGold(
					exchangeGold[listMenu.getCursor() + listMenu.getScrollOffset()]
				);
				if (item.getCount() <= 0)
				{
					GameCanvas.playerActor.inventory.remove(
						new StringBuffer().append(
							selectedItemKey
						).append("").toString()
					);
				}
				exchangeDone = true;
			}
			else
			{
				exchangeFailed = true;
			}
		}
		
		// List movement runs after the exchange keys have been handled.
		listMenu.update();
	}
	
	/**
	 * Draws up to a page of rows (name plus x10 at 24 + i, gold at 31 + i, icon at 17 + i), two
	 * cursor highlights, and the held count and gold.
	 */
	public static void drawExchange(Graphics g)
	{
		drawPanelItems(g, 13);
		
		UiLayout.drawElementOffset(g, 13, 9 + listMenu.getCursor(), new short[] { 0, 0 });
		UiLayout.drawElement(g, 13, 40 + listMenu.getCursor());
		Item item = null;
		
		int visibleCount = Math.min(listMenu.getPageSize(), listMenu.getCount());
		
		for (int i = 0; i < visibleCount; i++)
		{
			item = listMenu.getItem(i + listMenu.getScrollOffset());
			UiLayout.drawText(g,
				new StringBuffer().append(item.getName()).append("x10").toString(),
				13, 24 + i, 0, 14089984, -1, -1
			);
			
			UiLayout.drawText(g,
				new StringBuffer().append(
					exchangeGold[i + listMenu.getScrollOffset()]
				).append("").toString(),
				13, 31 + i, 0, 14089984, -1, -1
			);
			
			showItemSprite(13, 17 + i, item.getIcon());
			GameCanvas.drawPortrait(g, itemSprite);
		}
	
		// The selected row's key is recomputed here on every paint, so the list must have a
		// selected item. A missing inventory entry shows as 0.
		selectedItemKey = (short)(
			4096 | listMenu.getSelected().data[1]
		);
		item = (Item) GameCanvas.playerActor.inventory.get(
			new StringBuffer().append(
				selectedItemKey
			).append("").toString()
		);
		
		short itemCount = 0;
		if (item != null)
		{
			itemCount = item.getCount();
		}
		
		UiLayout.drawText(g,
			new StringBuffer().append(itemCount).append("").toString(),
			13, 39, 0, 14089984, -1, -1
		);
		UiLayout.drawText(g,
			new StringBuffer().append(
				GameCanvas.playerActor.gold
			).append("").toString(),
			13, 38, 0, 14089984, -1, -1
		);
	
		if (listMenu.getCount() > 0)
		{
			drawScrollBar(g, 13, 6, listMenu.getCount(), listMenu.getPageSize(), listMenu.getSelectedIndex(), 16711680);
		}
		
		if (exchangeDone)
		{
			TextRenderer.drawPrompt(g, exchangeSuccessText, null, "\u8fd4\u56de", 14089984, 0);
		}
		else if (exchangeFailed)
		{
			TextRenderer.drawPrompt(g, exchangeFailText, null, "\u8fd4\u56de", 14089984, 0);
		}
	}
	
	// hero selection: left/right picks a hero, the confirm key stores the choice
	private static void updateSideSelect()
	{
		if (KeyInput.isPressed(KeyInput.LEFT))
		{
			selectedSide = 0;
			GameCanvas.actors[GameCanvas.heroIndices[0]].setAction(41);
			GameCanvas.actors[GameCanvas.heroIndices[1]].setAction(3);
		}
		else if (KeyInput.isPressed(KeyInput.RIGHT))
		{
			selectedSide = 1;
			GameCanvas.actors[GameCanvas.heroIndices[1]].setAction(42);
			GameCanvas.actors[GameCanvas.heroIndices[0]].setAction(3);
		}
		else if (KeyInput.isPressed(KeyInput.SOFT_LEFT))
		{
			// Confirm writes the side to Flags.vars[23], sets both heroes back to action 3 and
			// switches to state 16.
			Flags.vars[23] = selectedSide;
			GameCanvas.actors[GameCanvas.heroIndices[1]].setAction(3);
			GameCanvas.actors[GameCanvas.heroIndices[0]].setAction(3);
			GameCanvas.setState(16);
		}
	}

	/**
	 * Draws both hero animations in elements 3 and 4, at the element's horizontal centre and
	 * bottom edge plus the Menu offsets, with the names at elements 8 and 7. Calling updateFrame
	 * after each draw advances each animation once per paint.
	 */
	private static void drawSideSelect(Graphics g)
	{
		drawPanelItems(g, 10);
	
		UiLayout.drawElementOffset(g, 10, 3 + selectedSide, null);
		
		Animation.loadImages(GameData.animationImages);
		
		UiLayout.drawText(g, "\u83b1\u4e9a\u5fb7", 10, 8, 17, 14089984, -1, 5);
		UiLayout.drawText(g, "\u4f0a\u897f\u4e1d", 10, 7, 17, 14089984, -1, 5);

		short[] o = UiLayout.getRect(10, 3);
		GameCanvas.actors[GameCanvas.heroIndices[0]].anim.setPosition(
			Menu.offsetX + o[0] + o[2] / 2 - UiLayout.offsetX,
			Menu.offsetY + o[1] + o[3] - UiLayout.offsetY
		);
		GameCanvas.actors[GameCanvas.heroIndices[0]].anim.draw(g, null);
		GameCanvas.actors[GameCanvas.heroIndices[0]].updateFrame();
		
		o = UiLayout.getRect(10, 4);
		GameCanvas.actors[GameCanvas.heroIndices[1]].anim.setPosition(
			Menu.offsetX + o[0] + o[2] / 2 - UiLayout.offsetX,
			Menu.offsetY + o[1] + o[3] - UiLayout.offsetY
		);
		GameCanvas.actors[GameCanvas.heroIndices[1]].anim.draw(g, null);
		GameCanvas.actors[GameCanvas.heroIndices[1]].updateFrame();
	}
	
	// maps touch positions to key presses for the current scene
	public static void handleTouch(int eventX, int eventY)
	{
		int x = eventX;
		int y = eventY;
		short[] o;
		
		// Each case mirrors the scene's key handling: prompts first, where only the popup buttons
		// count, then soft keys, then rows. A tap on an unselected row selects it, and a tap on
		// the selected row sends 53, the MIDP code for the 5 key.
		switch (sceneId)
		{
		case 0:
			// Fixed zones on scene 0: the bottom centre, 80 to 160 wide, sends 35, the MIDP pound
			// key, matching the hint line that starts with #. The bottom-left corner sends 6, and
			// the right column from y 200 down sends 7.
			if (TextRenderer.hitTest(x, y, new short[] { 80, 280, 160, 320 }))
			{
				gameCanvas.keyPressed(35);
				return;
			}
			if (TextRenderer.hitTest(x, y, new short[] { 0, 280, 40, 320 }))
			{
				gameCanvas.keyPressed(6);
				return;
			}
			if (TextRenderer.hitTest(x, y, new short[] { 200, 200, 240, 320 }))
			{
				gameCanvas.keyPressed(7);
				return;
			}
			for (int i = 0; i < 6; i++)
			{
				// Hit boxes for the six menu entries: the right and bottom edges come from the
				// element's rectangle less the offsets, with the bottom raised by 20, and the box
				// spans the element width and 40 pixels upward. Example: an element at x 10, width
				// 60, y 100, height 50 with zero offsets gives 10..70 by 90..130.
				o = UiLayout.getRect(0, 2 + i);
				short w = o[2];
				int h = 40;
				o[2] = (short)(o[0] + o[2] - UiLayout.offsetX);
				o[3] = (short)(o[1] + o[3] - UiLayout.offsetY - 20);
				o[0] = (short)(o[2] - w);
				o[1] = (short)(o[3] - h);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (townMenuCursor != i)
					{
						townMenuCursor = i;
					}
					else
					{
						gameCanvas.keyPressed(53);
					}
				}
			}
			break;
		case 1:
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
				return;
			}
			if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
				return;
			}
			break;
		case 2:
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			else if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
			}
			// Soft key taps are sent first. With the prompt open, the popup buttons are then
			// checked as well and the rest is skipped.
			if (popupOpen)
			{
				if (TextRenderer.hitTest(x, y, popupRightRect))
				{
					gameCanvas.keyPressed(7);
				}
				if (TextRenderer.hitTest(x, y, popupLeftRect))
				{
					gameCanvas.keyPressed(6);
				}
				return;
			}
			if (equipMode)
			{
				int visibleCount = Math.min(listMenu.getPageSize(), listMenu.getCount());
				for (int i = 0; i < visibleCount; i++)
				{
					// Each row rectangle from getRect is rewritten in place, from x, y, width,
					// height with the layout offsets subtracted, into the corner form that hitTest
					// uses; the later cases do the same.
					o = UiLayout.getRect(2, 15 + i);
					o[0] = (short)(o[0] - UiLayout.offsetX);
					o[1] = (short)(o[1] - UiLayout.offsetY);
					o[2] = (short)(o[0] + o[2]);
					o[3] = (short)(o[1] + o[3]);
					if (TextRenderer.hitTest(x, y, o))
					{
						if (listMenu.getCursor() != i)
						{
							listMenu.select(i);
						}
						else
						{
							gameCanvas.keyPressed(53);
						}
					}
				}
			}
			else
			{
				// In the slot view, rows are hit-tested on the name elements 20 + 3i and compared
				// with the selected index.
				for (int i = 0; i < listMenu.getPageSize(); i++)
				{
					o = UiLayout.getRect(2, 20 + i * 3);
					o[0] = (short)(o[0] - UiLayout.offsetX);
					o[1] = (short)(o[1] - UiLayout.offsetY);
					o[2] = (short)(o[0] + o[2]);
					o[3] = (short)(o[1] + o[3]);
					if (TextRenderer.hitTest(x, y, o))
					{
						if (listMenu.getSelectedIndex() != i)
						{
							listMenu.select(i);
						}
						else
						{
							gameCanvas.keyPressed(53);
						}
					}
				}
			}
			// With at least a page of rows, taps just above or below the scrollbar track scroll
			// the list. When x is within element 27's width, y from 20 above to 10 below the
			// track's top sends 50 (the 2 key), and y from 10 above to 20 below its bottom sends
			// 56 (the 8 key). Example: top 100 and height 80 give 81..109 and 171..199.
			if (listMenu.getCount() > 0)
			{
				if (listMenu.getCount() >= listMenu.getPageSize())
				{
					o = UiLayout.getRect(2, 27);
					o[0] = (short)(o[0] - UiLayout.offsetX - 1);
					o[1] = (short)(o[1] - UiLayout.offsetY);
					if (x >= o[0] && x <= o[0] + o[2])
					{
						if (y > o[1] - 20 && y < o[1] + 10)
						{
							gameCanvas.keyPressed(50);
						}
						else if (y > o[3] + o[1] - 10 && y < o[3] + o[1] + 20)
						{
							gameCanvas.keyPressed(56);
						}
					}
				}
			}
			break;
		case 3:
		{
			// While a prompt is open, only the popup buttons respond.
			if (sellBlocked || recallConfirm)
			{
				if (TextRenderer.hitTest(x, y, popupRightRect))
				{
					gameCanvas.keyPressed(7);
				}
				else if (TextRenderer.hitTest(x, y, popupLeftRect))
				{
					gameCanvas.keyPressed(6);
				}
				return;
			}
			if (useSellPickerOpen)
			{
				// The two picker rows are panel 9 elements 2 and 3, the same elements drawBag
				// highlights.
				for (int i = 0; i < 2; i++)
				{
					o = UiLayout.getRect(9, 2 + i);
					o[0] = (short)(o[0] - UiLayout.offsetX);
					o[1] = (short)(o[1] - UiLayout.offsetY);
					o[2] = (short)(o[0] + o[2]);
					o[3] = (short)(o[1] + o[3]);
					if (TextRenderer.hitTest(x, y, o))
					{
						if (useSellChoice != i)
						{
							useSellChoice = i;
						}
						else
						{
							gameCanvas.keyPressed(53);
						}
					}
				}
				return;
			}
			// Quantity panel: two 40-pixel buttons sit beside the soft keys, toward the centre, 20
			// to 50 pixels above their top. A tap elsewhere sends 52 on the left half or 54 on the
			// right half, and a tap at exactly x 120 sends nothing.
			if (quantityOpen)
			{
				short[] leftBtn = new short[]
				{
					leftSoftKeyRect[2],
					(short)(leftSoftKeyRect[1] - 50),
					(short)(leftSoftKeyRect[2] + 40),
					(short)(leftSoftKeyRect[1] - 20)
				};
				short[] rightBtn = new short[]
				{
					(short)(rightSoftKeyRect[0] - 40),
					(short)(rightSoftKeyRect[1] - 50),
					rightSoftKeyRect[0],
					(short)(rightSoftKeyRect[1] - 20)
				};
				if (TextRenderer.hitTest(x, y, leftBtn))
				{
					gameCanvas.keyPressed(6);
				}
				else if (TextRenderer.hitTest(x, y, rightBtn))
				{
					gameCanvas.keyPressed(7);
				}
				else if (x < 120)
				{
					gameCanvas.keyPressed(52);
				}
				else if (x > 120)
				{
					gameCanvas.keyPressed(54);
				}
				return;
			}
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			else if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
			}
			// Tab taps reuse the tab switch from updateBag: a change reloads list 4 + tab and
			// restarts the text scroller.
			int previousTab = bagTab;
			for (int i = 0; i < 4; i++)
			{
				o = UiLayout.getRect(3, 5 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (bagTab != i)
					{
						bagTab = i;
					}
				}
			}
			if (previousTab != bagTab)
			{
				UiLayout.textScroll = -1;
				switch (bagTab)
				{
					case 0:
						listMenu.load(4, true);
						break;
					case 1:
						listMenu.load(5, true);
						break;
					case 2:
						listMenu.load(6, true);
						break;
					case 3:
						listMenu.load(7, true);
						break;
				}
			}
			// Rows are hit-tested on the highlight elements 19 + i and compared with the cursor.
			int visibleCount = Math.min(listMenu.getCount(), listMenu.getPageSize());
			for (int i = 0; i < visibleCount; i++)
			{
				o = UiLayout.getRect(3, 19 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (listMenu.getCursor() != i)
					{
						listMenu.select(i);
					}
					else
					{
						gameCanvas.keyPressed(53);
					}
				}
			}
			if (listMenu.getCount() > 0)
			{
				if (listMenu.getCount() >= listMenu.getPageSize())
				{
					o = UiLayout.getRect(3, 36);
					o[0] = (short)(o[0] - UiLayout.offsetX - 1);
					o[1] = (short)(o[1] - UiLayout.offsetY);
					if (x >= o[0] && x <= o[0] + o[2])
					{
						if (y > o[1] - 20 && y < o[1] + 10)
						{
							gameCanvas.keyPressed(50);
						}
						else if (y > o[3] + o[1] - 10 && y < o[3] + o[1] + 20)
						{
							gameCanvas.keyPressed(56);
						}
					}
				}
			}
			break;
		}
		// While any of the four forge prompts is up, only the popup buttons respond.
		case 4:
			if (forgeSuccess || gemsShortShown || slotFullShown || forgeFailed)
			{
				if (TextRenderer.hitTest(x, y, popupRightRect))
				{
					gameCanvas.keyPressed(7);
				}
				else if (TextRenderer.hitTest(x, y, popupLeftRect))
				{
					gameCanvas.keyPressed(6);
				}
				return;
			}
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			else if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
			}
			// In the upper half of the forge screen, taps on the left send 52 and taps on the right
			// send 54 (left and right), which step through the forge items.
			if (x < 120 && y < 160)
			{
				gameCanvas.keyPressed(52);
			}
			else if (x > 120 && y < 160)
			{
				gameCanvas.keyPressed(54);
			}
			break;
		// Skill rows are hit-tested at elements 9 + i, the same elements drawSkillUpgrade uses,
		// and compared with the selected index.
		case 5:
			if (noSkillPoints || skillMaxed || skillUpgraded)
			{
				if (TextRenderer.hitTest(x, y, popupRightRect))
				{
					gameCanvas.keyPressed(7);
				}
				else if (TextRenderer.hitTest(x, y, popupLeftRect))
				{
					gameCanvas.keyPressed(6);
				}
				return;
			}
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			else if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
			}
			for (int i = 0; i < listMenu.getCount(); i++)
			{
				o = UiLayout.getRect(5, 9 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (listMenu.getSelectedIndex() != i)
					{
						listMenu.select(i);
					}
					else
					{
						gameCanvas.keyPressed(53);
					}
				}
			}
			break;
		case 6:
		{
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
				return;
			}
			if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
				return;
			}
			// Quest row taps only move the cursor within the visible rows and never send a key.
			int visible = Math.min(4, questRows.length);
			for (int i = 0; i < visible; i++)
			{
				o = UiLayout.getRect(6, 14 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (rowCursor != i)
					{
						rowCursor = i;
					}
				}
			}
			break;
		}
		case 7:
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			else if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
			}
			// Settings rows are hit-tested at elements 8 to 10.
			for (int i = 0; i < settingsNames.length; i++)
			{
				o = UiLayout.getRect(7, 8 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (settingsCursor != i)
					{
						settingsCursor = i;
					}
					else
					{
						gameCanvas.keyPressed(53);
					}
				}
			}
			break;
		case 10:
		{
			// Tapping either hero box selects that side and sets the same actions as the LEFT and
			// RIGHT keys; the left soft key rectangle sends 6.
			for (byte i = 0; i < 2; i++)
			{
				o = UiLayout.getRect(10, 3 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (selectedSide != i)
					{
						selectedSide = i;
					}
					if (selectedSide == 0)
					{
						GameCanvas.actors[GameCanvas.heroIndices[0]].setAction(41);
						GameCanvas.actors[GameCanvas.heroIndices[1]].setAction(3);
					}
					else
					{
						GameCanvas.actors[GameCanvas.heroIndices[1]].setAction(42);
						GameCanvas.actors[GameCanvas.heroIndices[0]].setAction(3);
					}
				}
			}
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			break;
		}
		case 11:
		{
			// Checks prompts first, then the quantity panel with the same button layout as the
			// bag, then the tabs at elements 6 and 7, the rows at 23 + 2i and the scrollbar at
			// element 21.
			if (buySuccess || notEnoughGold)
			{
				if (TextRenderer.hitTest(x, y, popupRightRect))
				{
					gameCanvas.keyPressed(7);
				}
				else if (TextRenderer.hitTest(x, y, popupLeftRect))
				{
					gameCanvas.keyPressed(6);
				}
				return;
			}
			if (buyQuantityOpen)
			{
				short[] leftBtn = new short[]
				{
					leftSoftKeyRect[2],
					(short)(leftSoftKeyRect[1] - 50),
					(short)(leftSoftKeyRect[2] + 40),
					(short)(leftSoftKeyRect[1] - 20)
				};
				short[] rightBtn = new short[]
				{
					(short)(rightSoftKeyRect[0] - 40),
					(short)(rightSoftKeyRect[1] - 50),
					rightSoftKeyRect[0],
					(short)(rightSoftKeyRect[1] - 20)
				};
				if (TextRenderer.hitTest(x, y, leftBtn))
				{
					gameCanvas.keyPressed(6);
				}
				else if (TextRenderer.hitTest(x, y, rightBtn))
				{
					gameCanvas.keyPressed(7);
				}
				else if (x < 120)
				{
					gameCanvas.keyPressed(52);
				}
				else if (x > 120)
				{
					gameCanvas.keyPressed(54);
				}
				return;
			}
			if (TextRenderer.hitTest(x, y, leftSoftKeyRect))
			{
				gameCanvas.keyPressed(6);
			}
			else if (TextRenderer.hitTest(x, y, rightSoftKeyRect))
			{
				gameCanvas.keyPressed(7);
			}
			for (int i = 0; i < 2; i++)
			{
				o = UiLayout.getRect(11, 6 + i);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					// A tap on the other tab switches to it and reloads the list, the same way
					// keys 4 and 8 do.
					if (shopTab != i)
					{
						shopTab = i;
						listMenu.load(shopTab == 1 ? 8 : 9, true);
					}
				}
			}
			int visibleCount = Math.min(listMenu.getCount(), listMenu.getPageSize());
			for (int i = 0; i < visibleCount; i++)
			{
				o = UiLayout.getRect(11, 23 + i * 2);
				o[0] = (short)(o[0] - UiLayout.offsetX);
				o[1] = (short)(o[1] - UiLayout.offsetY);
				o[2] = (short)(o[0] + o[2]);
				o[3] = (short)(o[1] + o[3]);
				if (TextRenderer.hitTest(x, y, o))
				{
					if (listMenu.getCursor() != i)
					{
						listMenu.select(i);
					}
					else
					{
						gameCanvas.keyPressed(53);
					}
				}
			}
			if (listMenu.getCount() > 0)
			{
				if (listMenu.getCount() >= listMenu.getPageSize())
				{
					o = UiLayout.getRect(11, 21);
					o[0] = (short)(o[0] - UiLayout.offsetX - 1);
					o[1] = (short)(o[1] - UiLayout.offsetY);
					if (x >= o[0] && x <= o[0] + o[2])
					{
						if (y > o[1] - 20 && y < o[1] + 10)
						{
							gameCanvas.keyPressed(50);
						}
						else if (y > o[3] + o[1] - 10 && y < o[3] + o[1] + 20)
						{
							gameCanvas.keyPressed(56);
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}
}
