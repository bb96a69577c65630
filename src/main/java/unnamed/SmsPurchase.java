/*
 * Runs the game's SMS purchase flow. It reads a bundled binary resource of numbers, keys, message
 * contents, prices and per-item flags into static arrays, shows an offer for one item, sends a
 * text message on a worker thread when the left soft key is pressed, and grants the item's reward
 * once enough messages have gone out. The constructor must run before any static method, because
 * they all read the arrays that loadConfig, applyChannelContents, loadRecord, buildTexts and
 * buildPaymentList fill, in that order. The flags waiting, paying and failed, together with
 * selected, form the screen state that onKey changes and paintPayScreen draws. The remaining
 * methods paint framed boxes, scroll bars and a marquee list for a separate link menu, and map
 * touch points onto the same soft and scroll key codes.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javay.microedition.io.Connector;

/**
 * All state is static; the single instance only exists so the constructor can run the
 * instance-level loaders.
 */
public class SmsPurchase {
	public static Platform platform;
	public static DeviceInfo deviceInfo;
	/**
	 * Filled by sendSms from the platform or the device info: element 0 becomes the payload, and
	 * element 1 is appended to the destination address.
	 */
	public static String[] smsParams;
	public static String[] numbers;
	public static String[] passwords;
	/**
	 * Holds xorBytes(numbers[i], passwords[i]) for each password, so the resource must list at
	 * least as many numbers as passwords.
	 */
	public static String[] decodedNumbers;
	/**
	 * channels[0] is prefixed to every content string in channel mode 0 (non-free) and in the
	 * default mode.
	 */
	public static String[] channels;
	public static String[] contents;
	/**
	 * Only prices[0] is read; it serves as the value of one message.
	 */
	public static int[] prices;
	public static int[] amounts;
	/**
	 * In free mode on channel 0, doIndexes[selected] picks which indexed parameter set the
	 * platform returns.
	 */
	public static int[] doIndexes;
	/**
	 * Filled by buildTexts: [i][0] is how many messages item i needs, and [i][1] is the value sent
	 * per message.
	 */
	public static int[][] limits;
	/**
	 * buyItem does nothing for an item whose flag is false, and buildPaymentList lists only true
	 * slots.
	 */
	public static boolean[] valid;
	/**
	 * Per item, a list of int pairs; grantReward reads results[selected][0][1] as the gold for
	 * item 5 and as the level gain for item 8.
	 */
	public static int[][][] results;
	public static String[] serviceTexts;
	public static String[] updateTexts;
	public static String[] texts;
	public static String[] recommendTexts;
	/**
	 * Read last from the resource; 0, 3 and any other value select different ways of building and
	 * sending the message.
	 */
	public static int channelFlag;
	public static boolean isReady = false;

	private static String resourcePath = "/bin/l1.bin";
	/**
	 * Set when the platform's pay mode is 1; on channel 0 it leaves contents unprefixed, prices
	 * each message at the full amount and sends the platform's indexed parameters instead of the
	 * body.
	 */
	private static boolean freeMode = false;

	/**
	 * onKey compares against these after taking Math.abs of the key code.
	 */
	private static int keySoftLeft = 6;
	private static int keySoftRight = 7;

	/**
	 * Items listed here stay bought for good once fully paid; for any other item the payment count
	 * is reset after the reward, so it can be bought again.
	 */
	public static byte[] navKeys = { 0, 1, 2, 3, 6, 7 };
	/**
	 * Index of the item on the pay screen; the sending thread, grantReward and onBuyCancel all
	 * read it.
	 */
	public static byte selected = 0;
	/**
	 * bought and counts are written by saveRecord and read back by loadRecord in array order, so
	 * their lengths fix the record layout.
	 */
	public static boolean[] bought = new boolean[10];
	private static byte[] counts = new byte[10];
	private static String storeName = "";
	private static int coins = 0;
	/**
	 * Both stay null until buildPaymentList finds at least one valid slot.
	 */
	public static byte[] selectedSlots = null;
	/**
	 * Slots 5 through 5 + slotCount - 1 are the candidates for the payment list.
	 */
	public static int slotCount = 4;
	public static String[] selectedNames = null;
	public static boolean smsSent = false;
	/**
	 * A new connection is opened for every send and closed after a successful send.
	 */
	private static MessageConnection msgConnection = null;
	/**
	 * Holds the exception message from the most recent failed send.
	 */
	public static String lastError = null;
	/**
	 * These come from recommendTexts entries 1, 3 and 5, and are null when that entry began with
	 * '#'.
	 */
	public static String supportPhone = null;
	public static String notifyText = null;
	public static String extraText = null;
	/**
	 * Stored by promptOpenLink and opened later by openPlatformLink.
	 */
	public static String platformUrl;
	/**
	 * waiting is true while the thread sends, paying after a successful send, and failed after a
	 * failed one; paintPayScreen checks them in that order.
	 */
	private static boolean waiting = false;
	private static boolean paying = false;
	private static boolean failed = false;
	/**
	 * Advances once per waiting frame, and dotTick % 4 dots are drawn. After 127 the byte wraps to
	 * -128, where the remainder is zero or negative, so no dots show until it climbs back.
	 */
	private static byte dotTick = 0;
	private static String[] buttonLabels = { "", "" };
	/**
	 * Indexed by item: the text shown once that item's payment count reaches its limit.
	 */
	public static final String[] messages = {
			"成功游戏激活，重新开始游戏此功能不再要求付费", 
			"恭喜开启关卡成功,重新开始游戏此功能不再要求付费!",
			"恭喜开启关卡成功,重新开始游戏此功能不再要求付费!", 
			"恭喜开启关卡成功,重新开始游戏此功能不再要求付费!",
			"", 
			"恭喜您获得5000金币,请及时存档，以免丢失数据,删除存档时将丢失数据！", 
			"恭喜您获得双倍掉钱率，重新开始游戏，此功能不再要求付费。", 
			"恭喜您获得双倍经验，重新开始游戏，此功能不再要求付费。",
			"", "" };

	/**
	 * Built from the size passed to the first paint that reaches the offer view, then reused, so
	 * later size changes don't move the text box.
	 */
	public static short[] menuRect = null;
	public static final int lineHeight = UiMetrics.fontHeight;
	private static int tempValue = 0;
	/**
	 * scrollOffset is 0 or negative and moves in steps of 10; scrollMax is the wrapped text height
	 * minus the box height, so it is 0 or less when the text fits.
	 */
	public static int scrollMax = 0;
	public static int scrollOffset = 0;

	/**
	 * 16776960 equals 0xffff00, so normal, selected and highlight text all use one colour.
	 */
	private static int normalColor = 16776960;
	private static int selectedColor = 0xffff00;
	private static int textStyle = 0;
	private static int highlightColor = 0xffff00;

	/**
	 * Link-menu state: cursor is the selected row, scrollTop is the first visible row, and
	 * textScroll is the auto-scroll position of the description box.
	 */
	private static int cursor = 0;
	private static int textScroll = 0;
	private static int scrollTop = 0;
	/**
	 * Marquee state for the link menu: only row lastIndex scrolls, and only after marqueeDelay
	 * milliseconds on it.
	 */
	public static int lastIndex;
	public static int marqueeX;
	public static long lastTime;
	public static long marqueeDelay = 1500L;

	/**
	 * Recorded by every paintPayScreen call so that handlePointer can hit-test against the same
	 * box.
	 */
	public static short width;
	public static short height;
	public static short left;
	public static short top;

	public static Image frontImage;
	public static Image borderImage;

	/**
	 * Touch targets for the scroll arrows, set by whichever painter ran last.
	 */
	public static int arrowX = 0;
	public static int arrowTopY = 0;
	public static int arrowBottomY = 0;

	/**
	 * Set by item 9's reward and cleared when item 9's offer is cancelled.
	 */
	public static boolean bonusActive = false;

	/**
	 * Marked for items 5, 8 and 9 when their reward is granted.
	 */
	public static boolean[] rewarded = new boolean[10];

	// The purchase the quit screen offers before leaving; null when the platform has none.
	public static Byte exitOffer = null;
	// The purchase the help screen's left soft key opens: the hidden stage, whose cancel returns to the title.
	public static byte helpOffer = 3;

	/**
	 * Sizes the arrays exactly by counting first and filling second. For example, with slotCount 4
	 * and only valid[5] and valid[7] true, selectedSlots becomes {5, 7}. When no slot is valid, it
	 * returns early and leaves both arrays as they were.
	 */
	public static void buildPaymentList() {
		byte i = 0;
		for (byte k = 5; k < 5 + slotCount; k = (byte) (k + 1)) {
			if (valid[k]) {
				i++;
			}
		}

		if (i == 0) {
			return;
		}

		selectedNames = new String[i];
		selectedSlots = new byte[i];

		byte idx = 0;
		for (byte j = 5; j < slotCount + 5; ++j) {
			if (valid[j]) {
				selectedSlots[idx] = j;
				selectedNames[idx] = getSlotTitle(j);
				// With no title, the first sentence of the item's purchase text names it: the
				// mystery shop's cursor skips empty names and needs one that is not.
				if (selectedNames[idx].length() == 0) {
					// Uses the text up to the first full-width stop; if there is no stop (-1) or
					// the text starts with one (0), the whole text is used.
					int end = texts[j].indexOf('。');
					selectedNames[idx] = end > 0 ? texts[j].substring(0, end) : texts[j];
				}
				idx = (byte) (idx + 1);
			}
		}
	}

	/**
	 * Every case returns the empty string, so buildPaymentList always falls back to the item
	 * text's first sentence.
	 */
	public static String getSlotTitle(byte slot) {
		switch (slot) {
		case 5:
			return "";
		case 6:
			return "";
		case 7:
			return "";
		case 8:
			return "";
		}
		return "";
	}


	/**
	 * Writes 10 booleans, 10 bytes and one int (24 bytes) into record 1. When the store is
	 * missing, it is created with a one-byte placeholder record so that record id 1 exists for
	 * setRecord. If creation also fails, store stays null and the resulting exception is caught
	 * and printed below.
	 */
	public static void saveRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
		} catch (Exception localException1) {
		}
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(storeName, true);
				store.addRecord(new byte[1], 0, 1);
			} catch (Exception localException2) {
			}
		}
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			try {
				for (int i = 0; i < bought.length; ++i) {
					dataStream.writeBoolean(bought[i]);
				}
				for (int i = 0; i < counts.length; ++i) {
					dataStream.writeByte(counts[i]);
				}
				dataStream.writeInt(coins);
			} catch (IOException ioexception) {
			}
			dataStream.close();
			dataStream = null;
			byte[] bytes = byteStream.toByteArray();

			// Overwrites record 1 in place, so the store always holds a single record.
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
			store = null;
			byteStream.close();
			byteStream = null;
			bytes = (byte[]) null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads back the layout written by saveRecord. A missing store leaves the defaults in place.
	 * With the one-byte placeholder, the first readBoolean gets false, the second hits end of
	 * data, and the exception is swallowed, so the arrays are only partly overwritten.
	 */
	private void loadRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
		} catch (Exception localException1) {
		}
		if (store != null) {
			try {
				byte[] bytes = store.getRecord(1);
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
				for (int i = 0; i < bought.length; ++i) {
					bought[i] = dataIn.readBoolean();
				}
				for (int i = 0; i < counts.length; ++i) {
					counts[i] = dataIn.readByte();
				}
				coins = dataIn.readInt();
				dataIn.close();
				dataIn = null;
				store.closeRecordStore();
				store = null;
				bytes = (byte[]) null;
			} catch (Exception localException2) {
			}
		}
	}

	/**
	 * The order matters: freeMode must be set before applyChannelContents and buildTexts read it,
	 * loadConfig must fill the arrays they use, and buildTexts must fill limits before
	 * buildPaymentList and the pay screen rely on it.
	 */
	public SmsPurchase() {
		platform = new Platform(CMIDlet.instance);
		freeMode = (platform.getPayMode() == 1);

		loadConfig();
		applyChannelContents();

		loadRecord();
		buildTexts();
		buildPaymentList();
	}

	/**
	 * Rewrites contents in place by prefixing identity fields. On channel 0 outside free mode, the
	 * prefix is channels[0] followed by the platform's user, game, channel, version and signature
	 * fields joined by spaces. Case 3 builds its prefix from contents[0] and the device info
	 * fields. Any other channel uses channels[0] alone.
	 */
	private void applyChannelContents() {
		switch (channelFlag) {
		case 0: {
			if (!freeMode) {
				for (int i = 0; i < contents.length; i++) {
					contents[i] = channels[0] + platform.getUserId() + " " + platform.getGameId() 
							+ " " + platform.getChannelId() + " " + platform.getVersion() 
							+ " " + platform.getSignature() + " " + contents[i];
					System.out.println("strContents[" + i + "] " + contents[i]);
				}
			}
			break;
		}
		case 3: {
			deviceInfo = new DeviceInfo(CMIDlet.instance);
			for (int i = 0; i < contents.length; i++) {
				contents[i] = contents[0] + deviceInfo.getDeviceId() + " " + deviceInfo.getModel() 
						+ " " + deviceInfo.getCarrier() + " " + "381" + " "
						+ deviceInfo.getToken() + " " + contents[i];
				System.out.println("strContents[" + i + "] " + contents[i]);
			}
			break;
		}
		default: {
			for (int i = 0; i < contents.length; i++) {
				contents[i] = channels[0] + contents[i];
				System.out.println("strContents[" + i + "] " + contents[i]);
			}
			break;
		}
		}
	}

	/**
	 * Fills the S, N and P placeholders in each item text and records limits. For example, with
	 * amounts[i] = 6 and prices[0] = 2, the count is 3 and the value is 2, so S becomes '6', N
	 * becomes '3' and P becomes '2'. Only the first digit is used, so an amount of 10 inserts '1'.
	 * The method returns early when prices[0] is 0 or less, which avoids the division below.
	 */
	public static void buildTexts() {
		if (prices[0] <= 0)
			return;
		int savedPrice = prices[0];

		for (int i = 0; i < texts.length; i++) {
			char charAt = new StringBuffer().append("").append(amounts[i])
					.toString().charAt(0);
			// String.replace swaps every 'S' character, so item texts must not use S, N or P as
			// ordinary letters.
			texts[i] = texts[i].replace('S', charAt);

			if (channelFlag == 0 && freeMode) {
				// Free mode on channel 0 prices each message at the full amount, so the count
				// becomes 1; the saved price is restored after the loop.
				prices[0] = amounts[i];
			}

			// An amount below the price still needs one message. For example, amount 1 at price 2
			// gives count 1 and value 1.
			int count = amounts[i] < prices[0] ? 1 : amounts[i] / prices[0];
			char countChar = new StringBuffer().append("").append(count)
					.toString().charAt(0);
			texts[i] = texts[i].replace('N', countChar);
			limits[i][0] = count;

			int minValue = amounts[i] < prices[0] ? amounts[i] : prices[0];
			char minChar = new StringBuffer().append("").append(minValue)
					.toString().charAt(0);
			texts[i] = texts[i].replace('P', minChar);
			limits[i][1] = minValue;

			texts[i] = new StringBuffer().append(texts[i])
					.append(serviceTexts[0]).toString();
			System.out.println("texts[" + i + "]=" + texts[i]);
		}

		prices[0] = savedPrice;
	}

	/**
	 * Reads the resource as consecutive sections, each an int count followed by that many entries:
	 * numbers, passwords, channels and contents as UTF strings; prices, amounts and doIndexes as
	 * ints; valid as booleans; results as a count of int pairs per item; then the service, update,
	 * item and recommend texts; and finally the channel flag. Any exception stops reading, so
	 * later arrays stay null.
	 */
	private void loadConfig() {
		DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream(resourcePath));
		try {
			int numNumbers = in.readInt();
			System.out.println("number len =" + numNumbers);
			numbers = new String[numNumbers];
			for (int i = 0; i < numNumbers; i++) {
				numbers[i] = in.readUTF();
				System.out.println(new StringBuffer()
						.append("number=").append(numbers[i]).toString());
			}

			int numPasswords = in.readInt();
			System.out.println(new StringBuffer()
					.append("password len =").append(numPasswords).toString());
			passwords = new String[numPasswords];
			decodedNumbers = new String[numPasswords];
			for (int i = 0; i < numPasswords; i++) {
				passwords[i] = in.readUTF();
				System.out.println(new StringBuffer().append("password[")
						.append(i).append("]=").append("***").toString());

				decodedNumbers[i] = xorBytes(numbers[i], passwords[i]);
				System.out.println(new StringBuffer().append("number[")
						.append(i).append("]=").append(decodedNumbers[i])
						.toString());
			}

			int numChannels = in.readInt();
			System.out.println(new StringBuffer()
					.append("chanel len =").append(numChannels).toString());
			channels = new String[numChannels];
			for (int i = 0; i < numChannels; i++) {
				channels[i] = in.readUTF();
				System.out.println(new StringBuffer().append("chanel=")
						.append(channels[i]).toString());
			}

			int numContents = in.readInt();
			contents = new String[numContents];
			System.out.println(new StringBuffer().append("contents len =").append(numContents).toString());
			for (int i = 0; i < numContents; i++) {
				contents[i] = in.readUTF();
				System.out.println(new StringBuffer().append("contents[")
						.append(i).append("]=").append(contents[i]).toString());
			}

			int numPrices = in.readInt();
			prices = new int[numPrices];
			System.out.println(new StringBuffer()
					.append("price len =").append(numPrices).toString());
			for (int i = 0; i < numPrices; i++) {
				prices[i] = in.readInt();
				System.out.println(new StringBuffer().append("price[").append(i)
						.append("]").append(" = ").append(prices[i]).append(" ").toString());
			}

			int numAmounts = in.readInt();
			amounts = new int[numAmounts];
			// limits is sized from the amounts count, and buildTexts walks texts by the same
			// index, so there must be no more texts than amounts.
			limits = new int[numAmounts][2];
			System.out.println(new StringBuffer()
					.append("").append(numAmounts).toString());
			for (int i = 0; i < numAmounts; i++) {
				amounts[i] = in.readInt();
				System.out.println(new StringBuffer().append("").append(i)
						.append("]").append(" = ").append(amounts[i]).append(" ").toString());
			}

			int numDoIndexes = in.readInt();
			doIndexes = new int[numDoIndexes];
			System.out.println(new StringBuffer().append("doIndex len =").append(numDoIndexes).toString());
			for (int i = 0; i < numDoIndexes; i++) {
				doIndexes[i] = in.readInt();
				System.out.println(new StringBuffer().append("doIndex[")
						.append(i).append("]").append(" = ")
						.append(doIndexes[i]).append(" ").toString());
			}

			int numValid = in.readInt();
			valid = new boolean[numValid];
			System.out.println(new StringBuffer().append("boolValid len = ").append(numValid).toString());
			for (int i = 0; i < numValid; i++) {
				valid[i] = in.readBoolean();
				System.out.println(new StringBuffer().append("VALID[")
						.append(i).append("]=").append(valid[i]).toString());
			}

			int numResults = in.readInt();
			results = new int[numResults][][];
			System.out.println(new StringBuffer().append("RESULT len =").append(numResults).toString());
			for (int i = 0; i < numResults; i++) {
				int subCount = in.readInt();
				results[i] = new int[subCount][2];
				for (int j = 0; j < results[i].length; j++) {
					for (int k = 0; k < results[i][j].length; k++) {
						results[i][j][k] = in.readInt();
						System.out.print(new StringBuffer().append("RESULT[").append(i).append("]").append("[").append(j).append("]").append("[").append(k).append("] =").append(results[i][j][k]).append("   ").toString());
					}
				}

				System.out.println();
			}

			int numServices = in.readInt();
			serviceTexts = new String[numServices];
			System.out.println(new StringBuffer().append("strServices len =").append(numServices).toString());
			for (int i = 0; i < numServices; i++) {
				serviceTexts[i] = in.readUTF();
				System.out.println(new StringBuffer().append("strServices[")
						.append(i).append("]=").append(serviceTexts[i]).toString());
			}

			int numUpdates = in.readInt();
			updateTexts = new String[numUpdates];
			System.out.println(new StringBuffer().append("strUpdate len =").append(numUpdates).toString());
			for (int i = 0; i < numUpdates; i++) {
				updateTexts[i] = in.readUTF();
				System.out.println(new StringBuffer().append("strUpdate[")
						.append(i).append("]=").append(updateTexts[i]).toString());
			}

			int numTexts = in.readInt();
			texts = new String[numTexts];
			System.out.println(new StringBuffer().append("texts len =").append(numTexts).toString());
			for (int i = 0; i < numTexts; i++) {
				texts[i] = in.readUTF();
			}

			int numRecommend = in.readInt();
			recommendTexts = new String[numRecommend];
			System.out.println(new StringBuffer().append("strRecommand len =").append(numRecommend).toString());
			for (int i = 0; i < numRecommend; i++) {
				recommendTexts[i] = in.readUTF();
				System.out.println(new StringBuffer().append("strRecommand[")
						.append(i).append("]=").append(recommendTexts[i]).toString());
				// entries starting with '#' are disabled
				if (recommendTexts[i].charAt(0) == '#') {
					recommendTexts[i] = null;
				}
			}

			// Entries 1, 2, 3 and 5 are read directly, so the resource must supply at least six
			// recommend texts.
			supportPhone = recommendTexts[1];
			notifyText = recommendTexts[3];
			extraText = recommendTexts[5];
			GameCanvas.dialogText = recommendTexts[2];

			channelFlag = in.readInt();
			System.out.println(new StringBuffer().append("CHANNEL_FLAG=======").append(channelFlag).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// XORs every byte of the text with each key byte in turn
	private static final String xorBytes(String text, String key) {
		byte[] bytes = text.getBytes();
		byte[] keyBytes = key.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			for (int j = 0; j < keyBytes.length; j++) {
				bytes[i] = (byte) (keyBytes[j] ^ bytes[i]);
			}
		}

		return new String(bytes);
	}

	// Sends the content SMS; succeeds when the send returned the decoded number
	public static boolean verifyContent(int index) {
		// All three branches perform the same send and comparison. The expected value equals
		// decodedNumbers[0], and sendSms returns its address on success and "false" on failure.
		try {
			switch (channelFlag) {
			case 0: {
				if (sendSms(decodedNumbers[0], contents[index]).equals(
						xorBytes(numbers[0], passwords[0])))
					return true;
				return false;
			}
			case 3: {
				if (sendSms(decodedNumbers[0], contents[index]).equals(
						xorBytes(numbers[0], passwords[0])))
					return true;
				return false;
			}
			default: {
				if (sendSms(decodedNumbers[0], contents[index]).equals(
						xorBytes(numbers[0], passwords[0]))) {
					return true;
				}
				return false;
			}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sleeps 100 ms, opens a message connection and sends one text. Channel 0 in free mode sends
	 * the platform's indexed parameters and ignores body. Channel 0 otherwise sends the parameters
	 * for limits[selected][1], then a space, then body. Channel 3 sends the device info's
	 * parameters and ignores body. Any other channel sends body to the bare address. On any
	 * exception, it records the message in lastError and returns "false".
	 */
	private static String sendSms(String address, String body) {
		try {
			Thread.sleep(100L);
			TextMessage message = null;
			switch (channelFlag) {
			case 0: {
				if (freeMode) {
					smsParams = platform.getIndexedSmsParams(doIndexes[selected], 93);
					msgConnection = (MessageConnection) Connector.open(new StringBuffer()
							.append(address).append(smsParams[1]).toString());
					message = (TextMessage) msgConnection.newMessage("text");
					message.setPayloadText(smsParams[0]);
				} else {
					smsParams = platform.getSmsParams(limits[selected][1]);
					msgConnection = (MessageConnection) Connector.open(new StringBuffer().append(address).append(smsParams[1]).toString());
					message = (TextMessage) msgConnection.newMessage("text");
					message.setPayloadText(new StringBuffer().append(smsParams[0]).append(" ").append(body).toString());
				}
				break;
			}
			case 3: {
				smsParams = deviceInfo.buildSmsParams(limits[selected][1]);
				msgConnection = (MessageConnection) Connector.open(new StringBuffer().append(address).append(smsParams[1]).toString());
				message = (TextMessage) msgConnection.newMessage("text");
				message.setPayloadText(smsParams[0]);
				break;
			}
			default: {
				msgConnection = (MessageConnection) Connector.open(address);
				message = (TextMessage) msgConnection.newMessage("text");
				message.setPayloadText(body);
				break;
			}
			}

			msgConnection.send(message);
			msgConnection.close();
			return address;
		} catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
		}

		return "false";
	}

	/**
	 * Only shows the confirmation dialog (width 240) and remembers the URL; opening happens in
	 * openPlatformLink. A null or empty URL is ignored.
	 */
	public static void promptOpenLink(String url, boolean confirm) {
		if (url == null || "".equals(url))
			return;
		GameCanvas.showDialogBox((byte) 3, "是否打开链接，并关闭游戏？", (short) 240);
		platformUrl = url;
	}

	/**
	 * Clears pending keys and hides the menu before handing the URL to the MIDlet's
	 * platformRequest, then pauses 200 ms.
	 */
	public static void openPlatformLink() {
		if (platformUrl == null || "".equals(platformUrl))
			return;
		KeyInput.clearKeys();
		GameCanvas.menuVisible = false;
		try {
			CMIDlet.instance.platformRequest(platformUrl);
			Thread.sleep(200L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the pay-screen flags and scroll position before checking validity, so even an invalid
	 * item leaves a clean state. With flag set, an item can be bought only once. Otherwise, item 8
	 * is refused when stats[19] is above 99, and counts is zeroed so a multi-message payment
	 * starts over.
	 */
	public static void buyItem(byte index, boolean flag) {
		selected = index;
		KeyInput.clearKeys();
		GameCanvas.spareCounter = 0;
		scrollOffset = 0;
		dotTick = 0;
		failed = false;
		paying = false;
		waiting = false;

		if (!valid[selected])
			return;
		if (flag) {
			if (!bought[index]) 
				GameCanvas.setState(24);
			else
				GameCanvas.showDialogBox((byte) 2, "不能重复购买！", (short) 240);
			return;
		}
		if (selected == 8 && GameCanvas.playerActor.stats[19] > 99) {
			GameCanvas.showDialogBox((byte) 2, "你已经达到顶级了，无法购买等级", (short) 240);
			return;
		}
		counts[selected] = 0;
		GameCanvas.setState(24);
	}

	/**
	 * Zero is ignored. While the text can scroll, the scroll keys are consumed first. Then the
	 * current screen decides what the key does: on the success screen, the left soft key
	 * acknowledges; on the failure screen, either soft key returns to the offer; on the offer
	 * screen, left sends and right cancels.
	 */
	public static void onKey(int key) {
		if (key == 0)
			return;
		GameCanvas.spareCounter = 0;
		if ((scrollMax > 0 && handleScrollKey(key)))
			return;
		key = Math.abs(key);
		if (paying) {
			if (key == keySoftLeft) {
				scrollOffset = 0;
				paying = false;
				// Below the limit, the left key only returns to the offer so the player can send
				// the next message. At the limit, the item is marked or reset, saved, and
				// rewarded.
				if (counts[selected] >= limits[selected][0]) {
					if (isNavKey(selected))
						bought[selected] = true;
					if (!bought[selected])
						counts[selected] = 0;
					saveRecord();
					grantReward();
				}
			}
		} else {
			if (failed) {
				if ((key == keySoftRight) || (key == keySoftLeft)) {
					scrollOffset = 0;
					failed = false;
				}
			} else {
				if (key == keySoftLeft && !waiting) {
					scrollOffset = 0;
					// The send runs off the UI thread because it blocks for at least 100 ms.
					// waiting is set first so the dots show and further left presses are ignored.
					new Thread() {
						public void run() {
							setWaiting(true);
							if (verifyContent(selected)
									&& !verifyContent(-1)) {
								setWaiting(false);
								setPaying(true);
								// getPurchased returns the counts array itself, so this increments
								// counts[selected] by one.
								getPurchased()[selected]=(byte)(counts[selected] + 1);
								if (getPurchased()[selected] == limits[selected][0]) {
									if (isNavKey(selected))
										bought[selected] = true;
									saveRecord();
								}
								saveRecord();
							} else {
								setWaiting(false);
								setFailed(true);
								System.out.println("*******************");
								System.out.println("");
								System.out.println("*******************");
							}
						}
					}.start();
				}

				if (key == keySoftRight && !waiting) {
					onBuyCancel();
					scrollOffset = 0;
				}
			}
		}
	}

	/**
	 * Linear scan of navKeys; returns true when val appears anywhere in it.
	 */
	public static boolean isNavKey(byte val) {
		boolean flag = false;
		for (int i = 0; i < navKeys.length; i++) {
			if (val == navKeys[i]) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Centres the box on a 240 x 320 screen; for example, width 200 and height 240 give left 20
	 * and top 40. It then draws the waiting dots, the success text, the failure text, or the offer
	 * with paid and remaining counts.
	 */
	public static void paintPayScreen(Graphics g, short width, short height) {
		SmsPurchase.width = width;
		SmsPurchase.height = height;
		SmsPurchase.left = (short) ((240 - width) / 2);
		SmsPurchase.top = (short) ((320 - height) / 2);
		g.setFont(UiMetrics.font);
		short[] rect = { left, top, width, height };
		paintFrame(g, rect);

		if (waiting) {
			dotTick = (byte) (dotTick + 1);
			g.setColor(selectedColor);
			String dotText = "";
			for (int i = 0; i < dotTick % 4; i++) {
				dotText = new StringBuffer().append(dotText).append(".")
						.toString();
			}
			TextRenderer.drawText(g, "", 120, 160, 33, selectedColor, textStyle);
			g.drawString(dotText, 120 + UiMetrics.charWidth * 2, 161, 33);
		} else {
			if (paying) {
				String message = null;
				if (counts[selected] == limits[selected][0]) {
					message = messages[selected];
				} else {
					// The amount paid so far is counts * prices[0]; for example, two messages at
					// price 2 show 4.
					message = new StringBuffer().append("恭喜您成功付费").append(counts[selected] * prices[0])
							.append("元你尚未全部支付所需费用，请您继续付费！").toString();
				}
				// Narrows the text to three quarters of the box width, offset by one eighth; width
				// 200 gives a 150-pixel column starting at left + 25.
				rect[2] = (short) (width / 4 * 3);
				rect[0] = (short) (left + width / 8);
				rect[1] = (short) (top + 10);
				rect[3] = (short) (height - 20);
				TextWrapper.drawWrapped(g, message, 15, rect, 17, normalColor, textStyle);
				TextRenderer.drawText(g, "", left + 2, height + top - 2, 36, highlightColor, textStyle);
			} else {
				if (failed) {
					TextRenderer.drawText(g, "发送失败了！", 120, top + 5, 17, normalColor, -1);
					TextRenderer.drawText(g, buttonLabels[1], left + width - 2, height + top - 2, 40, highlightColor, textStyle);
				} else {
					TextRenderer.drawText(g,new StringBuffer().append("").append(counts[selected]).append("").toString(),120, height + top - UiMetrics.fontHeight * 3, 17, normalColor, -1);
					TextRenderer.drawText(g,new StringBuffer().append("").append(limits[selected][0] - counts[selected]).append("").toString(), 120,height + top - UiMetrics.fontHeight * 2, 17, normalColor, -1);
					if (menuRect == null) {
						menuRect = new short[] { (short) (left + 15), (short) (top + 30), (short) (width - 45), (short) (height - 50 - UiMetrics.fontHeight * 3) };
					}
					g.setColor(0xffff00);
					g.drawRect(menuRect[0] - 2, menuRect[1] - 2, menuRect[2] + 15, menuRect[3] + 4);
					int[] scrollBar = { menuRect[0] + menuRect[2] + 3,
							menuRect[1] + 5, 6, menuRect[3] - 15 };
					if (scrollMax > 0) {
						paintScrollBar(g, scrollBar);
					}

					TextRenderer.drawText(g, buttonLabels[0], left + 2, height + top - 2, 36, normalColor, textStyle);
					// scrollMax is computed only after drawing, so the scroll bar above uses the
					// previous frame's value and does not appear on the first frame.
					scrollMax = TextWrapper.drawWrapped(g, texts[selected], scrollOffset, menuRect, 17, normalColor, textStyle)
							- menuRect[3];
					TextRenderer.drawText(g, buttonLabels[1], left + width - 2, height + top - 2, 40, normalColor, textStyle);
				}
			}
		}
	}

	/**
	 * Key codes 50 and 56 are the MIDP number keys 2 and 8; 1 and 2 are also accepted. Up adds 10,
	 * stopping at 0; down subtracts 10, stopping at -scrollMax. For example, with scrollMax 25,
	 * the offset goes 0, -10, -20, then -25.
	 */
	private static boolean handleScrollKey(int key) {
		key = Math.abs(key);
		if ((key == 50) || (key == 1)) {
			scrollOffset = (scrollOffset + 10 >= 0) ? 0 : (scrollOffset + 10);
			return true;
		}
		if ((key == 56) || (key == 2)) {
			scrollOffset = (0 - scrollOffset >= scrollMax - 10) ? (0 - scrollMax)
					: (scrollOffset - 10);
			return true;
		}
		return false;
	}

	private static void paintScrollBar(Graphics g, int[] rect) {
		g.setColor(0xffff00);
		g.drawRect(rect[0], rect[1], rect[2], rect[3]);
		// The thumb moves in proportion to |scrollOffset| / scrollMax, so it reaches the bottom at
		// the deepest offset. Callers draw the bar only when scrollMax > 0, which keeps this
		// division valid.
		g.fillRect(rect[0], rect[1] + Math.abs((scrollOffset) * (rect[3] - lineHeight) / scrollMax), rect[2], lineHeight);
		g.fillTriangle(rect[0], rect[1] - 1, rect[0] + rect[2] / 2, rect[1] - rect[2] - 1, rect[0] + rect[2], rect[1] - 1);
		g.fillTriangle(rect[0], rect[1] + rect[3] + 2, rect[0] + rect[2] / 2, rect[1] + rect[3] + 2 + rect[2], rect[0] + rect[2], rect[1] + rect[3] + 2);
		// The touch targets sit 10 pixels beyond the drawn arrows.
		arrowX = rect[0] + rect[2] - 5;
		arrowTopY = rect[1] - 10;
		arrowBottomY = rect[1] + rect[3] + 10;
	}

	/**
	 * ItemTable.entries holds pairs: even indexes are names and odd indexes are link URLs, so the
	 * cursor ranges over entries.length / 2 rows. Four rows are visible; for example, with
	 * scrollTop 0 and cursor 3, pressing down moves the cursor to 4, and the difference 4 moves
	 * scrollTop to 1.
	 */
	public static void handleMenuInput(boolean isAdmin) {
		if (KeyInput.isPressed(8192)) {
			KeyInput.clearKeys();
			GameCanvas.setState(GameCanvas.prevState);
			GameCanvas.menuVisible = !isAdmin;
			cursor = (scrollTop = 0);
		} else {
			if (KeyInput.isPressed(20480)) {
				KeyInput.clearKeys();
				promptOpenLink(ItemTable.entries[(cursor * 2 + 1)], false);
				cursor = (scrollTop = 0);
			} else {
				if ((KeyInput.isPressed(1)) && (cursor > 0)) {
					cursor -= 1;
					if (cursor < scrollTop) {
						scrollTop -= 1;
					}
				}
				if ((KeyInput.isPressed(2)) && (cursor < ItemTable.entries.length / 2 - 1)) {
					cursor += 1;
					if (cursor - scrollTop == 4) {
						scrollTop += 1;
					}
				}
			}
		}
	}

	/**
	 * Draws up to four names starting at scrollTop, with the cursor row filled and drawn in green,
	 * then a scroll bar and an auto-scrolling description box. It does nothing while the menu is
	 * hidden.
	 */
	public static void paintBuyList(Graphics g) {
		if (!GameCanvas.menuVisible) {
			return;
		}
		int x = 20;
		int y = 20;
		int width = 200;
		int height = 280;
		short[] rect = { (short) x, (short) y, (short) width, (short) height };
		GameCanvas.fillScreen(g, 0);
		paintFrame(g, rect);
		TextRenderer.drawText(g, "", x, y + height, 36, 16764672, -1);
		TextRenderer.drawText(g, "", x + width, y + height, 40, 16764672, -1);

		rect[0] = (short) (x + 10);
		rect[1] = (short) (y + 5);
		rect[2] = 180;
		rect[3] = 130;
		g.setClip(rect[0], rect[1], rect[2] + 1, rect[3] + 1);
		paintBorderBox(g, rect, 16764672);
		int maxItems = Math.min(4, ItemTable.entries.length / 2);
		for (int i = 0; i < (byte) maxItems; i = (byte) (i + 1)) {
			int listTop = rect[1]
					+ (rect[3] - 4 * (UiMetrics.fontHeight + 3))
					/ 2;
			int[] itemRect = { x + 20, listTop + i * (UiMetrics.fontHeight + 3), rect[2] - 10,
					UiMetrics.fontHeight + 2 };
			g.setColor(16764672);
			g.drawRect(itemRect[0] - 5, itemRect[1] - 1, itemRect[2] - 10,
					itemRect[3]);
			if (i + scrollTop == cursor) {
				TextRenderer.fillAlphaRect(g, itemRect[0] - 4, itemRect[1],
						itemRect[2] - 12, itemRect[3] - 2, -1728053248);
			}
			itemRect[2] = (short) (itemRect[2] - 15);
			paintMarqueeText(g, ItemTable.entries[((i + scrollTop) * 2)],
					itemRect, i + scrollTop == cursor ? 65280 : 16764672,
					-1, i + scrollTop);
		}
		// Restarts the marquee whenever the cursor has moved since the last frame.
		setCursorIndex(cursor);

		int[] scrollRect = {
				rect[0] + rect[2] - 10,
				rect[1]
						+ (rect[3] - 4 * (UiMetrics.fontHeight + 3))
						/ 2 + 5,
				6,
				4 * (UiMetrics.fontHeight + 2) - 10 };
		arrowX = scrollRect[0];
		arrowTopY = scrollRect[1];
		arrowBottomY = scrollRect[1] + scrollRect[3];

		g.setColor(16764672);
		g.drawRect(scrollRect[0], scrollRect[1], scrollRect[2], scrollRect[3]);
		g.fillTriangle(scrollRect[0], scrollRect[1] - 1, scrollRect[0]
				+ scrollRect[2] / 2, scrollRect[1] - scrollRect[2] - 1,
				scrollRect[0] + scrollRect[2], scrollRect[1] - 1);
		g.fillTriangle(scrollRect[0], scrollRect[1] + scrollRect[3] + 2,
				scrollRect[0] + scrollRect[2] / 2, scrollRect[1]
						+ scrollRect[3] + 2 + scrollRect[2], scrollRect[0]
						+ scrollRect[2], scrollRect[1] + scrollRect[3] + 2);

		g.setColor(1044480);
		int barX = scrollRect[0] + 1;
		int barY = scrollRect[1] + 1;
		width = scrollRect[2] - 1;
		height = scrollRect[3] - 1;
		int tabMax = 4;
		int tabHeight = tabMax * height / ItemTable.entries.length / 2;
		int tabStart = cursor * (height - tabHeight)
				/ (ItemTable.entries.length / 2 - 1);
		g.fillRect(barX, barY + tabStart, width, tabHeight);

		rect[0] = (short) (x + 10);
		rect[1] = (short) (y + 140 - 5);
		rect[2] = 180;
		rect[3] = (short) (140 - UiMetrics.fontHeight);
		g.setClip(rect[0] - 2, rect[1] - 2, rect[2] + 4, rect[3] + 4);
		paintBorderBox(g, rect, 16764672);
		
		rect[0] += 5;
		rect[2] -= 10;
		int textHeight = TextWrapper.drawWrapped(g, ItemTable.descriptions[0], -textScroll + 2,
				rect, 17, 16764672, -1);

		// When the description is taller than its box, it scrolls up one pixel per frame; once it
		// has scrolled past its full height, it restarts from below the box.
		if (textHeight > rect[3]) {
			textScroll++;
			if (textScroll > textHeight)
				textScroll = -rect[3];
		}

		// Restores the full-screen clip so later drawing is not cut to the description box.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws one list row clipped to its rect, with an optional one-pixel outline when shadowColor
	 * is 0 or more. While marquee is on, marqueeX grows by 3 per frame and resets to -rect[2] once
	 * it passes the text width, so the text re-enters from the right.
	 */
	public static void paintMarqueeText(Graphics g, String text, int[] rect,
			int color, int shadowColor, int index) {
		if ((text == null) || (text == "")) {
			return;
		}
		boolean marquee = (index == lastIndex)
				&& (System.currentTimeMillis() - lastTime >= marqueeDelay)
				&& (text.length() * g.getFont().stringWidth("") > rect[2]);

		int offset = marquee ? marqueeX : 0;
		TextWrapper.saveClip(g);
		g.setClip(rect[0], rect[1], rect[2] - 3, rect[3]);
		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			g.drawString(text, rect[0] - offset + 1, rect[1] + (rect[3] >> 1),
					20);
			g.drawString(text, rect[0] - offset - 1, rect[1] + (rect[3] >> 1),
					20);
			g.drawString(text, rect[0] - offset, rect[1] + (rect[3] >> 1) + 1,
					20);
			g.drawString(text, rect[0] - offset, rect[1] + (rect[3] >> 1) - 1,
					20);
		}

		g.setColor(color);
		g.drawString(text, rect[0] - offset, rect[1], 20);
		if (marquee) {
			marqueeX = (short) (marqueeX + 3);
			if (marqueeX > g.getFont().stringWidth(text)) {
				marqueeX = (short) (0 - rect[2]);
			}
		}

		TextWrapper.restoreClip(g);
	}

	/**
	 * Moving to a new row restarts the marquee at 0 and restarts the delay timer.
	 */
	public static void setCursorIndex(int index) {
		if (lastIndex != index) {
			lastIndex = index;
			marqueeX = 0;
			lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Loads each image only once; releaseImages drops both references. paintFrame draws
	 * frontImage, so it must be loaded first, because MIDP drawImage rejects null.
	 */
	public static void loadImages() {
		if (frontImage == null)
			frontImage = TextRenderer.loadImage("fengmian");
		if (borderImage == null)
			borderImage = TextRenderer.loadImage("border");
	}

	public static void releaseImages() {
		frontImage = null;
		borderImage = null;
	}

	public static void paintFrame(Graphics g, short[] rect) {
		g.drawImage(frontImage, 0, 0, 0);
		paintRoundBox(g, rect[0], rect[1], rect[2], rect[3]);
		paintBorderBox(g, rect, 10921638);
	}

	/**
	 * Fills the box, then draws nested rounded outlines and three decorative rules near the
	 * top-left.
	 */
	public static void paintRoundBox(Graphics g, int x, int y, int width,
			int height) {
		g.setColor(1789033);
		g.fillRoundRect(x, y, width, height, 2, 2);
		g.setColor(1789033);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
		g.setColor(4726840);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
		g.setColor(4726840);
		g.drawRoundRect(x + 5, y + 5, width - 10, height - 10, 2, 2);
		g.drawLine(x + 5, y + 12, x + width - 10, y + 12);
		g.drawLine(x + 5, y + 19, x + width * 2 / 3, y + 19);
		g.drawLine(x + 12, y + 5, x + 12, y + height - 10);
	}

	/**
	 * Draws the outline, then centres the corner image on each corner using the Sprite transforms
	 * 0 to 3: unchanged at top-left, flipped vertically at bottom-left, mirrored at top-right, and
	 * rotated 180 at bottom-right. Anchor 20 is TOP | LEFT.
	 */
	public static void paintBorderBox(Graphics g, short[] rect, int color) {
		g.setColor(color);
		g.drawRect(rect[0], rect[1], rect[2], rect[3]);
		short sx = rect[0];
		short sy = rect[1];
		if (borderImage != null) {
			int imgWidth = borderImage.getWidth();
			int imgHeight = borderImage.getHeight();
			g.drawRegion(borderImage, 0, 0, imgWidth, imgHeight, 0,
					sx - imgWidth / 2 + 1, sy - imgHeight / 2 + 1, 20);
			g.drawRegion(borderImage, 0, 0, imgWidth, imgHeight, 1,
					sx - imgWidth / 2 + 1, sy + rect[3] - imgHeight / 2 - 1, 20);
			g.drawRegion(borderImage, 0, 0, imgWidth, imgHeight, 2, sx + rect[2]
					- imgWidth / 2, sy - imgHeight / 2 + 1, 20);
			g.drawRegion(borderImage, 0, 0, imgWidth, imgHeight, 3, sx + rect[2]
					- imgWidth / 2, sy + rect[3] - imgHeight / 2 - 1, 20);
		}
	}

	/**
	 * Maps 40-pixel squares at the bottom corners of a 240 x 320 screen to soft keys 6 and 7, and
	 * 40-pixel squares around the stored arrow points to keys 50 and 56, then feeds them to the
	 * canvas as key presses.
	 */
	public static void handleTouchKeys(int x, int y) {
		if ((x > 20) && (x < 60) && (y > 260) && (y < 300)) {
			CMIDlet.canvas.keyPressed(6);
		} else {
			if ((x > 180) && (x < 220) && (y > 260) && (y < 300)) {
				CMIDlet.canvas.keyPressed(7);
			} else {
				if ((x > arrowX - 20) && (x < arrowX + 20)
						&& (y > arrowTopY - 20) && (y < arrowTopY + 20)) {
					CMIDlet.canvas.keyPressed(50);
				} else {
					if ((x > arrowX - 20) && (x < arrowX + 20)
							&& (y > arrowBottomY - 20)
							&& (y < arrowBottomY + 20))
						CMIDlet.canvas.keyPressed(56);
				}
			}
		}
	}

	/**
	 * Hit-tests against the last painted pay-screen box and calls onKey directly. For example,
	 * with left 20, top 40, width 200 and height 240, the left soft key area is x 21 to 59 and y
	 * 251 to 279.
	 */
	public static void handlePointer(int x, int y) {
		if ((x > left) && (x < left + 40) && (y > top + height - 30)
				&& (y < top + height)) {
			onKey(6);
		} else {
			if ((x > left + width - 40) && (x < left + width)
					&& (y > top + height - 30) && (y < top + height)) {
				onKey(7);
			} else {
				if ((x > arrowX - 20) && (x < arrowX + 20)
						&& (y > arrowTopY - 20) && (y < arrowTopY + 20)) {
					onKey(50);
				} else {
					if ((x > arrowX - 20) && (x < arrowX + 20)
							&& (y > arrowBottomY - 20)
							&& (y < arrowBottomY + 20))
						onKey(56);
				}
			}
		}
	}

	public static void grantReward() {
		// Applies the paid item's effect and switches the game state. Items 5, 8 and 9 go back to
		// the town's previous mode when a return is pending, and to the previous state otherwise.
		switch (selected) {
		case 0:
			GameCanvas.setState(2);
			break;
		case 1:
			Flags.stageUnlocked = true;
			GameCanvas.setState(16);
			break;
		case 2:
		case 3:
			GameCanvas.setState(16);
			break;
		case 4:
			GameCanvas.playerActor.applyPurchaseBonus();
			GameCanvas.setState(4);
			break;
		case 5:
			GameCanvas.playerActor.addGold(results[selected][0][1]);
			if (TownScene.returnPending) {
				TownScene.returnPending = false;
				GameCanvas.setState(TownScene.previousMode);
				TownScene.returnPending = false;
			} else {
				GameCanvas.setState(GameCanvas.prevState);
			}
			rewarded[selected] = true;

			break;
		case 6:
			GameCanvas.setState(GameCanvas.prevState);
			break;
		case 7:
			GameCanvas.setState(GameCanvas.prevState);
			break;
		case 8:
			// For example, with stats[19] at 90 and results[8][0][1] at 5, the level becomes 95;
			// otherwise it is set to 99.
			if ((GameCanvas.playerActor.stats[19] + (-5) )<= 99)
				GameCanvas.playerActor.setLevel((GameCanvas.playerActor.stats[19] + results[selected][0][1]));
			else
				GameCanvas.playerActor.setLevel(99);
			GameCanvas.playerActor.stats[36] += 50;
			rewarded[selected] = true;

			if (TownScene.returnPending) {
				TownScene.returnPending = false;
				GameCanvas.setState(TownScene.previousMode);
			} else {
				GameCanvas.setState(GameCanvas.prevState);
			}

			break;
		case 9:
			bonusActive = true;
			TownScene.forgeFailed = false;
			TownScene.refreshForgeInfo();
			if (TownScene.returnPending) {
				TownScene.returnPending = false;
				GameCanvas.setState(TownScene.previousMode);
			} else
				GameCanvas.setState(GameCanvas.prevState);

			rewarded[selected] = true;
			break;
		default:
			break;
		}
		// Clears keys so the acknowledging press is not seen again by the next state.
		KeyInput.clearKeys();
	}

	public static void onBuyCancel() {
		// Leaves the offer without paying, with a different exit per item. Item 1 clears the stage
		// flag and reloads the stage with the player at a fixed position, and item 9 resets the
		// current forge item when returning to the town.
		switch (selected) {
		case 0:
			GameCanvas.setState(2);
			break;
		case 1:
			Flags.stageUnlocked = false;
			GameCanvas.playerActor.setPosition(1528, 504);
			GameCanvas.playerActor.setDirection(1);
			TileActor preActor = GameCanvas.playerActor;
			PlayerStats.stateTimer = 0;
			GameCanvas.playerActor.resetActions();
			Stage.load(false);
			GameCanvas.playerActor.refreshSprite();
			GameCanvas.playerActor.setAction(0, -1, true);
			GameCanvas.camera.lookAt(Stage.viewX, Stage.viewY, true);
			GameCanvas.setState(4);
			break;
		case 2:
			GameCanvas.setState(2);
			break;
		case 3:
			GameCanvas.setState(2);
			break;
		case 4:
			KeyInput.clearKeys();
			GameCanvas.setState(GameCanvas.prevState);
			break;
		case 5:
			KeyInput.clearKeys();
			if (TownScene.returnPending) {
				GameCanvas.setState(TownScene.previousMode);
				TownScene.returnPending = false;
			} else {
				GameCanvas.setState(GameCanvas.prevState);
			}
			break;
		case 6:
			KeyInput.clearKeys();
			GameCanvas.setState(GameCanvas.prevState);
			break;
		case 7:
			GameCanvas.setState(GameCanvas.prevState);
			break;
		case 8:
			if (TownScene.returnPending) {
				TownScene.returnPending = false;
				GameCanvas.setState(TownScene.previousMode);
			} else {
				GameCanvas.setState(GameCanvas.prevState);
			}

			break;
		case 9:
			KeyInput.clearKeys();
			bonusActive = false;
			if (TownScene.returnPending) {
				TownScene.forgeFailed = false;
				TownScene.forgeItems[TownScene.forgeIndex].reset();
				TownScene.returnPending = false;
				GameCanvas.setState(TownScene.previousMode);
			} else {
				GameCanvas.setState(GameCanvas.prevState);
			}
			break;
		default:
			break;
		}
		KeyInput.clearKeys();
	}

	/**
	 * Each setter returns the value it stored; the sending thread uses these to change the
	 * pay-screen flags.
	 */
	public static boolean setWaiting(boolean waiting) {
		SmsPurchase.waiting = waiting;
		return waiting;
	}

	public static boolean setPaying(boolean paying) {
		SmsPurchase.paying = paying;
		return paying;
	}

	/**
	 * Returns the counts array itself, not a copy, so writes through it change the saved counts.
	 */
	public static byte[] getPurchased() {
		return counts;
	}

	public static boolean setFailed(boolean failed) {
		SmsPurchase.failed = failed;
		return failed;
	}
}
