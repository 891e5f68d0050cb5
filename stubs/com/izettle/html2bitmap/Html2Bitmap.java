// Stand-in for the Html2Bitmap library (no registry here serves it). The library renders the HTML in an
// off-screen WebView; this plain stand-in draws the content's text, markup removed and a line for each
// <br> or block end, in black on a white bitmap whose height follows the number of lines.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.izettle.html2bitmap.content.WebViewContent;

public class Html2Bitmap {
    private static final int WIDTH = 384;
    private static final int LINE_HEIGHT = 28;
    private final WebViewContent content;

    private Html2Bitmap(WebViewContent content) {
        this.content = content;
    }

    public Bitmap getBitmap() {
        String text = content.getHtml()
                .replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6]|table)>", "\n")
                .replaceAll("<[^>]*>", "");
        String[] lines = text.split("\n");

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, (lines.length + 1) * LINE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(LINE_HEIGHT - 6);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i].trim(), 8, (i + 1) * LINE_HEIGHT, paint);
        }
        return bitmap;
    }

    public static class Builder {
        private WebViewContent content;

        /**
         * The context is ignored in this stub, unlike the library, which needs it to create its
         * off-screen WebView.
         */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setContent(WebViewContent content) {
            this.content = content;
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(content);
        }
    }
}
