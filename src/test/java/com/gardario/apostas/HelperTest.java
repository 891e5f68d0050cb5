package com.gardario.apostas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class HelperTest {
    private static final String CODE_TABLE = "\u001bt\u0002";
    private static final String RESET = "\u001b!\u0000\u001d!\u0000";

    private static String print(String text) {
        return new String(Helper.parseTextoCodificado(text, 32), StandardCharsets.ISO_8859_1);
    }

    private static String spaces(int count) {
        return " ".repeat(count);
    }

    @Test
    public void centringPutsTheOddSpaceOnTheRight() {
        assertEquals(CODE_TABLE + spaces(14) + "ABC" + spaces(15) + "\n" + RESET, print("!AC~ABC"));
        assertEquals(CODE_TABLE + spaces(14) + "ABCD" + spaces(14) + "\n" + RESET, print("!AC~ABCD"));
    }

    @Test
    public void emptyTextPrintsABlankLineAndTheTicketGoesOn() {
        assertEquals(CODE_TABLE + spaces(32) + "\n" + RESET + CODE_TABLE + "\n" + RESET + "\n", print("!AC~\n!AE~\n!LF"));
    }

    @Test
    public void leftRightTooLongForTheLineMovesTheRightPartToALineOfItsOwn() {
        assertEquals(CODE_TABLE + "\u001bE\u0001" + " Uma aposta bem longa\n" + spaces(20) + "R$ 1.000,00 \n" + RESET,
                print("!EDM~Uma aposta bem longa~R$ 1.000,00~1~true"));
    }

    @Test
    public void stylesSendTheirCommandsAndHalfWidthHalvesTheColumns() {
        assertEquals(CODE_TABLE + "\u001bE\u0001" + "\u001d!\u0001" + "\u001b\u000e" + spaces(7) + "AB" + spaces(7) + "\n" + RESET,
                print("!AC~AB~true~true~true"));
    }

    @Test
    public void columnCountChangesLaterLinesAndUnknownCommandsPrintNothing() {
        assertEquals("----------------\n\n", print("!CC~16\n!XX~nada\n!LP\n!LF"));
    }
}
