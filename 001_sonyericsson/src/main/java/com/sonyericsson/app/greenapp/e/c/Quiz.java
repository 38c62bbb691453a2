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
        // Builds a new array on each call, so changing the result never changes options.
        String as[] = new String[options.length];
        for(int i = as.length - 1; i >= 0; i--)
            as[i] = TextResources.getQuizText(options[i]);

        return as;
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

    /**
     * Any read error is swallowed and this is still returned. Fields read before the error keep
     * their new values and the rest keep their old ones.
     */
    public final Object restore(byte abyte0[])
    {
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
        try
        {
            version = datainputstream.readInt();
            level = datainputstream.readInt();
            stored = datainputstream.readBoolean();
            correct = datainputstream.readBoolean();
            title = datainputstream.readUTF();
            answerIndex = datainputstream.readInt();
            int i = datainputstream.readInt();
            options = new String[i];
            for(int j = 0; j < i; j++)
                options[j] = datainputstream.readUTF();
        }
        catch(Exception exception) { }
        return this;
    }

    /**
     * Any write error is swallowed and the bytes written so far are returned. The initial buffer
     * size of 100 only sets the starting capacity.
     */
    public final byte[] serialize()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(100);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(version);
            dataoutputstream.writeInt(level);
            dataoutputstream.writeBoolean(stored);
            dataoutputstream.writeBoolean(correct);
            dataoutputstream.writeUTF(title);
            dataoutputstream.writeInt(answerIndex);
            dataoutputstream.writeInt(options.length);
            for(int j = 0; j < options.length; j++)
                dataoutputstream.writeUTF(options[j]);
        }
        catch(Exception exception) { }
        return bytearrayoutputstream.toByteArray();
    }

}
