package com.sonyericsson.app.greenapp.e.dao;

import com.sonyericsson.app.greenapp.util.RecordStoreLoader;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.jme.rms.RecordStoreHandle;
import com.sonyericsson.i18n.TextResources;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Reads and writes quiz records in the "green_app_db_QUIZ" record store. loadAll, save and update
 * each open the store and close it in finally, so no handle is kept between calls.
 */
public final class QuizDao
{

    // Cached class of the stored quiz records, resolved by name on first use
    private static Class quizClass;

    public QuizDao()
    {
    }

    /**
     * Walks backwards, so matches come out in the reverse of loadAll order. Records whose
     * getTitle() is null are skipped. If nothing matches, the result is an empty array, never
     * null.
     */
    public final Quiz[] findByLevel(int level)
        throws AppException
    {
        Vector vector = new Vector();
        Quiz aquiz[] = loadAll();
        for(int i = aquiz.length - 1; i >= 0; i--)
            if(aquiz[i].level == level && aquiz[i].getTitle() != null)
                vector.addElement(aquiz[i]);

        aquiz = new Quiz[vector.size()];
        vector.copyInto(aquiz);
        return aquiz;
    }

    public final Quiz[] loadAll()
        throws AppException
    {
        RecordStoreHandle store = null;
        try
        {
            // The record class is resolved once and cached. classForName turns a missing class
            // into NoClassDefFoundError rather than an AppException.
            store = RecordStoreHandle.open("green_app_db_QUIZ", true, (quizClass != null ? quizClass : (quizClass = classForName("com.sonyericsson.app.greenapp.e.c.Quiz"))), true);
            Object aobj[] = store.enumerate(null, null);
            Quiz aquiz[] = new Quiz[aobj.length];
            // enumerate returns Object[], so the records are copied into a typed array. An element
            // that is not a Quiz would throw ArrayStoreException here.
            System.arraycopy(aobj, 0, aquiz, 0, aquiz.length);
            return aquiz;
        }
        catch(RecordStoreException _ex)
        {
            Object aobj1[] = new Object[1];
            aobj1[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_FIND_OPER", aobj1));
        }
        finally
        {
            // A failure while closing is ignored, so it cannot replace the returned array or the
            // AppException thrown above.
            if(store != null)
                try
                {
                    store.close();
                }
                catch(RecordStoreException _ex) { }
        }
    }

    public final Quiz save(Quiz quiz)
        throws AppException
    {
        RecordStoreHandle store = null;
        try
        {
            store = RecordStoreHandle.open("green_app_db_QUIZ", false, (quizClass != null ? quizClass : (quizClass = classForName("com.sonyericsson.app.greenapp.e.c.Quiz"))), true);
            // Set before write so the serialized bytes already carry stored = true. If the write
            // fails, it is set back to false.
            quiz.stored = true;
            store.write(quiz);
            return quiz;
        }
        catch(RecordStoreException _ex)
        {
            quiz.stored = false;
            Object aobj[] = new Object[1];
            aobj[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_EDIT_OPER", aobj));
        }
        finally
        {
            if(store != null)
                try
                {
                    store.close();
                }
                catch(RecordStoreException _ex) { }
        }
    }

    /**
     * Writes the same way as save, but leaves the stored flag as it is.
     */
    public final Quiz update(Quiz quiz)
        throws AppException
    {
        RecordStoreHandle store = null;
        try
        {
            store = RecordStoreHandle.open("green_app_db_QUIZ", false, (quizClass != null ? quizClass : (quizClass = classForName("com.sonyericsson.app.greenapp.e.c.Quiz"))), true);
            store.write(quiz);
            return quiz;
        }
        catch(RecordStoreException _ex)
        {
            Object aobj[] = new Object[1];
            aobj[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_EDIT_OPER", aobj));
        }
        finally
        {
            if(store != null)
                try
                {
                    store.close();
                }
                catch(RecordStoreException _ex) { }
        }
    }

    /**
     * Any failure, including runtime exceptions, is reported as an AppException naming the store.
     * The original exception is not kept.
     */
    public final void deleteStore()
        throws AppException
    {
        try
        {
            RecordStoreLoader recordstoreloader = new RecordStoreLoader("green_app_db_QUIZ", "/content/quiz_content.bin");
            recordstoreloader.deleteRecords();
            return;
        }
        catch(Exception exception)
        {
            Object aobj[] = new Object[1];
            aobj[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_DELETE_OPER", aobj));
        }
    }

    /**
     * Failures are wrapped the same way as in deleteStore, using the open-store message key.
     */
    public final void openStore()
        throws AppException
    {
        try
        {
            RecordStoreLoader recordstoreloader = new RecordStoreLoader("green_app_db_QUIZ", "/content/quiz_content.bin");
            recordstoreloader.loadRecords();
            return;
        }
        catch(Exception exception)
        {
            Object aobj[] = new Object[1];
            aobj[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE_OPER", aobj));
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so the cached lookups above need no
     * try block.
     */
    private static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
