/*
 * Loads a bundled binary resource into a named record store and deletes that store again.
 * loadRecords opens or creates the store and appends each record in file order. It does not clear
 * records already there, so deleteRecords must run first for a fresh copy. Every failure in either
 * method reaches the caller as an AppException with a localized message.
 */
package com.sonyericsson.app.greenapp.util;

import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.jme.rms.Storable;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.rms.RecordStoreHandle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreLoader
{
   private String resourcePath;
   private String storeName;
   
   public RecordStoreLoader(String storeName, String resourcePath)
   {
      this.storeName = storeName;
      this.resourcePath = resourcePath;
   }
   
   /**
    * Copies the records of the bundled resource into the record store. The
    * resource holds a record count, then for each record its length and bytes.
    */
   public final void loadRecords() throws AppException
   {
      InputStream recordStoreResource;
      // A missing resource fails at once, with a plain AppException and no store opened.
      if ((recordStoreResource = this.getClass().getResourceAsStream(
            resourcePath)) == null)
      {
         throw new AppException();
      }
      
      RecordStoreHandle handle = null;
      RecordStore recordStore = null;
      try
      {
         DataInputStream input = new DataInputStream(
            recordStoreResource);
         handle = RecordStoreHandle.open(storeName, true,
               Storable.class, false);
         recordStore = handle.getRecordStore();
         int recordsCount = input.readInt();
         // The 512-byte buffer is reused for every record and replaced only when a record is
         // longer. A count of 0 leaves the store created but empty.
         byte[] bb = new byte[0x200];
         for (int i = 0; i < recordsCount; i++)
         {
            int recordByteCount;
            if ((recordByteCount = input.readInt()) > bb.length)
            {
               bb = new byte[recordByteCount];
            }
            // A truncated resource makes readFully fail, and a negative length fails too. Both are
            // caught below and become AppException.
            input.readFully(bb, 0, recordByteCount);
            recordStore.addRecord(bb, 0, recordByteCount);
         }
      }
      catch (Exception e)
      {
         throw new AppException(
               TextResources.getFormattedText(
                     "JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE_OPER",
                     new Object[]
                     { storeName }));
      }
      finally
      {
         // The handle and stream are closed on every path; errors while closing are ignored so the
         // original exception is the one reported.
         if (handle != null)
         {
            try
            {
               handle.close();
            }
            catch (RecordStoreException e)
            {
            }
         }
         
         try
         {
            recordStoreResource.close();
         }
         catch (IOException e)
         {
         }
      }
   }

   public final void deleteRecords() throws AppException
   {
      try
      {
         // The store is opened (creating it if needed) and then deleted. A store-not-found error
         // is ignored, so deleting a missing store is not an error.
         RecordStoreHandle.open(storeName, true,
               Storable.class, false).delete();
      }
      catch (RecordStoreNotFoundException recordStoreNotFoundException)
      {      
      }
      catch (RecordStoreException recordStoreException)
      {
         System.out.println(recordStoreException.getClass().getName());
         throw new AppException(
               TextResources.getFormattedText(
                     "JAVA_APP_GREEN_DAO_RMS_ERROR_DELETE_OPER",
                     new Object[]
                     { storeName }));
      }
   }
}
