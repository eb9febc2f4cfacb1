/*
 * Holds a game session's values and turns them into a byte stream and back. The constructor
 * allocates the arrays and objects at fixed sizes. writeState emits the fields as big-endian ints,
 * one-byte booleans and length-prefixed UTF strings, and readState consumes them in the same order
 * into those preallocated arrays. Neither method writes tags or array lengths, so the format is
 * nothing but their shared field order and constant loop bounds. Changing one method without the
 * other shifts every value that follows the change.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameState {
    int mapWidth;
    int gameMode;
    public int playerCount;
    public int currentPlayer;
    public boolean inChampionship;
    /**
     * The slot arrays share their first index with slotNames, and slotTimes is 4 by 3. The
     * constructor and both stream methods hardcode 4 slots and 3 times, so resizing means changing
     * all three places.
     */
    int[] slotNations;
    int[][] slotTimes;
    int[] slotTotals;
    int[] slotTurns;
    String[] slotNames;
    /**
     * Parallel 4 by 10 grids: each [i][j] is one entry of a value, a name and a flag, and the
     * stream methods move the three together.
     */
    int[][] tableValues;
    String[][] tableNames;
    boolean[][] tableNewEntries;
    boolean soundOff;
    boolean skipInstructions;
    int difficultyLevel;
    int event;
    int level;
    int timer;
    int combo;
    int bonus;
    /**
     * Two MotionState objects created once by the constructor; readState fills them in place
     * through their own readState rather than replacing them.
     */
    MotionState[] players;
    /**
     * playerIds, playerX, playerY, playerState and playerHealth are length 2 and indexed like
     * players; the stream methods interleave them with each MotionState per index.
     */
    int[] playerIds;
    boolean scrolling;
    boolean finished;
    int[] playerX;
    int[] playerY;
    int[] playerState;
    int tick;
    int delay;
    int spawnCount;
    int speed;
    int gravity;
    int friction;
    boolean dirty;
    boolean won;
    boolean[] keyHeld;
    int roundCount;
    int maxHealth;
    int[] ammo;
    int reloads;
    int coins;
    int kills;
    int difficulty;
    int stage;
    int checkpoint;
    int pauseTicks;
    int cameraX;
    int[] playerHealth;
    int cameraY;
    int shakeAmount;
    int volume;
    int musicOn;
    int hintShown;
    int[] itemIds;
    int itemCount;
    int unlockMask;
    int hasKey;
    int gold;
    int rank;
    int goalX;
    int goalY;
    int[] enemyIds;
    int enemyHp;
    int waveIndex;
    int[] enemyX;
    int[] enemyY;
    int cursor;
    int[] flags;
    int page;
    boolean soundOn;
    boolean vibrate;
    boolean[] alive;
    boolean[] active;
    boolean[] trapped;
    boolean gameOver;
    boolean lowPower;
    int targetX;
    int targetY;
    int spawnX;
    int spawnY;
    int dropCount;
    int lastHit;
    int[] doorOpen;
    int bossPhase;
    int bossHp;
    /**
     * Eight parallel bullet entries, streamed together as x, y and life per index.
     */
    int[] bulletX;
    int[] bulletY;
    int[] bulletLife;
    boolean boss;
    boolean runUnderWay;
    boolean runAfterInstructions;
    int slotCount;

    /**
     * Array sizes here must match the loop bounds in readState and writeState. A shorter array
     * throws ArrayIndexOutOfBoundsException there, and a longer one leaves its extra entries out
     * of the stream.
     */
    public GameState() {
        this.inChampionship = false;
        this.slotNations = new int[4];
        this.slotTimes = new int[4][3];
        this.slotTotals = new int[4];
        this.slotTurns = new int[4];
        this.slotNames = new String[4];
        this.tableValues = new int[4][10];
        this.tableNames = new String[4][10];
        this.tableNewEntries = new boolean[4][10];
        this.players = new MotionState[2];
        this.playerIds = new int[2];
        this.playerX = new int[2];
        this.playerY = new int[2];
        this.playerState = new int[2];
        this.keyHeld = new boolean[2];
        this.ammo = new int[2];
        this.playerHealth = new int[2];
        this.flags = new int[20];
        this.enemyIds = new int[2];
        this.enemyX = new int[2];
        this.enemyY = new int[2];
        this.alive = new boolean[2];
        this.active = new boolean[2];
        this.itemIds = new int[5];
        this.trapped = new boolean[5];
        this.doorOpen = new int[2];
        this.bulletX = new int[8];
        this.bulletY = new int[8];
        this.bulletLife = new int[8];

        // Names start as empty strings so writeState has a non-null string to encode for each
        // entry even before any readState.
        for (int i = 0; i < 4; i++) {
            this.slotNames[i] = new String();
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                this.tableNames[i][j] = new String();
            }
        }

        // readState calls into these objects rather than creating them, so they must exist before
        // the first read.
        for (int i = 0; i < 2; i++) {
            this.players[i] = new MotionState();
        }
    }

    /**
     * Overwrites the fields from in in the order writeState produces. If the stream ends early,
     * DataInputStream throws EOFException partway, and the fields read before that point already
     * hold new values. Each string arrives through readUTF as a two-byte length followed by
     * modified UTF-8.
     */
    public final void readState(DataInputStream in) throws IOException {
        this.mapWidth = in.readInt();
        this.gameMode = in.readInt();
        this.playerCount = in.readInt();
        this.currentPlayer = in.readInt();
        this.inChampionship = in.readBoolean();

        // Each slot is read as its three slotTimes entries, then nation, total, turns and name, so
        // one slot takes 24 bytes plus its string.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                this.slotTimes[i][j] = in.readInt();
            }

            this.slotNations[i] = in.readInt();
            this.slotTotals[i] = in.readInt();
            this.slotTurns[i] = in.readInt();
            this.slotNames[i] = in.readUTF();
        }

        // Forty table entries follow, row by row, each an int, a string and a boolean: 5 bytes
        // plus the string.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                this.tableValues[i][j] = in.readInt();
                this.tableNames[i][j] = in.readUTF();
                this.tableNewEntries[i][j] = in.readBoolean();
            }
        }

        this.soundOff = in.readBoolean();
        this.skipInstructions = in.readBoolean();
        this.difficultyLevel = in.readInt();
        this.event = in.readInt();
        this.level = in.readInt();
        this.timer = in.readInt();
        this.combo = in.readInt();
        this.bonus = in.readInt();

        // Per player, MotionState reads its own bytes first and five ints follow. Every later
        // field depends on MotionState's readState consuming exactly what its writeState produced.
        for (int i = 0; i < 2; i++) {
            this.players[i].readState(in);
            this.playerIds[i] = in.readInt();
            this.playerX[i] = in.readInt();
            this.playerY[i] = in.readInt();
            this.playerState[i] = in.readInt();
            this.playerHealth[i] = in.readInt();
        }

        this.scrolling = in.readBoolean();
        this.finished = in.readBoolean();
        this.tick = in.readInt();
        this.delay = in.readInt();
        this.spawnCount = in.readInt();
        this.speed = in.readInt();
        this.gravity = in.readInt();
        this.friction = in.readInt();
        this.dirty = in.readBoolean();
        this.won = in.readBoolean();
        this.roundCount = in.readInt();
        this.maxHealth = in.readInt();
        this.reloads = in.readInt();
        this.coins = in.readInt();
        this.kills = in.readInt();
        this.difficulty = in.readInt();
        this.stage = in.readInt();
        this.checkpoint = in.readInt();
        this.pauseTicks = in.readInt();
        this.cameraX = in.readInt();
        this.cameraY = in.readInt();
        this.shakeAmount = in.readInt();
        this.volume = in.readInt();
        this.musicOn = in.readInt();

        // keyHeld and ammo are interleaved per player, one boolean then one int, rather than
        // streamed as two separate blocks.
        for (int i = 0; i < 2; i++) {
            this.keyHeld[i] = in.readBoolean();
            this.ammo[i] = in.readInt();
        }

        this.hintShown = in.readInt();
        this.itemCount = in.readInt();
        this.unlockMask = in.readInt();
        this.hasKey = in.readInt();
        this.gold = in.readInt();
        this.rank = in.readInt();
        this.goalX = in.readInt();
        this.goalY = in.readInt();
        this.enemyHp = in.readInt();
        this.waveIndex = in.readInt();
        this.cursor = in.readInt();
        this.page = in.readInt();
        this.soundOn = in.readBoolean();
        this.vibrate = in.readBoolean();
        this.gameOver = in.readBoolean();
        this.lowPower = in.readBoolean();

        // Twenty ints, 80 bytes, in index order.
        for (int i = 0; i < 20; i++) {
            this.flags[i] = in.readInt();
        }

        // Per enemy, three ints and two booleans: 14 bytes, 28 for both.
        for (int i = 0; i < 2; i++) {
            this.enemyIds[i] = in.readInt();
            this.enemyX[i] = in.readInt();
            this.enemyY[i] = in.readInt();
            this.alive[i] = in.readBoolean();
            this.active[i] = in.readBoolean();
        }

        // All five items are read whatever itemCount holds, since the loop bound is the array
        // size; each takes 5 bytes.
        for (int i = 0; i < 5; i++) {
            this.itemIds[i] = in.readInt();
            this.trapped[i] = in.readBoolean();
        }

        this.targetX = in.readInt();
        this.targetY = in.readInt();
        this.spawnX = in.readInt();
        this.spawnY = in.readInt();
        this.dropCount = in.readInt();
        this.lastHit = in.readInt();
        this.bossPhase = in.readInt();
        this.bossHp = in.readInt();
        this.boss = in.readBoolean();

        for (int i = 0; i < 2; i++) {
            this.doorOpen[i] = in.readInt();
        }

        // Eight bullets of three ints each: 96 bytes.
        for (int i = 0; i < 8; i++) {
            this.bulletX[i] = in.readInt();
            this.bulletY[i] = in.readInt();
            this.bulletLife[i] = in.readInt();
        }

        // These three values close the record; anything after them in the stream is left for the
        // caller.
        this.runUnderWay = in.readBoolean();
        this.runAfterInstructions = in.readBoolean();
        this.slotCount = in.readInt();
    }

    /**
     * Writes the fields in the order readState expects, so a record written here and read back
     * into a fresh GameState restores the streamed values, provided MotionState's two methods
     * mirror each other. Flushing and closing out are left to the caller.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(this.mapWidth);
        out.writeInt(this.gameMode);
        out.writeInt(this.playerCount);
        out.writeInt(this.currentPlayer);
        out.writeBoolean(this.inChampionship);

        // Mirrors the slot loop in readState field for field.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                out.writeInt(this.slotTimes[i][j]);
            }

            out.writeInt(this.slotNations[i]);
            out.writeInt(this.slotTotals[i]);
            out.writeInt(this.slotTurns[i]);
            // writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535
            // bytes, and by then the earlier fields are already in out.
            out.writeUTF(this.slotNames[i]);
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                out.writeInt(this.tableValues[i][j]);
                out.writeUTF(this.tableNames[i][j]);
                out.writeBoolean(this.tableNewEntries[i][j]);
            }
        }

        out.writeBoolean(this.soundOff);
        out.writeBoolean(this.skipInstructions);
        out.writeInt(this.difficultyLevel);
        out.writeInt(this.event);
        out.writeInt(this.level);
        out.writeInt(this.timer);
        out.writeInt(this.combo);
        out.writeInt(this.bonus);

        // MotionState writes before the five ints, matching the read order.
        for (int i = 0; i < 2; i++) {
            this.players[i].writeState(out);
            out.writeInt(this.playerIds[i]);
            out.writeInt(this.playerX[i]);
            out.writeInt(this.playerY[i]);
            out.writeInt(this.playerState[i]);
            out.writeInt(this.playerHealth[i]);
        }

        out.writeBoolean(this.scrolling);
        out.writeBoolean(this.finished);
        out.writeInt(this.tick);
        out.writeInt(this.delay);
        out.writeInt(this.spawnCount);
        out.writeInt(this.speed);
        out.writeInt(this.gravity);
        out.writeInt(this.friction);
        out.writeBoolean(this.dirty);
        out.writeBoolean(this.won);
        out.writeInt(this.roundCount);
        out.writeInt(this.maxHealth);
        out.writeInt(this.reloads);
        out.writeInt(this.coins);
        out.writeInt(this.kills);
        out.writeInt(this.difficulty);
        out.writeInt(this.stage);
        out.writeInt(this.checkpoint);
        out.writeInt(this.pauseTicks);
        out.writeInt(this.cameraX);
        out.writeInt(this.cameraY);
        out.writeInt(this.shakeAmount);
        out.writeInt(this.volume);
        out.writeInt(this.musicOn);

        // One boolean and then one int per player, as readState expects.
        for (int i = 0; i < 2; i++) {
            out.writeBoolean(this.keyHeld[i]);
            out.writeInt(this.ammo[i]);
        }

        out.writeInt(this.hintShown);
        out.writeInt(this.itemCount);
        out.writeInt(this.unlockMask);
        out.writeInt(this.hasKey);
        out.writeInt(this.gold);
        out.writeInt(this.rank);
        out.writeInt(this.goalX);
        out.writeInt(this.goalY);
        out.writeInt(this.enemyHp);
        out.writeInt(this.waveIndex);
        out.writeInt(this.cursor);
        out.writeInt(this.page);
        out.writeBoolean(this.soundOn);
        out.writeBoolean(this.vibrate);
        out.writeBoolean(this.gameOver);
        out.writeBoolean(this.lowPower);

        for (int i = 0; i < 20; i++) {
            out.writeInt(this.flags[i]);
        }

        for (int i = 0; i < 2; i++) {
            out.writeInt(this.enemyIds[i]);
            out.writeInt(this.enemyX[i]);
            out.writeInt(this.enemyY[i]);
            out.writeBoolean(this.alive[i]);
            out.writeBoolean(this.active[i]);
        }

        // All five items are written regardless of itemCount.
        for (int i = 0; i < 5; i++) {
            out.writeInt(this.itemIds[i]);
            out.writeBoolean(this.trapped[i]);
        }

        out.writeInt(this.targetX);
        out.writeInt(this.targetY);
        out.writeInt(this.spawnX);
        out.writeInt(this.spawnY);
        out.writeInt(this.dropCount);
        out.writeInt(this.lastHit);
        out.writeInt(this.bossPhase);
        out.writeInt(this.bossHp);
        out.writeBoolean(this.boss);

        for (int i = 0; i < 2; i++) {
            out.writeInt(this.doorOpen[i]);
        }

        for (int i = 0; i < 8; i++) {
            out.writeInt(this.bulletX[i]);
            out.writeInt(this.bulletY[i]);
            out.writeInt(this.bulletLife[i]);
        }

        // Last three values of the record, matching the end of readState.
        out.writeBoolean(this.runUnderWay);
        out.writeBoolean(this.runAfterInstructions);
        out.writeInt(this.slotCount);
    }
}
