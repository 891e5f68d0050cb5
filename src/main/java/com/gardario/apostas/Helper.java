/*
 * Turns line-based markup text into printer bytes. parseTextoCodificado splits the text into
 * lines, and processLine reads each line's leading "~"-separated command. The centering, margin,
 * left-align, dashed-line and feed helpers then build padded strings, which applyStyle wraps in
 * style bytes. The column width is held in static COL_COUNT, which every helper shares; each parse
 * resets it, and a "!CC" line changes it for the later lines.
 */
package com.gardario.apostas;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

final class Helper {
    /**
     * Width in characters used for padding; defaults to 32, and every helper sees whatever value
     * was written to it last.
     */
    private static int COL_COUNT = 32;

    private static final String LINE_FEED = "";
    private static final String ALINHAR_ESQUERDA = "";
    private static final String ALINHAR_ESQUERDA_DIREITA_MARGIN = "";
    private static final String COL_COUNT_S = "";
    private static final String CENTER_TAG = "";
    private static final String espacoTag = " ";
    private static final String lineBreak = "\n";
    private static final String LINHA_PONTILHADA = "";

    //Converte utf-8 para cp850
    static byte[] utf8ToCp850Bytes(byte[] inputUTF8) {
        // Decodes the bytes as UTF-8, then re-encodes the characters as Cp850; characters Cp850
        // cannot represent are replaced rather than raising an error.
        Charset cUTF8 = Charset.forName("UTF-8");
        Charset cp850 = Charset.forName("Cp850");

        //Define o charset de acordo com o input e converte para cp850
        return cp850.encode(cUTF8.decode(ByteBuffer.wrap(inputUTF8))).array();
    }

    /**
     * Names are returned in list order; a null list yields an empty array instead of null.
     */
    static String[] getBluetoothDeviceNames(ArrayList<BluetoothDevice> BTPairedDevices) {
        String[] deviceNames;
        if (BTPairedDevices != null) {
            deviceNames = new String[BTPairedDevices.size()];
            for (int i = 0; i < deviceNames.length; i++) {
                deviceNames[i] = BTPairedDevices.get(i).getName();
            }
        } else {
            deviceNames = new String[0];
        }
        return deviceNames;
    }

    /**
     * The given width holds only until a "!CC" line. Lines whose command is unknown, or that only
     * set state, add no bytes.
     */
    static byte[] parseTextoCodificado(String textoCodificado, int qtd_caracteres) {
        COL_COUNT = qtd_caracteres;
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        // Non-breaking spaces are counted as ordinary spaces for padding. CRLF becomes LF so that
        // no trailing CR stays on a line and spoils command matching.
        textoCodificado = textoCodificado.replace("\u00a0", " ");
        textoCodificado = textoCodificado.replace("\r\n", "\n");
        // split drops trailing empty strings, so blank lines at the end produce nothing; a blank
        // line elsewhere is an unknown command, so vertical space needs "!LF".
        String[] linhas = textoCodificado.split("\n");

        for (String linha : linhas) {
            byte[] comandoBytes = processLine(linha);
            if (comandoBytes != null) {
                try {
                    bytesStream.write(comandoBytes);
                } catch (IOException ignored) {
                }
            }
        }

        return bytesStream.toByteArray();
    }

    /**
     * Each line is a command plus "~"-separated fields; for example, "!AC~TOTAL~true" centers
     * TOTAL in bold. The style flags are optional trailing fields parsed with Boolean.valueOf, so
     * anything other than a case-insensitive "true" counts as false. Text commands need the text
     * field, and "!EDM" also needs a numeric margin; otherwise indexing or parseInt throws.
     */
    private static byte[] processLine(String linha) {
        // The -1 limit keeps trailing empty fields, so "!AE~" yields an empty text at index 1
        // instead of a missing one.
        String[] lineParam = linha.split("~", -1);
        String comando = lineParam[0];
        boolean bold = false;
        boolean isDoubleHeight = false;
        boolean isHalfWidth = false;

        switch (comando) {
            case "!AC":
                if (lineParam.length >= 3) {
                    bold = Boolean.valueOf(lineParam[2]);
                }
                if (lineParam.length >= 4) {
                    isDoubleHeight = Boolean.valueOf(lineParam[3]);
                }
                if (lineParam.length >= 5) {
                    isHalfWidth = Boolean.valueOf(lineParam[4]);
                }
                return centralizarTexto(lineParam[1], bold, isDoubleHeight, isHalfWidth);

            case "!EDM":
                if (lineParam.length >= 5) {
                    bold = Boolean.valueOf(lineParam[4]);
                }
                if (lineParam.length >= 6) {
                    isDoubleHeight = Boolean.valueOf(lineParam[5]);
                }
                if (lineParam.length >= 7) {
                    isHalfWidth = Boolean.valueOf(lineParam[6]);
                }
                // The fields are left text, right text, margin in spaces, then the optional flags.
                return alinharEsquerdaDireitaMargin(lineParam[1], lineParam[2], Integer.parseInt(lineParam[3]), bold, isDoubleHeight, isHalfWidth, true);

            case "!AE":
                if (lineParam.length >= 3) {
                    bold = Boolean.valueOf(lineParam[2]);
                }
                if (lineParam.length >= 4) {
                    isDoubleHeight = Boolean.valueOf(lineParam[3]);
                }
                if (lineParam.length >= 5) {
                    isHalfWidth = Boolean.valueOf(lineParam[4]);
                }
                return alinharEsquerda(lineParam[1], bold, isDoubleHeight, isHalfWidth);

            case "!LP":
                return linhaPontilhada();

            case "!CC":
                // Emits nothing; the new width stays set after parsing ends, until the next
                // parseTextoCodificado call.
                COL_COUNT = Integer.parseInt(lineParam[1]);
                break;

            case "!LF":
                return lineFeed();
        }

        return null;
    }

    /**
     * Writes the prefix, the chosen style bytes, the text, and then a fixed reset sequence, so
     * each line leaves no style active for the next. The catches only satisfy the IOException that
     * write(byte[]) declares.
     */
    private static byte[] applyStyle(String text, boolean bold, boolean isDoubleHeight, boolean isHalfWidth) {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        try {
            bytesStream.write(new byte[]{0x1B, 0x74, 0x02});
        } catch (IOException ignored) {
        }
        if (bold) {
            try {
                bytesStream.write(new byte[]{0x1B, 0x45, 0x01});
            } catch (IOException ignored) {
            }
        }
        if (isDoubleHeight) {
            try {
                bytesStream.write(new byte[]{0x1D, 0x21, 0x01});
            } catch (IOException ignored) {
            }
        }
        // Half width is sent only for text with visible characters.
        if (isHalfWidth && !"".equals(text.trim())) {
            try {
                bytesStream.write(new byte[]{0x1B, 0x0E});
            } catch (IOException ignored) {
            }
        }

        //Adiciona o texto
        try {
            bytesStream.write(text.getBytes());
            //Adiciona comando de desativar as formatacoes
            bytesStream.write(new byte[]{0x1B, 0x21, 0x00, 0x1D, 0x21, 0x00});
        } catch (IOException ignored) {
        }

        return bytesStream.toByteArray();
    }

    /**
     * Pads to exactly the line width and puts any odd extra space on the right. With width 32 and
     * "ABC", diff is 29, giving 14 spaces on the left and 15 on the right. Longer text is sent
     * unpadded.
     */
    private static byte[] centralizarTexto(String texto, boolean bold, boolean isDoubleHeight, boolean isHalfWidth) {
        String s;
        // Half-width lines fill half the columns: with COL_COUNT 32 the width is 16, so "ABC" gets
        // 6 spaces on the left and 7 on the right.
        int COL_COUNT_TOTAL = isHalfWidth ? (COL_COUNT / 2) : COL_COUNT;

        if (texto.length() <= COL_COUNT_TOTAL) {
            int diff = COL_COUNT_TOTAL - texto.length();
            int diffEsquerda = diff / 2;

            int diffDireita;
            if (diff % 2 == 1) {
                diffDireita = diffEsquerda + 1;
            } else {
                diffDireita = diffEsquerda;
            }

            StringBuilder esquerda = new StringBuilder();
            StringBuilder direita = new StringBuilder();

            for (int i = 0; i < diffEsquerda; i++) {
                esquerda.append(" ");
            }

            for (int i = 0; i < diffDireita; i++) {
                direita.append(" ");
            }

            s = esquerda.toString() + texto + direita.toString() + lineBreak;

        } else {
            s = texto + lineBreak;

        }

        return applyStyle(s, bold, isDoubleHeight, isHalfWidth);
    }

    /**
     * Writes COL_COUNT dashes and a line break, ignoring half width and adding no style bytes.
     */
    private static byte[] linhaPontilhada() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < COL_COUNT; i++) {
            s.append("-");
        }
        s.append(lineBreak);
        return s.toString().getBytes();
    }

    /**
     * Places esquerda after a left margin and direita before an equal right margin, with spaces in
     * between. With width 32, "Total", "10,00" and margin 1, restante is 32-(5+5+2)=20, so the
     * line is a space, Total, 20 spaces, 10,00 and a space: 32 characters.
     */
    private static byte[] alinharEsquerdaDireitaMargin(String esquerda, String direita, int margin, boolean bold, boolean isDoubleHeight, boolean isHalfWidth,
                                                       boolean applyStyle) {
        StringBuilder espacoEsquerda = new StringBuilder();
        StringBuilder espacoMeio = new StringBuilder();
        int COL_COUNT_TOTAL = isHalfWidth ? (COL_COUNT / 2) : COL_COUNT;

        for (int i = 0; i < margin; i++) {
            espacoEsquerda.append(" ");
        }

        int restante = COL_COUNT_TOTAL - (esquerda.length() + direita.length() + (margin * 2));

        // se nao couber tudo, coloca o direita em uma linha abaixo
        if (restante < 0 && !esquerda.isEmpty()) {
            // On overflow, esquerda gets its own line, and direita is right-aligned below it by a
            // call with an empty left text. That call cannot overflow again because its esquerda
            // is empty, and it returns unstyled bytes so the whole block is styled once.
            String direitaStr = new String(alinharEsquerdaDireitaMargin("", direita, margin, bold, isDoubleHeight, isHalfWidth, false));
            StringBuilder s = new StringBuilder();
            s.append(espacoEsquerda.toString()).append(esquerda);
            s.append("\n" + direitaStr);
            return applyStyle ? applyStyle(s.toString(), bold, isDoubleHeight, isHalfWidth) : s.toString().getBytes();
        }

        // If direita alone is wider than the line, restante stays negative, no spaces are added,
        // and the line runs over the width.
        for (int i = 0; i < restante; i++) {
            espacoMeio.append(" ");
        }

        StringBuilder s = new StringBuilder();

        s.append(espacoEsquerda.toString()).append(esquerda).append(espacoMeio.toString()).append(direita).append(espacoEsquerda.toString()).append(lineBreak);

        return applyStyle ? applyStyle(s.toString(), bold, isDoubleHeight, isHalfWidth) : s.toString().getBytes();
    }

    private static byte[] alinharEsquerda(String texto, boolean bold, boolean isDoubleHeight, boolean isHalfWidth) {
        return applyStyle(texto + lineBreak, bold, isDoubleHeight, isHalfWidth);
    }

    /**
     * A bare line break with no style bytes, printing an empty line.
     */
    private static byte[] lineFeed() {
        return lineBreak.getBytes();
    }
}
