/*
 * Reads and writes Quiz records in the record store "green_app_db_QUIZ" through RecordStoreHandle,
 * opening the store at the start of each call and closing it in finally. loadAll returns every
 * record as a Quiz, and findByLevel filters that result. save and update each write one quiz.
 * openStore and deleteStore instead hand the store name and the bundled resource
 * "/content/quiz_content.bin" to RecordStoreLoader. Failures in these operations surface as an
 * AppException whose localized text names the store.
 */
package com.sonyericsson.app.greenapp.e.dao;

import com.sonyericsson.app.greenapp.util.RecordStoreLoader;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.jme.rms.RecordStoreHandle;
import com.sonyericsson.i18n.TextResources;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class QuizDao
{

    // Cached class of the stored quiz records, resolved by name on first use
    private static Class quizClass;

    public QuizDao()
    {
    }

    /**
     * Walks loadAll's result from the end, so matches come out in reverse store order. For
     * example, records A (level 1), B (level 2) and C (level 1) give [C, A] for level 1. Quizzes
     * whose getTitle returns null are left out, and no match gives an empty array.
     */
    public final Quiz[] findByLevel(int level)
        throws AppException
    {
        Vector matches = new Vector();
        Quiz quizzes[] = loadAll();
        for(int i = quizzes.length - 1; i >= 0; i--)
            if(quizzes[i].level == level && quizzes[i].getTitle() != null)
                matches.addElement(quizzes[i]);

        quizzes = new Quiz[matches.size()];
        matches.copyInto(quizzes);
        return quizzes;
    }

    public final Quiz[] loadAll()
        throws AppException
    {
        RecordStoreHandle store = null;
        try
        {
            // The Quiz class is looked up once through classForName and kept in quizClass, so
            // later calls reuse it.
            store = RecordStoreHandle.open("green_app_db_QUIZ", true, (quizClass != null ? quizClass : (quizClass = classForName("com.sonyericsson.app.greenapp.e.c.Quiz"))), true);
            Object records[] = store.enumerate(null, null);
            Quiz quizzes[] = new Quiz[records.length];
            // enumerate returns Object[], so the records are copied into a typed array. An element
            // that is not a Quiz would throw ArrayStoreException here.
            System.arraycopy(records, 0, quizzes, 0, quizzes.length);
            return quizzes;
        }
        catch(RecordStoreException e)
        {
            Object args[] = new Object[1];
            args[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_FIND_OPER", args));
        }
        finally
        {
            // Closing in finally runs on both return and throw. A close failure is ignored so it
            // never replaces the result or the AppException.
            if(store != null)
                try
                {
                    store.close();
                }
                catch(RecordStoreException e) { }
        }
    }

    public final Quiz save(Quiz quiz)
        throws AppException
    {
        RecordStoreHandle store = null;
        try
        {
            store = RecordStoreHandle.open("green_app_db_QUIZ", false, (quizClass != null ? quizClass : (quizClass = classForName("com.sonyericsson.app.greenapp.e.c.Quiz"))), true);
            // stored is set before write, so the written bytes already carry true. If the write
            // fails, it is reset to false before the AppException is thrown.
            quiz.stored = true;
            store.write(quiz);
            return quiz;
        }
        catch(RecordStoreException e)
        {
            quiz.stored = false;
            Object args[] = new Object[1];
            args[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_EDIT_OPER", args));
        }
        finally
        {
            if(store != null)
                try
                {
                    store.close();
                }
                catch(RecordStoreException e) { }
        }
    }

    /**
     * Works the same as save but leaves stored as the caller set it.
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
        catch(RecordStoreException e)
        {
            Object args[] = new Object[1];
            args[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_EDIT_OPER", args));
        }
        finally
        {
            if(store != null)
                try
                {
                    store.close();
                }
                catch(RecordStoreException e) { }
        }
    }

    public final void deleteStore()
        throws AppException
    {
        try
        {
            RecordStoreLoader loader = new RecordStoreLoader("green_app_db_QUIZ", "/content/quiz_content.bin");
            loader.deleteRecords();
            return;
        }
        catch(Exception exception)
        {
            // Any exception from the loader, not only RecordStoreException, becomes this
            // AppException.
            Object args[] = new Object[1];
            args[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_DELETE_OPER", args));
        }
    }

    public final void openStore()
        throws AppException
    {
        try
        {
            RecordStoreLoader loader = new RecordStoreLoader("green_app_db_QUIZ", "/content/quiz_content.bin");
            loader.loadRecords();
            return;
        }
        catch(Exception exception)
        {
            Object args[] = new Object[1];
            args[0] = "green_app_db_QUIZ";
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE_OPER", args));
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lookup can sit
     * inside the open expression without a try block.
     */
    private static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
