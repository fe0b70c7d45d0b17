/*
 * Serializable value holder pairing a ClickableSpan with a text string and an integer index, fixed
 * at construction and read back only through getters.
 */
package cii.befrugalandroidapp;

import android.text.style.ClickableSpan;

import java.io.Serializable;

public class SpanMapper implements Serializable
{
    ClickableSpan span;
    String text;
    int index;

    public SpanMapper(ClickableSpan span, String text, int index)
    {
        this.span = span;
        this.text = text;
        this.index = index;
    }

    public ClickableSpan getSpan()
    {
        return span;
    }

    public String getText()
    {
        return text;
    }

    public int getIndex()
    {
        return index;
    }
}
