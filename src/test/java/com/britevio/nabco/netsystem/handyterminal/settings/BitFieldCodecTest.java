package com.britevio.nabco.netsystem.handyterminal.settings;

import static org.junit.Assert.assertArrayEquals;

import android.database.MatrixCursor;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.model.StatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitFieldCodecTest {

    private static StatusCode status(int level, int code) {
        MatrixCursor c = new MatrixCursor(new String[] {"ID", "Level", "Code"});
        c.addRow(new Object[] {1, level, code});
        c.moveToFirst();
        StatusCode s = new StatusCode();
        s.loadFromCursor(c);
        c.close();
        return s;
    }

    @Test
    public void copyBitsMovesOnlyTheFieldAndKeepsTheNeighbours() {
        BitFieldCodec codec = BitFieldCodec.getInstance();
        // bits 2..4 within one byte
        assertArrayEquals(new int[] {0xE3 | 0x14}, codec.copyBits(new int[] {0x14}, new int[] {0xFF}, 0, 2, 0, 2, 3));
        // bits 4..11 across two bytes
        assertArrayEquals(new int[] {0xA5, 0xFB},
                codec.copyBits(new int[] {0xA0, 0x0B}, new int[] {0x05, 0xF0}, 0, 4, 0, 4, 8));
    }

    @Test
    public void remapBitsReplacesAFieldValueByItsMappedCode() {
        BitFieldCodec codec = BitFieldCodec.getInstance();
        SparseArray<StatusCode> map = new SparseArray<StatusCode>();
        map.put(0, status(3, 5));
        // field bits 2..4 hold 3 (0b011); the bits around it (0x63) stay
        assertArrayEquals(new int[] {0x63 | (5 << 2)}, codec.remapBits(new int[] {0x63 | (3 << 2)}, 0, 2, 3, map));
        // a value with no mapping is written back unchanged
        assertArrayEquals(new int[] {0x63 | (6 << 2)}, codec.remapBits(new int[] {0x63 | (6 << 2)}, 0, 2, 3, map));
        // bits 2..9 across two bytes hold 67 (0b01000011), mapped to 5; the bits around it stay
        map.put(1, status(67, 5));
        assertArrayEquals(new int[] {0x03 | (5 << 2), 0xFC}, codec.remapBits(new int[] {0x03 | (3 << 2), 0xFC | 1}, 0, 2, 8, map));
    }
}
