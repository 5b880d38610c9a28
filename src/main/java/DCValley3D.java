/*
 * Runs the whole game as one screen state machine. currentScreen holds an integer screen id;
 * changeScreen runs that screen's entry actions and picks its soft keys and music; onKeyEvent
 * advances the current screen once per frame; onPointerEvent turns key events into held-key flags
 * plus a queue that the next frame replays; paint draws whichever screen is current. Screen ids 0
 * to 21 are menu screens backed by menus[] at the same index, 22 to 40 are splash, race and result
 * screens, and 108 to 133 are loading, reset and platform screens. Menu commands come back as int
 * arrays and pass through handleCommand into three chained action handlers, each handing ids it
 * does not know to the next. Start-up loads settings and progress, then screen 120 loads resources
 * one stage per frame, and career progress is kept in public static arrays written to the "DCGGmS"
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen ids double as indexes into menus[] and returnScreens[], so a new menu screen must
 * stay within 0..21 to be refreshed, painted and ticked by the generic default branches. Ids above
 * 21 need their own cases in paint, onKeyEvent and dispatchPendingKeys.
 */
public class DCValley3D extends GameMidlet {

    /**
     * Persisted first in the "DCGchar" record. When set, buildMenus puts the play entry in slot 0
     * of the start menu and moves the link entry to slot 4. Screen 111 turns it on whenever it
     * runs while the platform is not linked.
     */
    public static boolean expertMode = false;
    /** True when settings were loaded from disk. */
    private boolean hasSavedSettings;
    /**
     * Row of the options language menu (menus[6]) picked with action 105, which applies it at
     * once; screen 131 applies it again through startGame.
     */
    private int languageIndex;
    /**
     * Obtained once in onStateChange(2). The result of its trigger(n) calls decides whether
     * navigation detours through platform screen 113, whose update result then chooses the screen
     * that follows.
     */
    private static PlatformSession platformSession;
    /**
     * Set when screen 113 is entered from the first-start path. When 113 finishes with no target
     * parked in pendingTargets[4], this sends the player to the sound prompt screen 2 rather than
     * start menu 3; the flag is then cleared.
     */
    private static boolean pendingResume;
    /**
     * True when the platform session reports state 4 at start-up, or when screen 113 finishes with
     * result 4. A change of value rebuilds the menus, because the start menu and the about page
     * (menus[10]) are built from it.
     */
    public static boolean platformLinked;
    /**
     * Cache written by computeTotalScore; it keeps its last real sum while the cheat is unlocked,
     * because that path returns -1 before storing.
     */
    private int totalScore;
    /**
     * Loading progress shared by several flows. On screens 120, 121 and 130 it is the next startup
     * stage, 0 to 27, then -1 when done. During a level load it holds board.loadStep(). paint
     * turns it into a percentage, so stage 14 of 28 draws 50 percent and -1 draws 100.
     */
    private int stepCounter;
    /**
     * True once a character has been picked on screen 15 (action 114); persisted in "DCGchar".
     * Action 202 uses it to skip character selection, and a back command that would return to
     * screen 15 goes to the start menu instead.
     */
    private static boolean hasCharacter;
    /**
     * Set when a new career starts or after a reset. On the first race of world 0 it makes screen
     * 33 show the intro text before the hint; it is saved with progress.
     */
    public static boolean pendingIntro;
    /**
     * Allows the one-time hint (text 53) on the first level of world 0; cleared as soon as that
     * hint has been queued.
     */
    public static boolean showHint;
    /**
     * Last highlighted row on the first-start language screen 1. Comparing against it means
     * setTextProperty runs only when the highlight actually moves, not on every frame.
     */
    private int selectedLanguage;
    /**
     * Rows from DeviceUtil.getLanguages(): column 0 is the label shown in menus[1], and column 1
     * is the value passed to setTextProperty when that row is highlighted.
     */
    private String[][] languageTable;
    /**
     * Holds whether sound is on. setVibration sets sound mode and volume from it, and
     * updateKeyMask chooses no music while it is false.
     */
    private boolean vibrationOn;
    /**
     * Set by every key event. While a loading screen or a language change is in progress,
     * onKeyEvent consumes it by dropping all held and queued input and skipping the next paint, so
     * presses made during loading are discarded.
     */
    private boolean pendingExit;
    /**
     * One-shot flag. paint still calls the frame renderer's begin, then returns without drawing;
     * it is set on frames where a message box is being built or the language is being swapped.
     */
    private boolean skipNextPaint;
    /**
     * Two-frame latch for screen 132. Entering the screen clears it, the first update sets it, and
     * the second update moves on to level start screen 28, so screen 132 stays current for one
     * full update.
     */
    private boolean tutorialShown;
    /**
     * True while startGame reloads fonts and menus. paint then keeps showing the progress overlay
     * until fadeValue reaches 100, and draws nothing else.
     */
    private boolean loading;
    /**
     * Screen id that drives paint, onKeyEvent and dispatchPendingKeys. It is normally changed
     * through changeScreen. resetMenuState, the in-game resume (action 102), the cheat unlock and
     * action 191 assign it directly, so no entry actions run for the target screen.
     */
    public static int currentScreen;
    /** Screen to return to after the in-game menu. */
    private static int previousScreen;
    /** Return screen per menu screen, recorded when a screen is entered with remember set. */
    private int returnScreens[] = new int[22];
    /**
     * Screen to restore when action 191 closes the cheat message; it is the race screen that was
     * active when the sequence was typed.
     */
    private static int afterLoadScreen;
    /**
     * Destination once screens 121 and 130 finish their loading stages.
     */
    private static int cancelScreen;
    /**
     * Destination once level loading screen 123 finishes; screen 28 sets it to 33 before switching
     * to 123.
     */
    private static int startLevelScreen;
    /**
     * Once set, saveProgress writes nothing and computeTotalScore returns -1. The pound key adds
     * flag 0x1000, which ends a race at the next board step. A queued pound press also sets
     * GameState.values[30] to 1000 and applies event 9.
     */
    private boolean cheatUnlocked = false;
    /**
     * Each key press shifts the low four bits of its key code in from the right, so the low 28
     * bits hold the last seven presses. The race screen compares them with a fixed value.
     */
    private int cheatBuffer;
    /**
     * Shared slots. [0] is the resource id of the music track now playing (-1 for none); [1] is
     * the race simulation clock in milliseconds; [2] is the world whose track updateKeyMask plays
     * on race screens; [4] is the screen that platform screen 113 opens next (-1 for none).
     */
    public static int[] pendingTargets = new int[5];
    /**
     * Used as the value stored into worldUnlocked. It is set true when progress reaches the end of
     * a world and set false when the next world opens or the career is reset. Action 122 also
     * reads it when choosing the level list.
     */
    public static boolean levelCleared;
    /**
     * Per world, true from the moment its end is reached by the frontier until updateWorldScore
     * opens the next world. Only while it is true does a finished level run that star check.
     */
    public static boolean[] worldUnlocked = new boolean[5];
    /**
     * Best score per world and level, 5 by 9. A 0 means the level has no result yet; both the
     * lower-score rule on screen 40 and the all-levels-scored check rely on that.
     */
    public static int[][] scores = new int[5][9];
    /**
     * Sum of one world's nine stored scores. Recomputed on screen 40 and compared with
     * worldMaxScore in updateWorldScore.
     */
    public static int[] worldTotal = new int[5];
    /**
     * Stars per world as set by updateWorldScore; summed into totalStars to decide whether the
     * next world opens. Saved with progress.
     */
    public static int[] starsEarned = new int[5];
    /**
     * Sum of the nine level targets of a world, computed when the world is chosen (action 111).
     */
    public static int[] worldMaxScore = new int[5];
    /**
     * Bit mask of keys currently held on race and splash screens, built from onPointerEvent's
     * key-to-flag table. Cleared on every screen change and on pause, so a held key does not carry
     * over into the next screen.
     */
    private static int inputFlags;
    private static int lastInputFlags;
    private int screenWidth;
    private int screenHeight;
    /**
     * Milliseconds left on splash screens 22 and 23. Pressing the key mapped to flag 0x400 ends it
     * early.
     */
    private int splashTimer;
    public static int selectedIndex;
    /**
     * Indexed by screen id. It has 23 slots, but buildMenus fills only some of them (12, 16 and 17
     * stay null), and slots 1 and 6 exist only when there is more than one language.
     */
    private MenuList[] menus;
    private boolean pendingLanguageChange;
    /**
     * 127 image slots filled by the loading stages in loadImageGroup. buildMenus reads them, and
     * it runs in stage 27, after every stage that loads them.
     */
    public static Image[] screenImages;
    /**
     * Bottom message box built by showInfoBox from a queued message. Its cursor item carries the
     * action id passed with the message, which handleCommand receives when the box's tick returns
     * it.
     */
    private MenuList messageMenu;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int messageHeight;
    /**
     * Remaining time of the 350 ms open animation. While it is above 0 the box is drawn growing
     * and its menu is not ticked.
     */
    private int messageTimer;
    /**
     * Display time, counted down from 2000 ms by tickMessageTimer.
     */
    private int messageDuration;
    /**
     * Full-screen title box used by result, reset and restart screens, built by showConfirmBox.
     */
    private MenuList confirmMenu;
    /**
     * Scoreboard background sprite, created in loading stage 25 and advanced on every update.
     * drawScoreboard places its text relative to it.
     */
    private Sprite viewport = null;
    /**
     * One entry per level in GameData.levelConfig; cleared on career reset.
     */
    private short[] levelFlags = new short[GameData.levelConfig.length];
    /**
     * Star value taken from GameState.values[48] for each career level raced, indexed by world * 9
     * + level.
     */
    private short[] levelStars = new short[GameData.levelConfig.length];
    /**
     * Career frontier as a level index (world * 9 + level). Levels with an index up to it are
     * selectable, and finishing exactly that level advances it. For example, 12 opens world 1
     * levels 0 to 3.
     */
    private static int totalPlayed;
    /**
     * Number of worlds opened beyond the first. Worlds with an index up to it are selectable on
     * screen 13, and it selects the star threshold for the next world.
     */
    public static int worldsCleared;
    /**
     * Set when advanceProgress moved the frontier. The next level list then moves its cursor to
     * the newest open level instead of the remembered one.
     */
    private boolean justScored;
    /**
     * Set when enough stars open the next world. It blocks further frontier advances, makes screen
     * 40 show the reward text, makes action 122 return to the world list, and is consumed when the
     * world list is built.
     */
    public static boolean pendingReward;
    /**
     * Index of the level most recently chosen. It moves up by one when the frontier moves and is
     * capped at 44, the last of 45 levels. On load it restores the world and level cursors.
     */
    private int lastLevel;
    /**
     * 4 is career. 1 announces each player's turn and tracks a leader. 5 shows a fixed message
     * before the race.
     */
    public static int gameMode;
    /**
     * Player whose character is being chosen on screen 15, shown 1-based in that screen's title.
     */
    private int playerNumber;
    /**
     * Character number per player, passed to board.startLevel.
     */
    private int[] playerLevels = new int[3];
    /**
     * Each player's score in the last race, from GameState.values[23].
     */
    private int[] playerScores = new int[3];
    /**
     * Running sums of playerScores, compared to pick leadingPlayer.
     */
    private int[] playerTotals = new int[3];
    /**
     * Remembered level-list cursor per world, saved when the career level list is left.
     */
    private int[] worldCursor = new int[5];
    /**
     * Remembered world-list cursor, saved when screen 13 is left and restored from lastLevel / 9
     * on load.
     */
    private int savedCursor;
    private static int currentPlayer;
    public static int currentWorld;
    private static int currentLevel;
    /** 1 or 2 - whichever player is scoring better so far. */
    private int leadingPlayer = 1;
    /**
     * Leader at the start of the round, reset after level 0. When it differs from leadingPlayer on
     * result screen 37, bonusTimer starts.
     */
    private int lastLeader = 1;
    /**
     * The race board, created in loading stage 24 and shared by the level start, race and result
     * screens.
     */
    private static GameState board;
    /**
     * Elapsed milliseconds summed over updates that get past the early returns. The race loop
     * steps the board until its clock catches up with this value.
     */
    private int frameTicks;
    /**
     * When set, the next updateKeyMask call leaves the music alone and clears the flag. Screen 111
     * sets it when the link menu ends with result 1.
     */
    private boolean suppressPending = false;
    /**
     * Key events queued by onPointerEvent and replayed in order by the next update; at most 16 per
     * frame are kept.
     */
    private int pendingKeys[] = new int[16];
    private int pendingKeyTypes[] = new int[16];
    private int pendingCount;
    /**
     * Text ids of the world names, indexed by world.
     */
    public final int worldTitleIds[] = {64, 65, 66, 67, 68};
    /**
     * Text ids of the level names, indexed by level within a world.
     */
    public final int levelTitleIds[] = {
                                          69, 70, 71, 72, 73, 74, 75, 76, 77
                                      };
    private Image hudImages[];
    private String labels[];
    private String worldLabels[];
    /**
     * Counts down from 1500 ms on screen 37 after the lead changed.
     */
    private int bonusTimer;
    /**
     * Music resource ids filled by initKeySets; -1 entries mean no track.
     */
    private int[] musicTracks;
    /**
     * System fallback fonts handed to the bitmap fonts built in loadFonts.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font labelFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Image titleImage;
    private Image buttonImage;
    private Image selectImage;
    private Image backImage;
    private Image helpImage;
    /**
     * Bitmap fonts built by loadFonts. mainFont measures and draws message box text and scoreboard
     * rows; menuFont is used by text pages and confirm boxes.
     */
    public static BitmapFont mainFont;
    public static BitmapFont menuFont;
    public static BitmapFont boldFont;
    public static BitmapFont hintFont;
    private static BitmapFont scoreFont;
    private Image tileImage;
    /**
     * Screen 131 waits one update per negative unit before reloading the language; it is reset to
     * 0 afterwards.
     */
    private int quitCounter = 0;
    /**
     * Progress percentage for the overlay bar, where 0 means no overlay. setFadeValue keeps it in
     * range, while level loading writes step * 10 + 1 directly.
     */
    public static int fadeValue;
    /**
     * Checked and cleared in loading stage 4.
     */
    public static boolean needsReload = false;
    /**
     * When set, loading stage 9 recomputes totalScore and clears the flag.
     */
    public static boolean needsBoardReset = false;
    /**
     * When set, loading stage 22 writes progress and clears the flag.
     */
    public static boolean needsSaveFlush = false;
    /**
     * Saved and restored with progress as a long.
     */
    private static long playTime;
    /**
     * Message queued by showMessage. While it is set, paint draws nothing, and the next update
     * builds the box from it and clears it.
     */
    public String pendingMessage;
    public int pendingMessageTime;
    /**
     * While false, every update calls GameMidlet.resetTimer(). It is set during level start and
     * the in-game resume, and cleared on plain menu screens and the result screen.
     */
    public boolean busy;
    /**
     * Set by a pause (state 0) or by the race pause key. The next update opens the in-game menu on
     * game screens, and while it is true updateKeyMask chooses no music.
     */
    public boolean resetRequested;
    /** Selected character, 1-based. */
    public static int selectedCharacter = 1;
    public static int totalBonus;
    /** Cached link menu icon images. */
    private static Image[] cachedIcons;
    /**
     * Sum of starsEarned over all worlds, recomputed by updateWorldScore and shown in the reward
     * texts.
     */
    public static int totalStars = 0;
    /**
     * worldMaxScore minus worldTotal for the current world, from the last star check.
     */
    public static int remainingScore = 0;

    /**
     * Returns whether a character has been chosen.
     */
    public static boolean isCharacterChosen() {
        return hasCharacter;
    }

    /**
     * Maps 0 to 1, so the bar still shows (paint treats 0 as no overlay), and caps values above
     * 100 at 100. The parameter hides the field, so the store uses the class name. flushPaint
     * repaints right away, so each startGame step becomes visible, and the method returns true in
     * every case.
     */
    public static boolean setFadeValue(int fadeValue) {
        if (fadeValue == 0) {
            fadeValue = 1;
        }
        if (fadeValue > 100) {
            fadeValue = 100;
        }
        DCValley3D.fadeValue = fadeValue;
        DeviceUtil.flushPaint();
        return true;
    }

    /**
     * Calculate the sum of the player's scores for all world stages.
     * Returns -1 when the cheat is unlocked. */
    private int computeTotalScore() {
        // Returns before touching totalScore, so the cached value keeps its last real sum.
        if (cheatUnlocked) {
            return -1;
        }
        int total = 0;
        // Sums all 45 stored level scores; unscored levels add 0.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                total += scores[row][col];
            }
        }
        totalScore = total;
        return totalScore;
    }

    /**
     * Opens the in-game menu (screen 0) over the current game screen and records that screen in
     * previousScreen so action 102 can resume it. It also clears input, resets the cursor and sets
     * the sound option (item 2) to match vibrationOn.
     */
    private void resetMenuState() {
        busy = false;
        inputFlags = 0;
        // Must run before currentScreen is overwritten; otherwise resuming would lead back to the
        // menu itself.
        previousScreen = currentScreen;
        selectedIndex = 0;
        menus[selectedIndex].refresh();
        menus[selectedIndex].selectItem(0);
        currentScreen = 0;
        if (vibrationOn) {
            menus[0].setItemSelection(2, 1);
        } else {
            menus[0].setItemSelection(2, 0);
        }
        // Screen 0 has no track in updateKeyMask, so this stops the music.
        updateKeyMask();
    }

    /**
     * Return to the start menu, passing through the platform screen when it asks for it. */
    private void goToStartMenu() {
        // Start menu 3 is the default. When the platform session accepts trigger 5, the start menu
        // is parked in pendingTargets[4] and screen 113 runs first, opening the parked screen when
        // it is done.
        int nextScreen = 3;
        if (platformSession != null && platformSession.trigger(5)) {
            pendingTargets[4] = 3;
            nextScreen = 113;
        }
        changeScreen(nextScreen, false);
    }

    /**
     * Save progress and return to the appropriate menu.
     * In career mode (4) the level list is shown unless the last level of the last world was played. */
    private void saveAndReturn() {
        // Progress is written before leaving; nothing is written while the cheat is unlocked.
        saveProgress();
        int target;
        // Career mode goes to result screen 37 unless the level just played was world 4 level 8,
        // the last of 45. For example, world 2 level 5 goes to 37, while the final level goes
        // straight to start menu 3, as does every other mode.
        if (gameMode == 4 && (currentWorld != 4 || currentLevel != 8)) {
            target = 37;
        } else {
            target = 3;
        }
        changeScreen(target, false);
    }

    /**
     * Restore persisted settings (language, character) from disk. */
    private void loadSettings() {
        // Record "DCGSet" holds only a language index, written when more than one language exists.
        // A failed read is ignored and still counts as saved settings, which keeps the first-start
        // language screen away.
        byte[] data;
        if ((data = DeviceUtil.loadRecord("DCGSet")) != null) {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                if (DeviceUtil.getLanguages().length > 1) {
                    int value;
                    DeviceUtil.setLanguage(value = dataStream.readInt());
                }
            } catch (Exception ex) {
            }
            this.hasSavedSettings = true;
        }
        // Record "DCGchar" holds expertMode, hasCharacter and selectedCharacter in that order,
        // matching saveSettings. A failed read leaves the remaining fields at their previous
        // values.
        SaveData saveData = DeviceUtil.loadSaveData("DCGchar");
        try {
            expertMode = saveData.readBoolean();
        } catch (Exception ex) {
        }
        if (saveData != null) {
            try {
                hasCharacter = saveData.readBoolean();
                selectedCharacter = saveData.readInt();
            } catch (Exception ex) {
            }
        }
        // Feature 7 being present also counts as saved settings, so screen 120 skips the language
        // picker; buildMenus likewise does not build menus[1] in that case.
        if (DeviceUtil.getFeature(7) != null) {
            hasSavedSettings = true;
        }
    }

    /**
     * Persist current settings (language, character) to disk. */
    private static void saveSettings() {
        // Writes both settings records. The field order must stay in step with loadSettings, which
        // reads by position.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // Same condition as in loadSettings, so a single-language build writes an empty record
            // and reads nothing back.
            if (DeviceUtil.getLanguages().length > 1) {
                dataStream.writeInt(DeviceUtil.getLanguage());
            }
        } catch (Exception ex) {
        }
        SaveData saveData;
        (saveData = SaveData.create()).writeBoolean(expertMode);
        saveData.writeBoolean(hasCharacter);
        saveData.writeInt(selectedCharacter);
        // Both records are written with the same final argument, after all fields have been added.
        DeviceUtil.saveSaveData("DCGchar", saveData, 1);
        DeviceUtil.saveRecord("DCGSet", byteStream.toByteArray(), 1);
    }

    /**
     * Load the saved game progress from device persistent storage.
     * The 'DCGGmS' record holds:
     *   totalPlayed (int), pendingIntro (bool),
     *   scores[5][9] (int), starsEarned[5] (int), lastLevel (int),
     *   playTime (long), worldsCleared (int), pendingReward (bool),
     *   worldUnlocked[5] (bool) */
    private void loadProgress() {
        // Reads by position, in exactly the order saveProgress writes, so adding a field means
        // changing both methods. A missing record leaves the defaults; a truncated one stops at
        // the failed read, with earlier fields already replaced.
        try {
            byte[] data;
            if ((data = DeviceUtil.loadRecord("DCGGmS")) != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream;
                totalPlayed = (dataStream = new DataInputStream(byteStream)).readInt();
                pendingIntro = dataStream.readBoolean();
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 9; col++) {
                        scores[row][col] = dataStream.readInt();
                    }
                }
                for (int row = 0; row < 5; row++) {
                    starsEarned[row] = dataStream.readInt();
                }
                lastLevel = dataStream.readInt();
                playTime = dataStream.readLong();
                worldsCleared = dataStream.readInt();
                pendingReward = dataStream.readBoolean();
                for (int row = 0; row < 5; row++) {
                    worldUnlocked[row] = dataStream.readBoolean();
                }
                // Derives the world and level cursors from lastLevel; for example, 21 gives world
                // 2, level 3.
                savedCursor = lastLevel / 9;
                worldCursor[savedCursor] = lastLevel % 9;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Save the current game progress to disk.
     */
    private void saveProgress() {
        // Nothing is written while the cheat is unlocked, so the frontier of 99 it sets never
        // reaches the record.
        if (cheatUnlocked) {
            return;
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(byteStream)).writeInt(totalPlayed);
            dataStream.writeBoolean(pendingIntro);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 9; col++) {
                    dataStream.writeInt(scores[row][col]);
                }
            }
            for (int row = 0; row < 5; row++) {
                dataStream.writeInt(starsEarned[row]);
            }
            dataStream.writeInt(lastLevel);
            dataStream.writeLong(playTime);
            dataStream.writeInt(worldsCleared);
            dataStream.writeBoolean(pendingReward);
            for (int row = 0; row < 5; row++) {
                dataStream.writeBoolean(worldUnlocked[row]);
            }
            // The bytes are taken before the streams are closed, and the record is then replaced
            // in one call.
            byte[] data = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
            DeviceUtil.saveRecord("DCGGmS", data, 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Queue a message to be shown on the next update. */
    public final void showMessage(String message, int time) {
        // Only queues the text and action id; the box is built by the next onKeyEvent, which
        // clears pendingMessage. A second call before then replaces the first message.
        this.pendingMessage = message;
        this.pendingMessageTime = time;
    }

    /**
     * Show an information popup box with the given text. */
    private void showInfoBox(String text, int timeout) {
        // Builds messageMenu as a box across the bottom, above the soft keys, sized to the wrapped
        // text, and starts its open animation. A null text is shown as the word null.
        if (text == null) {
            text = "null";
        }
        int width = DeviceUtil.getWidth();
        int height = DeviceUtil.getHeight();
        // 5 percent margin on each side; on a 240 px screen the margin is 12 and the box is 216
        // wide.
        int margin = width * 5 / 100;
        smallFont.getHeight();
        int offset = 0;
        // Shift binds looser than +, so this is (line height + 1) * 4 + 6; a 12 px font gives 58.
        int minHeight = (mainFont.getHeight() + 1 << 2) + 6;
        messageWidth = width - margin * 2;
        // Adds one line for each full box width the unwrapped text spans. For example, 500 px of
        // text in a 216 px box adds 2 lines, so 58 + 24 = 82.
        messageHeight = minHeight + mainFont.getStringWidth(text) / messageWidth * mainFont.getHeight();
        if (messageHeight > height >> 1) {
            messageHeight = height >> 1;
        }
        if (messageHeight < minHeight) {
            messageHeight = minHeight;
        }
        // Pads the height up to a multiple of the cursor frame height by adding frame - height %
        // frame; 82 with 16 px frames becomes 96.
        if (MenuList.cursorFrames != null) {
            messageHeight += MenuList.cursorFrames[0].getHeight() - messageHeight % MenuList.cursorFrames[0].getHeight();
        }
        // Final cap so the box does not reach into the soft key bar, even after padding.
        if (messageHeight > height - DeviceUtil.getSoftKeyHeight()) {
            messageHeight = height - DeviceUtil.getSoftKeyHeight();
        }
        messageX = margin;
        // Bottom-anchored: the box sits directly above the soft key area.
        messageY = height - messageHeight - DeviceUtil.getSoftKeyHeight();
        messageMenu = new MenuList();
        // Item 1 carries the text. The value passed as timeout goes onto cursor item 1 and acts as
        // an action id; for example, 125 leads to saveAndReturn.
        messageMenu.setup(2, 1, 3);
        messageMenu.setItem(0, 1, text, null, -1);
        messageMenu.setColors(16777215, 16777215);
        messageMenu.textColor = 0;
        messageMenu.setFont(mainFont);
        messageMenu.resize(messageWidth, messageHeight);
        messageMenu.setCursorItem(1, 0);
        messageMenu.refresh();
        messageMenu.setItemPending(1, timeout);
        // Starts the 350 ms grow animation and the 2000 ms display count; both count down only in
        // the screen update branches.
        messageTimer = 350;
        messageDuration = 2000;
    }

    private void advanceProgress() {
        int index;
        // Moves the frontier only when the finished level is the frontier itself and no world
        // reward is pending. Replaying an older level just sets justScored to false.
        if ((index = currentWorld * 9 + currentLevel) == totalPlayed && !pendingReward) {
            ++totalPlayed;
            // 44 is the last level index (world 4, level 8), so lastLevel stays within 0..44.
            if (lastLevel < 44) {
                ++lastLevel;
            }
            // Reaching the first index past a world (9, 18, 27 or 36), or finishing the final
            // level, marks the world so its star check can run. Example: world 1 level 8 is index
            // 17; with totalPlayed 17, it becomes 18, and lastLevel 17 becomes 18 = 9 * 2.
            if (lastLevel == 9 * (currentWorld + 1)
                    || currentWorld == 4 && currentLevel == 8) {
                levelCleared = true;
                worldUnlocked[currentWorld] = levelCleared;
            }
            // Tells the next level list to jump to the newly opened level.
            justScored = true;
            return;
        }
        justScored = false;
    }

    /**
     * Show a full-screen confirmation box.
     */
    private void showConfirmBox(String text, int pending) {
        // Full-screen box with a title only. A non-negative pending id is attached to cursor item
        // 1, so confirming sends it. With -1 no action is attached, as on the reset screens, where
        // the message box carries it instead.
        confirmMenu = new MenuList();
        confirmMenu.setup(1, 0, 1);
        confirmMenu.setTitle(text, null);
        confirmMenu.setFont(menuFont);
        confirmMenu.resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        confirmMenu.setCursorItem(-1, 1);
        if (pending >= 0) {
            confirmMenu.setCursorItem(1, 0);
            confirmMenu.setItemPending(1, pending);
        } else {
            confirmMenu.setCursorItem(-1, 0);
        }
        confirmMenu.refresh();
    }

    /**
     * Update the menu content of the screen just entered. */
    private void updateScreenMenu() {
        // Per-screen rebuild that changeScreen runs for menu screens 0..21, after the menu's own
        // refresh; screens without a case are left as they are.
        switch (currentScreen) {
            // Options menu: syncs the sound option and resets the cursor, then falls through to
            // clear busy like the other plain menus.
            case 4:
                menus[4].setItemSelection(3, vibrationOn ? 1 : 0);
                menus[4].relayout();
                menus[4].selectItem(0);
            // fall through
            case 0:
            case 3:
            case 122:
                busy = false;
                break;
            case 11:
                return;
            // World list: worlds up to worldsCleared are enabled. Locked worlds are disabled and
            // show the star count from GameData.worldThresholds after their name.
            case 13: {
                int unused = 0;
                for (int i = 0; i < 5; i++) {
                    Image[] images = new Image[]{
                        screenImages[121 + i], screenImages[121 + i],
                        screenImages[15]
                    };
                    if (worldsCleared >= i) {
                        menus[13].setItem(i, 0, DeviceUtil.getText(worldTitleIds[i]), images, 111);
                        menus[13].setItemState(i, 0);
                        // selectItem runs once for each enabled world, so with a reward pending
                        // the last enabled world, the newly opened one, ends up selected.
                        // Otherwise the cursor saved in savedCursor is restored.
                        if (pendingReward) {
                            menus[13].selectItem(i);
                        } else {
                            menus[13].selectItem(savedCursor);
                        }
                    } else {
                        menus[13].setItem(i, 0, new StringBuffer()
                                .append(DeviceUtil.getText(worldTitleIds[i]))
                                .append("    ")
                                .append(GameData.worldThresholds[i])
                                .append(" ")
                                .append(DeviceUtil.getText(160)).toString(), images, 111);
                        menus[13].setItemState(i, 1);
                    }
                }
                menus[13].relayout();
                // The reward flag is consumed here, so the next visit restores savedCursor and
                // advanceProgress may move the frontier again.
                pendingReward = false;
                return;
            }
            // Level list for currentWorld: levels whose index is at most totalPlayed are enabled
            // and show 'score/target'. Example: world 1 with totalPlayed 12 enables levels 0 to 3,
            // which are indexes 9 to 12.
            case 14:
                for (int i = 0; i < 9; i++) {
                    int levelIndex = currentWorld * 9 + i;
                    Image[] images = {
                        screenImages[3], screenImages[3],
                        screenImages[45]
                    };
                    if (totalPlayed >= levelIndex) {
                        menus[14].setItem(i, 0,
                                new StringBuffer().append(DeviceUtil.getText(levelTitleIds[i]))
                                .append("    ")
                                .append(scores[currentWorld][i])
                                .append("/")
                                .append(GameData.levelTargets[currentWorld][i]).toString(), images, 112);
                        menus[14].setItemState(i, 0);
                        // Same pattern as the world list: after a frontier advance the last
                        // enabled level is selected, otherwise the remembered cursor for this
                        // world.
                        if (justScored) {
                            menus[14].selectItem(i);
                        } else {
                            menus[14].selectItem(worldCursor[currentWorld]);
                        }
                    } else {
                        menus[14].setItem(i, 0, DeviceUtil.getText(levelTitleIds[i]), images, 112);
                        menus[14].setItemState(i, 1);
                    }
                }
                menus[14].relayout();
                justScored = false;
                return;
            case 15: {
                // Character select title with the player number shown 1-based.
                String text = DeviceUtil.formatText(DeviceUtil.getText(63),
                        new String[]{
                            "" + (playerNumber + 1)
                        });
                menus[15].setTitle(text, null);
                menus[15].relayout();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Start-up actions of the splash, level and result screens. */
    private void applyScreenActions() {
        // Entry actions for screens 22 to 40. Several end by queuing a message whose action id
        // continues the flow, or by moving straight on to another screen.
        switch (currentScreen) {
            // Splash timers. Input is cleared and keys reset so that a key still held from before
            // cannot cut the splash short.
            case 22:
                splashTimer = 3000;
                inputFlags = 0;
                DeviceUtil.resetKeys();
                return;
            case 23:
                splashTimer = 5000;
                inputFlags = 0;
                DeviceUtil.resetKeys();
                return;
            // Level start. The top bit of the level's config word sets the board's alternate mode,
            // and the other 31 bits go to startLevel along with the current player's character.
            // Scores are zeroed, the world is stored for the music choice, and loading screen 123
            // takes over with 33 as its destination.
            case 28: {
                busy = true;
                int level = currentWorld * 9 + currentLevel;
                DeviceUtil.resetKeys();
                board.altMode = (GameData.levelConfig[level] & 0x80000000) != 0;
                board.startLevel(level, playerLevels[currentPlayer], 0, GameData.levelConfig[level] & 0x7fffffff, 0);
                fadeValue = 1;
                playerScores[0] = 0;
                playerScores[1] = 0;
                playerScores[2] = 0;
                GameState.values[30] = 0;
                pendingTargets[2] = currentWorld;
                startLevelScreen = 33;
                changeScreen(123, false);
                return;
            }
            case 32:
                return;
            // Pre-race screen. In career mode texts are shown only on level 0 of world 0, while it
            // is the frontier and the hint is enabled; any other career level goes straight to
            // race screen 36.
            case 33:
                if (gameMode == 5) {
                    showMessage(DeviceUtil.getText(86), 119);
                }
                if (gameMode == 4) {
                    int level = currentWorld * 9 + currentLevel;
                    if (currentLevel == 0 && level == totalPlayed
                            && currentWorld == 0 && showHint) {
                        // The first visit queues intro text 90 with action 170, which re-enters
                        // screen 33. With pendingIntro now false, that visit queues hint 53 with
                        // action 119, which starts race 36.
                        if (pendingIntro) {
                            Object placeholder = null;
                            showMessage(DeviceUtil.getText(90), 170);
                            pendingIntro = false;
                        } else if (!pendingIntro) {
                            showMessage(DeviceUtil.getText(53), 119);
                            showHint = false;
                        }
                    } else {
                        changeScreen(36, false);
                    }
                }
                // Announces the current player's turn (1-based); confirming it with action 119
                // starts the race.
                if (gameMode == 1) {
                    String[] args = {
                        "" + (currentPlayer + 1)
                    };
                    showMessage(DeviceUtil.formatText(DeviceUtil.getText(104), args), 119);
                    return;
                }
                break;
            case 34: {
                // Result screen. values[23] is the race score: exactly 1 uses text 98, otherwise
                // text 99 receives the score and values[30]. Action 121 leads on to screen 40.
                if (GameState.values[23] == 1) {
                    showMessage(DeviceUtil.getText(98), 121);
                    return;
                }
                String[] args = new String[]{
                    "" + GameState.values[23],
                    "" + GameState.values[30]
                };
                showMessage(DeviceUtil.formatText(DeviceUtil.getText(99), args), 121);
                return;
            }
            case 35:
                return;
            case 36:
                // Race setup: soft key 9 becomes the pause key, which dispatchPendingKeys turns
                // into resetRequested. While the camera is in state -4, soft key 14 is added to
                // leave that state.
                GameState.values[9] = 9;
                DeviceUtil.resetKeys();
                DeviceUtil.setSoftKey(9, 3);
                if (RaceRenderer.cameraState == -4) {
                    DeviceUtil.setSoftKey(14, 1);
                    return;
                }
                break;
            case 37:
                // bonusTimer starts only when the leader changed during the round. Text 102 is
                // used in mode 1 and text 101 otherwise; confirming sends action 122.
                if (leadingPlayer != lastLeader) {
                    bonusTimer = 1500;
                }
                showConfirmBox(gameMode == 1 ? DeviceUtil.getText(102) : DeviceUtil.getText(101), 122);
                break;
            case 40: {
                String text = null;
                int score;
                // Keep the lower of the stored and the new score.
                if ((score = scores[currentWorld][currentLevel]) < GameState.values[23] && score != 0) {
                    scores[currentWorld][currentLevel] = score;
                } else {
                    // Reached when the slot is empty (0) or the new score is not higher. Stored 30
                    // and new 25 gives 25, while stored 20 and new 25 took the branch above and
                    // keeps 20.
                    scores[currentWorld][currentLevel] = GameState.values[23];
                }
                // Rebuilt from all nine stored scores rather than adjusted, so it stays consistent
                // after a lower score replaces a higher one.
                worldTotal[currentWorld] = 0;
                for (int i = 0; i < 9; i++) {
                    worldTotal[currentWorld] += scores[currentWorld][i];
                }
                // A world counts as complete only when none of its nine scores is 0.
                boolean incomplete = false;
                for (int j = 0; j < 9; j++) {
                    if (scores[currentWorld][j] == 0) {
                        incomplete = true;
                        break;
                    }
                    incomplete = false;
                }
                // Stars are recomputed only for a world whose end has been reached and whose
                // levels all have scores.
                if (worldUnlocked[currentWorld] && !incomplete) {
                    updateWorldScore();
                }
                // With a reward pending, the message shows the star total plus text 89 for the
                // final world or text 158 otherwise. If no reward is pending and the frontier has
                // just reached this world's end without enough stars for the next world, text 159
                // is added instead. Both messages lead to saveAndReturn through action 125.
                if (gameMode == 4 && pendingReward) {
                    String[] args = new String[]{
                        "" + totalStars
                    };
                    String prefix = DeviceUtil.formatText(DeviceUtil.getText(161), args);
                    if (currentWorld == 4) {
                        text = prefix + DeviceUtil.getText(89);
                    } else {
                        text = prefix + DeviceUtil.getText(158);
                    }
                } else if (totalStars < GameData.worldThresholds[currentWorld + 1]
                        && lastLevel == 9 * (currentWorld + 1)) {
                    String[] args = new String[]{
                        "" + totalStars
                    };
                    String prefix = DeviceUtil.formatText(DeviceUtil.getText(161), args);
                    text = prefix + DeviceUtil.getText(159);
                }
                // With no message, the flow returns to the menus at once.
                if (text != null) {
                    showMessage(text, 125);
                    return;
                }
                saveAndReturn();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Side effects when entering the reset, loading and progress screens.
     */
    private void applyScreenTransition() {
        // Entry actions for screens 108 to 133.
        switch (currentScreen) {
            // Career reset: clears the frontier, world flags, stars, scores, cursors and totals,
            // then writes the empty progress record at once. The confirm box shows text 42, and
            // message 46 carries action 189, which clears the character choice and reopens the
            // options.
            case 114:
                leadingPlayer = 1;
                lastLeader = leadingPlayer;
                totalPlayed = 0;
                worldsCleared = 0;
                justScored = false;
                pendingReward = false;
                levelCleared = false;
                for (int i = 0; i < 5; i++) {
                    starsEarned[i] = 0;
                    worldUnlocked[i] = levelCleared;
                }
                for (int i = 0; i < levelFlags.length; i++) {
                    levelFlags[i] = 0;
                }
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        scores[i][j] = 0;
                    }
                    worldTotal[i] = 0;
                    worldMaxScore[i] = 0;
                }
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = 0;
                }
                lastLevel = 0;
                savedCursor = 0;
                menus[15].selectItem(0);
                totalStars = 0;
                for (int i = 0; i < worldCursor.length; i++) {
                    worldCursor[i] = 0;
                }
                saveProgress();
                showConfirmBox(DeviceUtil.getText(42), -1);
                showMessage(DeviceUtil.getText(46), 189);
                return;
            // Loading screens restart their stage counter at 0 and fall through. Screen 132 only
            // clears its two-frame latch. Every screen in this group resets keys.
            case 120:
            case 121:
            case 130:
                stepCounter = 0;
            case 132:
                tutorialShown = false;
            case 131:
                DeviceUtil.resetKeys();
                break;
            // Restart from the in-game menu: clears this level's stored score, the world total and
            // the race score, so screen 40's lower-score rule accepts the next result. Message 153
            // carries action 214, which restarts the level highlighted in the level list.
            case 133:
                justScored = false;
                scores[currentWorld][currentLevel] = 0;
                worldTotal[currentWorld] = 0;
                GameState.values[23] = 0;
                for (int i = 0; i < worldCursor.length; i++) {
                    worldCursor[i] = 0;
                }
                showConfirmBox(DeviceUtil.getText(151), -1);
                showMessage(DeviceUtil.getText(153), 214);
                return;
            default:
                break;
        }
    }

    /**
     * Navigate to a new screen.
     * Stores the previous screen as the return screen when remember is true,
     * runs the entry actions of the new screen and sets its soft keys and music.
     */
    private void changeScreen(int screen, boolean remember) {
        // Held input and the key queue are cleared first, so keys pressed on the old screen are
        // not replayed on the new one.
        int previous = currentScreen;
        inputFlags = 0;
        pendingCount = 0;
        currentScreen = screen;
        // Cursor positions of the world list and the career level list are saved on leaving,
        // before the new screen's menu is refreshed.
        if (previous == 13) {
            savedCursor = menus[13].selectedIndex;
        }
        if (previous == 14 && gameMode == 4) {
            worldCursor[currentWorld] = menus[14].selectedIndex;
        }
        // Only menu screens record a return screen; back commands 5 and 7 and actions 195 and 201
        // read it.
        if (currentScreen >= 0 && currentScreen <= 21) {
            if (remember) {
                returnScreens[currentScreen - 0] = previous;
            }
            int index;
            menus[(index = currentScreen - 0)].refresh();
        }
        // Entry actions are chosen by range, and ids 41..107 have none. An entry action may call
        // changeScreen again (28 moves on to 123), so currentScreen can differ from screen after
        // this point.
        if (currentScreen <= 21) {
            updateScreenMenu();
        } else if (currentScreen >= 22 && currentScreen <= 40) {
            applyScreenActions();
        } else if (currentScreen < 41 || currentScreen > 107) {
            if (currentScreen >= 108 && currentScreen <= 133) {
                applyScreenTransition();
            }
        }
        // Soft keys follow the requested screen rather than currentScreen. Ids that redirect
        // during entry, such as 28, have no case here, so the nested call's keys remain.
        switch (screen) {
            case 3:
                DeviceUtil.setSoftKey(0, 1);
                DeviceUtil.setSoftKey(6, 3);
                break;
            case 4:
                DeviceUtil.setSoftKey(0, 1);
                DeviceUtil.setSoftKey(5, 3);
                break;
            case 5:
                DeviceUtil.setSoftKey(0, 1);
                DeviceUtil.setSoftKey(5, 3);
                break;
            case 10:
                DeviceUtil.setSoftKey(5, 3);
                break;
            case 13:
                DeviceUtil.setSoftKey(0, 1);
                DeviceUtil.setSoftKey(5, 3);
                break;
            case 14:
                DeviceUtil.setSoftKey(0, 1);
                DeviceUtil.setSoftKey(5, 3);
                break;
            default:
                break;
        }
        // Music is chosen last, from the final currentScreen.
        updateKeyMask();
    }

    /**
     * Draw the target and score table of the current world.
     */
    private void drawScoreboard(Graphics graphics, int offsetX) {
        // Draws the viewport sprite lower by an eighth plus a thirty-second of the screen height,
        // then two columns centred a quarter of the viewport's width left and right of its x:
        // level targets on the left, stored scores on the right. Anchor 17 is Graphics.HCENTER |
        // Graphics.TOP.
        viewport.render(offsetX
                + viewport.getX(), viewport.getY()
                                  + (DeviceUtil.getHeight() >> 3)
                                  + (DeviceUtil.getHeight() >> 5)
                                  + 0);
        // Rows are 14 px apart and start one row above rowTop, because of slot - 1. On a 240 px
        // wide screen rowTop is 84, so slot 0 sits at 70 and slot 8 at 182; the totals line at 196
        // is eight rows below rowTop.
        int rowTop = DeviceUtil.getWidth() / 3 + 4;
        scoreFont.drawString(graphics, DeviceUtil.getText(156), offsetX
                + viewport.getX()
                - (viewport.getWidth() >> 2), (DeviceUtil.getHeight() >> 3)
                                       + (DeviceUtil.getHeight() >> 5)
                                       + (DeviceUtil.getHeight() >> 6)
                                       + 0,
                17);
        scoreFont.drawString(graphics, DeviceUtil.getText(157),
                offsetX
                - 0
                + viewport.getX()
                + (viewport.getWidth() >> 2),
                (DeviceUtil.getHeight() >> 3)
                + (DeviceUtil.getHeight() >> 5)
                + (DeviceUtil.getHeight() >> 6)
                + 0, 17);
        for (int slot = 0; slot < 9; slot++) {
            // The current level's row uses scoreFont so it stands out; the other rows use
            // mainFont.
            if (slot == currentLevel) {
                scoreFont.drawString(graphics,
                        ""
                        + GameData.levelTargets[currentWorld][slot],
                        offsetX
                        + viewport.getX()
                        - (viewport.getWidth() >> 2),
                        rowTop
                        + (slot - 1) * 14,
                        17);
                scoreFont.drawString(graphics,
                        "" + scores[currentWorld][slot],
                        offsetX
                        + viewport.getX()
                        + (viewport.getWidth() >> 2),
                        rowTop
                        + (slot - 1) * 14,
                        17);
            } else {
                mainFont.drawString(graphics,
                        "" + GameData.levelTargets[currentWorld][slot],
                        offsetX
                        + viewport.getX()
                        - (viewport.getWidth() >> 2),
                        rowTop
                        + (slot - 1) * 14,
                        17);
                mainFont.drawString(graphics,
                        "" + scores[currentWorld][slot],
                        offsetX
                        + viewport.getX()
                        + (viewport.getWidth() >> 2),
                        rowTop
                        + (slot - 1) * 14,
                        17);
            }
        }
        // Footer: the world's target sum on the left and its score total on the right.
        scoreFont.drawString(graphics, "" + worldMaxScore[currentWorld], offsetX
                + viewport.getX()
                - (viewport.getWidth() >> 2), rowTop
                                       + 112,
                17);
        scoreFont.drawString(graphics, "" + worldTotal[currentWorld], offsetX
                + viewport.getX()
                + (viewport.getWidth() >> 2), rowTop
                                       + 112,
                17);
    }

    /**
     * Draw the HUD; in career mode this is the score table.
     */
    private void drawHud(Graphics graphics) {
        int width = screenWidth;
        int hudHeight = 0;
        if (hudImages[2] != null) {
            hudHeight = hudImages[2].getHeight() + 12;
        }
        int unusedHeight = Math.max(hudHeight, (smallFont.getHeight() << 1) + 12);
        // Centres the viewport horizontally: half the screen width minus half the sprite width
        // becomes the offset passed to drawScoreboard.
        int x = (width >> 1) - (viewport.getWidth() >> 1);
        smallFont.getHeight();
        // Only career mode draws anything here.
        if (gameMode == 4) {
            drawScoreboard(graphics, x);
        }
    }

    /**
     * Render the message box.
     * While messageTimer runs the box grows from its centre over 350 ms;
     * after that the menu is painted normally.*/
    private void drawInfoBox(Graphics graphics) {
        // While a message is still queued the box has not been built, so nothing is drawn.
        if (pendingMessage != null) {
            return;
        }
        if (messageTimer > 0) {
            // The growth fraction is (350 - timer) / 350, centred on the final box; at timer 175 a
            // 216 by 96 box is drawn 108 by 48.
            int w = messageWidth * (350 - messageTimer) / 350;
            int h = messageHeight * (350 - messageTimer) / 350;
            MenuList.drawCursorFrame(messageX + (messageWidth >> 1) - (w >> 1),
                    messageY + (messageHeight >> 1) - (h >> 1), w, h);
            return;
        }
        messageMenu.paint(graphics, messageX, messageY);
    }

    /**
     * Count down the message display duration by the elapsed time.
     */
    private void tickMessageTimer(int elapsed) {
        // Stops subtracting once the count has reached 0 or gone below it.
        if (messageDuration > 0) {
            messageDuration -= elapsed;
        }
    }

    private void drawPreview(Graphics graphics, int x, boolean visible) {
        // Only the character select screen shows a preview; x receives the 1-based number of the
        // highlighted character.
        if (currentScreen == 15 && visible) {
            board.preview.drawPreview(frameTicks, x, graphics);
        }
    }

    private void drawProgressBar(Graphics graphics, int percent, boolean flag) {
        int left;
        // The bar is inset by 3/16 of the width on each side, sits just below the vertical centre,
        // and is one 32nd of its own width tall. On a 240 by 320 screen left is 45, y is 170,
        // barWidth 150 and height 4, and 40 percent fills 60 px.
        int x = left = (screenWidth >> 3) + (screenWidth >> 4);
        int y = (screenHeight >> 1) + (screenHeight >> 6) + 3 + 2;
        int barWidth;
        int barHeight = (barWidth = screenWidth - (left << 1)) >> 5;
        int fillWidth = percent * barWidth / 100;
        // false draws a red bar inside a white plate with three outlines, over whatever is already
        // on screen. true clears the screen to white and draws a plain black outline and fill.
        if (!flag) {
            MenuList.flushCursor();
            graphics.setColor(16777215); // White
            graphics.fillRoundRect(x - 3 + 1, y - 3 + 1, barWidth + 6, barHeight + 6, 5, 5);
            graphics.setColor(16711680); // Red
            graphics.fillRoundRect(x, y, fillWidth, barHeight, 5, 5);
            graphics.setColor(2892378);
            graphics.drawRoundRect(x - 3, y - 3, barWidth + 6 - 1, barHeight + 6 - 1, 5, 5);
            graphics.setColor(10944511);
            graphics.drawRoundRect(x - 3 + 1, y - 3 + 1, barWidth + 6 - 3, barHeight + 6 - 3, 5, 5);
            graphics.setColor(8389636);
            graphics.drawRoundRect(x - 3 + 2, y - 3 + 2, barWidth + 6 - 5, barHeight + 6 - 5, 5, 5);
            return;
        }
        graphics.setColor(16777215); // White
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0); // Black
        graphics.drawRoundRect(x - 2, y - 2, barWidth + 4 - 1, barHeight + 4 - 1, 5, 5);
        graphics.fillRoundRect(x, y, fillWidth, barHeight, 5, 5);
    }

    /**
     * Paint the current screen.
     */
    @Override
    public final void paint(Graphics graphics) {
        // begin runs before every early return, so the frame renderer is started even on frames
        // that draw nothing.
        FrameRenderer frameRenderer;
        (frameRenderer = DeviceUtil.getFrameRenderer()).begin(graphics);
        // Drops one frame after a message box or language swap was prepared; the flag resets
        // itself.
        if (skipNextPaint) {
            skipNextPaint = false;
            return;
        }
        // Screen 132 shows an almost empty bar during its two-frame wait before the level starts.
        if (currentScreen == 132) {
            drawProgressBar(graphics, 1, false);
            return;
        }
        // The progress overlay takes the whole frame, and language screen 1 gets the full-screen
        // variant. The value is cleared after one paint unless startGame is still running below
        // 100, so level loading has to set it again on each update, which onKeyEvent does.
        if (fadeValue > 0) {
            if (currentScreen == 1) {
                drawProgressBar(graphics, fadeValue, true);
            } else {
                drawProgressBar(graphics, fadeValue, false);
            }
            if (!loading || fadeValue == 100) {
                fadeValue = 0;
            }
            return;
        }

        // While startGame runs and the overlay has been cleared, nothing else is drawn.
        if (loading) {
            return;
        }
        if (currentScreen == 123) {
            return;
        }
        // Keeps the previous frame while a message waits to be turned into a box.
        if (pendingMessage != null) {
            return;
        }

        switch (currentScreen) {
            case 22:
                graphics.setColor(16777215); // White
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(screenImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 23:
                graphics.setColor(16777215); // White
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                MenuList.fillGradient(graphics, 0, 0,
                        DeviceUtil.getWidth(), DeviceUtil.getHeight(),
                        44535, 44535,
                        4);
                graphics.drawImage(screenImages[2],
                        screenWidth >> 1,
                        (screenHeight >> 1) + 0,
                        3);
                return;
            // Confirm-style screens: the full-screen box with the bottom message drawn over it.
            case 32:
            case 35:
            case 38:
            case 114:
            case 133:
                confirmMenu.paint(graphics, 0, 0);
                drawInfoBox(graphics);
                return;
            // Board screens with a message on top; race screen 36 below draws the board alone.
            case 33:
            case 34:
            case 40:
            case 115:
                board.paint(graphics);
                drawInfoBox(graphics);
                return;
            case 36:
                board.paint(graphics);
                return;
            case 37:
                confirmMenu.paint(graphics, 0, 0);
                drawHud(graphics);
                return;
            case 110:
                return;
            // The link menu is drawn only when feature 5 exists; otherwise nothing is painted for
            // this screen.
            case 111:
                if (DeviceUtil.getFeature(5) != null) {
                    MenuList.flushCursor();
                    LinkMenu.paint(graphics);
                    return;
                }
                break;
            case 112:
                return;
            case 113:
                platformSession.paint(graphics);
                break;
            case 120: {
                // Startup has 28 stages, so percent is stage * 100 / 28 with integer division:
                // stage 27 gives 96, and -1 (done) gives 100.
                int percent = stepCounter * 100 / 28;
                if (stepCounter == -1) {
                    percent = 100;
                }
                drawProgressBar(graphics, percent, true);
                return;
            }
            case 121:
            case 130: {
                int percent = stepCounter * 100 / 28;
                if (stepCounter == -1) {
                    percent = 100;
                }
                drawProgressBar(graphics, percent, false);
                return;
            }
            case 123: {
                int percent = stepCounter * 10;
                if (stepCounter == -1) {
                    percent = 100;
                }
                drawProgressBar(graphics, percent, false);
                return;
            }
            default:
                // Generic menu screens paint their menu; screen 15 adds the character preview on
                // top.
                if (currentScreen >= 0 && currentScreen <= 21) {
                    int index = currentScreen - 0;
                    menus[index].paint(graphics, 0, 0);
                }
                if (currentScreen == 15) {
                    drawPreview(graphics, menus[15].selectedIndex + 1, true);
                    return;
                }
                break;
        }
    }

    /**
     * Dispatch queued key events to the active screen.
     */
    private void dispatchPendingKeys() {
        // Replays queued key events in arrival order against the current screen. Each group of
        // screens has its own receiver: the message box, the confirm box, the link menu, the
        // platform session or the screen's menu.
        for (int index = 0; index < pendingCount; index++) {
            int key = pendingKeys[index];
            int type = pendingKeyTypes[index];
            switch (currentScreen) {
                case 32:
                case 33:
                case 34:
                case 35:
                case 38:
                case 40:
                case 114:
                case 115:
                case 133:
                    messageMenu.handleKey(key, type);
                    break;
                // Race screen: event type 3 with key 9, the pause soft key, requests the in-game
                // menu for the next update. Key 14 while the camera is in state -4 switches it to
                // -2 and restores the plain pause soft key.
                case 36:
                    if (type == 3 && key == 9) {
                        resetRequested = true;
                    }
                    if (type == 3 && key == 14 && RaceRenderer.cameraState == -4) {
                        RaceRenderer.setCameraState(-2);
                        DeviceUtil.resetKeys();
                        DeviceUtil.setSoftKey(9, 3);
                    }
                    break;
                case 37:
                    confirmMenu.handleKey(key, type);
                    break;
                case 110:
                case 112:
                    break;
                case 111:
                    if (DeviceUtil.getFeature(5) != null) {
                        LinkMenu.handleKey(key, type);
                    }
                    break;
                case 113:
                    platformSession.handleKey(key, type);
                    break;
                default:
                    if (currentScreen >= 0 && currentScreen <= 21) {
                        int menuIndex = currentScreen - 0;
                        menus[menuIndex].handleKey(key, type);
                    }
                    break;
            }
            // With the cheat unlocked, a pound press on any screen sets GameState.values[30] to
            // 1000 and applies event 9, provided the board exists.
            if (type == 0 && key == Canvas.KEY_POUND && cheatUnlocked && board != null) {
                GameState.values[30] = 1000;
                GameState.applyEvent(9);
            }
        }
    }

    private void setVibration(boolean vibration) {
        // Sound mode and volume are set to 3 when on and 0 when off; music is then started or
        // stopped for the current screen.
        this.vibrationOn = vibration;
        if (vibration) {
            DeviceUtil.setSoundMode(3);
            DeviceUtil.setVolume(3);
        } else {
            DeviceUtil.setSoundMode(0);
            DeviceUtil.setVolume(0);
        }
        updateKeyMask();
    }

    /**
     * Handle commands of menu items of type 1 and the first group of actions.
     */
    private void handleMenuAction(int[] action) {
        // First of three chained handlers keyed on action[1]. Ids it does not know go to
        // handleAdvancedAction, and from there to handleLevelAction.
        switch (action[1]) {
            // First-start language choice: reloads with the highlighted language and saves it. The
            // platform screen may run first, in which case pendingResume sends it on to sound
            // prompt 2 afterwards.
            case 104:
                startGame(menus[1].selectedIndex);
                saveSettings();
                if (platformSession.trigger(2)) {
                    changeScreen(113, false);
                    pendingResume = true;
                    return;
                }
                changeScreen(2, false);
                return;
            // Language change from the options: reloads now. pendingLanguageChange makes the next
            // update return to options screen 4, and the skipped paint hides the frame in between.
            case 105:
                languageIndex = menus[6].selectedIndex;
                startGame(languageIndex);
                saveSettings();
                pendingLanguageChange = true;
                skipNextPaint = true;
                return;
            // Sound option toggled: option 1 turns sound on and plays resource 2097153 (the same
            // id as musicTracks[12]) with count 1; option 0 turns sound off.
            case 180: {
                int selection;
                if ((selection = menus[4].getItemSelection(3)) != 0) {
                    setVibration(true);
                    DeviceUtil.playSound(2097153, 1);
                    return;
                }
                setVibration(false);
                return;
            }
            // Sound prompt answers: 181 turns sound on, while 182 turns it off only if the option
            // item is still on. Both continue to splash 22 and save the settings.
            case 181:
                setVibration(true);
                changeScreen(22, false);
                saveSettings();
                return;
            case 182: {
                int selection;
                if ((selection = menus[4].getItemSelection(3)) != 0) {
                    setVibration(false);
                }
                changeScreen(22, false);
                saveSettings();
                return;
            }
            case 187:
                changeScreen(114, false);
                return;
            // After a career reset the character must be chosen again, the intro and hint will
            // show again, and the options screen reopens.
            case 189:
                hasCharacter = false;
                pendingIntro = true;
                showHint = true;
                saveSettings();
                changeScreen(4, false);
                return;
            case 198:
                changeScreen(18, true);
                return;
            case 213:
                changeScreen(133, false);
                return;
            // Restart confirmed: starts the level highlighted in the level list and records it as
            // lastLevel.
            case 214:
                currentLevel = menus[14].selectedIndex;
                lastLevel = currentWorld * 9 + currentLevel;
                changeScreen(28, false);
                return;
            case 215:
                changeScreen(19, true);
                return;
            default:
                handleAdvancedAction(action);
                return;
        }
    }

    /**
     * Handle the second group of menu actions.
     */
    private void handleAdvancedAction(int[] action) {
        // Second handler in the chain; ids it does not know go on to handleLevelAction.
        switch (action[1]) {
            // Resume from the in-game menu. For race screen 36, currentScreen is restored
            // directly, skipping the entry actions so the race carries on where it stopped, and
            // values[4] equal to 1 is reset to 0. Any other screen is entered again through
            // changeScreen.
            case 102:
                platformSession.trigger(7);
                busy = true;
                DeviceUtil.resetKeys();
                switch (previousScreen) {
                    case 36:
                        DeviceUtil.setSoftKey(9, 0);
                        if (RaceRenderer.cameraState == -4) {
                            DeviceUtil.setSoftKey(14, 1);
                        }
                        currentScreen = previousScreen;
                        if (GameState.values[4] == 1) {
                            GameState.values[4] = 0;
                        }
                        break;
                    default:
                        changeScreen(previousScreen, false);
                        break;
                }
                updateKeyMask();
                return;
            case 103:
                goToStartMenu();
                return;
            // World chosen: switches to career mode and sets worldMaxScore to the sum of the
            // world's nine level targets before the level list opens.
            case 111:
                gameMode = 4;
                currentWorld = menus[13].selectedIndex;
                worldMaxScore[currentWorld] = 0;
                for (int i = 0; i < 9; i++) {
                    worldMaxScore[currentWorld] += GameData.levelTargets[currentWorld][i];
                }
                changeScreen(14, true);
                return;
            case 112:
                // Level chosen: its index world * 9 + level becomes lastLevel; world 2 level 3
                // gives 21.
                currentLevel = menus[14].selectedIndex;
                lastLevel = currentWorld * 9 + currentLevel;
                changeScreen(28, false);
                return;
            case 113:
                playerNumber = 0;
                gameMode = 1;
                changeScreen(15, true);
                return;
            // Character chosen: sets up a fresh career start at world 0 level 0 for player 1,
            // saves the choice and opens the world list.
            case 114:
                pendingIntro = true;
                showHint = true;
                playerNumber = 1;
                currentWorld = 0;
                currentLevel = 0;
                currentPlayer = 0;
                playerLevels[playerNumber - 1] = menus[15].selectedIndex + 1;
                selectedCharacter = menus[15].selectedIndex + 1;
                hasCharacter = true;
                saveSettings();
                changeScreen(13, true);
                return;
            case 117:
                goToStartMenu();
                return;
            case 118:
                changeScreen(28, false);
                return;
            case 119:
                changeScreen(36, false);
                return;
            case 120:
                changeScreen(132, false);
                return;
            case 121:
                changeScreen(40, false);
                return;
            case 123:
                goToStartMenu();
                return;
            case 125:
                saveAndReturn();
                return;
            case 170:
                changeScreen(33, false);
                return;
            case 197:
                changeScreen(15, true);
                return;
            // Career from menu 11: clears all player tallies and opens character select.
            case 199:
                playerScores[0] = 0;
                playerScores[1] = 0;
                playerScores[2] = 0;
                playerTotals[0] = 0;
                playerTotals[1] = 0;
                playerTotals[2] = 0;
                playerNumber = 0;
                currentLevel = 0;
                currentPlayer = 0;
                gameMode = 4;
                changeScreen(15, true);
                return;
            default:
                handleLevelAction(action);
                return;
        }
    }

    /**
     * Handle the remaining menu actions.
     * */
    private void handleLevelAction(int[] action) {
        // Last handler in the chain; any id it does not match outside 0..21 does nothing.
        switch (action[1]) {
            case 122: {
                int target = -1;
                if (gameMode == 4) {
                    // Career only. The level list is the usual result; the world list opens
                    // instead when a reward is pending, unless the frontier is below this world's
                    // start while levelCleared is false. On that path progress is saved and every
                    // world's total and target sum are cleared.
                    if (totalPlayed < currentWorld * 9 && !levelCleared) {
                        target = 14;
                    } else if (pendingReward) {
                        saveProgress();
                        target = 13;
                        for (int i = 0; i < 5; i++) {
                            worldTotal[i] = 0;
                            worldMaxScore[i] = 0;
                        }
                    } else {
                        target = 14;
                    }
                }
                if (target != -1) {
                    changeScreen(target, false);
                    return;
                }
                break;
            }
            case 183:
                return;
            // Link menu, only with feature 5: the menu texts and icons are set up before screen
            // 111 opens.
            case 184:
                if (DeviceUtil.getFeature(5) != null) {
                    DeviceUtil.prepareLinkMenu();
                    showExitPrompt();
                    changeScreen(111, true);
                    return;
                }
                break;
            case 185:
                return;
            case 191:
                // Closes the cheat message by restoring the race screen without entry actions and
                // putting back the pause soft key.
                inputFlags = 0;
                currentScreen = afterLoadScreen;
                DeviceUtil.resetKeys();
                DeviceUtil.setSoftKey(9, 0);
                return;
            case 194:
                ((GameMidlet) GameMidlet.getInstance()).quitting = true;
                return;
            // Back: returns to the screen recorded when this menu was entered.
            case 195:
                changeScreen(returnScreens[currentScreen - 0], false);
                return;
            case 196: {
                int selection;
                // In-game sound toggle; the same as action 180, but read from item 2 of menus[0].
                if ((selection = menus[0].getItemSelection(2)) != 0) {
                    setVibration(true);
                    DeviceUtil.playSound(2097153, 1);
                    return;
                }
                setVibration(false);
                break;
            }
            case 200:
                goToStartMenu();
                return;
            case 201:
                changeScreen(returnScreens[currentScreen - 0], false);
                return;
            case 202: {
                int target;
                // Play: player 1 starts at level 0 with the saved character, and character select
                // comes first if none has been chosen. The platform session may take over, with
                // the target parked in pendingTargets[4].
                playerNumber = 0;
                currentLevel = 0;
                currentPlayer = 0;
                playerLevels[0] = selectedCharacter;
                if (isCharacterChosen()) {
                    target = 13;
                } else {
                    target = 15;
                }
                if (platformSession.trigger(3)) {
                    pendingTargets[4] = target;
                    changeScreen(113, false);
                    return;
                }
                changeScreen(target, true);
                return;
            }
            case 212:
                platformSession.trigger(4);
                changeScreen(113, true);
                return;
            default:
                // Any other id in 0..21 is a plain link to that menu screen, remembered for back.
                if (action[1] >= 0 && action[1] <= 21) {
                    changeScreen(action[1], true);
                    return;
                }
                break;
        }
    }

    /**
     * Process a menu command encoded as an int array.
     */
    private void handleCommand(int[] command) {
        // null means the menu produced nothing this tick. command[0] equal to 1 marks a menu item
        // action; any other value is a soft-key command carried in command[1].
        if (command != null) {
            if (command[0] == 1) {
                handleMenuAction(command);
                return;
            }
            switch (command[1]) {
                case 5:
                case 7: {
                    // Back. Before leaving, the sound setting is re-read from the option item on
                    // screens 18 and 4, and cursors are reset. When a character has already been
                    // chosen, a return to character select goes to start menu 3 instead and drops
                    // the intro.
                    int target = returnScreens[currentScreen - 0];
                    int selection;
                    menus[15].selectItem(0);
                    if (currentScreen == 18) {
                        if ((selection = menus[4].getItemSelection(3)) != 0) {
                            setVibration(true);
                        } else {
                            setVibration(false);
                        }
                    }
                    if (currentScreen == 4) {
                        menus[4].selectItem(0);
                        if ((selection = menus[4].getItemSelection(3)) != 0) {
                            setVibration(true);
                        } else {
                            setVibration(false);
                        }
                    }
                    if (currentScreen == 5) {
                        menus[5].selectItem(0);
                    }
                    if (hasCharacter && target == 15) {
                        target = 3;
                        pendingIntro = false;
                    }
                    changeScreen(target, false);
                    return;
                }
                // 6 opens the exit confirmation on screen 21, and 13 the confirmation on screen
                // 20.
                case 6:
                    changeScreen(21, true);
                    return;
                case 13:
                    changeScreen(20, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Main game-logic update called each frame.
     */
    @Override
    public final void onKeyEvent(int elapsed) {
        // Per-frame update, in order: loading transitions, level loading, queued messages and
        // keys, pause handling, then one case per screen. Several branches return early, which
        // skips frameTicks and key dispatch for that frame.
        if (!busy) {
            GameMidlet.resetTimer();
        }
        if (viewport != null) {
            viewport.update(elapsed);
        }
        // During load steps 1 to 9 the lag check is suppressed.
        if (stepCounter < 10 && stepCounter > 0) {
            GameMidlet.suppressLagCheck();
        }
        // Screen 132's latch: the first update sets it, and the second starts the level.
        if (currentScreen == 132) {
            if (tutorialShown) {
                changeScreen(28, false);
            }
            tutorialShown = true;
        }
        // Loading and language-change frames: a key event cancels this frame's processing.
        if (currentScreen == 123
                || currentScreen == 120
                || currentScreen == 121
                || currentScreen == 130
                || pendingLanguageChange) {
            if (pendingExit) {
                inputFlags = 0;
                pendingCount = 0;
                pendingExit = false;
                skipNextPaint = true;
                return;
            }
            if (pendingLanguageChange) {
                pendingLanguageChange = false;
                changeScreen(4, false);
                return;
            }
            // -1 marks a finished load. Screen 120 goes to the language picker when needed, else
            // to the platform screen, else to the sound prompt. Moving stepCounter away from -1
            // keeps this branch from firing twice.
            if (stepCounter == -1) {
                switch (currentScreen) {
                    case 120:
                        if (DeviceUtil.getLanguages().length > 1 && !hasSavedSettings) {
                            changeScreen(1, false);
                            stepCounter = 28;
                            break;
                        }
                        if (platformSession.trigger(2)) {
                            changeScreen(113, false);
                            pendingResume = true;
                            stepCounter = 28;
                            break;
                        }
                        changeScreen(2, false);
                        stepCounter = 28;
                        break;
                    case 121:
                    case 130:
                        changeScreen(cancelScreen, false);
                        stepCounter = 28;
                        break;
                    // Level load finished: the music is chosen again and the flow continues at
                    // startLevelScreen; 11 marks the board as loaded.
                    case 123:
                        updateKeyMask();
                        changeScreen(startLevelScreen, false);
                        stepCounter = 11;
                        break;
                    default:
                        break;
                }
            }
        }
        switch (currentScreen) {
            case 33:
            case 34:
            case 36:
            case 40:
            case 115:
            case 123:
                // The board reports its load step, and below 11 it is still loading; the overlay
                // shows step * 10 + 1 percent, so step 4 gives 41. Step 1 stops the music and
                // forgets the playing track so updateKeyMask starts one later. Step 10 becomes -1,
                // which screen 123 treats as done on the next update.
                stepCounter = board.loadStep();
                if (stepCounter < 11) {
                    if (stepCounter == 1) {
                        DeviceUtil.stopMusic();
                        pendingTargets[0] = -1;
                    }
                    fadeValue = stepCounter * 10 + 1;
                    inputFlags = 0;
                    if (stepCounter == 10) {
                        stepCounter = -1;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        // A queued message becomes the box now, and the frame ends without being painted.
        if (pendingMessage != null) {
            showInfoBox(pendingMessage, pendingMessageTime);
            pendingMessage = null;
            skipNextPaint = true;
            return;
        }
        frameTicks += elapsed;
        lastInputFlags = inputFlags;
        screenWidth = DeviceUtil.getWidth();
        screenHeight = DeviceUtil.getHeight();
        // Keys are replayed before any screen logic, so a pause key seen here is handled further
        // down in the same update.
        if (pendingCount > 0) {
            dispatchPendingKeys();
            pendingCount = 0;
        }
        // On game screens a pause opens the in-game menu; updateKeyMask runs while resetRequested
        // is still true, which stops the music. On splash screens the request waits, and on menu,
        // loading, reset, link and platform screens it is cleared without opening the menu.
        if (resetRequested && currentScreen != 22 && currentScreen != 23) {
            updateKeyMask();
            if (currentScreen > 21
                    && currentScreen != 110
                    && currentScreen != 112
                    && currentScreen != 114
                    && currentScreen != 120 && currentScreen != 121
                    && currentScreen != 130
                    && currentScreen != 22
                    && currentScreen != 23
                    && currentScreen != 111
                    && currentScreen != 133
                    && currentScreen != 113) {
                platformSession.trigger(6);
                resetMenuState();
            }
            resetRequested = false;
        }
        switch (currentScreen) {
            case 22:
                // Flag 0x400 comes from the key 5 mapping, so pressing it skips the splash.
                if (splashTimer > 0 && (inputFlags & 0x400) == 0) {
                    splashTimer -= elapsed;
                    return;
                }
                changeScreen(23, false);
                return;
            case 23:
                if (splashTimer > 0 && (inputFlags & 0x400) == 0) {
                    splashTimer -= elapsed;
                    return;
                }
                changeScreen(3, false);
                return;
            case 32:
            case 35:
            case 38:
            case 114:
            case 133: {
                // The confirm box animates, and the message menu is ticked only once its 350 ms
                // open animation is over; any command it returns goes through handleCommand.
                confirmMenu.tick(elapsed);
                if (messageTimer > 0) {
                    messageTimer -= elapsed;
                    return;
                }
                int[] command = messageMenu.tick(elapsed);
                tickMessageTimer(elapsed);
                handleCommand(command);
                return;
            }
            case 33:
            case 34:
            case 40:
            case 115: {
                // The board keeps animating with no input behind the message.
                board.update(0, 0);
                if (messageTimer > 0) {
                    messageTimer -= elapsed;
                    return;
                }
                int[] command = messageMenu.tick(elapsed);
                tickMessageTimer(elapsed);
                handleCommand(command);
                return;
            }
            case 36:
                // Run the board in fixed 20 ms steps.
                if (pendingTargets[1] < frameTicks - 140) {
                    pendingTargets[1] = frameTicks - 140;
                }
                if (pendingTargets[1] > frameTicks + 20) {
                    pendingTargets[1] = frameTicks + 20;
                }
                while (pendingTargets[1] < frameTicks) {
                    pendingTargets[1] += 20;
                    // Result 11 from the board, or the cheat's flag 0x1000, ends the race; input
                    // is cleared so nothing carries over to the next screen.
                    if (board.update(inputFlags, 20) == 11 || (inputFlags & 0x1000) != 0) {
                        inputFlags = 0;
                        if (currentScreen == 36) {
                            int levelIndex = currentWorld * 9 + currentLevel;
                            if (gameMode == 4) {
                                // Career mode records this level's star value and, if the board
                                // reported completion, advances the frontier and clears that
                                // report.
                                levelStars[levelIndex] = (short) GameState.values[48];
                                if (gameMode == 4 && GameState.levelCompleted) {
                                    advanceProgress();
                                    GameState.levelCompleted = false;
                                }
                            }
                            playerScores[currentPlayer] = GameState.values[23];
                            playerTotals[currentPlayer] += playerScores[currentPlayer];
                            if (gameMode == 1) {
                                // In mode 1, player 1 leads on ties; after level 0, lastLeader is
                                // reset to the current leader.
                                leadingPlayer = playerTotals[0] >= playerTotals[1] ? 1 : 2;
                                if (currentLevel == 0) {
                                    lastLeader = leadingPlayer;
                                }
                            }
                            // Progress is saved before the result screen. break leaves the step
                            // loop, so no further step runs once the screen has changed.
                            saveProgress();
                            changeScreen(34, false);
                            break;
                        }
                    }
                    // Flag 0x800 (key 0) is cleared after each step, so one press acts on one step
                    // only.
                    inputFlags &= ~0x800;
                }
                // Cheat code typed during play.
                if (currentScreen == 36 && (cheatBuffer & 0xfffffff) == 102982519) {
                    // The low 28 bits are the last seven key nibbles. Unlocking sets the frontier
                    // to 99, past all 45 level indexes, and worldsCleared to 4, which opens all
                    // five worlds. Message 114 carries action 191, which returns to this race.
                    cheatBuffer = 0;
                    cheatUnlocked = true;
                    totalPlayed = 99;
                    worldsCleared = 4;
                    afterLoadScreen = currentScreen;
                    currentScreen = 115;
                    showMessage(DeviceUtil.getText(114), 191);
                    return;
                }
                break;
            case 37: {
                // Result confirm box: the bonus timer runs down while it waits for a command.
                busy = false;
                int[] command = confirmMenu.tick(elapsed);
                if (bonusTimer > 0) {
                    bonusTimer -= elapsed;
                }
                handleCommand(command);
                return;
            }
            case 110:
                return;
            case 111:
                if (DeviceUtil.getFeature(5) != null) {
                    // Any nonzero result ends the link menu. Settings are saved, device state is
                    // refreshed, the menus are rebuilt because expertMode may have changed, and
                    // the start menu opens. Result 1 also leaves the music alone on the next
                    // updateKeyMask call.
                    int result = LinkMenu.update(elapsed);
                    if (!platformLinked) {
                        expertMode = true;
                    }
                    if (result != 0) {
                        if (result == 1) {
                            suppressPending = true;
                        }
                        saveSettings();
                        DeviceUtil.refreshState();
                        buildMenus();
                        changeScreen(3, false);
                        return;
                    }
                }
                break;
            case 112:
                return;
            case 113: {
                int result;
                // Results 0 and 3 mean the session is still running, and result 4 means linked; a
                // change in linked state rebuilds the menus. The next screen is the parked target,
                // else the sound prompt when resuming, else the start menu. A parked screen 11
                // gets start menu 3 as its back target.
                if ((result = platformSession.update(elapsed)) != 0 && result != 3) {
                    boolean previousLinked = platformLinked;
                    platformLinked = result == 4;
                    if (platformLinked != previousLinked) {
                        buildMenus();
                    }
                    if (pendingTargets[4] != -1) {
                        changeScreen(pendingTargets[4], false);
                        if (pendingTargets[4] == 11) {
                            returnScreens[pendingTargets[4] - 0] = 3;
                        }
                        pendingTargets[4] = -1;
                    } else if (pendingResume) {
                        changeScreen(2, false);
                    } else {
                        changeScreen(3, false);
                    }
                    pendingResume = false;
                    return;
                }
                break;
            }
            case 120:
            case 121:
            case 130:
                // One loading stage per update, so the progress bar is redrawn between stages.
                loadImageGroup();
                break;
            case 131:
                // A negative quitCounter delays the language reload by one update per unit.
                if (quitCounter < 0) {
                    quitCounter++;
                    return;
                }
                startGame(languageIndex);
                quitCounter = 0;
                saveSettings();
                pendingLanguageChange = true;
                skipNextPaint = true;
                return;
            default:
                if (currentScreen >= 0 && currentScreen <= 21) {
                    int menuIndex = currentScreen - 0;
                    handleCommand(menus[menuIndex].tick(elapsed));
                    // On the first-start language picker, moving the highlight applies that row's
                    // text property at once.
                    if (currentScreen == 1) {
                        int language = menus[1].selectedIndex;
                        if (selectedLanguage != language) {
                            selectedLanguage = language;
                            DeviceUtil.setTextProperty(0, languageTable[selectedLanguage][1]);
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Key press (type 0) and release (type 1) events.
     * Maps the key to input flags and pushes it into the pending key buffer.
     */
    @Override
    public final void onPointerEvent(int key, int type) {
        // Any key event sets pendingExit, which loading frames use to drop input.
        pendingExit = true;
        int action;
        // In camera state -4 the key mapped like 0 is ignored. On the race screen, the key mapped
        // like 5 returns the camera to state -2 instead of acting as input.
        if ((action = DeviceUtil.getGameAction(key)) == DeviceUtil.getGameAction(Canvas.KEY_NUM0)
                && RaceRenderer.cameraState == -4) {
            return;
        }
        if (currentScreen == 36 && RaceRenderer.cameraState == -4 && action == DeviceUtil.getGameAction(Canvas.KEY_NUM5) && key != 0) {
            RaceRenderer.setCameraState(-2);
            DeviceUtil.resetKeys();
            DeviceUtil.setSoftKey(9, 3);
            return;
        }
        // Key-to-flag table: 1, 3, 7 and 9 give the single bits 1, 2, 4 and 8. 2 and 8 give 0x110
        // and 0x220; 4 and 6 give 0x400040 and 0x800080. 5 gives 0x400, 0 gives 0x800, and pound
        // gives 0x1000 only with the cheat unlocked.
        int flags = 0;
        switch (action) {
            case Canvas.KEY_POUND:
                if (cheatUnlocked) {
                    flags = 4096;
                }
                break;
            case Canvas.KEY_NUM0:
                flags = 2048;
                break;
            case Canvas.KEY_NUM1:
                flags = 1;
                break;
            case Canvas.KEY_NUM2:
                flags = 272;
                break;
            case Canvas.KEY_NUM3:
                flags = 2;
                break;
            case Canvas.KEY_NUM4:
                flags = 0x40 | 0x400000;
                break;
            case Canvas.KEY_NUM5:
                flags = 1024;
                break;
            case Canvas.KEY_NUM6:
                flags = 0x80 | 0x800000;
                break;
            case Canvas.KEY_NUM7:
                flags = 4;
                break;
            case Canvas.KEY_NUM8:
                flags = 544;
                break;
            case Canvas.KEY_NUM9:
                flags = 8;
                break;
            default:
                break;
        }
        switch (action) {
            case Canvas.KEY_NUM2:
                flags = (flags | 0x10) | 0x100;
                break;
            case Canvas.KEY_NUM4:
                flags = (flags | 0x40) | 0x400000;
                break;
            case Canvas.KEY_NUM5:
                flags |= 0x400;
                break;
            case Canvas.KEY_NUM6:
                flags = (flags | 0x80) | 0x800000;
                break;
            case Canvas.KEY_NUM8:
                flags = (flags | 0x20) | 0x200;
                break;
            default:
                break;
        }
        // Held-key flags are kept only on race and splash screens: type 0 sets them and type 1
        // clears them. Other screens act on the queued events alone.
        if (currentScreen == 36
                || currentScreen == 22
                || currentScreen == 23) {
            switch (type) {
                case 0:
                    inputFlags |= flags;
                    lastInputFlags |= flags;
                    break;
                case 1:
                    inputFlags &= ~flags;
                    break;
                default:
                    break;
            }
        }
        // The queue holds 16 events per frame; further ones are dropped until the next update
        // drains it.
        if (pendingCount < 16) {
            pendingKeys[pendingCount] = key;
            pendingKeyTypes[pendingCount] = type;
            pendingCount++;
        }
        // Presses feed the cheat buffer, four bits per key.
        if (type == 0) {
            cheatBuffer <<= 4;
            cheatBuffer |= key & 0xF;
        }
    }

    /**
     * Register the sprite table.
     */
    private static void loadSpriteTable() {
        // Registers 17 sprite slots with DeviceUtil, and only slot 9 is given an image here.
        // Called in startup stage 0 and again after a language change.
        DeviceUtil.registerSprite(0, 3, null, 0);
        DeviceUtil.registerSprite(1, 2, null, 0);
        DeviceUtil.registerSprite(2, 4, null, 0);
        DeviceUtil.registerSprite(3, 5, null, 1);
        DeviceUtil.registerSprite(4, 6, null, 1);
        DeviceUtil.registerSprite(5, 7, null, 2);
        DeviceUtil.registerSprite(6, 8, null, 3);
        DeviceUtil.registerSprite(7, 9, null, 2);
        DeviceUtil.registerSprite(8, 10, null, 4);
        DeviceUtil.registerSprite(9, 11, DeviceUtil.loadImage(393221), 2);
        DeviceUtil.registerSprite(10, 13, null, 0);
        DeviceUtil.registerSprite(11, 14, null, 2);
        DeviceUtil.registerSprite(12, 16, null, 0);
        DeviceUtil.registerSprite(13, 17, null, 2);
        DeviceUtil.registerSprite(14, 20, null, 0);
        DeviceUtil.registerSprite(15, 21, null, 0);
        DeviceUtil.registerSprite(16, 22, null, 0);
    }

    /**
     * Load all bitmap fonts used in the game and register them with MenuList.
     */
    private void loadFonts() {
        // Each bitmap font pairs a glyph image with its data resource and a system font, and the
        // old references are dropped first. MenuList is then given the bold, menu and main fonts.
        mainFont = null;
        menuFont = null;
        boldFont = null;
        hintFont = null;
        {
            scoreFont = null;
            titleImage = DeviceUtil.loadImage(1441792);
            mainFont = new BitmapFont(titleImage,
                    DeviceUtil.loadData(393216), smallFont);
            buttonImage = DeviceUtil.loadImage(1441793);
            menuFont = new BitmapFont(buttonImage,
                    DeviceUtil.loadData(393217), smallFont);
            selectImage = DeviceUtil.loadImage(1507328);
            boldFont = new BitmapFont(selectImage,
                    DeviceUtil.loadData(393218), labelFont);
            backImage = DeviceUtil.loadImage(1769475);
            hintFont = new BitmapFont(backImage,
                    DeviceUtil.loadData(393219), smallFont);
            helpImage = DeviceUtil.loadImage(1769476);
            scoreFont = new BitmapFont(helpImage,
                    DeviceUtil.loadData(393220), smallFont);
            MenuList.setFonts(boldFont, menuFont, mainFont);
        }
    }

    /**
     * Switch to the given language.
     * Reloads fonts and menus and restores the sound setting if it was on.
     */
    private void startGame(int setting) {
        // When the sound option is on, sound is turned off for the reload and turned back on at
        // the end. fadeValue steps from 10 to 100, each step repainted at once, while loading
        // keeps other drawing off.
        int selection;
        if ((selection = menus[4].getItemSelection(3)) != 0) {
            setVibration(false);
        }
        loading = true;
        DeviceUtil.resetKeys();
        setFadeValue(10);
        DeviceUtil.setLanguage(setting);
        setFadeValue(30);
        BitmapFont.setEnabled(true);
        loadFonts();
        setFadeValue(40);
        screenImages[43] = DeviceUtil.loadImage(1310720);
        setFadeValue(60);
        buildMenus();
        setFadeValue(70);
        if (platformSession != null) {
            platformSession.reload();
        }
        setFadeValue(80);
        loadSpriteTable();
        setFadeValue(100);
        // selection was read before the reload; the rebuilt menus[4] is not consulted again here.
        if (selection != 0) {
            setVibration(true);
        }
        loading = false;
    }

    /**
     * Build all menu lists for the game's UI screens.
     */
    private void buildMenus() {
        Object placeholder = null;
        Object placeholder1 = null;
        Object placeholder2 = null;
        Object placeholder3 = null;
        Object placeholder4 = null;
        Object placeholder5 = null;
        Object placeholder6 = null;
        Object placeholder7 = null;
        Object placeholder8 = null;
        Object placeholder9 = null;
        Object placeholder10 = null;
        Object placeholder11 = null;
        Object placeholder12 = null;
        Object placeholder13 = null;
        Object placeholder14 = null;
        Object placeholder15 = null;
        Object placeholder16 = null;
        Object placeholder17 = null;
        Object placeholder18 = null;
        // Icon arrays for menu items, built from screenImages, so the image loading stages must
        // have run first.
        Image[] frames31 = {screenImages[31], screenImages[31]};
        Image[] frames1 = {screenImages[1]};
        Image[] frames16 = {screenImages[16], screenImages[16]};
        Image[] frames17 = {screenImages[17], screenImages[17]};
        Image[] frames18 = {screenImages[18], screenImages[18]};
        Image[] frames19 = {screenImages[19], screenImages[19]};
        Image[] frames20 = {screenImages[20], screenImages[20]};
        Image[] frames21 = {screenImages[21], screenImages[21]};
        Image[] frames22 = {screenImages[22], screenImages[22]};
        Image[] frames25 = {screenImages[25], screenImages[25]};
        Image[] frames26 = {screenImages[26], screenImages[26]};
        Image[] frames33 = {screenImages[33], screenImages[33]};
        Image[] frames34 = {screenImages[34], screenImages[34]};
        Image[] frames35 = {screenImages[35], screenImages[35]};
        Image[] frames37 = {screenImages[37], screenImages[37]};
        Image[] frames38 = {screenImages[38], screenImages[38]};
        Image[] frames40 = {screenImages[40], screenImages[40], screenImages[15], screenImages[45]};
        Image[] frames41 = {screenImages[41], screenImages[41], screenImages[15], screenImages[45]};
        Image[] frames3 = {screenImages[3], screenImages[3], screenImages[15], screenImages[45]};
        Image[] frames121 = {screenImages[121], screenImages[121], screenImages[15], screenImages[45]};
        Image[] frames122 = {screenImages[122], screenImages[122], screenImages[15], screenImages[45]};
        Image[] frames123 = {screenImages[123], screenImages[123], screenImages[15], screenImages[45]};
        Image[] frames124 = {screenImages[124], screenImages[124], screenImages[15], screenImages[45]};
        Image[] frames125 = {screenImages[125], screenImages[125], screenImages[15], screenImages[45]};
        // The two labels of the on/off option items.
        String[] options = {DeviceUtil.getText(107), DeviceUtil.getText(106)};
        this.menus = null;
        // Rebuilt from scratch, so cursors and option selections start over; screen 4 and the
        // in-game menu set the sound option again when they are entered.
        this.menus = new MenuList[23];
        // First-start language picker, built only when several languages exist and feature 7 is
        // absent; every row sends action 104.
        if (DeviceUtil.getLanguages().length > 1
                && DeviceUtil.getFeature(7) == null) {
            // Language picker shown on first start.
            this.languageTable = DeviceUtil.getLanguages();

            int length = this.languageTable.length;
            this.menus[1] = new MenuList();
            this.menus[1].setup(0,
                    length,
                    3);
            for (int i = 0; i < length; i++) {
                String text = languageTable[i][0];
                this.menus[1].setItem(i,
                        0,
                        text, null, 104);
            }

            this.menus[1].setColors(
                    16777215,
                    16777215);
            this.menus[1].textColor = 0;
            this.menus[1].isOpen = false;
            this.menus[1].visible = false;
            this.menus[1].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
            this.menus[1].setCursorItem(0, 0);
            this.menus[1].setCursorItem(-1, 1);
        }

        // Sound prompt: the soft-key cursor items 2 and 7 send 181, which turns sound on, and 182,
        // which turns it off.
        this.menus[2] = new MenuList();
        this.menus[2].setup(1, 2, 3);
        this.menus[2].setItem(0, 1, null, frames1, -1);
        this.menus[2].setItem(1, 1, DeviceUtil.getText(38), null, -1);
        this.menus[2].setColors(
                16777215,
                16777215);
        this.menus[2].textColor = 0;
        this.menus[2].isOpen = false;
        this.menus[2].visible = false;
        this.menus[2].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[2].setCursorItem(2, 0);
        this.menus[2].setCursorItem(7, 1);
        this.menus[2].setItemPending(2, 181);
        this.menus[2].setItemPending(7, 182);

        // Start menu. Slot 0 holds the platform label when linked, or the link entry when neither
        // linked nor in expert mode. The play entry sits in slot 1, but in expert mode it takes
        // slot 0 and replaces what was set there. The link entry moves to slot 4 in expert mode or
        // when linked.
        this.menus[3] = new MenuList();
        this.menus[3].setup(0, 8, 0);
        if (platformLinked) {
            String text = platformSession.getMenuLabel();
            if (text != null) {
                this.menus[3].setItem(0,
                        0,
                        text, frames19, 212);
            }
        } else if (!platformLinked && !expertMode) {
            if (DeviceUtil.getFeature(5) != null) {
                this.menus[3].setItem(0, 0,
                        DeviceUtil.getText(26), frames19,
                        184);
            }
        } else if (!platformLinked && expertMode && DeviceUtil.getFeature(5) != null) {
            this.menus[3].setItem(4, 0,
                    DeviceUtil.getText(26), frames19,
                    184);
        }

        if (!expertMode) {
            this.menus[3].setItem(1,
                    0,
                    DeviceUtil.getText(39),
                    frames26, 202);
        } else {
            this.menus[3].setItem(0,
                    0,
                    DeviceUtil.getText(39),
                    frames26, 202);
        }

        this.menus[3].setItem(3,
                0,
                DeviceUtil.getText(40),
                frames33, 4);

        if (DeviceUtil.getFeature(5) != null && platformLinked) {
            this.menus[3].setItem(4, 0,
                    DeviceUtil.getText(26), frames19,
                    184);
        }
        this.menus[3].setItem(5, 0,
                DeviceUtil.getText(41),
                frames21, 5);
        this.menus[3].setItem(6, 0,
                DeviceUtil.getText(50),
                frames16, 10);
        // Title image when it has been loaded, text otherwise.
        if (screenImages[43] != null) {
            this.menus[3].setTitle(null, screenImages[43]);
        } else {
            this.menus[3].setTitle(DeviceUtil.getText(35), null);
        }

        this.menus[3].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[3].setCursorItem(0, 0);
        this.menus[3].setCursorItem(6, 1);

        // Options menu: reset (198), language (6, only with several languages) and the sound
        // option (180).
        this.menus[4] = new MenuList();
        this.menus[4].setup(0, 4, 0);
        this.menus[4].setItem(0, 0,
                DeviceUtil.getText(42),
                frames38, 198);
        if (DeviceUtil.getLanguages().length > 1) {
            this.menus[4].setItem(2, 0,
                    DeviceUtil.getText(44),
                    frames22, 6);
        }
        this.menus[4].setItemWithOptions(3,
                DeviceUtil.getText(43), frames35, options, null,
                180);
        this.menus[4].setTitle(DeviceUtil.getText(40), null);
        this.menus[4].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[4].setCursorItem(0, 0);
        this.menus[4].setCursorItem(5, 1);

        // Options language menu; it is made visible only when some language name differs from all
        // six names compared below.
        if (DeviceUtil.getLanguages().length > 1) {
            String[][] languages;
            int length = (languages = DeviceUtil.getLanguages()).length;
            this.menus[6] = new MenuList();
            this.menus[6].setup(0,
                    length,
                    0);
            for (int i = 0; i < length; i++) {
                String text = languages[i][0];
                this.menus[6].setItem(i, 0, text, null, 105);
            }

            this.menus[6].setTitle(DeviceUtil.getText(44), null);
            for (int i = 0; i < length; i++) {
                String text;
                if ((text = languages[i][0]).compareTo("English") != 0
                        && text.compareTo("Deutsch") != 0
                        && text.compareTo("Fran\u00ef\u00bf\u00bdais") != 0
                        && text.compareTo("Italiano") != 0
                        && text.compareTo("Portugu\u00ef\u00bf\u00bds") != 0
                        && text.compareTo("Espa\u00ef\u00bf\u00bdol") != 0) {
                    this.menus[6].visible = true;
                    break;
                }
            }

            this.menus[6].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
            this.menus[6].setCursorItem(0, 0);
            this.menus[6].setCursorItem(5, 1);
        }

        // Reset confirmation: confirming sends 187, which opens reset screen 114.
        this.menus[18] = new MenuList();
        this.menus[18].setup(1, 1, 3);
        this.menus[18].setItem(0, 1, DeviceUtil.getText(45), null, -1);
        this.menus[18].setTitle(DeviceUtil.getText(42), null);
        this.menus[18].setFont(menuFont);
        this.menus[18].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[18].setCursorItem(1, 0);
        this.menus[18].setCursorItem(5, 1);
        this.menus[18].setItemPending(1, 187);
        this.menus[18].textColor = 0;

        // Restart confirmation from the in-game menu: confirming sends 213, which opens screen
        // 133.
        this.menus[19] = new MenuList();
        this.menus[19].setup(1, 2, 3);
        this.menus[19].setItem(1, 1, DeviceUtil.getText(154), null, -1);
        this.menus[19].setTitle(DeviceUtil.getText(151), null);
        this.menus[19].setFont(menuFont);
        this.menus[19].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[19].setCursorItem(2, 0);
        this.menus[19].setCursorItem(7, 1);
        this.menus[19].setItemPending(2, 213);
        this.menus[19].textColor = 0;

        // Text pages 9, 7 and 8, plus about page 10, whose first line depends on platformLinked;
        // all of them use menuFont.
        this.menus[9] = new MenuList();
        this.menus[9].setup(1, 4, 0);
        this.menus[9].setItem(0, 1, DeviceUtil.getText(78), null, -1);
        this.menus[9].setTitle(DeviceUtil.getText(49), null);
        this.menus[9].setFont(menuFont);
        this.menus[9].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[9].setCursorItem(5, 1);
        this.menus[9].textColor = 0;

        this.menus[5] = new MenuList();
        this.menus[5].setup(0, 4, 0);
        this.menus[5].setItem(0, 0,
                DeviceUtil.getText(47), frames21,
                7);
        this.menus[5].setItem(1, 0,
                DeviceUtil.getText(48), frames21,
                8);
        this.menus[5].setItem(2, 0,
                DeviceUtil.getText(49), frames21,
                9);
        this.menus[5].setTitle(DeviceUtil.getText(41), null);
        this.menus[5].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[5].setCursorItem(0, 0);
        this.menus[5].setCursorItem(5, 1);

        this.menus[7] = new MenuList();
        this.menus[7].setup(1, 4, 0);
        this.menus[7].setItem(0, 1, DeviceUtil.getText(53), null, -1);
        this.menus[7].setTitle(DeviceUtil.getText(47), null);
        this.menus[7].setFont(menuFont);
        this.menus[7].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[7].setCursorItem(5, 1);
        this.menus[7].textColor = 0;

        this.menus[8] = new MenuList();
        this.menus[8].setup(1, 4, 0);
        this.menus[8].setItem(0, 1, DeviceUtil.getText(54), null, -1);
        this.menus[8].setTitle(DeviceUtil.getText(48), null);
        this.menus[8].setFont(menuFont);
        this.menus[8].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[8].setCursorItem(5, 1);
        this.menus[8].textColor = 0;

        this.menus[10] = new MenuList();
        this.menus[10].setup(1, 4, 0);
        if (!platformLinked) {
            this.menus[10].setItem(0, 1, DeviceUtil.getText(55), null, -1);
        } else {
            this.menus[10].setItem(0, 1, DeviceUtil.getText(56), null, -1);
        }

        this.menus[10].setItem(1, 1, null, null, 2);
        this.menus[10].setItem(2, 1, DeviceUtil.getText(57), null, -1);
        this.menus[10].setTitle(DeviceUtil.getText(50), null);
        this.menus[10].setFont(menuFont);
        this.menus[10].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[10].setCursorItem(5, 1);
        this.menus[10].textColor = 0;

        // Mode menu 11 with the career entry (199).
        this.menus[11] = new MenuList();
        this.menus[11].setup(0, 3, 0);
        this.menus[11].setItem(0, 0,
                DeviceUtil.getText(91), frames34,
                199);
        this.menus[11].setTitle(DeviceUtil.getText(58), null);
        this.menus[11].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[11].setCursorItem(0, 0);
        this.menus[11].setCursorItem(5, 1);

        // World and level lists; updateScreenMenu rewrites their items each time they are entered.
        this.menus[13] = new MenuList();
        this.menus[13].setup(0, 5, 0);
        this.menus[13].setItem(0, 0,
                DeviceUtil.getText(64), frames121,
                111);
        this.menus[13].setItem(1, 0,
                DeviceUtil.getText(65), frames122, 111);
        this.menus[13].setItem(2, 0,
                DeviceUtil.getText(66), frames123,
                111);
        this.menus[13].setItem(3, 0,
                DeviceUtil.getText(67), frames124, 111);
        this.menus[13].setItem(4, 0,
                DeviceUtil.getText(68), frames125, 111);
        this.menus[13].setTitle(DeviceUtil.getText(61), null);
        this.menus[13].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[13].setCursorItem(0, 0);
        this.menus[13].setCursorItem(5, 1);

        this.menus[14] = new MenuList();
        this.menus[14].setup(0, 9, 0);
        this.menus[14].setItem(0, 0,
                DeviceUtil.getText(69), frames3,
                112);
        this.menus[14].setItem(1, 0,
                DeviceUtil.getText(70), frames3,
                112);
        this.menus[14].setItem(2, 0,
                DeviceUtil.getText(71), frames3,
                112);
        this.menus[14].setItem(3, 0,
                DeviceUtil.getText(72), frames3,
                112);
        this.menus[14].setItem(4, 0,
                DeviceUtil.getText(73), frames3,
                112);
        this.menus[14].setItem(5, 0,
                DeviceUtil.getText(74), frames3,
                112);
        this.menus[14].setItem(6, 0,
                DeviceUtil.getText(75), frames3,
                112);
        this.menus[14].setItem(7, 0,
                DeviceUtil.getText(76), frames3,
                112);
        this.menus[14].setItem(8, 0,
                DeviceUtil.getText(77), frames3,
                112);
        this.menus[14].setTitle(DeviceUtil.getText(62), null);
        this.menus[14].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[14].setCursorItem(0, 0);
        this.menus[14].setCursorItem(5, 1);

        // Character select: both entries send 114, which reads the highlighted index.
        this.menus[15] = new MenuList();
        this.menus[15].setup(0, 4, 0);
        this.menus[15].setItem(0, 0,
                DeviceUtil.getText(94),
                frames40, 114);
        this.menus[15].setItem(1, 0,
                DeviceUtil.getText(95),
                frames41, 114);
        this.menus[15].setTitle(DeviceUtil.getText(63), null);
        this.menus[15].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[15].setCursorItem(0, 0);
        this.menus[15].setCursorItem(5, 1);

        // Exit confirmation: 194 quits, 195 goes back.
        this.menus[21] = new MenuList();
        this.menus[21].setup(1, 1, 3);
        this.menus[21].setItem(0, 1, DeviceUtil.getText(37), null, -1);
        this.menus[21].setTitle(DeviceUtil.getText(36), null);
        this.menus[21].setFont(menuFont);
        this.menus[21].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[21].setCursorItem(2, 0);
        this.menus[21].setCursorItem(7, 1);
        this.menus[21].setItemPending(2, 194);
        this.menus[21].setItemPending(7, 195);
        this.menus[21].textColor = 0;

        // In-game menu: resume (102), sound (196) and restart (215).
        this.menus[0] = new MenuList();
        this.menus[0].setup(0, 4, 0);
        this.menus[0].setItem(0, 0,
                DeviceUtil.getText(97), frames18,
                102);
        this.menus[0].setItemWithOptions(2,
                DeviceUtil.getText(43), frames35, options, null,
                196);
        this.menus[0].setItem(3, 0,
                DeviceUtil.getText(151), frames38,
                215);
        this.menus[0].setTitle(DeviceUtil.getText(96), null);
        this.menus[0].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[0].setCursorItem(0, 0);
        this.menus[0].setCursorItem(13, 1);

        // Confirmation on screen 20: 200 goes to the start menu, 201 goes back.
        this.menus[20] = new MenuList();
        this.menus[20].setup(1, 1, 3);
        this.menus[20].setItem(0, 1, DeviceUtil.getText(12), null, -1);
        this.menus[20].setTitle("PLEASE CONFIRM", null);
        this.menus[20].setFont(menuFont);
        this.menus[20].resize(DeviceUtil.getWidth(), DeviceUtil.getHeight());
        this.menus[20].setCursorItem(2, 0);
        this.menus[20].setCursorItem(7, 1);
        this.menus[20].setItemPending(2, 200);
        this.menus[20].setItemPending(7, 201);
        this.menus[20].textColor = 0;

        // labels is indexed by player number 1 or 2; worldLabels holds text 103 formatted with 1
        // and with 2.
        this.labels = new String[3];
        this.labels[1] = DeviceUtil.getText(94);
        this.labels[2] = DeviceUtil.getText(95);
        this.worldLabels = new String[2];
        for (int i = 0; i < 2; i++) {
            String[] args = new String[]{
                "" + (i + 1)
            };
            this.worldLabels[i] = DeviceUtil.formatText(DeviceUtil.getText(103), args);
        }

    }

    /**
     * Perform one stage of the startup loading sequence.
     */
    private void loadImageGroup() {
        // Runs one stage per call: 28 stages, 0 to 27, where stages without a case only count.
        // Screen 130 skips most menu images, the board and the menu build, and reloads only the
        // shared images.
        switch (stepCounter) {
            case 0:
                ResourceLoader.init();
                loadSpriteTable();
                loadFonts();
                break;
            case 1:
                GameState.loadData();
                // Created once, so a reload keeps earlier images in the slots it skips.
                if (screenImages == null) {
                    screenImages = new Image[127];
                }
                if (currentScreen != 130) {
                    screenImages[0] = DeviceUtil.loadImage(393223);
                    screenImages[2] = DeviceUtil.loadImage(1376256);
                    screenImages[1] = DeviceUtil.loadImage(393224);
                    screenImages[3] = DeviceUtil.loadImage(458754);
                    screenImages[4] = DeviceUtil.loadImage(524288);
                }
                break;
            case 2:
                if (currentScreen != 130) {
                    screenImages[5] = DeviceUtil.loadImage(524289);
                    screenImages[6] = DeviceUtil.loadImage(589824);
                    screenImages[7] = DeviceUtil.loadImage(589825);
                    screenImages[8] = DeviceUtil.loadImage(655360);
                }
                break;
            case 3:
                screenImages[15] = DeviceUtil.loadImage(851969);
                screenImages[12] = DeviceUtil.loadImage(851970);
                screenImages[13] = DeviceUtil.loadImage(851971);
                screenImages[45] = DeviceUtil.loadImage(1835008);
                break;
            case 4:
                screenImages[14] = DeviceUtil.loadImage(851972);
                if (needsReload) {
                    needsReload = false;
                }
                if (currentScreen != 130) {
                    screenImages[16] = DeviceUtil.loadImage(917504);
                    screenImages[17] = DeviceUtil.loadImage(917505);
                    screenImages[18] = DeviceUtil.loadImage(917506);
                    screenImages[19] = DeviceUtil.loadImage(983040);
                }
                break;
            case 5:
                if (currentScreen != 130) {
                    screenImages[20] = DeviceUtil.loadImage(983041);
                    screenImages[21] = DeviceUtil.loadImage(983042);
                    screenImages[22] = DeviceUtil.loadImage(1048576);
                    screenImages[23] = DeviceUtil.loadImage(1048577);
                    screenImages[24] = DeviceUtil.loadImage(1048578);
                }
                break;
            case 6:
                if (currentScreen != 130) {
                    screenImages[25] = DeviceUtil.loadImage(1048579);
                    screenImages[26] = DeviceUtil.loadImage(1048580);
                }
                break;
            case 7:
                if (currentScreen != 130) {
                    screenImages[31] = DeviceUtil.loadImage(1048581);
                    screenImages[32] = DeviceUtil.loadImage(1114112);
                    screenImages[33] = DeviceUtil.loadImage(1114113);
                    screenImages[34] = DeviceUtil.loadImage(1179648);
                    screenImages[35] = DeviceUtil.loadImage(1179649);
                    screenImages[36] = DeviceUtil.loadImage(1245184);
                }
                break;
            case 8:
                if (currentScreen != 130) {
                    screenImages[37] = DeviceUtil.loadImage(1245185);
                    screenImages[38] = DeviceUtil.loadImage(1245186);
                }
                screenImages[40] = DeviceUtil.loadImage(1245187);
                screenImages[41] = DeviceUtil.loadImage(1245188);
                break;
            case 9:
                if (needsBoardReset) {
                    computeTotalScore();
                    needsBoardReset = false;
                }
                if (currentScreen != 130) {
                    screenImages[43] = DeviceUtil.loadImage(1310720);
                }
                screenImages[121] = DeviceUtil.loadImage(655361);
                screenImages[122] = DeviceUtil.loadImage(720896);
                screenImages[123] = DeviceUtil.loadImage(720897);
                screenImages[124] = DeviceUtil.loadImage(786432);
                screenImages[125] = DeviceUtil.loadImage(786433);
                break;
            case 11:
                if (currentScreen != 130) {
                    screenImages[48] = GameState.loadImage(65537, 0);
                    screenImages[49] = GameState.loadImage(65540, 0);
                }
                break;
            case 22:
                if (needsSaveFlush) {
                    saveProgress();
                    needsSaveFlush = false;
                }
                break;
            case 24:
                if (currentScreen != 130) {
                    board = new GameState(0,
                            0, DeviceUtil.getWidth(),
                            DeviceUtil.getHeight());
                }
                break;
            case 25:
                this.hudImages = new Image[3];
                this.hudImages[1] = DeviceUtil.loadImage(458752);
                this.hudImages[2] = DeviceUtil.loadImage(458753);
                this.viewport = new Sprite(ResourceLoader.load(2097213, true));
                MenuList.loadCursorFrames();
                break;
            case 27:
                if (currentScreen != 130) {
                    buildMenus();
                }
                break;
            default:
                break;
        }
        // After stage 27 the counter becomes -1, which onKeyEvent treats as finished.
        stepCounter++;
        if (stepCounter >= 28) {
            stepCounter = -1;
        }
    }

    /**
     * Set up the music track resource ids; -1 means no track.
     */
    private void initKeySets() {
        // Slots 0 to 4 are the menu and race tracks chosen by updateKeyMask.
        this.musicTracks = new int[13];
        this.musicTracks[0] = 1900544;
        this.musicTracks[1] = 1966080;
        this.musicTracks[2] = 1966081;
        this.musicTracks[3] = 2031616;
        this.musicTracks[4] = 2097152;
        this.musicTracks[5] = -1;
        this.musicTracks[6] = -1;
        this.musicTracks[7] = -1;
        this.musicTracks[8] = -1;
        this.musicTracks[9] = -1;
        this.musicTracks[10] = -1;
        this.musicTracks[11] = -1;
        this.musicTracks[12] = 2097153;
    }

    /**
     * Called when the application changes state.
     * Handles screen resize (4), start-up (2), pause (0 and 1) and the platform screen (5).
     */
    @Override
    public final void onStateChange(int state) {
        // Resize: menus and boxes take the new height. On game screens the board runs a load step
        // and the in-game menu opens; otherwise the current menu, on screens 0..21 that have one,
        // is refreshed.
        if (state == 4) {
            this.screenHeight = DeviceUtil.getHeight();
            if (this.menus != null) {
                for (int i = 0; i <= 21; i++) {
                    if (this.menus[i] != null) {
                        this.menus[i].resize(DeviceUtil.getWidth(), this.screenHeight);
                    }
                }
            }
            if (this.confirmMenu != null) {
                this.confirmMenu.resize(DeviceUtil.getWidth(), this.screenHeight);
            }
            if (this.messageMenu != null) {
                this.messageMenu.resize(this.messageWidth, this.screenHeight >> 1);
                this.messageY = this.screenHeight - this.messageHeight - DeviceUtil.getSoftKeyHeight();
            }
            if (currentScreen > 21
                    && currentScreen != 110 && currentScreen != 112 && currentScreen != 114 && currentScreen != 120 && currentScreen != 121
                    && currentScreen != 130 && currentScreen != 22 && currentScreen != 23
                    && currentScreen != 133 && currentScreen != 111) {
                board.loadStep();
                this.resetMenuState();
            } else if (currentScreen <= 21) {
                this.menus[currentScreen - 0].refresh();
            }
        }
        // Start-up order: music table, settings (including the language), progress, platform
        // session, then loading screen 120, whose stages build the fonts and menus.
        if (state == 2) {
            pendingTargets[4] = -1;
            this.initKeySets();
            this.loadSettings();
            this.loadProgress();
            long timeCurrentMillis = System.currentTimeMillis();
            platformSession = DeviceUtil.getPlatformSession();
            platformLinked = (platformSession.getState() == 4);
            this.tileImage = DeviceUtil.loadImage(1572868);
            this.changeScreen(120, false);
        }
        // Pause: held keys are dropped and the in-game menu is requested for the next update.
        if (state == 0) {
            inputFlags = 0;
            this.resetRequested = true;
        }
        // State 1 only drops held keys.
        if (state == 1) {
            inputFlags = 0;
            return;
        }
        // Opens the platform screen, remembered for back.
        if (state == 5) {
            this.changeScreen(113, true);
        }
    }

    /**
     * Start or stop the music track that belongs to the current screen.
     */
    public final void updateKeyMask() {
        // Chooses the music for the current screen and starts it only when it differs from the
        // track in pendingTargets[0], so repeated calls do not restart it. With sound off or a
        // pause requested the choice is -1, which stops the music.
        int mask = -1;
        if (vibrationOn && !resetRequested) {
            switch (currentScreen) {
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    mask = this.musicTracks[0];
                    break;
                case 28:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 40:
                    // Race screens: world 0 uses track 1, world 1 track 3, worlds 2 and 4 track 4,
                    // and world 3 track 2.
                    switch (pendingTargets[2]) {
                        case 0:
                            mask = this.musicTracks[1];
                            break;
                        case 1:
                            mask = this.musicTracks[3];
                            break;
                        case 2:
                        case 4:
                            mask = this.musicTracks[4];
                            break;
                        case 3:
                            mask = this.musicTracks[2];
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // suppressPending skips one change and is then cleared, whether or not a change was due.
        if (mask != pendingTargets[0] && !suppressPending) {
            if (mask == -1) {
                DeviceUtil.stopMusic();
                pendingTargets[0] = -1;
            } else {
                DeviceUtil.stopMusic();
                DeviceUtil.stopMusic();
                DeviceUtil.playSound(mask, -1);
                pendingTargets[0] = mask;
            }
        }
        suppressPending = false;
    }

    /**
     * Set up the link menu texts and icons.
     */
    private static final void showExitPrompt() {
        // Gives LinkMenu four titles and subtitles. The three icons are loaded once and cached,
        // and the fourth entry has none.
        String[] texts = {
            DeviceUtil.getText(28),
            DeviceUtil.getText(29),
            DeviceUtil.getText(30),
            DeviceUtil.getText(26)
        };
        String[] subTexts = {
            DeviceUtil.getText(31),
            DeviceUtil.getText(32),
            DeviceUtil.getText(33),
            DeviceUtil.getText(24)
        };
        if (DCValley3D.cachedIcons == null) {
            DCValley3D.cachedIcons = new Image[]{DeviceUtil.loadImage(1638402),
                                                 DeviceUtil.loadImage(1703936),
                                                 DeviceUtil.loadImage(1769472),
                                                 null};
        }
        LinkMenu.show(texts, null, subTexts, DCValley3D.cachedIcons);
    }

    /**
     * Tile the background image across an area, anchored according to mode.
     */
    public final void fillBackground(Graphics graphics, int areaWidth, int areaHeight, int mode) {
        // The tile step is the image height. The loops run one tile past the area so partial tiles
        // cover the edges; mode picks the anchor and direction: 0 bottom-up, 1 top-down, 2
        // right-to-left, 3 left-to-right.
        int tileSize = this.tileImage.getHeight();
        for (int x = 0; x < areaWidth + tileSize; x += tileSize) {
            for (int y = 0; y < areaHeight + tileSize; y += tileSize) {
                switch (mode) {
                    case 0:
                        graphics.drawImage(this.tileImage, x, areaHeight - y, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 1:
                        graphics.drawImage(this.tileImage, x, y, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        graphics.drawImage(this.tileImage, areaWidth - x, y, Graphics.VCENTER | Graphics.RIGHT);
                        break;
                    case 3:
                        graphics.drawImage(this.tileImage, x, y, Graphics.VCENTER | Graphics.LEFT);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Update star count for the world and check whether the next world opens.
     */
    public static void updateWorldScore() {
        // Stars depend on how far the world's total is below its target sum. Remaining 0 or less
        // gives 0 stars, 5 or more gives 5, and 1 to 4 leaves the stored count as it was. Example:
        // targets 270 and total 262 give remaining 8 and 5 stars.
        DCValley3D.remainingScore = DCValley3D.worldMaxScore[DCValley3D.currentWorld]
                                    - DCValley3D.worldTotal[DCValley3D.currentWorld];
        if (DCValley3D.remainingScore <= 0) {
            DCValley3D.starsEarned[DCValley3D.currentWorld] = 0;
        } else if (DCValley3D.remainingScore >= 5) {
            DCValley3D.starsEarned[DCValley3D.currentWorld] = 5;
        }
        // Recounts stars across all five worlds.
        DCValley3D.totalStars = 0;
        for (int i = 0; i < 5; i++) {
            DCValley3D.totalStars += DCValley3D.starsEarned[i];
        }
        // When the stars reach the next world's threshold and this world's end was reached, a
        // reward becomes pending. If the frontier has also reached this world's start, one more
        // world opens and the world's flag is cleared, so the reward fires only once.
        if (DCValley3D.totalStars >= GameData.worldThresholds[DCValley3D.worldsCleared + 1]
                && DCValley3D.worldUnlocked[DCValley3D.currentWorld]) {
            DCValley3D.pendingReward = true;
            if (DCValley3D.totalPlayed >= DCValley3D.currentWorld * 9) {
                ++DCValley3D.worldsCleared;
                DCValley3D.levelCleared = false;
                DCValley3D.worldUnlocked[DCValley3D.currentWorld] = DCValley3D.levelCleared;
            }
        }
    }
}
