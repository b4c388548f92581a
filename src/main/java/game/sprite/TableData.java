/*
 * Holds game-wide static tables: byte count constants, a few preset arrays, and many array fields
 * that start as null until some code assigns them. The two lookup methods turn a kind code into a
 * column of the flat cellTable, which stores 12 columns per row, and return the byte found there.
 * A null cellTable makes any lookup that reaches the table throw NullPointerException.
 */
package game.sprite;

public class TableData {

    /**
     * Twenty-eight labels for 0 to 27, each padded to two digits, so index 7 gives "07"; an index
     * above 27 throws ArrayIndexOutOfBoundsException.
     */
    public static String[] numberLabels = {"00", "01", "02", "03", "04", "05",
        "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17",
        "18", "19", "20", "21", "22", "23", "24", "25", "26", "27"};

    public static final byte rowCount = 25;
    public static final byte baseCount = 4;
    public static final byte gridCount = 4;
    /**
     * Like the other null-initialised arrays, this throws NullPointerException if indexed before
     * an array is assigned.
     */
    public static short[][] gridMain = null;
    public static short[][] gridAlt = null;
    public static final byte shapeCount = 5;
    public static short[][] shapeMain = null;
    public static short[][] shapeAlt = null;
    public static final byte layerCount = 2;
    public static short[][] layerMain = null;
    public static short[][] layerAlt = null;
    public static byte[] layerFlags = null;
    public static short[] layerValues = null;
    public static byte[][] layerBytes = null;
    public static final byte partCount = 5;
    public static short[] partValues = null;
    public static short[] partValuesAlt = null;
    public static byte[] partFlags = null;
    public static final byte frameCount = 2;
    public static byte[] frameFlags = null;
    public static byte[] frameFlagsAlt = null;
    public static final byte pieceCount = 4;
    public static byte[] pieceFlags = null;
    public static short[] pieceValues = null;
    public static short[] pieceValuesAlt = null;
    public static byte[] pieceFlagsAlt = null;
    public static short[] pieceExtra = null;
    public static short[] pieceExtraAlt = null;
    public static short[][] pieceGrid = null;
    public static short[][][] pieceCube = null;
    public static final byte cellCount = 5;
    public static short[] cellValues = null;
    public static short[] cellValuesAlt = null;

    /**
     * Lookup table with 12 columns per row, read by getCellValue and getExtraCellValue
     */
    public static byte[] cellTable = null;
    /**
     * Row stride for cellTable: cell (row, column) sits at row * 12 + column, so row 2, column 3
     * is index 27.
     */
    public static final byte cellColumns = 12;
    public static String[] stageNames = null;
    public static String[] stageTexts = null;
    public static String[] stageHints = null;
    public static int[] stageValues = null;
    /**
     * Unlike most neighbouring counts, this and the other non-final counts can be reassigned at
     * run time.
     */
    public static byte markerCount = 4;
    public static int[] markerValues = null;
    public static byte badgeCount = 5;
    public static int[] badgeValues = null;
    public static byte bonusCount = 5;
    public static int[] bonusValues = null;
    public static byte slotCount = 4;
    public static byte[] slotFlags = null;
    public static byte[] slotFlagsAlt = null;
    public static byte[] slotFlagsExtra = null;
    public static final byte rankCount = 5;
    public static short[] rankValues = null;
    public static short[][] rankGrid = null;
    public static String[] rankNames = null;
    public static String[] rankTexts = null;
    public static String[] rankHints = null;
    public static String[] rankLabels = null;
    public static final byte modeCount = 2;
    public static byte[] modeFlags = null;
    public static final byte tierCount = 3;
    public static short[] tierValues = null;
    public static String[] tierNames = null;

    /**
     * Thirty-two signed entries ranging from -1 to 3; any index from 32 up throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[] levelDeltas = {-1, -1, -1,
        -1, -1, -1,
        -1, -1,  0,
        1,  1,  0,
        1,  1,  0,
        1,  1,  0,
        1,  1,  2,
        2,  2,  3,
        3,  3,  3,
        3,  3,  3,
        3,  3
    };

    public static final byte levelCount = 4;
    public static int[] levelValues = null;
    public static short[] levelOffsets = null;
    public static byte rewardCount = 10;
    public static short[] rewardValues = null;
    public static String[] rewardNames = null;
    public static byte[] rewardFlags = null;
    public static byte[] rewardTypes = null;
    public static byte[] rewardLevels = null;
    public static String[] rewardTexts = null;
    public static final byte optionCount = 4;
    public static byte[] optionFlags = null;
    public static final byte choiceCount = 4;
    public static byte[] choiceFlags = null;
    public static final byte tryLimit = 4;
    public static int[] tryValues = null;
    public static final byte effectCount = 4;
    public static byte[] effectFlags = null;
    public static short[][][] effectFrames = null;
    public static int[] effectValues = null;
    public static short[][][] effectFramesAlt = null;
    public static final byte pageCount = 7;
    public static String[] pageTitles = null;
    public static String[] pageTexts = null;
    public static String[] pageHints = null;
    public static String[] pageLabels = null;
    public static byte[][] pageLayout = null;
    public static String[] pageFooters = null;
    /**
     * Both action arrays hold six entries, so an index from 0 to 5 is valid in each.
     */
    public static byte[] actionWeights = {2, 1, 1, 1, 2, 1};
    public static byte[] actionDefaults = {1, 1, 1, 1, 1, 1};
    public static String[] serviceNumbers = {"10000001", "10000002", ""};

    /**
     * Reads the cell table for a row: kinds 2..9 use columns 0..7,
     * kinds 10 and 11 always give 2, any other kind gives 0.
     */
    public static byte getCellValue(int row, int kind) {
        // A column of -1 marks kinds with no table column; these return 0 without reading
        // cellTable, so a null table is harmless for them.
        int column = -1;
        switch (kind) {
            case 2:
                column = 0;
                break;
            case 3:
                column = 1;
                break;
            case 4:
                column = 2;
                break;
            case 5:
                column = 3;
                break;
            case 6:
                column = 4;
                break;
            case 7:
                column = 5;
                break;
            case 8:
                column = 6;
                break;
            case 9:
                column = 7;
                break;
            // Kinds 10 and 11 return 2 before any table read, whatever the row and even if
            // cellTable is null.
            case 10:
            case 11:
                return 2;
            default:
                break;
        }
        // The row is not bounds-checked. For example, row 3 with kind 5 gives column 3 and index 3
        // * 12 + 3 = 39, and a row past the table's end throws.
        return column == -1 ? (byte) 0 : cellTable[row * cellColumns + column];
    }

    /**
     * Reads the cell table's columns 8..11 for a row; kind 5 with variant 1
     * uses column 11, unknown kinds fall back to column 8.
     */
    public static byte getExtraCellValue(int row, int kind, int variant) {
        int column;
        // Every branch assigns a column from 8 to 11, so every call reads cellTable, including
        // calls with unknown kinds.
        switch (kind) {
            case 5:
                // Kind 5 with variant 1 reads column 11, the same column as kind 22; any other
                // variant of kind 5 reads column 8, like unknown kinds.
                if (variant == 1) {
                    column = 11;
                    break;
                }
                column = 8;
                break;
            case 18:
                column = 9;
                break;
            case 20:
                column = 10;
                break;
            case 22:
                column = 11;
                break;
            default:
                column = 8;
                break;
        }
        // For example, row 2 with kind 20 gives column 10 and index 2 * 12 + 10 = 34, so the table
        // must hold at least (row + 1) * 12 bytes.
        return column == -1 ? (byte) 0 : cellTable[row * cellColumns + column];
    }
}
