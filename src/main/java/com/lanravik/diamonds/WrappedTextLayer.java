/*
 * Breaks a string into lines that fit a width and draws them, optionally only up to a number of
 * characters, so the text can be typed out. The lines are built once in the constructor, and the
 * layer's height is the line count times a line height of 130 percent of the font height.
 * setVisibleChars sets how many characters update draws and records in visibleBottom where the
 * shown text ends. update redraws only when that count has changed or the layer is dirty, and it
 * skips lines outside the canvas clip.
 */
package com.lanravik.diamonds;

import java.util.Vector;

// Displays text wrapped into lines that fit the width of the layer. Lines break at the last space;
// a word wider than the layer is split over several lines.
public final class WrappedTextLayer extends Actor
{
    /**
     * Wrapped lines, without the spaces or line breaks at which they were split.
     */
    private final String[] lines;
    public int visibleBottom;
    /**
     * visibleChars is the requested count, -1 for all; shownChars is the count last drawn, which
     * lets update detect a change.
     */
    private volatile int visibleChars=-1, shownChars=-1;
    private int highlight=-1;

    private final int lineHeight;
    private final int textOffsetY;
    public int textAnchor=0;

    private Font lineFont;

    private Font font;
    
    /**
     * Characters across all lines, leaving out the spaces and line breaks dropped at the breaks.
     */
    public int totalChars;

    public WrappedTextLayer(GameApp display, int x, int y, int width, String s, Font font)
    {
        this(display, x, y, width, wrapLines(width, s, font), font);
    }

    private WrappedTextLayer(GameApp display, int x, int y, int width, String[] lines, Font font)
    {
        // Example: a font 16 high gives 16*130/100=20 per line and a text offset of (20-16)>>1=2
        // that centres the glyphs; 10 lines make the layer 200 high.
        super(display, x, y, width, font.height * 130 / 100 * lines.length);

        this.font=font;
        this.lineFont=font;
        this.lineHeight=lineFont.height*130/100;
        this.textOffsetY=(lineHeight-lineFont.height)>>1;

        this.lines=lines;

        visibleBottom=this.height;
        totalChars=0; for (int currentLine=0; currentLine<lines.length; currentLine+=1) totalChars+=lines[currentLine].length();
    }

    /**
     * Adds characters to the current line while its width stays below maxWidth. At the first
     * character that would reach maxWidth, the line is cut at the last space, the space is dropped
     * and scanning resumes after it; with no space the line ends before that character, which
     * starts the next line. Example with every character 10 wide and maxWidth 30: "ab cd" becomes
     * "ab" and "cd", and so does "abcd". A newline ends the line, and \r is skipped.
     */
    private static String[] wrapLines(int maxWidth, String s, Font font)
    {
        StringBuffer tmp=new StringBuffer("");

        Vector tmpV=new Vector();

        int lastSpace=-1, w=0;

        for (int charPos=0; charPos<s.length();)
        {
            char c=s.charAt( charPos );

            boolean isNL=false;

            if (c==' ') lastSpace=charPos;
            else if (c=='\r') { charPos+=1; continue; }

            if (c=='\n' || (font.getCharWidth(c)+w)>=maxWidth)
            {
                if (lastSpace!=-1 && c!='\n')
                {
                    // Removes the space and the characters after it, which are read again from
                    // lastSpace onward.
                    tmp.delete(tmp.length()-(charPos-lastSpace), tmp.length());
                    c=s.charAt(lastSpace);
                }
                else lastSpace=charPos;

                tmpV.addElement(tmp.toString());
                tmp.delete(0, tmp.length());
                // A newline, or the space at the break, is not carried onto the new line.
                isNL=(c=='\n' || c==' ');
                charPos=lastSpace;
                w=0;
                lastSpace=-1;
            }

            if (!isNL) { w+=font.getCharWidth(c); tmp.append(c); }
            charPos+=1;
        }

        if (tmp.length()>0) tmpV.addElement(tmp.toString());

        String[] strs=new String[tmpV.size()];
        for (int currentPos=0; currentPos<tmpV.size(); currentPos+=1) strs[currentPos]=(String)tmpV.elementAt(currentPos);

        return strs;
    }

    // Sets the number of characters shown; -1 shows the whole text.
    public final void setVisibleChars(int vis)
    {
        if (vis==-1) visibleBottom=height;
        else
        {
            int i=0;
            
            if (vis>0)
            {
                int left=vis;
                // Counts the lines needed for vis characters: with line lengths 5, 4 and 6 and vis
                // 7, the seventh character falls in the second line, so i is 2 and visibleBottom
                // is two line heights. A vis beyond the text counts every line.
                for (i=0; i<lines.length; i+=1)
                    if ((left-=lines[i].length())<=0) { i+=1; break; }
            }
            
            // visibleBottom is the bottom edge of the last line with visible characters, which the
            // paged screen uses to scroll along with the typing.
            visibleBottom=i*(lineFont.height*130/100);
        }

        visibleChars=vis;
    }

    @Override
    public final boolean update()
    {
        boolean changed=false;

        if (lineFont!=font) { lineFont=font; dirty=changed=true; }

        int chars=visibleChars;

        if (chars!=shownChars)
        {
            this.shownChars=chars;
            dirty=changed=true;
        }
        
        if (dirty)
        {
            if (highlight>=0)
            {
                canvas.setColor(highlight);
                canvas.fillRect(0, 0, width, height);
            }

            int y=0;
            
            // Only lines between the clip's top and bottom edges are drawn; empty lines are
            // skipped but still take up their height.
            int top=canvas.getClipTop();
            int clipHeight=canvas.getClipHeight();
            
            // textAnchor is passed to drawText as its last argument, and when it is 1 the x
            // position becomes the right edge instead of 0.
            int cx=(textAnchor==1) ? width : 0;
            
            if (chars==-1)
            {
                for (int currentLine=0; currentLine<lines.length; currentLine+=1)
                {
                    if (y+lineHeight>=top && lines[currentLine].length()!=0)
                    {
                        // top+clipHeight is the lower clip edge.
                        if (y>top+clipHeight) break;

                        lineFont.drawText( canvas, lines[currentLine], cx, y+textOffsetY, textAnchor );
                    }
                    
                    y+=lineHeight;
                }
            }
            else
            {
                // After a line is subtracted, charsLeft is negative when the limit falls inside
                // that line: a 6-character line entered with 4 left draws 6-2=4 characters. The
                // loop stops once nothing is left.
                int charsLeft=chars;
                
                for (int currentLine=0; currentLine<lines.length && charsLeft>0; currentLine+=1)
                {
                    charsLeft-=lines[currentLine].length();
                    
                    if (y+lineHeight>=top && lines[currentLine].length()!=0)
                    {
                        if (y>top+clipHeight) break;
                        
                        if (charsLeft>=0)
                            lineFont.drawText( canvas, lines[currentLine], cx, y+textOffsetY, textAnchor );
                        else
                            lineFont.drawTextPart( canvas, lines[currentLine], cx, y+textOffsetY, textAnchor, lines[currentLine].length()+charsLeft );
                    }
                    
                    y+=lineHeight;
                }
            }
        }

        return changed;
    }
}
