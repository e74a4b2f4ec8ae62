package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextBlock {
    public float x;
    public float y;
    public float space;
    public float w;
    public float h;
    public int brush;

    /** The text to be drawn. The text can include line breaks. */
    public String text;

    /** The Font object. */
    public Font font;

    /**
     *  A new TextBlock object.
     *
     *  @param font the font.
     */
    public TextBlock(Font font) {
        // Defaults are a 300 by 200 box and brush colour 0. The gap between lines starts as the
        // font's descent negated.
        this.font = null;
        this.text = null;
        this.space = 0f;
        this.w = 300f;
        this.h = 200f;
        this.brush = 0;
        this.font = font;
        this.space = -font.descent;
    }

    /**
     *  Sets the text to be drawn.
     *
     *  @param text the text. Line breaks start new lines.
     *  @return this TextBlock object.
     */
    public TextBlock setText(String text) {
        this.text = text;
        return this;
    }

    /**
     *  Sets the location of the top left corner of the block.
     *
     *  @param x the x coordinate.
     *  @param y the y coordinate.
     *  @return this TextBlock object.
     */
    public TextBlock setLocation(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     *  Sets the width that the lines are wrapped to.
     *
     *  @param w the width.
     *  @return this TextBlock object.
     */
    public TextBlock setWidth(float w) {
        this.w = w;
        return this;
    }

    /**
     *  Sets the gap added between lines.
     *
     *  @param space the gap.
     *  @return this TextBlock object.
     */
    public TextBlock setSpaceBetweenLines(float space) {
        this.space = space;
        return this;
    }

    /**
     *  Sets the colour that the text is drawn with.
     *
     *  @param brush the colour as 0xRRGGBB.
     *  @return this TextBlock object.
     */
    public TextBlock setBrushColor(int brush) {
        this.brush = brush;
        return this;
    }

    /**
     *  Returns the height of the block as laid out by the last drawOn call.
     *
     *  @return the height.
     */
    public float getHeight() {
        return h;
    }

    /**
     *  Draws the text on the specified Page object.
     *
     *  @param page the Page object.
     *  @return this TextBlock object.
     *  @throws Exception
     */
    public TextBlock drawOn(Page page) throws Exception {
        // A null page only measures: lines are wrapped and h is updated without drawing.
        if (page != null) {
            page.setBrushColor(brush);
        }

        List<String> lines = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        // Each input line is wrapped separately, and a null text throws here. An empty input line
        // passes the width test and stays as a blank output line.
        for (String str : text.split("\\r?\\n")) {
            int numAsian = 0;
            int numNonAsian = 0;
            for (char ch : str.toCharArray()) {
                if ((ch >= 0x4E00 && ch <= 0x9FFF) // Chinese characters
                        || (ch >= 0xAC00 && ch <= 0xD7AF) // Korean characters
                        || (ch >= 0x30A0 && ch <= 0x30FF) // Japanese Katakana
                        || (ch >= 0x3040 && ch <= 0x309F)) { // Japanese Hiragana
                    numAsian++;
                }
                else {
                    numNonAsian++;
                }
            }

            // Mostly CJK lines have no spaces to break on, so they wrap per character. Other lines
            // wrap at whitespace.
            if (numAsian > numNonAsian) {
                sb.setLength(0);
                for (int j = 0; j < str.length(); j++) {
                    Character ch = str.charAt(j);
                    if (font.stringWidth(null, sb.toString() + ch) < w) {
                        sb.append(ch);
                    } else {

                        lines.add(sb.toString());
                        sb.setLength(0);
                        sb.append(ch);
                    }
                }
                if (!sb.toString().trim().equals("")) {
                    lines.add(sb.toString().trim());
                }
            }
            else {
                if (font.stringWidth(null, str) < w) {
                    lines.add(str);
                } else {
                    sb.setLength(0);
                    for (String s : str.split("\\s+")) {
                        // The width test includes the joining space. A single word wider than w
                        // still goes on a line of its own.
                        if (font.stringWidth(null, sb.toString() + " " + s) < w) {
                            sb.append(" " + s);
                        } else {
                            lines.add(sb.toString().trim());
                            sb.setLength(0);
                            sb.append(s);
                        }
                    }
                    if (!sb.toString().trim().equals("")) {
                        lines.add(sb.toString().trim());
                    }
                }
            }
        }

        String[] output = lines.toArray(new String[0]);

        // y starts at the first baseline. Between lines it advances by body_height + space, and
        // after the last line only by the descent, so h spans the whole block. For example, two
        // lines with ascent 10, body_height 14, descent -3 and space 3 give h = 10 + 17 + 6 = 33.
        float y = this.y + font.ascent;
        for (int i = 0; i < output.length; i++) {
            float x = this.x;
            if (page != null) {
                page.drawString(font, null, output[i], x, y);
            }
            if (i < output.length - 1) {
                y += font.body_height + space;
            }
            else {
                y += -font.descent + space;
            }
        }
        h = y - this.y;

        return this;
    }

} // End of TextBlock.java
