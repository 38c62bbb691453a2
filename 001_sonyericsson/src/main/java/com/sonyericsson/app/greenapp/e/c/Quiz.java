/*
 * Holds one quiz question as a record. restore fills the fields from a byte array and returns the
 * same object, and serialize writes the fields back. The title and option strings are kept exactly
 * as read. They are passed through TextResources.getQuizText only when read out through getTitle,
 * getOptions or toString. getId and setId carry the record id in category, which is set from
 * outside through setId.
 */
package com.sonyericsson.app.greenapp.e.c;

import com.sonyericsson.app.greenapp.util.TextResources;
import com.sonyericsson.jme.rms.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Quiz record. serialize and restore must use the same field order: version, level, stored,
 * correct, title, answerIndex, option count, options. category (the record id) is not written, so it does not survive a
 * store round trip.
 */
public class Quiz
    implements Storable
{

    private int   version;
    public int    level;
    public boolean stored;
    public int    answerIndex;
    public boolean correct;
    private String title;
    private int    category;
    private String options[];

    public Quiz()
    {
    }

    /**
     * The stored title is passed through TextResources.getQuizText on every call. It is not
     * cached.
     */
    public final String getTitle()
    {
        return TextResources.getQuizText(title);
    }

    public final String[] getOptions()
    {
        // A new array is built on each call, so callers may change it without touching options.
        // options must already have been set by restore, or options.length throws
        // NullPointerException.
        String texts[] = new String[options.length];
        for(int i = texts.length - 1; i >= 0; i--)
            texts[i] = TextResources.getQuizText(options[i]);

        return texts;
    }

    public final int getId()
    {
        return category;
    }

    public final void setId(int i)
    {
        category = i;
    }

    public String toString()
    {
        return (new StringBuffer()).append("Quiz - ").append(TextResources.getQuizText(title)).toString();
    }

    public final Object restore(byte data[])
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Any read failure, such as data shorter than a full record, is swallowed. Fields read
        // before the failure keep their new values and the rest keep their old ones, and this is
        // returned either way.
        try
        {
            version = in.readInt();
            level = in.readInt();
            stored = in.readBoolean();
            correct = in.readBoolean();
            title = in.readUTF();
            answerIndex = in.readInt();
            int i = in.readInt();
            options = new String[i];
            for(int j = 0; j < i; j++)
                options[j] = in.readUTF();
        }
        catch(Exception exception) { }
        return this;
    }

    public final byte[] serialize()
    {
        // 100 is only the starting capacity; the buffer grows as more bytes are written.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(100);
        DataOutputStream out = new DataOutputStream(buffer);
        try
        {
            out.writeInt(version);
            out.writeInt(level);
            out.writeBoolean(stored);
            out.writeBoolean(correct);
            out.writeUTF(title);
            out.writeInt(answerIndex);
            out.writeInt(options.length);
            for(int j = 0; j < options.length; j++)
                out.writeUTF(options[j]);
        }
        catch(Exception exception) { }
        return buffer.toByteArray();
    }

}
