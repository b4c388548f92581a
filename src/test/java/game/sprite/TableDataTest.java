/*
 * Checks TableData's cell lookups against a table in which every byte equals its own index, so
 * each expected value shows which position was read.
 */
package game.sprite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TableDataTest {

    private static byte[] indexTable() {
        // Five blocks of twelve bytes. Values stay below 60, so every cast byte keeps its index as
        // its value.
        byte[] table = new byte[5 * 12];
        for (int i = 0; i < table.length; i++) {
            table[i] = (byte) i;
        }
        return table;
    }

    @Test
    public void looksUpCellsOnceTheTableIsSet() {
        TableData.cellTable = indexTable();
        assertEquals(38, TableData.getCellValue(3, 4));
        assertEquals(0, TableData.getCellValue(3, 1));
    }

    @Test
    public void kindsTenAndElevenNeedNoTable() {
        // With no table set, kinds 10 and 11 still give 2.
        TableData.cellTable = null;
        assertEquals(2, TableData.getCellValue(3, 10));
        assertEquals(2, TableData.getCellValue(3, 11));
    }

    @Test
    public void extraCellsPickTheirColumn() {
        TableData.cellTable = indexTable();
        // Each row is {second argument, third argument, expected}. Every expected value lies in
        // bytes 32 to 35, the last four of the block that starts at 2 * 12 = 24.
        int[][] cases = {{5, 1, 35}, {5, 0, 32}, {18, 0, 33}, {20, 0, 34}, {22, 0, 35}, {7, 0, 32}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2], TableData.getExtraCellValue(2, cases[i][0], cases[i][1]));
        }
    }
}
